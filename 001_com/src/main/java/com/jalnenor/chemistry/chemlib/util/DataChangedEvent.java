/*
 * Adds nothing to AWTEvent, so receivers get only the source and id and must ask the source for
 * the new data.
 */
package com.jalnenor.chemistry.chemlib.util;

import java.awt.AWTEvent;

/**
 * Sent when the data of a pane change. The new data range is passed in; no receiver reads it, so
 * it is not kept.
 */
public class DataChangedEvent extends AWTEvent {

	static final long serialVersionUID = -2296716240745346013L;

	public DataChangedEvent(Object source, int id, double min_x, double max_x, double min_y, double max_y) {
		super(source, id);
	}
}
