/*
 * Models a one-dimensional peak with position, width, intensity, type, flags and a multiplicity,
 * and converts it to and from a whitespace-separated text line. readPeakFromLine parses a line
 * into the seven-argument constructor, which normalizes the multiplicity string through
 * PeakMultiplicity. writePeakToLine emits the same column order, and toString is that line
 * trimmed. A second constructor builds retrieval results that carry a relative value in place of
 * the text fields. The Y-axis getters report NaN because the peak has only an X axis.
 */
package com.galmevik.mndb.common.spectrumdef;

import com.jalnenor.lego.text.Convert;

import java.io.StringWriter;
import java.util.Locale;
import java.util.StringTokenizer;

public class Peak1a implements PeakInterface
{
	
	private final int	id;
	private final double  pos;
	private final double  width;
	private final double  intensity;
	private final String  type;
	private String  flags;
	/**
	 * Stored as an enum so that carbon labels and letter codes read in map to one value; it is
	 * always written back as a letter code.
	 */
	private PeakMultiplicity multiplicity;   // s|d|t|q;
	
	// Retrieval results
	private final double  range;
	private final double  relval;
	
	private static final long	serialVersionUID	= 1431014797149608483L;
	
	
	public Peak1a( int id, double pos, double width, double intensity, String type, String flags, String multiplicity )
	{
		this.id = id;
		this.pos = pos;
		this.width = width;
		this.intensity = intensity;
		this.type = type;
		this.flags = flags;
		this.multiplicity = PeakMultiplicity.fromString( multiplicity );
		range = 0.0;
		// NaN marks a peak built from parsed data, which carries no relative value; getRelVal
		// returns it unchanged.
		relval = Double.NaN;
	}
	
	
	public Peak1a( int aId, double aPos, double aWidth, double aAbsval, double aRelval )
	{
		id = aId;
		pos = aPos;
		width = aWidth;
		intensity = aAbsval;
		type = "X";
		range = 0.0;
		relval = aRelval;
		multiplicity = PeakMultiplicity.UNKNOWN;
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
	
	public double getPosY() { return Double.NaN; }
	
	public double getWidthY() { return Double.NaN; }
	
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
		return multiplicity.toString();
	}
	
	
	public double getAbsVal()
	{
		return intensity;
	}
	
	
	public double getRelVal()
	{
		return relval;
	}
	
	
	public static Peak1a readPeakFromLine( String line )
	{
		StringTokenizer tok = new StringTokenizer( line );
		
		int id = Integer.parseInt( tok.nextToken() );
		double shift = Double.parseDouble( tok.nextToken() );
		double width = Double.parseDouble( tok.nextToken() );
		double intensity = Double.parseDouble( tok.nextToken() );
		
		// The first four tokens are required and throw if absent or not numeric; the last three
		// default to None, which for multiplicity becomes UNKNOWN.
		String type = tok.hasMoreTokens() ? tok.nextToken() : "None";
		String flags = tok.hasMoreTokens() ? tok.nextToken() : "None";
		String multiplicity = tok.hasMoreTokens() ? tok.nextToken() : "None";
		
		return new Peak1a( id, shift, width, intensity, type, flags, multiplicity );
	}
	
	
	public String writePeakToLine()
	{
		StringWriter sw = new StringWriter();
		String       id        = Convert.int2fixStrR( getId(), 4, " " );
		// Locale.US keeps a dot as the decimal separator so parseDouble can read the line back;
		// %.6g gives six significant digits, e.g. 7.26 becomes 7.26000 and 0.00001 becomes
		// 1.00000e-05.
		String       shift     = String.format( Locale.US, "%.6g", getPosX() );
		String       width     = String.format( Locale.US, "%.6g", getWidthX() );
		String       intens    = String.format( Locale.US, "%.6g", getIntensity() );
		String       type      = getType();
		String       flags     = getFlags();
		String       multiplicity = getMultiplicity();
		
		sw.write( id + " " + shift + " " + width + " " + intens + " " + type + " " + flags + " " + multiplicity + "\n" );
		
		return sw.toString();
	}
	
	
	/*
	 *  (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// trim drops the trailing newline and any whitespace at either end of the line.
		return writePeakToLine().trim();
	}
	
	
	// ------------------------------------------------------------------------
	//
	// Helper classes
	//
	
	public enum PeakMultiplicity
	{
		C, CH, CH2, CH3, UNKNOWN;
		
		/**
		 * Accepts either the letter code or the carbon label, e.g. both t and CH2 give CH2; any
		 * other text gives UNKNOWN, and a null argument throws because of the string switch.
		 */
		public static PeakMultiplicity fromString( String aValue )
		{
			PeakMultiplicity m;
			
			switch( aValue )
			{
				case "s" :
				case "C" :
					m = C;
					break;
				case "d" :
				case "CH" :
					m = CH;
					break;
				case "t" :
				case "CH2" :
					m = CH2;
					break;
				case "q" :
				case "CH3" :
					m = CH3;
					break;
				default :
					m = UNKNOWN;
					break;
			}
			return m;
		}
		
		
		@Override
		public String toString()
		{
			switch( this )
			{
				case C :
					return "s";
				case CH :
					return "d";
				case CH2 :
					return "t";
				case CH3 :
					return "q";
				default :
					return "None";
			}
		}
		
	}
	
}
