/*
 * Converts X values from wavenumber (1/cm) to frequency (1/s) by multiplying by the speed of light
 * in cm/s; spectra already in 1/s pass through.
 */
package com.jalnenor.chemistry.chemlib.filters;

import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;

public class WavenumberToFrequencyFilter extends SpectrumFilter {
	private static String[] input_units_x = {
		"CM-1",
		"1/CM",
		"WAVENUMBER"
	};
	private static String[] passthru_units_x = {
		"1/S",
		"S-1",
		"1/SEC",
		"SEC-1"
	};
	private static final String output_units_x = "1/s";

	public WavenumberToFrequencyFilter() {
		super(
			3591,
			input_units_x,
			passthru_units_x,
			output_units_x,
			null,
			null,
			null
		);
	}
	
	/**
	 * The transformation fixes the X axis.
	 */
	protected PointInterface[] transform(PointInterface[] p, int istart, int iend) {
		// speed of light in cm/s
		double fac = 2.997925e10;
		// Each point is changed in place, so 1000 1/cm becomes 1000 * 2.997925e10 = 2.997925e13
		// 1/s.
		for (int i=istart; i<iend; i++) {
			p[i].setLocation(
				p[i].getX()*fac,
				p[i].getY()
			);
		}
		return p;
	}

}
