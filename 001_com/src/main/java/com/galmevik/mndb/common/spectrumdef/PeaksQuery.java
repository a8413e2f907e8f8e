package com.galmevik.mndb.common.spectrumdef;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the peaks query text (JSON or legacy line format)
 */
@JsonIgnoreProperties(value = { "numClauses" })
public class PeaksQuery
{
	
	// Legacy first-line keys include the trailing colon and are case-sensitive. The value is the
	// next whitespace token.
	public static final String MODE	  = "MODE:";
	/**
	 * Mixture analyze mode
	 */
	public static final String MODE_MIXTURE = "MIXTURE";
	/**
	 * Purity analyze mode
	 */
	public static final String MODE_PURITY = "PURITY";
	/**
	 * Reverse search mode
	 */
	public static final String MODE_REVERSE = "REVERSE";
	public static final String MODE_STANSIM = "STANSIM";

	static public final String MODE_DEFAULT = MODE_REVERSE;
	
	static public final String XMIN = "xmin:";
	static public final String XMAX = "xmax:";
	static public final String YMIN = "ymin:";
	static public final String YMAX = "ymax:";

	static public final String LOX = "lox:";
	static public final String HIX = "hix:";
	static public final String XTOL = "xtol:";
	static public final String YTHR = "ythr:";
	
	public static final String NUCLEUS = "nuc:";
	static public final String INCLUDE = "inc:";
	
	// exc: peak flags to exclude
	
	static public final String EXCLUDE = "exc:";

	// These defaults remain when neither the legacy line nor the JSON supplies the value.
	private static final double lox_default = -1.0;
	private static final double hix_default = 12.0;
	private static final double xtol_default = 0.01;
	private static final double ythr_default = 0.01;
	
	private static final Logger	logger = LogManager.getLogger( PeaksQuery.class.getSimpleName() );

	// These public fields are assigned directly by the legacy parser, and Jackson binds public
	// fields by name.
	public double	lox	= lox_default, hix = hix_default, xtol = xtol_default, ythr = ythr_default;
	
	
	private QueryPeak m_qpeaks[] = new QueryPeak[0];
	private String    m_qmode;
	private String[]  m_nucleus;
	private final NMRPeaksFilter   m_peaksfilter;
	private DRange m_xrange = new DRange();
	private DRange m_yrange = new DRange();

	
	/**
	 * Default constructor 
	 */
	private PeaksQuery()
	{
		// Jackson creates instances through this private constructor and then applies the setters.
		m_qmode = MODE_DEFAULT;
		m_peaksfilter = new NMRPeaksFilter();
	}

	
	/**
	 * @return the search mode 
	 */
	public String getQMode() { return m_qmode; }
	
	@JsonProperty("mode")
	public void setQMode( String qmode ) { m_qmode = qmode; }
	
	public QueryPeak[] getQPeaks() { return m_qpeaks; }

	/**
	 * Methods returns an array of query peaks that follow certain criteria (in peaks filter, inside certain x- and y- search ranges ...)
	 * @return the query peaks that follow filtering criteria
	 */
	public QueryPeak[] getQPeaksFiltered()
	{
		// A peak is kept only if the filter accepts it and both positions lie in the ranges. Input
		// order is preserved, and range checks are skipped once a test fails.
		List<QueryPeak> result = new ArrayList<>();
		for ( QueryPeak qpeak : m_qpeaks )
		{
			boolean included = m_peaksfilter.included(qpeak);
			included = included && m_xrange.contains(qpeak.getPosX());
			included = included && m_yrange.contains(qpeak.getPosY());
			if ( included )
			{
				result.add(qpeak);
			}
		}
		
		return result.toArray(new QueryPeak[0]);
	}
	
	
	@JsonProperty("clauses")
	public void setQPeaks( QueryPeak[] qpeaks ) { m_qpeaks = qpeaks; }

	
	/**
	 * Get the nucleus name for data dimension {@code aDim}
	 * @param aDim	Nmr data dimension
	 * @return The nucleus name
	 */
	public String getNucleus( int aDim )
	{
		String result = "UNKNOWN";
		
		// aDim is 1-based. After "nuc: 1H,13C", getNucleus(2) returns "13C", and 0 or 3 returns
		// "UNKNOWN".
		if ( m_nucleus != null && aDim <= m_nucleus.length && aDim > 0 )
		{
			result = m_nucleus[ aDim-1 ];
		}
		
		return result;
	}

	
	@JsonProperty("nucleus")
	public void setNucleus( String[] nucleus ) {	m_nucleus = nucleus; }
	
