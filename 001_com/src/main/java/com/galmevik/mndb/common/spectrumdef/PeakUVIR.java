/*
 * Stores a one-dimensional peak of id, position, width and intensity, and maps it to and from a
 * four-column text line.
 */
package com.galmevik.mndb.common.spectrumdef;

import com.jalnenor.lego.text.Convert;

import java.io.StringWriter;
import java.util.StringTokenizer;

public class PeakUVIR implements PeakInterface
{
	
	
	private int    id;
	private double pos, width, intensity;
	
	private static final long serialVersionUID = -3961485005736051948L;
	
	/**
	 * Every field is set only here and has no setter, so a peak does not change after
	 * construction.
	 */
	public PeakUVIR( int id, double pos, double width, double intensity )
	{
		this.id = id;
		this.pos = pos;
		this.width = width;
		this.intensity = intensity;
	}
	
	
	public int getId()
	{
		return id;
	}
	
	public double getPosX()
	{
		return pos;
	}
	
	public double getWidthX()
	{
		return width;
	}

	public double getIntensity()
	{
		return intensity;
	}
	
	
	public static PeakUVIR readPeakFromLine( String line )
	{
		// Reads the first four whitespace tokens in the order writePeakToLine writes them; extra
		// tokens are ignored and a missing one throws NoSuchElementException.
		StringTokenizer   tok = new StringTokenizer( line );
		
		int    id = Integer.parseInt( tok.nextToken() );
		double shift = Double.valueOf( tok.nextToken() );
		double width = Double.valueOf( tok.nextToken() );
		double intensity = Double.valueOf( tok.nextToken() );
		
		return new PeakUVIR( id, shift, width, intensity );
	}
	
	
	/**
	 * Serializes the fields as a single line
	 * @return the peak line
	 */
	public String writePeakToLine()
	{
		StringWriter writer = new StringWriter();
		String       id = Convert.int2fixStrR( getId(), 4, " " );
		String       shift = Convert.float2fixStrR( getPosX(), 10, 4 );
		String       width = Convert.float2fixStrR( getWidthX(), 10, 4 );
		String       intens = Convert.float2fixStrR( getIntensity(), 12, 4 );
		
		// Each result ends with a newline, so the output of several peaks concatenates into one
		// line per peak.
		writer.write( id + " " + shift + " " + width + " " + intens + "\n" );
		
		return writer.toString();
	}
	
}
