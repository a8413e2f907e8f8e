/*
 * Callback interface that receives an ItemBeginEvent when an item's import starts.
 */
package com.jalnenor.chemistry.chemlib.event;

import java.util.EventListener;

public interface ItemBeginListener extends EventListener {
	public void itemBeginImport(ItemBeginEvent e);
}
