package com.jalnenor.chemistry.chemlib.interfaces;

/**
 * Bit flags describing the class and contents of a spectrum.
 */

public interface SpectrumClass {
	/** Everything above the bottom 8 bits. */
	static final int CLASSMASK = 0xFFFFFF00;
	/** This is the bottom 4 bits. */
	static final int TYPEMASK = 0x0000000F;
	/** This is the second hex digit. */
	static final int CURVETYPEMASK = 0x000000F0;
	/** Spectrum classes. */
	static final int NMR = 0x00000100;
	/**
	 * Each class is a single bit above 0xFF, so CLASSMASK keeps it. For example, NMR | CURVE | FID
	 * gives 0x111.
	 */
	static final int IR = 0x00000200;
	static final int RAMAN = 0x00000400;
	static final int UV = 0x00000800;
	static final int MS = 0x00001000;
	/** Content types. */
	static final int CURVE = 0x00000001;
	/**
	 * Content types fit under TYPEMASK and curve types under CURVETYPEMASK, so the three groups
	 * never overlap.
	 */
	static final int PEAKS = 0x00000002;
	static final int PATTERN = 0x00000004;
	/** Curve types. */
	static final int FID = 0x00000010;
	static final int INTEGRAL = 0x00000020;
	static final int DERIVATIVE = 0x00000040;
}
