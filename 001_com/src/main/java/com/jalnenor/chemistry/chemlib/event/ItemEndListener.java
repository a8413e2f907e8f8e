/*
 * Callback interface that receives an ItemEndEvent when an item's import finishes.
 */
package com.jalnenor.chemistry.chemlib.event;

import java.util.EventListener;

public interface ItemEndListener extends EventListener {
	public void itemEndImport(ItemEndEvent e);
}
