package com.jalnenor.chemistry.chemlib.interfaces;

/**
 * A Peak is a PointInterface with additional parameters of integral,
 * half width, and multiplicity.
 * <p>
 * The multiplicity is stored as a string.
 */

public interface PeakInterface extends PointInterface {
	/**
	  * Return the integral of the peak.
	  *
	  * @return The integral.
	  */
	public double getIntegral();
	/**
	  * Return the FWHM of the peak.
	  *
	  * @return The Full Width Half Max of the peak.
	  */
	public double getHalfWidth();
	/**
	 * The multiplicity is a plain string, and setMultiplicity expects a value in this same form,
	 * so no parsing or checking is implied here.
	 */
	public String getMultiplicity();
	/**
	  * Set the multiplicity of this peak.
	  *
	  * @param multiplicity The multiplicity, as returned by
	  * 	<a href=#getMultiplicity()>getMultiplicity()</a>.
	  */
	public void setMultiplicity(String multiplicity);
}
