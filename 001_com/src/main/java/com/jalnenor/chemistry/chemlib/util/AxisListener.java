/*
 * Two setters hand over the axes, and the other four are scroll and zoom callbacks for each axis,
 * taking an AxisEvent.
 */
package com.jalnenor.chemistry.chemlib.util;

import java.util.EventListener;

/**
 * Receives the axes of a pane and their scroll and zoom events.
 */
public interface AxisListener extends EventListener {
	public void setAxisX(Axis axis);

	public void setAxisY(Axis axis);

	public void scrollX(AxisEvent evt);

	public void scrollY(AxisEvent evt);

	public void zoomX(AxisEvent evt);

	public void zoomY(AxisEvent evt);
}
