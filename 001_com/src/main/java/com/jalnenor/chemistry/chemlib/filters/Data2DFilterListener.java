/*
 * Callback interface that receives filter progress as a percentage event.
 */
package com.jalnenor.chemistry.chemlib.filters;

import java.util.EventListener;

public interface Data2DFilterListener extends EventListener {
	public void completionRateChanged(Data2DFilterEvent e);
}
