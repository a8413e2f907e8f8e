/*
 * Models a two-dimensional peak with X and Y positions and widths, intensity, type, flags and
 * multiplicity, and converts it to and from a text line. readPeakFromLine parses six required
 * numeric columns plus three optional text ones into the nine-argument constructor.
 * writePeakToLine emits the same column order through Convert. A second constructor builds
 * retrieval results with a relative value, which writeIntegralToLine writes beside the absolute
 * value in place of the text columns.
 */
package com.galmevik.mndb.common.spectrumdef;

import com.jalnenor.lego.text.Convert;

import java.io.StringWriter;
import java.util.StringTokenizer;

public class Peak2a implements PeakInterface
{
	
	private static final long	serialVersionUID	= -5980583574783020369L;
	/* Data */
	
	private int    id;
	private double posX,  widthX;
	private double posY,  widthY;
	private double intensity;
	private String type;
	private String flags;
	/**
	 * Kept as the raw string read in, with no mapping to an enum, so any token passes through
	 * unchanged.
	 */
	private String multiplicity;   // s|d|t|q
	
	// Retrieval results
	private double relval;
	

	public Peak2a( int id, double px, double wx,
	               double py, double wy,
	               double i, String t,
	               String f, String m )
	{
		this.id = id;
		posX = px;
		widthX = wx;
		posY   = py;
		widthY = wy;
		intensity = i;
		type = t;
		flags = f;
		multiplicity = m;
		
		// NaN marks a peak built from parsed data, which carries no relative value.
		relval = Double.NaN;
	}
	
	
	public Peak2a( int aId, double aPosX, double aWidthX, double aPosY, double aWidthY, double aAbsval, double aRelval )
	{
		this.id = aId;
		posX = aPosX;
		widthX = aWidthX;
		posY = aPosY;
		widthY = aWidthY;
		intensity = aAbsval;
		type = "X";
		relval = aRelval;
	}
	
	
	public int getId()
	{
		return id;
	}
	
	
	public double getPosX()
	{
		return posX;
	}
	
	
	public double getWidthX()
	{
		return widthX;
	}
	
	
	public double getPosY()
	{
		return posY;
	}
	
	
	public double getWidthY()
	{
		return widthY;
	}
	
	
	public double getIntensity()
	{
		return intensity;
	}
	
	
	public String getType()
	{
		return type;
	}
	
	
	public String getFlags()
	{
		return flags;
	}
	
	
	public String getMultiplicity()
	{
		return multiplicity;
	}
	
	
	/**
	 * Returns intensity, so the absolute value and the intensity are one field.
	 */
	public double getAbsVal()
	{
		return intensity;
	}
	
	
	public double getRelVal()
	{
		return relval;
	}
	
	
	public static Peak2a readPeakFromLine( String line )
	{
		StringTokenizer tok = new StringTokenizer( line );
		
		int id = Integer.parseInt( tok.nextToken() );
		double shiftx = Double.valueOf( tok.nextToken() );
		double widthx = Double.valueOf( tok.nextToken() );
		double shifty = Double.valueOf( tok.nextToken() );
		double widthy = Double.valueOf( tok.nextToken() );
		double intensity = Double.valueOf( tok.nextToken() );
		
		// Missing trailing tokens default to None; a missing numeric token throws
		// NoSuchElementException and a malformed one throws NumberFormatException.
		String type = tok.hasMoreTokens() ? tok.nextToken() : "None";
		String flags = tok.hasMoreTokens() ? tok.nextToken() : "None";
		String multiplicity = tok.hasMoreTokens() ? tok.nextToken() : "None";
		
		return new Peak2a( id, shiftx, widthx, shifty, widthy, intensity, type, flags, multiplicity );
	}
	
	/**
	 * Serializes the fields as a single line
	 * @return the peak line
	 */
	public String writePeakToLine()
	{
		StringWriter writer = new StringWriter();
		String       id = Convert.int2fixStrR( getId(), 4, " " );
		// Column order matches readPeakFromLine, which reads columns by position after splitting
		// on whitespace.
		String       shiftx = Convert.float2fixStrR( getPosX(), 10, 4 );
		String       widthx = Convert.float2fixStrR( getWidthX(), 10, 4 );
		String       shifty = Convert.float2fixStrR( getPosY(), 10, 4 );
		String       widthy = Convert.float2fixStrR( getWidthY(), 10, 4 );
		String       intens = Convert.float2fixStrR( getIntensity(), 12, 4 );
		String       type = getType();
		String       flags = getFlags();
		String       multiplicity = getMultiplicity();
		
		writer.write( id + " " + shiftx + " " + widthx + " " + shifty + " " + widthy + " " + intens + " " + type + " " + flags + " " + multiplicity + "\n" );
		
		return writer.toString();
	}
	
	
	/**
	 * Serializes the integral fields as a single line
	 * @return the integral line
	 */
	public String writeIntegralToLine()
	{
		StringWriter writer = new StringWriter();
		String       id = Convert.int2fixStrR( getId(), 4, " " );
		String       shiftx = Convert.float2fixStrR( getPosX(), 10, 4 );
		String       widthx = Convert.float2fixStrR( getWidthX(), 10, 4 );
		String       shifty = Convert.float2fixStrR( getPosY(), 10, 4 );
		String       widthy = Convert.float2fixStrR( getWidthY(), 10, 4 );
		String       absval = Convert.float2fixStrR( getAbsVal(), 12, 4 );
		// For peaks made by the nine-argument constructor or by readPeakFromLine, relval is NaN
		// and is passed to Convert as such.
		String       relval = Convert.float2fixStrR( getRelVal(), 12, 4 );
		
		writer.write( id + " " + shiftx + " " + widthx + " " + shifty + " " + widthy + " " + absval + " " + relval + "\n" );
		
		return writer.toString();
		
	}
	
	
}
