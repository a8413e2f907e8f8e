/*
 * Holds two double bounds that contains tests a value against, with NaN meaning no bound on that
 * side.
 */
package com.galmevik.mndb.common.spectrumdef;

/**
 * A closed range [min, max] of doubles. A NaN bound leaves that side open; a range with both
 * bounds NaN accepts every value, NaN included.
 */
public class DRange {
	private double min;
	private double max;

	public DRange() {
		this(Double.NaN, Double.NaN);
	}

	public DRange(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public double getMin() { return min; }
	public double getMax() { return max; }
	public void setMin(double min) { this.min = min; }
	public void setMax(double max) { this.max = max; }

	public boolean contains(double value) {
		if (Double.isNaN(min) && Double.isNaN(max)) {
			return true;
		}
		// Once either bound is set, NaN is rejected; for example, [NaN, 5] accepts 3 and 5 but not
		// 6 or NaN.
		if (Double.isNaN(value)) {
			return false;
		}
		return (Double.isNaN(min) || value >= min) && (Double.isNaN(max) || value <= max);
	}

	@Override
	public String toString() {
		return "[" + min + ", " + max + "]";
	}
}
