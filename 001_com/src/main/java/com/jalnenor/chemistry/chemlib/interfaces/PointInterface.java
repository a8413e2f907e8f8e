package com.jalnenor.chemistry.chemlib.interfaces;

/**
 * The PointInterface is a simple way of representing 2D points.
 * <p>
 * The state supports things like selection and highlighting of a point.
 */

public interface PointInterface extends Cloneable {
	/**
	 * State codes used by getState and setState. NONE means the point is neither highlighted nor
	 * selected.
	 */
	static final int NONE = 0;
	static final int HIGHLIGHTED = 1;
	static final int SELECTED = 2;

	public abstract Object clone();
	public double getX();
	public double getY();
	public void setLocation(double x, double y);
	public int getState();
	public void setState(int value);
	public boolean isHighlighted();
	public boolean isSelected();
}
