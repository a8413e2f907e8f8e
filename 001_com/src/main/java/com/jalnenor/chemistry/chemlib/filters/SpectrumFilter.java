/*
 * Base for spectrum unit-conversion filters. filter() checks a spectrum's contents mask and its X
 * and Y unit strings against per-axis pass-through and convert lists. It returns the input
 * unchanged when neither axis needs converting; otherwise it clones the spectrum, rewrites the
 * clone's points and relabels its units. transform(SpectrumInterface) picks curves, peaks or
 * patterns, then transform(PointInterface[]) walks the points in tenths through a range hook that
 * subclasses override, reporting percent progress to listeners after each range.
 */
package com.jalnenor.chemistry.chemlib.filters;

import com.jalnenor.chemistry.chemlib.interfaces.Data2DInterface;
import com.jalnenor.chemistry.chemlib.interfaces.PatternInterface;
import com.jalnenor.chemistry.chemlib.interfaces.PeakInterface;
import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;
import com.jalnenor.chemistry.chemlib.interfaces.SpectrumClass;
import com.jalnenor.chemistry.chemlib.interfaces.SpectrumInterface;

import java.util.Enumeration;
import java.util.Vector;

public class SpectrumFilter implements SpectrumClass, Data2DFilterInterface {
	/**
	 * Tested in filter() in two parts: bits above the low byte must overlap the spectrum's class
	 * bits, and the low four bits must overlap its type bits.
	 */
	protected int supported_mask = 0;
	/**
	 * Unit substrings, upper case, that require conversion; null means this axis is never
	 * converted.
	 */
	protected String[] filter_input_units_x = null;
	/**
	 * Unit substrings, upper case, meaning the axis is already in the target unit; they are
	 * checked before the convert list.
	 */
	protected String[] passthru_input_units_x = null;
	protected String[] filter_input_units_y = null;
	protected String[] passthru_input_units_y = null;
	protected String output_units_x = null;
	protected String output_units_y = null;
	/**
	 * Created lazily by the first added listener; it stays null until then.
	 */
	protected Vector<Data2DFilterListener> listeners = null;


	protected SpectrumFilter(
		int     supported_mask,
		String[] filter_input_units_x,
		String[] passthru_input_units_x,
		String   output_units_x,
		String[] filter_input_units_y,
		String[] passthru_input_units_y,
		String   output_units_y
	) {
		this.supported_mask = supported_mask;
		this.filter_input_units_x = filter_input_units_x;
		this.passthru_input_units_x = passthru_input_units_x;
		this.output_units_x = output_units_x;
		this.filter_input_units_y = filter_input_units_y;
		this.passthru_input_units_y = passthru_input_units_y;
		this.output_units_y = output_units_y;
	}


	/**
	 * Will this filter pass the SpectrumInterface through without any
	 * transformation?
	 */
	public boolean willPassThrough(SpectrumInterface spectrum) {
		// Units are trimmed and upper-cased, then matched by substring, so "wavenumbers (1/cm)"
		// matches "1/CM"; a null list counts as passing.
		boolean passthru_x = false;
		boolean passthru_y = false;
		String units_in = spectrum.getUnitsX().trim().toUpperCase();
		if (passthru_input_units_x != null) {
			for (int i=0; i<passthru_input_units_x.length && !passthru_x; i++) {
				if (units_in.indexOf(passthru_input_units_x[i]) >= 0) {
					passthru_x = true;
				}
			}
		} else {
			// missing list means don't check
			passthru_x = true;
		}

		units_in = spectrum.getUnitsY().trim().toUpperCase();
		if (passthru_input_units_y != null) {
			for (int i=0; i<passthru_input_units_y.length && !passthru_y; i++) {
				if (units_in.indexOf(passthru_input_units_y[i]) >= 0) {
					passthru_y = true;
				}
			}
		} else {
			// missing list means don't check
			passthru_y = true;
		}
		return passthru_x && passthru_y;
	}


