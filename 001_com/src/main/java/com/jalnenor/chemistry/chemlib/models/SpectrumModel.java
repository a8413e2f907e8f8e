/*
 * Holds three point arrays and lets the contents mask pick the one that getPoints and the extents
 * use. The extents are cached: every point setter calls invalidate, and validate computes them
 * again on the next getMin/getMax call. Copies come in two depths: the copy constructor shares the
 * arrays, while clone copies each point.
 */
package com.jalnenor.chemistry.chemlib.models;

import com.jalnenor.chemistry.chemlib.filters.Data2DFilterException;
import com.jalnenor.chemistry.chemlib.filters.Data2DFilterInterface;
import com.jalnenor.chemistry.chemlib.interfaces.Data2DInterface;
import com.jalnenor.chemistry.chemlib.interfaces.PatternInterface;
import com.jalnenor.chemistry.chemlib.interfaces.PeakInterface;
import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;
import com.jalnenor.chemistry.chemlib.interfaces.SpectrumInterface;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A spectrum: a curve, a peak table and an assignment pattern, with units, title and the
 * contents mask of SpectrumClass flags. Its points are those of the curve when the mask says
 * CURVE, else those of the peaks (PEAKS), else those of the pattern.
 */
public class SpectrumModel implements SpectrumInterface {

	/**
	 * A bit mask: spectrum type (NMR, IR and so on), what is present (CURVE, PEAKS, PATTERN) and
	 * curve-type bits under CURVETYPEMASK.
	 */
	protected int contents = 0;
	private int origin = BOTTOM_LEFT;
	private String title = "";
	private String units_x = "";
	private String units_y = "";
	private double frequency = 0.0;
	private double reference = 0.0;
	private PointInterface[] curve;
	private PeakInterface[] peaks;
	private PatternInterface[] pattern;
	/**
	 * The min and max fields hold valid values only while this is true.
	 */
	private boolean valid = false;
	private double min_x, max_x, min_y, max_y;

	public SpectrumModel() {
	}

	/** A copy that shares the point arrays of s. */
	public SpectrumModel(SpectrumModel s) {
		// valid and the extents are not copied, so the new model starts invalid and computes its
		// own extents on first use.
		contents = s.contents;
		origin = s.origin;
		title = s.title;
		units_x = s.units_x;
		units_y = s.units_y;
		frequency = s.frequency;
		reference = s.reference;
		// Because the arrays are shared, setLocation or normalizeOrdinates on one model moves the
		// points of the other too; replacing an array with a setter affects only one model.
		curve = s.curve;
		peaks = s.peaks;
		pattern = s.pattern;
	}

	/** A copy with copies of all points. */
	@Override
	public Object clone() {
		SpectrumModel copy = new SpectrumModel(this);
		copy.curve = copyOf(curve);
		copy.peaks = copyOf(peaks);
		copy.pattern = copyOf(pattern);
		return copy;
	}

	@SuppressWarnings("unchecked")
	private static <T extends PointInterface> T[] copyOf(T[] points) {
		if (points == null) {
			return null;
		}
		// Arrays.copyOf keeps the runtime component type, so a PeakInterface[] stays a
		// PeakInterface[]; each element is then replaced by its clone, so the two models share no
		// point objects.
		T[] copy = Arrays.copyOf(points, points.length);
		for (int i = 0; i < copy.length; i++) {
			copy[i] = (T) copy[i].clone();
		}
		return copy;
	}

	@Override public int getOrigin() { return origin; }
	@Override public void setOrigin(int origin) { this.origin = origin; }
	@Override public String getTitle() { return title; }
	@Override public void setTitle(String title) { this.title = title; }
	@Override public String getUnitsX() { return units_x; }
	@Override public void setUnitsX(String units) { units_x = units; }
	@Override public String getUnitsY() { return units_y; }
	@Override public void setUnitsY(String units) { units_y = units; }
	@Override public double getSpectrometerFrequency() { return frequency; }
	@Override public void setSpectrometerFrequency(double freq) { frequency = freq; }
	@Override public double getReferencePoint() { return reference; }
	@Override public void setReferencePoint(double ref) { reference = ref; }
	@Override public int getContentsMask() { return contents; }
	@Override public void setContentsMask(int contentsMask) { contents = contentsMask; }

	@Override
	public PointInterface[] getPoints() {
		// The curve wins over the peaks, and the peaks over the pattern. A null array or no
		// matching flag gives an empty array, never null, unlike getCurve, getPeaks and
		// getPattern.
		PointInterface[] points = isCurve() ? curve : isPeak() ? peaks : isPattern() ? pattern : null;
		return points == null ? new PointInterface[0] : points;
	}

	@Override
	public int getNumPoints() {
		return getPoints().length;
	}

