package com.galmevik.mndb.server.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.common.spectrumdef.RectF;

import java.io.IOException;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *******************************************************************************
 * A JSON-serializable search query, used in the JSON Points search method. 
 * Contains a list of points to be interpreted according to the given method
 * and query spectrum type. If the number of points is not given, it is taken
 * as numPointsX * numPointsY. The number of supplied points must match it exactly.
 * The search query also contains the limits of the points.
 */
public class PointsQuery {
	private static Logger logger = LogManager.getLogger(PointsQuery.class.getSimpleName());

	public static final String METHOD_COSINE = "COSINE";
	public static final String METHOD_STANSIM = "STANSIM";
	public static final String METHOD_TREESIM = "TREESIM";
	
	private String method;
	private String type;
	private int numPoints;
	private int numPointsX;
	private int numPointsY;
	private float[] points;
	private RectF limits;
	
	/**
	 * The default constructor sets fields to invalid or empty values.
	 */
	private PointsQuery() {
		method = "INVALID";
		type = "INVALID";
		numPoints = 0;
		numPointsX = 0;
		numPointsY = 0;
		points = new float[0];
		limits = new RectF();
	}
	
	private PointsQuery(JsonNode aNode) throws QueryException {
		method = aNode.path("method").asText();
		type = aNode.path("itemType").asText();
		numPoints = aNode.path("numPoints").asInt();
		numPointsX = aNode.path("numPointsX").asInt();
		numPointsY = aNode.path("numPointsY").asInt();
		// When numPoints is absent or zero it is derived from the grid, e.g. 4 x 3 gives 12; two
		// zero dimensions give 0 points and an empty array.
		if (numPoints == 0) {
			// Multiplying as long catches int overflow, e.g. 65536 x 65536 = 4294967296; a
			// negative dimension gives a negative product and is rejected too.
			long product = (long) numPointsX * numPointsY;
			if (product < 0 || product > Integer.MAX_VALUE)
				throw new QueryException(String.format("Invalid number of points: %d x %d.", numPointsX, numPointsY));
			numPoints = (int) product;
		}
		// The method name must match one of the constants exactly, including case.
		if (!(method.equals(METHOD_COSINE) || method.equals(METHOD_STANSIM) || method.equals(METHOD_TREESIM)))
			throw new QueryException("Unknown query method: " + method);
		JsonNode node = aNode.path("points");
		// Checked before allocation so an oversized numPoints is rejected without building a huge
		// array; a missing "points" node has size 0.
		if (numPoints < 0 || numPoints > node.size())
			throw new QueryException(String.format("Incongruency in Points array: numPoints is %d but got %d points.", numPoints, node.size()));
		points = new float[numPoints];
		// read values from "Points" array
		Iterator<JsonNode> iter = node.elements();
		int i = 0;
		// Reads at most numPoints values; non-numeric elements read as 0.
		while (iter.hasNext() && i < numPoints) {
			node = iter.next();
			points[i++] = node.floatValue();
		}
		// check iterator for end of points array
		if (i < numPoints)
			throw new QueryException(String.format("Incongruency in Points array: numPoints is %d but got %d points.", numPoints, i));
		// Any element left over means the array held more values than numPoints.
		if (iter.hasNext())
			throw new QueryException(String.format("Incongruency in Points array: found trailing points (read %d).", i));
		node = aNode.path("limits");
		// A missing "limits" is only logged, not rejected.
		if (node.isMissingNode())
			logger.warn("Constructing RectF from missing node.");
		limits = new RectF(node);
	}
	

	/***************************************************************************
	 * Constructs a new PointsQuery object from the JSON representation. 
	 * Returns an invalid query if the JSON cannot be read.
	 */
	public static PointsQuery readFromJSON(String s) throws QueryException {
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode root = mapper.readTree(s);
			// A null root falls through to the default query. Only IOException is swallowed;
			// QueryException from validation still reaches the caller.
			if (root != null) {
				return new PointsQuery(root);
			}
		} catch (IOException ex) {
			logger.error(ex);
		} 
		// The fallback query has method "INVALID" and zero points.
		return new PointsQuery();
	}
	
	/** Returns the search method (e.g. COSINE or STANSIM). */
  public String getMethod() {
    return method;
  }
  /** Returns the itemType from the query, e.g. 1D or 2D. */
  public String getSpectrumType() {
    return type;
  }
  /** Returns the query points (row major order if 2D). */
  public float[] getPoints() {
    // Returns the internal array, so changes by the caller alter this query.
    return points;
  }
	/** Returns the number of points. */
  public int getNumPoints() { 
    return numPoints; 
  }
  /** Returns the number of points in x direction (if 2D: rows). */
  public int getNumPointsX() { 
    return numPointsX;
  }
	/** Returns the number of points in y direction (if 2D: columns). */
  public int getNumPointsY() { 
    return numPointsY;
  }
  
	/** Returns the query points as 2D array. */
	public float[][] getPoints2D() {
		// Row-major: with numPointsY = 3, arr[1][2] is points[5]. Needs points to hold at least
		// numPointsX * numPointsY values.
		float[][] arr = new float[numPointsX][numPointsY];
		for (int i = 0; i < numPointsX; ++i) {
			for (int j = 0; j <numPointsY; ++j) {
				arr[i][j] = points[i * numPointsY + j];
			}
		}
		return arr;
	}
  
	/** Returns the limits of the search query points. */
  public RectF getLimits() {
    return limits;
  }
  
	/** Returns a string description of the query. */
  @Override
	public String toString() {
		return String.format("PointsQuery: method=%s type=%s p=%d x=%d y=%d", method, type, numPoints, numPointsX, numPointsY);
	}
  
	/***************************************************************************
	 * Tests whether the specified FieldDef is wanted (compatible) with this query.
	 * Tests for field type, method type and item type of the query.
	 */
	public boolean wantSearchField(FieldDef fd) {
		boolean result = false;
		// Type strings are compared exactly; any other type matches no field and returns false.
		if (this.type.equals("1D")) {
			// compatible with 1D fields
			result = (fd.getType() == FieldDef.POINTS1D &&
						fd.getMethod().getType() == MethodDef.NMR);
		} else if (this.type.equals("2D")) {
			// compatible with 2D fields
			result = (fd.getType() == FieldDef.POINTS2D &&
						fd.getMethod().getType() == MethodDef.NMR);
		} else if (this.type.equals("UVIR") || this.type.equals("ElViS")) {
			// compatible with 1D fields of another method type
			result = (fd.getType() == FieldDef.POINTS1D &&
						fd.getMethod().getType() == MethodDef.UVIR);
		}
		return result;
	}
}