	/**
	 * Will this filter transform the SpectrumInterface?
	 */
	public boolean willBeFiltered(SpectrumInterface spectrum) {
		// Unlike willPassThrough, a null list here means the axis is never converted; the result
		// is true if either axis matches its convert list.
		boolean must_filter_x = false;
		boolean must_filter_y = false;
		String units_in = spectrum.getUnitsX().trim().toUpperCase();
		if (filter_input_units_x != null) {
			for (int i=0; i < filter_input_units_x.length && !must_filter_x; i++) {
				if (units_in.indexOf(filter_input_units_x[i]) >= 0) {
					must_filter_x = true;
				}
			}
		}

		units_in = spectrum.getUnitsY().trim().toUpperCase();
		if (filter_input_units_y != null) {
			for (int i=0; i < filter_input_units_y.length && !must_filter_y; i++) {
				if (units_in.indexOf(filter_input_units_y[i]) >= 0) {
					must_filter_y = true;
				}
			}
		}
		return must_filter_x || must_filter_y;
	}


	/**
	 * Filter the data by returning a derived object of identical "type"
	 * (Data2D, or Spectrum), but modified.
	 * <p>
	 * If no filtering is necessary, simply return the original data(!) object.
	 * Else, clone/modify as appropriate and return that.
	**/
	public Data2DInterface filter(Data2DInterface data)
		throws Data2DFilterException {
		// Test that we can use the data
		// - Supported type
		// - X-unit is in the list of filterable X-units
		//   or in the list of never filter X-units
		// - Y-unit is in the list of filterable Y-units
		//   or in the list of never filter Y-units

		boolean passthru_x = false;
		// The two flags end true for an axis that is left alone, whether by pass-through match or
		// because the axis has no convert list.
		boolean passthru_y = false;

		// --- Supported types ---
		if (!(data instanceof SpectrumInterface)) {
			throw(new Data2DFilterException("Expecting a spectrum object in filter."));
		}
		SpectrumInterface spe = (SpectrumInterface)data;
		// Spectrum class matches?
		if ((spe.getContentsMask() & (supported_mask & ~0xFF)) == 0) {
			// Neither class bit of the mask overlaps the spectrum, so the filter refuses it.
			throw(
				new Data2DFilterException(
					"Filter '" + getClass().getName() +
					"' cannot handle this class of spectra."
				)
			);
		}
		// Spectrum type matches?
		if ((spe.getContentsMask() & (supported_mask & 0x0F)) == 0) {
			// The low four type bits must also overlap the spectrum's contents mask.
			throw(
				new Data2DFilterException(
					"Filter '" + getClass().getName() +
					"' cannot handle this type of spectra."
				)
			);
		}
		// ---------------------------
		// --- X-units - filtering ---
		String units_in = spe.getUnitsX().trim().toUpperCase();

		// check the blacklist first
		if (passthru_input_units_x != null) {
			// The loop stops at the first pass-through substring found in the upper-cased units.
			for (int i=0; i<passthru_input_units_x.length && !passthru_x; i++) {
				if (units_in.indexOf(passthru_input_units_x[i]) >= 0) {
					passthru_x = true;
				}
			}
		}
		// A convert list is consulted only when the units did not already match pass-through.
		if (filter_input_units_x != null && !passthru_x) {
			// whitelist specified -- check
			int i=0;
			// The loop advances until some convert substring occurs in the units; an index equal
			// to the length means no match.
			for (; i<filter_input_units_x.length &&
					units_in.indexOf(filter_input_units_x[i]) < 0; i++) {
				// empty body
			}
			// Units that match neither list are an error, not a silent pass-through.
			if (i >= filter_input_units_x.length) {
				throw(
					new Data2DFilterException(
						"Filter '" + getClass().getName() +
						"' cannot handle abscissae in units of "
						+ spe.getUnitsX()
					)
				);
			}
		} else {
			// Reached when there is no convert list or a pass-through matched; for example,
			// absorbance filters have null X lists, so X always passes here.
			passthru_x = true;
		}
		// --- Y-units - filtering ---
		units_in = spe.getUnitsY().trim().toUpperCase();

		// check the blacklist first
		if (passthru_input_units_y != null) {
			// The Y axis repeats the X logic against the Y lists.
			for (int i=0; i<passthru_input_units_y.length && !passthru_y; i++) {
				if (units_in.indexOf(passthru_input_units_y[i]) >= 0) {
					passthru_y = true;
				}
			}
		}

		if (filter_input_units_y != null && !passthru_y) {
			// whitelist specified -- check
			int i=0;
			for (; i<filter_input_units_y.length &&
					units_in.indexOf(filter_input_units_y[i]) < 0; i++) {
				// empty body
			}
			if (i >= filter_input_units_y.length) {
				throw(
					new Data2DFilterException(
						"Filter '" + getClass().getName() +
						"' cannot handle ordinates in units of "
						+ spe.getUnitsY()
					)
				);
			}
		} else {
			// The flag is set here when there is no Y convert list or a Y pass-through already
			// matched.
			passthru_y = true;
		}
		// -------------------------------------------------

		// If no modification of units is necessary, simply return the original
		// data object.
		if ( (passthru_x && passthru_y) ) {
			// The same object is returned, not a copy, so callers may compare identity to detect
			// no conversion.
			return spe;
		}


		// The point changes happen on the clone, so the caller's spectrum keeps its values; how
		// deep the copy goes depends on the spectrum's clone().
		SpectrumInterface new_spe = (SpectrumInterface)spe.clone();
		// Units are relabelled only after the points have been transformed.
		transform(new_spe);

		// A null output unit leaves that axis label as it was.
		if (output_units_x != null) {
			new_spe.setUnitsX(output_units_x);
		}
		if (output_units_y != null) {
			new_spe.setUnitsY(output_units_y);
		}

		return new_spe;
	}


