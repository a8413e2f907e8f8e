package com.jalnenor.chemistry.chemlib.interfaces;

/**
 * A PatternInterface is a PeakInterface with the additional parameter
 * of an index representing the index of the pattern the peak belongs to.
 */

public interface PatternInterface extends PeakInterface {
	/**
	 * Redeclared public so a pattern peak can be cloned through this interface.
	 */
	public abstract Object clone();
	public int getIndex();
}
