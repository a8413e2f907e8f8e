/*
 * Implementers apply the grid choice passed in and switch units on each toggle call.
 */
package com.jalnenor.chemistry.chemlib.util;

import java.util.EventListener;

/**
 * Receives the actions of an Axis' user controls: grid on or off, and the units toggles.
 */
public interface AxisControlsListener extends EventListener {
	public void setShowGrid(boolean show_grid);

	public void toggleUnitsX();

	public void toggleUnitsY();
}
