package com.jalnenor.chemistry.MolCT;

/**
 * Contains the limits of the Molfile read
 *
 */
public class MolfileInfo_t {
	/**
	 * The limit of the Molfile read
	 */
	public int limit = 0;
	/**
	 * The number of entries
	 */
	public int entries = 0;
	/**
	 * The dimensionality of the file
	 */
	public short dimensions = 2;
}
