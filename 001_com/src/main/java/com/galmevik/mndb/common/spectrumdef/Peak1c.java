/*
 * Describes a peak with X and Y positions, start, end and baseline points, centroid, height, area,
 * scan numbers, type and flags, read from and written to one text line. Both the constructor and
 * toStorageLine act only for format version 20151116. For other versions the fields keep their
 * defaults and toStorageLine returns an empty string. The width getters derive extents as end
 * minus start.
 */
package com.galmevik.mndb.common.spectrumdef;

import java.util.StringTokenizer;

public class Peak1c implements PeakInterface
{
	
	
	private static final long	serialVersionUID	= -4682145851773887419L;
	
	
	private int id;
	private double posx, posy, startx, starty,
	               endx, endy, blstartx, blstarty,
	               blendx, blendy, centroid, height,
	               area, blheight;
	private int scan, startscan, endscan;
	private String type, flags;
	
	
	public Peak1c( String line, int version )
	{
		// Any other version leaves id and the scans at 0, the positions at 0.0, and type and flags
		// null.
		if ( version == 20151116 )
		{
			readFromString( line, version );
		}
	}
	
	
	/**
	 * Expects exactly twenty tokens in the order toStorageLine writes them; a short line throws
	 * NoSuchElementException and extra tokens are ignored.
	 */
	private void readFromString( String line, int version )
	{
		StringTokenizer tok = new StringTokenizer( line );
		
		id = Integer.parseInt( tok.nextToken() );
		posx   = Double.valueOf( tok.nextToken() );
		posy   = Double.valueOf( tok.nextToken() );
		startx = Double.valueOf( tok.nextToken() );
		starty = Double.valueOf( tok.nextToken() );
		endx   = Double.valueOf( tok.nextToken() );
		endy   = Double.valueOf( tok.nextToken() );
		
		blstartx = Double.valueOf( tok.nextToken() );
		blstarty = Double.valueOf( tok.nextToken() );
		blendx   = Double.valueOf( tok.nextToken() );
		blendy   = Double.valueOf( tok.nextToken() );
		
		centroid = Double.valueOf( tok.nextToken() );
		height   = Double.valueOf( tok.nextToken() );
		area     = Double.valueOf( tok.nextToken() );
		blheight = Double.valueOf( tok.nextToken() );
		scan      = Integer.parseInt( tok.nextToken() );
		startscan = Integer.parseInt( tok.nextToken() );
		endscan   = Integer.parseInt( tok.nextToken() );
		
		type = tok.nextToken();
		flags = tok.nextToken();
	}
	
	
	public  String toStorageLine( int version )
	{
		String rv = "";
		if ( version == 20151116 )
		{
			// The three-space group separators are only visual, since StringTokenizer on read
			// treats any run of whitespace as one delimiter.
			rv = "" + id + " " + posx + " " + posy + " "
			     + startx + " " + starty + " " + endx + " " + endy + "   "
			     + blstartx + " " + blstarty + " " + blendx + " " + blendy + "   "
			     + centroid + " " + height + " " + area + " " + blheight + "   "
			     + scan + " " + startscan + " " + endscan + " "
			     + type + " " + flags + "\n";
		}
		
		return rv;
	}

	public int getId() { return id; }

	public double getPosX() { return posx; }

	public double getPosY() { return posy; }

	public double getStartX() { return startx; }

	public double getStartY() { return starty; }

	public double getEndX() { return endx; }

	public double getEndY() { return endy; }

	
	/**
	 * Derived as end minus start, e.g. a start of 2.0 and an end of 2.5 give 0.5; it is negative
	 * if end lies before start.
	 */
	public double getWidthX() { return endx-startx; }

	public double getWidthY() { return endy - starty; }

	public double getBaseLineStartX() { return blstartx; } 

	public double getBaseLineStartY() { return blstarty; } 

	public double getBaseLineEndX() { return blendx; } 

	public double getBaseLineEndY() { return blendy; } 

	public double getCentroid() { return centroid; } 

	public double getHeight() { return height; } 

	public int getScan() { return scan; } 

	public int getStartScan() { return startscan; } 

	public int getEndScan() { return endscan; } 

	public String getType() { return type; } 

	public String getFlags() { return flags; } 

	
}
