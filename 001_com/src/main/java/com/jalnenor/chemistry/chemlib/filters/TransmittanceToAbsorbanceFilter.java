/*
 * Converts Y values from transmittance to absorbance as -log10(y), leaving X unchanged; spectra
 * already in absorbance or arbitrary units pass through.
 */
package com.jalnenor.chemistry.chemlib.filters;

import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;
import com.jalnenor.chemistry.chemlib.util.MathX;

public class TransmittanceToAbsorbanceFilter extends SpectrumFilter {
	private static String[] input_units_y = {
		"TRANSMITT"
	};
	private static String[] passthru_units_y = {
		"ABSORB",
		"ARBITR"
	};
	private static final String output_units_y = "Absorbance";

	public TransmittanceToAbsorbanceFilter() {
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
		// Each point is rewritten in place, so a transmittance of 0.01 becomes -log10(0.01) = 2.
		for (int i=istart; i<iend; i++) {
			p[i].setLocation(
				p[i].getX(),
				-MathX.log10(p[i].getY())
			);
		}
		return p;
	}
}
