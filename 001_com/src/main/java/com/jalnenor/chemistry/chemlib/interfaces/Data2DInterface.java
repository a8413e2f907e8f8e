package com.jalnenor.chemistry.chemlib.interfaces;

import com.jalnenor.chemistry.chemlib.filters.Data2DFilterException;
import com.jalnenor.chemistry.chemlib.filters.Data2DFilterInterface;

import java.util.Enumeration;

/**
 * The Data2DInterface is the basic way of representing all (x,y) data.
 * <p>
 * It holds an array of objects which implement the PointInterface, along with
 * other useful information such as the title, units, and min-max x and y.
 */

public interface Data2DInterface extends Cloneable {
	/** Origin constants. */
	static final int TOP_LEFT = 1;
	/**
	 * Origin values run 1 to 4 in this order, so 0 matches none of these constants.
	 */
	static final int TOP_RIGHT = 2;
	static final int BOTTOM_LEFT = 3;
	static final int BOTTOM_RIGHT = 4;
	
	/**
	 * Redeclared public so callers holding only the interface can clone, since Object.clone is
	 * protected.
	 */
	public abstract Object clone();
	public int getOrigin();
	public void setOrigin(int origin);
	public String getTitle();
	public void setTitle(String title);
	public String getUnitsX();
	public void setUnitsX(String units);
	public String getUnitsY();
	public void setUnitsY(String units);
	public int getNumPoints();
	public PointInterface[] getPoints();
	public Enumeration<PointInterface> points();
	public void setPoints(PointInterface points[]);
	public double getMinX();
	public double getMaxX();
	public double getMinY();
	public double getMaxY();
	public void invalidate();
	public void validate();
	public void normalizeOrdinates(); // Normalize the y values
	public Data2DInterface filter(Data2DFilterInterface mdif) throws Data2DFilterException; // Apply the filter to the values.
}