	protected void transform(SpectrumInterface spe)
		throws Data2DFilterException {
		// Only the first matching form is converted; a spectrum that is none of curve, peak or
		// pattern keeps its points but still gets the new unit labels.
		if (spe.isCurve()) {
			spe.setCurve(transform(spe.getPoints()));
		} else if (spe.isPeak()) {
			// The cast works because transform returns the same array object it was given.
			spe.setPeaks((PeakInterface[])transform(spe.getPeaks()));
		} else if (spe.isPattern()) {
			spe.setPattern((PatternInterface[])transform(spe.getPattern()));
		}
	}

	/**
	 * Splits the array into ranges of length/10 (at least 1) and reports progress after each; 25
	 * points give ranges of 2 and a final one of [24,25), reporting 0, 8, 16, and so on up to 96,
	 * then 100.
	 */
	protected PointInterface[] transform(PointInterface[] p) {
		int istart = 0;
		int iend = 0;
		int ichunk = p.length / 10;
		if (ichunk < 1) {
			ichunk = 1;
		}

		// This initial 0% report is the only one for an empty array, which is then left
		// untransformed.
		fireCompletionRateChanged(iend, p.length);
		while (iend < p.length) {
			iend = Math.min(istart+ichunk,p.length);
			transform(p, istart, iend);
			fireCompletionRateChanged(iend, p.length);
			istart += ichunk;
		}
		return p;
	}

	/**
	 * Default range hook; subclasses rewrite points in [start_index, end_index) in place and
	 * return the same array.
	 */
	protected PointInterface[] transform(PointInterface[] p, int start_index, int end_index) {
		return p;
	}

	protected void fireCompletionRateChanged(int i, int n) {
		// No event is built when nobody listens.
		if (listeners==null || listeners.size()==0) {
			return;
		}

		// Progress is rounded to a whole percent; 1 of 3 gives 33.
		Data2DFilterEvent event = new Data2DFilterEvent(
		  this,
		  (int)Math.round((i / (double)n ) * 100.0)
		);

		// Listeners are notified from a copy, so one that adds or removes listeners during the
		// callback does not disturb this round.
		Vector<?> list = (Vector<?>)listeners.clone();
		Enumeration<?> e = list.elements();
		while (e.hasMoreElements()) {
			((Data2DFilterListener)e.nextElement()).completionRateChanged(event);
		}
	}

	/**
	 * Adds an <code>Data2DFilterListener</code>.
	**/
	public void addData2DFilterListener(Data2DFilterListener l) {
		// The vector is created on the first add.
		if (listeners == null) {
			listeners = new Vector<Data2DFilterListener>();
		}
		// Duplicates are not checked, so a listener added twice is notified twice.
		listeners.addElement(l);
	}

	/**
	 * Removes an <code>Data2DFilterListener</code>.
	**/
	public void removeData2DFilterListener(Data2DFilterListener l) {
		if (listeners != null) {
			// removeElement removes only the first matching entry.
			listeners.removeElement(l);
		}
	}
}
