package com.jalnenor.chemistry.chemlib.interfaces;

import java.util.Enumeration;

/**
 * The SpectrumInterface allows the storage of more information than a 2D object.
 * <p>
 * A Spectrum contains the curve, an array of peaks, and an array of
 * pattern peaks, along with a contents mask built from the SpectrumClass flags.
 */

public interface SpectrumInterface extends Data2DInterface, SpectrumClass {
	public double getSpectrometerFrequency();
	public void setSpectrometerFrequency(double freq);
	public double getReferencePoint();
	public void setReferencePoint(double ref);
	public PointInterface[] getCurve();
	public void setCurve(PointInterface points[]);
	public void setCurve(PointInterface points[], int classId);
	public Enumeration<PointInterface> peaks();
	public PeakInterface[] getPeaks();
	public void setPeaks(PeakInterface[] peaks);
	public Enumeration<PointInterface> pattern();
	public PatternInterface[] getPattern();
	public void setPattern(PatternInterface pattern[]);
	/**
	 * The mask combines SpectrumClass flags. CURVE, PEAKS and PATTERN are separate bits, so one
	 * mask can mark all three, e.g. NMR with all three is 0x107.
	 */
	public int getContentsMask();
	public void setContentsMask(int contentsMask);
	public boolean isNMR();
	public boolean isIR();
	public boolean isRaman();
	public boolean isUV();
	public boolean isMS();
	public boolean isCurve();
	public boolean isPeak();
	public boolean isPattern();
	public boolean isFID();
	public boolean isIntegral();
	public boolean isDerivative();
}
