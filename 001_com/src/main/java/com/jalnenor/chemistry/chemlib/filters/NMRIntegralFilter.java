package com.jalnenor.chemistry.chemlib.filters;

import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;
import com.jalnenor.chemistry.chemlib.interfaces.SpectrumInterface;

/**
 * Replaces Y with a scaled running integral; X units stay, since no output unit is set.
 */
public class NMRIntegralFilter extends SpectrumFilter {
	private static String[] input_units_x = {
		"PPM",
		"HZ",
		"HERTZ"
	};
	/**
	 * Equals 0.5: ordinates with |y| below it are zeroed before integrating.
	 */
	protected static double THRESHOLD = 0.05 * 10.;

	public NMRIntegralFilter() {
		super(
			257,
			input_units_x,
			null,
			null,
			null,
			null,
			null
		);
	}
	
	protected void transform(SpectrumInterface spe)
		throws Data2DFilterException {
		// Progress moves in quarters: normalize, threshold, integrate, scale.
		fireCompletionRateChanged(0, 4);
		spe.normalizeOrdinates();
		fireCompletionRateChanged(1, 4);
		
		// Only a curve that isn't already an integral is accepted.
		if (!spe.isCurve()  ||  spe.isIntegral()) {
			throw(new Data2DFilterException("Expecting a curve spectrum in filter integral."));
		}

		spe.setCurve(transform(spe.getPoints()), 32);
	}
	

	/**
	 * The transformation replaces the Y axis.
	 */
	protected PointInterface[] transform(PointInterface[] p) {
		int num_points = p.length;
		double max_i = -1e+30;
		double min_i = 1e+30;
		
		// a) small values (below a threshold) are set to zero
		// b) a normalized approximation of the integral is returned
		
		int i;
		double its[] = new double[num_points];
		// Adams-Bashforth weights 55, -59, 37, -9 over 24 times the spacing: 101 points over 0..10
		// give h = 0.1/24. Negative for descending X.
		double h =
			((p[num_points-1].getX() - p[0].getX()) / (24.0 * (num_points - 1)));
		
		// -------------------------------------------------------------
		// if 'Math.abs(y) < THRESHOLD' then 'y' is set to zero
		// -------------------------------------------------------------
		for (i = 0; i< num_points; i++) {
			if (Math.abs(p[i].getY()) < THRESHOLD) {
				p[i].setLocation( p[i].getX(), 0.0);
			}
		}


		fireCompletionRateChanged(2, 4);

		// ascending and descending abscissae are integrated starting from
		// opposite ends of the array
		// ---------------------------
		// ------ ascending X
		if ( (p[0].getX() < p[num_points-1].getX())) {
			its[0] = 0.0;

			// Needs at least five points; the last four entries then copy their predecessor.
			for (i=1; i<(num_points-4); i++) {
				its[i] =
					its[i-1] +
						h * ((55 * p[i+1].getY()) - (59 * p[i+2].getY()) +
						(37 * p[i+3].getY()) - (9 * p[i+4].getY()));
				min_i = Math.min(min_i, its[i]);
				max_i = Math.max(max_i, its[i]);
			}
			for (i=(num_points-4); i<num_points; i++) its[i] = its[i-1];

		// ------ descending X
		} else {
			its[num_points-4] = 0.0;

			for (i=(num_points-5); i>=0; i--) {
				its[i] =
					its[i+1] +
						h * ((55 * p[i+1].getY()) - (59 * p[i+2].getY()) +
						(37 * p[i+3].getY()) - (9 * p[i+4].getY()));
				min_i = Math.min(min_i, its[i]);
				max_i = Math.max(max_i, its[i]);
			}
			for (i=(num_points-4); i<num_points; i++) its[i] = its[i-1];
		}

		fireCompletionRateChanged(3, 4);


		// -----------------------------------------------------------------
		// scale the integral to [0..100] and shift it up by 10 for
		// presentation, i.e. the result lies in [10..110].
		h = (max_i - min_i);

		// At min_i the result is 10, at max_i 110.
		for (i=0; i<num_points; i++) {
			p[i].setLocation(
				p[i].getX(),
				100.0 * ((its[i]-min_i)/h + 0.1)
			);
		}
		fireCompletionRateChanged(4, 4);
		return p;
	}
}
