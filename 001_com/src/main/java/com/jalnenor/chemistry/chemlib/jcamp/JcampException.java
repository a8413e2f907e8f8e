package com.jalnenor.chemistry.chemlib.jcamp;

/**
 * Exception thrown if anything goes wrong in the JCAMP parser.
 */

public class JcampException extends Exception {
	/**
	 * A fixed value keeps serialized forms of this exception compatible while it stays unchanged.
	 */
	static final long serialVersionUID = 162955147331209005L;

	public JcampException() { }
	public JcampException(String message) {
		super(message);
	}
}
