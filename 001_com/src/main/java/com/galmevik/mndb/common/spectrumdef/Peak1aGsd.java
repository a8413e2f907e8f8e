/*
 * Adds a phase to the one-dimensional peak; multiplicity is fixed to None, so it reads as UNKNOWN,
 * and toString appends phase and flags after the parent's trimmed line.
 */
package com.galmevik.mndb.common.spectrumdef;

public class Peak1aGsd extends Peak1a implements PeakInterface
{
	
	private static final long serialVersionUID = -2289254433292479433L;

	private double phase;
	private String flags;
	
	
	public Peak1aGsd(int id, double p, double w, double i, String t, double ph, String f)
	{
		super( id, p, w, i, t, f, "None" );
		phase = ph;
		flags = f;
	}
	

	public double getPhase()
	{
		return phase;
	}
	
	@Override
	public String getFlags()
	{
		return flags;
	}
	
	


	@Override
	public String toString()
	{
		String rv = super.toString() + " " + phase + " " + flags;
		return rv;
	}


}
