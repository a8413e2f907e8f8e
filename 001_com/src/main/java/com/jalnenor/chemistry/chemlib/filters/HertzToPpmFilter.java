/*
 * Converts NMR X values from Hz to ppm using the spectrum's reference point and spectrometer
 * frequency; spectra already in ppm pass through.
 */
package com.jalnenor.chemistry.chemlib.filters;

import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;
import com.jalnenor.chemistry.chemlib.interfaces.SpectrumInterface;

public class HertzToPpmFilter extends SpectrumFilter {
	protected double reference = 0;
	protected double frequency = 1;

	private static String[] input_units_x = {
		"HZ",
		"HERTZ"
	};
	private static String[] passthru_units_x = {
		"PPM"
	};
	private static final String output_units_x = "ppm";

	public HertzToPpmFilter() {
		super(
			263,
			input_units_x,
			passthru_units_x,
			output_units_x,
			null,
			null,
			null
		);
	}
	
	/**
	 * Reads the reference and frequency into fields before the chunked point pass, because the
	 * per-range hook has no access to the spectrum.
	 */
	protected void transform(SpectrumInterface spe)
		throws Data2DFilterException {
		reference = spe.getReferencePoint();
		// Frequency is clamped to at least 1, so a zero or negative value cannot divide by zero or
		// flip the sign.
		frequency = Math.max( spe.getSpectrometerFrequency(), 1.0);

		super.transform(spe);
	}
	
	/**
	 * The transformation fixes the X axis.
	 */	
	protected PointInterface[] transform(PointInterface[] p, int istart, int iend) {
		// With reference 100 and frequency 500, x = 600 Hz becomes (600 - 100) / 500 = 1.0 ppm.
		for (int i=istart; i<iend; i++) {
			p[i].setLocation(
				(p[i].getX() - reference) / frequency,
				p[i].getY()
			);
		}
		return p;
	}
}
