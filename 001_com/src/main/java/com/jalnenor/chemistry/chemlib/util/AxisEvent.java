/*
 * Carries only its source and id; receivers tell scrolling from zooming by getID.
 */
package com.jalnenor.chemistry.chemlib.util;

import java.awt.AWTEvent;

/**
 * Sent by an Axis when it scrolls (ids 2604..2606) or zooms (id 2566).
 */
public class AxisEvent extends AWTEvent {

	static final long serialVersionUID = 4302615092613564915L;

	public AxisEvent(Object source, int id) {
		super(source, id);
	}
}
