/*
 * Holds a compact peak with an id, a float position and a float intensity, parsed from a
 * three-token line and ordered by two comparators.
 */
package com.galmevik.mndb.common.spectrumdef;

import java.util.Comparator;
import java.util.StringTokenizer;

public class Peak1b implements PeakInterface
{

	
	/**
	 * PeakInterface b-implementation.
	 */

	public static final long	serialVersionUID	= 1283200082409210734L;
	
	private int    id;
	private float  pos, intensity;
	
	/**
	 * Constructor 
	 */
	public Peak1b()
	{
		id = -1;
		pos = 0.0f;
		intensity = 0.0f;
	}
	
	public Peak1b( int id, float p, float i )
	{
		this.id = id;
		this.pos = p;
		this.intensity = i;
	}
	
	public static Peak1b read( String line )
	{
		// Only the first three whitespace tokens are read; extra tokens are ignored and fewer
		// throw NoSuchElementException.
		StringTokenizer tok = new StringTokenizer( line );
		
		int id = Integer.parseInt( tok.nextToken() );
		float shift = Float.parseFloat( tok.nextToken() );
		float intensity = Float.parseFloat( tok.nextToken() );
		
		return new Peak1b( id, shift, intensity );
		
	}
	
	public static class ReverseIntensityComparator implements Comparator<Peak1b>
	{

		@Override
		public int compare( Peak1b p1, Peak1b p2 )
		{
			// Sorts by falling intensity, e.g. 5.0 before 2.0; a NaN intensity compares as equal
			// to everything because both tests fail.
			return
				( p1.intensity > p2.intensity ? -1 : (p1.intensity < p2.intensity ? 1 : 0) );
		}

	}

	
	public static class PosComparator implements Comparator<Peak1b>
	{

		@Override
		public int compare( Peak1b p1, Peak1b p2 )
		{
			// Ascending position order; equal positions return 0, so a stable sort keeps their
			// input order.
			return
				( p1.pos < p2.pos ? -1 : (p1.pos > p2.pos ? 1 : 0) );
		}

	}

	
	public int getId()
	{
		return id;
	}

	public float getPosX()
	{
		return pos;
	}


	public float getIntensity()
	{
		return intensity;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		String rv = id + " " + pos + " " + intensity;
		
		return rv;
	}


	
	
}
