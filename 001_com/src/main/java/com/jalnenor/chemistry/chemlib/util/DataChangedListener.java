/*
 * A single callback whose event carries only a source and an id.
 */
package com.jalnenor.chemistry.chemlib.util;

import java.util.EventListener;

/**
 * Receives the DataChangedEvents of a pane.
 */
public interface DataChangedListener extends EventListener {
	public void dataChanged(DataChangedEvent evt);
}
