/*
 * Thin wrappers: log10 returns NaN for negative x and negative infinity for 0, as Math.log10 does.
 */
package com.jalnenor.chemistry.chemlib.util;

/**
 * Math functions the scales and unit filters use.
 */
public class MathX {

	/** @return 10 to the power x */
	public static double exp10(double x) {
		return Math.pow(10.0, x);
	}

	/** @return the logarithm to base 10 of x */
	public static double log10(double x) {
		return Math.log10(x);
	}
}
