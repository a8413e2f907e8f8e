package com.jalnenor.chemistry.chemlib.filters;

import com.jalnenor.chemistry.chemlib.interfaces.Data2DInterface;

/**
 * Callers can test result == input: SpectrumFilter returns the same object when nothing needs
 * changing, else a modified clone.
 */
public interface Data2DFilterInterface {
	/**
	 * Filter the data by returning a derived object of identical "type"
	 * (Data2D, or Spectrum), but modified.
	 * <p>
	 * If no filtering is necessary, simply return the original data(!) object.
	 * Else, clone/modify as appropriate and return that.
	**/
	Data2DInterface filter(Data2DInterface data2d) throws Data2DFilterException;

	/**
	 * Adds an <code>Data2DFilterListener</code>.
	**/
	void addData2DFilterListener(Data2DFilterListener l);

	/**
	 * Removes an <code>Data2DFilterListener</code>.
	**/
	void removeData2DFilterListener(Data2DFilterListener l);
}