	@JsonProperty("include")
	public void setPeakTypesIncluded( String included )
	{
		// m_peaksfilter is final, so include and exclude settings change the existing filter
		// rather than replace it.
		m_peaksfilter.setPeakTypesIncluded(included);
	}
	
	
	@JsonProperty("exclude")
	public void setPeakFlagsExcluded( String excluded )
	{
		m_peaksfilter.setPeakFlagsExcluded(excluded);
	}

	
	public NMRPeaksFilter getPeaksFilter() { return m_peaksfilter; }
	
	public DRange getXRange() { return m_xrange; }
	
	@JsonProperty("xrange")
	public void setXRange( DRange range ) { m_xrange = range; }
	
	
	public DRange getYRange() { return m_yrange; }
	
	@JsonProperty("yrange")
	public void setYRange( DRange range ) { m_yrange = range; }
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder result;
		result = new StringBuilder( String.format("PeaksQuery: %d Clauses", m_qpeaks.length) );
		result.append( "\n " ).append( String.format( "xrange=%s yrange=%s" , m_xrange.toString(), m_yrange.toString() ) );
		
		result.append("\n").append( m_peaksfilter.toString() );
		
		for ( QueryPeak m_qpeak : m_qpeaks )
		{
			result.append("\n").append( m_qpeak.toString() );
		}
		
