/*
 * Converts the Y values of a spectrum from absorbance (or arbitrary units) to transmittance as
 * 10^-y, leaving X unchanged; spectra already in transmittance pass through untouched.
 */
package com.jalnenor.chemistry.chemlib.filters;

import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;
import com.jalnenor.chemistry.chemlib.util.MathX;

public class AbsorbanceToTransmittanceFilter extends SpectrumFilter {
	private static String[] input_units_y = {
		"ABSORBANCE",
		"ARBITRA"
	};
	private static String[] passthru_units_y = {
		"TRANSMITT"
	};
	private static final String output_units_y = "Transmittance";

	public AbsorbanceToTransmittanceFilter() {
		super(
			519,
			null,
			null,
			null,
			input_units_y,
			passthru_units_y,
			output_units_y
		);
	}
	
	/**
	 * The transformation fixes the Y axis.
	 */
	protected PointInterface[] transform(PointInterface[] p, int istart, int iend) {
		// Each point in the range is rewritten in place, so absorbance 2 becomes 10^-2 = 0.01.
		for (int i=istart; i<iend; i++) {
			p[i].setLocation(
				p[i].getX(),
				MathX.exp10(-p[i].getY()));
		}
		return p;
	}
}
