package com.jalnenor.chemistry.MolCT;

/**
 * Class represents an exception class unique to the MDL Connection Table file
 */
public class MolfileException extends Exception {
	public static final long serialVersionUID = 97180338181356690L;

	int line;

	/**
	 * The given line is 0-based and the message 1-based, so line 0 reads "at line: 1".
	 */
	public MolfileException(String message, int line) {
		super(message + " at line: " + (line + 1));
	}

	public MolfileException(String message) {
		super(message);
	}

	/**
	 * Constructs a Molfile Exception without a message
	 */
	public MolfileException() {
	}
}