	@Override
	public Enumeration<PointInterface> points() {
		return enumerate(getPoints());
	}

	/** Sets the curve. */
	@Override
	public void setPoints(PointInterface[] points) {
		// Sets only the curve and leaves the mask alone, so getPoints returns these points only
		// when CURVE is set.
		setCurve(points);
	}

	private static Enumeration<PointInterface> enumerate(PointInterface[] points) {
		// The enumeration walks a Vector built from the array's elements at the time of the call.
		return new Vector<>(points == null ? Arrays.asList() : Arrays.asList(points)).elements();
	}

	@Override
	public PointInterface[] getCurve() { return curve; }

	@Override
	public void setCurve(PointInterface[] points) {
		curve = points;
		invalidate();
	}

	/** Sets the curve and its curve type (FID, INTEGRAL or DERIVATIVE). */
	@Override
	public void setCurve(PointInterface[] points, int classId) {
		// Replaces only the bits under CURVETYPEMASK, so the spectrum type and the CURVE, PEAKS
		// and PATTERN flags stay; bits of classId outside the mask are dropped, and CURVE itself
		// is not set.
		contents = (contents & ~CURVETYPEMASK) | (classId & CURVETYPEMASK);
		setCurve(points);
	}

	@Override
	public Enumeration<PointInterface> peaks() { return enumerate(peaks); }

	@Override
	public PeakInterface[] getPeaks() { return peaks; }

	@Override
	public void setPeaks(PeakInterface[] peaks) {
		this.peaks = peaks;
		invalidate();
	}

	@Override
	public Enumeration<PointInterface> pattern() { return enumerate(pattern); }

	@Override
	public PatternInterface[] getPattern() { return pattern; }

	@Override
	public void setPattern(PatternInterface[] pattern) {
		this.pattern = pattern;
		invalidate();
	}

	@Override
	public void invalidate() {
		// Call this after moving points in place, since setLocation on a point does not reach the
		// model.
		valid = false;
	}

	/** Computes the extent of the points once after a change. */
	@Override
	public void validate() {
		if (valid) {
			return;
		}
		// With no points the loop does nothing, so getMinX returns positive infinity and getMaxX
		// negative infinity.
		min_x = min_y = Double.POSITIVE_INFINITY;
		max_x = max_y = Double.NEGATIVE_INFINITY;
		// Only the points that the mask selects count; a peak table does not widen the range of a
		// curve spectrum.
		for (PointInterface p : getPoints()) {
			min_x = Math.min(min_x, p.getX());
			max_x = Math.max(max_x, p.getX());
			min_y = Math.min(min_y, p.getY());
			max_y = Math.max(max_y, p.getY());
		}
		valid = true;
	}

	@Override public double getMinX() { validate(); return min_x; }
	@Override public double getMaxX() { validate(); return max_x; }
	@Override public double getMinY() { validate(); return min_y; }
	@Override public double getMaxY() { validate(); return max_y; }

	/** Scales the ordinates so that the largest absolute value is 1. */
	@Override
	public void normalizeOrdinates() {
		double max = 0.0;
		for (PointInterface p : getPoints()) {
			// Uses the largest absolute y, so a negative peak can set the scale: ys of 2 and -4
			// become 0.5 and -1.
			max = Math.max(max, Math.abs(p.getY()));
		}
		// All-zero or empty ordinates stay as they are, which avoids dividing by zero.
		if (max > 0.0) {
			for (PointInterface p : getPoints()) {
				p.setLocation(p.getX(), p.getY() / max);
			}
		}
		// The points were moved in place, so the cached extents must be computed again.
		invalidate();
	}

	@Override
	public Data2DInterface filter(Data2DFilterInterface filter) throws Data2DFilterException {
		// Hands this model to the filter and returns what the filter returns.
		return filter.filter(this);
	}

	/**
	 * Each is a single bit test, so several can be true at once.
	 */
	@Override public boolean isNMR() { return (contents & NMR) != 0; }
	@Override public boolean isIR() { return (contents & IR) != 0; }
	@Override public boolean isRaman() { return (contents & RAMAN) != 0; }
	@Override public boolean isUV() { return (contents & UV) != 0; }
	@Override public boolean isMS() { return (contents & MS) != 0; }
	@Override public boolean isCurve() { return (contents & CURVE) != 0; }
	@Override public boolean isPeak() { return (contents & PEAKS) != 0; }
	@Override public boolean isPattern() { return (contents & PATTERN) != 0; }
	@Override public boolean isFID() { return (contents & FID) != 0; }
	@Override public boolean isIntegral() { return (contents & INTEGRAL) != 0; }
	@Override public boolean isDerivative() { return (contents & DERIVATIVE) != 0; }
}
