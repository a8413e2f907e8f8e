/*
 * Keeps the peak values in public fields, which the getters return unchanged. Only multiplicity
 * has a setter, so integral and half_width are set through the fields. The protected constructor
 * leaves them 0 and multiplicity null.
 */
package com.jalnenor.chemistry.chemlib.models;

import com.jalnenor.chemistry.chemlib.interfaces.PeakInterface;

/**
 * A peak: a point with an integral, a half width (FWHM) and a multiplicity.
 */
public class PeakModel extends PointModel implements PeakInterface {

	public double integral;
	public double half_width;
	public String multiplicity;

	protected PeakModel() {
	}

	@Override
	public double getIntegral() { return integral; }

	@Override
	public double getHalfWidth() { return half_width; }

	@Override
	public String getMultiplicity() { return multiplicity; }

	@Override
	public void setMultiplicity(String multiplicity) { this.multiplicity = multiplicity; }
}