		return result.toString();
	}


	/**
	 * @param data The query source data, in string format 
	 * @return	A newly allocated {@code PeaksQuery} object initialized with the query data
	 */
	public static PeaksQuery readQuery( String data )
	{
		// split drops trailing empty strings, so a final newline adds no line to the peak count. A
		// "\r" left by CRLF input is whitespace to StringTokenizer.
		List<String> lines = Arrays.asList( data.split( "\n" ) );
		
		boolean json = false;
		for ( int i = 0; i < lines.size() && !json; i++ )
		{
			String line = lines.get( i );
			// JSON is recognised only when some line has '{' in its first column. Indented braces
			// do not count.
			if ( line.length() > 0 && line.charAt(0) == '{' )
			{
				json = true;
			}
		}
		
		if ( json )
		{
			// Define a single string with a JSON spec
			String query_str = String.join( "\n", lines );
			int beg = query_str.indexOf( '{' );
			int end = query_str.lastIndexOf( '}' );
			// Takes the text from the first '{' to the last '}'. A closing brace must follow the
			// first opening one.
			String json_str = query_str.substring( beg, end+1 );
			
			return readFromJSON( json_str );
		}
		
		// Read legacy spec
		return readQueryLegacy( lines );
	}

	
	/**
	 * @param lines The query source data, a list of strings in which each element is a line
	 * @return A newly allocated {@code PeaksQuery} object initialized  with the query data 
	 */
	public static PeaksQuery readQuery( List<String> lines )
	{
		// Lines are rejoined so that detection and parsing follow the single-string path.
		return readQuery( String.join( "\n", lines ));
	}
	
	
	/**
	 * @param jsonString
	 * @return New PeaksQuery with data in JSON string
	 */
	private static PeaksQuery readFromJSON( String jsonString )
	{
		// Default result
		PeaksQuery result = new PeaksQuery();
		
		ObjectMapper objectMapper = new ObjectMapper();
		
		try
		{
			// numClauses is ignored, but other unknown JSON properties make Jackson fail by
			// default.
			result = objectMapper.readValue(jsonString, PeaksQuery.class);
		}
		catch ( IOException ex )
		{
			// On failure, the error is logged and the default query is returned (REVERSE mode, no
			// clauses), not an exception.
			logger.error( ex );
		}
		
		logger.debug( "PeaksQuery::readFromJSON result = " + result.toString() );
		
		return result;
	}

	
	// Line 0 holds the peak count followed by key/value pairs. Each following line is one query
	// peak.
	private static PeaksQuery readQueryLegacy( List<String> lines )
	{
		// prepare the result
		PeaksQuery result = new PeaksQuery();

		// Read the first-line parameters
		String line = lines.get( 0 );
		StringTokenizer tokenizer = new StringTokenizer( line );
		// An empty first line throws NoSuchElementException here, and a non-numeric count throws
		// NumberFormatException.
		String token = tokenizer.nextToken();
		int num_peaks = Integer.parseInt(token);
		// A mismatch only logs a warning. Reading continues with as many peak lines as are
		// actually present.
		if ( num_peaks != lines.size() - 1 )
		{
			logger.warn( String.format("Inconsistency in peaks query: %d query lines but num_peaks=%d!",
			                           lines.size(), num_peaks ));
		}
		// Mode falls back to the default unless a MODE: key follows.
		result.setQMode( MODE_DEFAULT );

		// Bounds that are not given stay NaN and are passed to DRange unchanged.
		double xmin = Double.NaN, xmax = Double.NaN;
		double ymin = Double.NaN, ymax = Double.NaN;

		// Loop through the rest of tokens of the line
		while ( tokenizer.hasMoreTokens() )
		{
			token = tokenizer.nextToken();
			// Unknown tokens are skipped one at a time. A value that looks like a key is then
			// taken as that key.
			switch ( token )
			{
				case PeaksQuery.MODE:
					result.setQMode( tokenizer.nextToken() );
					break;
				case PeaksQuery.NUCLEUS:
					// Nuclei are comma-separated, and their order gives the dimension numbers used
					// by getNucleus.
					result.setNucleus( tokenizer.nextToken().split(",") );
					break;
				case PeaksQuery.LOX:
					result.lox = Double.parseDouble( tokenizer.nextToken() );
					break;
				case PeaksQuery.HIX:
					result.hix = Double.parseDouble( tokenizer.nextToken() );
					break;
				case PeaksQuery.XTOL:
					result.xtol =  Double.parseDouble( tokenizer.nextToken() );
					break;
				case PeaksQuery.YTHR:
					result.ythr =  Double.parseDouble( tokenizer.nextToken() );
					break;
				case PeaksQuery.INCLUDE:
					String include = tokenizer.nextToken();
					result.setPeakTypesIncluded(include);
					break;
				case PeaksQuery.EXCLUDE:
					String exclude = tokenizer.nextToken();
					result.setPeakFlagsExcluded(exclude);
					break;
				case PeaksQuery.XMIN:
					xmin = Double.parseDouble( tokenizer.nextToken() );
					break;
				case PeaksQuery.XMAX:
					xmax = Double.parseDouble( tokenizer.nextToken() );
					break;
				case PeaksQuery.YMIN:
					ymin = Double.parseDouble( tokenizer.nextToken() );
					break;
				case PeaksQuery.YMAX:
					ymax = Double.parseDouble( tokenizer.nextToken() );
					break;
				default:
					break;
			}
		}
		result.setXRange( new DRange( xmin, xmax ) );
		result.setYRange( new DRange( ymin, ymax ) );

		// Read the peaks
		int num_read = Math.max( 0, Math.min( num_peaks, lines.size() - 1 ) );
		// For example, a count of 3 with only two peak lines reads two peaks, and a negative count
		// reads none.
		QueryPeak[] pk_array = new QueryPeak[num_read];
		for (int i = 1; i <= num_read; i++)
		{
			// Lines after num_read are ignored.
			pk_array[i - 1] = QueryPeak.parsePeakLine( lines.get(i) );
		}

		// Link query peaks to the query object and return
		result.setQPeaks( pk_array );
		return result;
	}

}
