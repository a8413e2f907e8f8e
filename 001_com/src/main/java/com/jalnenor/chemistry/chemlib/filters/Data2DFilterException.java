/*
 * Checked exception thrown when a filter rejects a spectrum's type, class or units.
 */
package com.jalnenor.chemistry.chemlib.filters;

public class Data2DFilterException extends Exception {

	static final long serialVersionUID = 5813753477920471162L;

	public Data2DFilterException() { super(); }

	public Data2DFilterException(String s) { super(s); }
}
