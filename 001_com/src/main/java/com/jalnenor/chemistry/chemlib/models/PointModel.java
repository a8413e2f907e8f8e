/*
 * Keeps x and y in public fields and the display state in a private int that only setState
 * changes. isHighlighted and isSelected compare that int with HIGHLIGHTED and SELECTED, so at most
 * one of them is true at a time.
 */
package com.jalnenor.chemistry.chemlib.models;

import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;

/**
 * A point (x, y) with a display state (none, highlighted, selected).
 */
public class PointModel implements PointInterface {

	public double x;
	public double y;
	private int state = NONE;

	protected PointModel() {
	}

	public PointModel(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Object.clone copies every field into a new object of the same class, so a PeakModel or
	 * PatternModel keeps its integral, multiplicity and index too.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public double getX() { return x; }

	@Override
	public double getY() { return y; }

	@Override
	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public int getState() { return state; }

	@Override
	public void setState(int value) { state = value; }

	@Override
	public boolean isHighlighted() { return state == HIGHLIGHTED; }

	@Override
	public boolean isSelected() { return state == SELECTED; }
}
