/*
 * Scores stored spectra against one query spectrum, which is parsed from JSON when the searcher is
 * built. searchFields runs searchField for each field definition and merges the hit lists.
 * searchField reads every cid, snr and points row of the field's points table, joined to the
 * method table only when products must be excluded. It parses each row as 1D or 2D points and
 * scores it with a compare overload. Each compare overload bins library and query to a common
 * size, applies the similarity named by the query method, and scales it to a hit quality of up to
 * 1000.
 */
package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.Hitlist;
import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.SearchParameters;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.common.spectrumdef.Points1D;
import com.galmevik.mndb.common.spectrumdef.Points2D;
import com.galmevik.mndb.common.spectrumdef.RectF;
import com.galmevik.mndb.server.License;
import com.galmevik.mndb.server.MnServerConfig;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.LibUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

public class SpectrumSearcher extends Searcher {
	/**
	 * Integer.MAX_VALUE puts no cap on 1D bins, so the bin count is set by the shorter of the
	 * library and query spectra.
	 */
	public final int  numBins_1D = Integer.MAX_VALUE;
	/**
	 * Caps each axis of a 2D comparison at 1024 bins, so if both spectra have 4096 by 300 points
	 * the grid is 1024 by 300.
	 */
	public final int  numBins_2D = 1024;
	
	/**
	 * Set once in the constructor from the query lines joined with no separator, then read by
	 * every compare call.
	 */
	private PointsQuery query;
	
	public SpectrumSearcher (SearchParameters sp, Protocol p, MnServerConfig c) throws QueryException {
		super(sp, p, c);
		query = PointsQuery.readFromJSON(String.join("", sp.getQuery()));
	}
	
	@Override
	public Hitlist searchFields(Db db, short lib_index, MethodDef md, List<FieldDef> fds, List<String> aExcludedProductIds) throws IOException, SQLException {
		Hitlist h = new Hitlist(searchparameters);
		// Each field is searched on its own; a null result is skipped and the other lists are
		// merged into h.
		for (FieldDef fd : fds){
			Hitlist h2 = searchField(db, lib_index, md, fd, License.getInvalidProductIds());
			if (h2 != null) h.storeHits(h2); 
		}
		return h;
	}
	
	/**
	 * Returns an empty list when the query declines the field; otherwise the hits are sorted by
	 * hit quality and truncated by Hitlist, each tagged with lib_index and the field id.
	 */
	public Hitlist searchField(Db db, short lib_index, MethodDef md, FieldDef fd, List<String> aExcludedProductIds) throws IOException, SQLException {
		logger.debug("searchField " + fd.toString().trim() + " - " + fd.getMethod().toString() + " min_hitq=" + searchparameters.min_hitq);
		Hitlist hits = new Hitlist(searchparameters);
		if (!query.wantSearchField(fd)) {
			logger.debug("skipping field");
			return hits;
		}

		/* Construct common part of query string */

		String where_clause = "";

		// licence
		String where_product_ids = 
		 Searcher.getExcludeSpecProductsClause(md, aExcludedProductIds, "x");
		// The exclusion clause is ANDed onto any earlier conditions; when it is empty the query
		// has neither a WHERE nor a join.
		if (!where_product_ids.isEmpty()) {
			if (!where_clause.isEmpty()) where_clause += " AND ";
			where_clause += where_product_ids;
		}

		if (!where_clause.isEmpty()) where_clause = " WHERE " + where_clause;

		/* Get cid, snr and points for all records of this field in this library */
		int table_id = fd.getMethod().getId();
		String table_name = db.fullTableName(LibUtil.constructTableName(table_id, fd.getId(), "_points"));
		String table_name_method = db.fullTableName(LibUtil.constructTableName(md.getId()));
		String sql = "SELECT s.cid, s.snr, s.points";
		sql += " FROM " + table_name + " s ";
		
    // The join to the method table is added only when the exclusion clause exists, because that
    // clause was built for alias x; rows are matched on both cid and snr.
    if (!where_product_ids.isEmpty()) {
    	sql += " INNER JOIN " + table_name_method + " x ON (s."+"cid"+"=x."+"cid"
        + " and s."+"snr"+"=x."+"snr"+")";
		}
		
    sql += where_clause;

		logger.debug(sql);
		long start_time = System.currentTimeMillis();
		Statement stmt = db.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		// select_time covers only executing the query; fetching and scoring the rows falls in the
		// time logged at the end.
		select_time += System.currentTimeMillis() - start_time;
		protocol.sendLine("SELECT stage finished");
		
		/* Compare and save hits with score >= min_hitq */

		int count = 0;
		while (rs.next()) {
			count++;
			int cid = rs.getInt("cid");
			short snr = rs.getShort("snr");
			String json = rs.getString("points");
			// Stays -1 for a field type other than 1D or 2D points, so such a row is stored only
			// if min_hitq is at most -1.
			short score = -1;
			// 71: 1D points field, 72: 2D points field
			if (fd.getType()==FieldDef.POINTS1D)
				score = compare(Points1D.readFromJSON(json));
			else if (fd.getType()==FieldDef.POINTS2D)
				score = compare(Points2D.readFromJSON(json));
			if (score >= searchparameters.min_hitq) hits.storeHit(cid, snr, lib_index, fd.getId(), score);
			// Sends progress to the client after rows 1000, 2000 and so on.
			if (count % 1000 ==0) protocol.sendLine(count + " compared");
		}
		// Under JDBC, closing the statement also closes its result set.
		stmt.close();
		logger.info("searchField: " + count + " searched, " 
		+ hits.getNumHits() + " hits in " + (System.currentTimeMillis() - start_time) + " ms");
		// Sorting before truncating makes truncateToMaxHits cut the list in score order.
		hits.sortByHitq();
		hits.truncateToMaxHits();
		return hits;
	}
  
	// Returns search score (-1 if error)
	private short compare(Points1D points) {
		points.getLimits().united(query.getLimits());
		// Both spectra are binned to the smaller point count. For example, 16384 library points
		// against 8192 query points compare on 8192 bins. Zero points on either side returns -1.
		int num_bins = Math.min(numBins_1D, Math.min(points.getNumPoints(), query.getNumPoints()));
		if (num_bins <= 0) return -1;
		logger.debug(String.format("Bins: Lib=%d Query=%d Limit=%d Using=%d", points.getNumPoints(), query.getNumPoints(), numBins_1D, num_bins));
		float[] lib_points_binned = binned(points.getPoints(), num_bins);
		float[] query_points_binned = binned(query.getPoints(), num_bins);
		
		String method = query.getMethod();
		double score = -1.0;
		if (method.equals("COSINE")) {
			score = cosine_similarity(lib_points_binned, query_points_binned);
		} else if (method.equals("STANSIM")) {
			score = stan_similarity(lib_points_binned, query_points_binned);
		} else if (method.equals("TREESIM")) {
			score = tree_similarity(lib_points_binned, query_points_binned);
		} else {
			logger.error("Unknown spectrum comparison method: " + method);
		}
		// Adding 0.5 before the cast rounds a 0 to 1 similarity to the nearest integer, so 0.8426
		// becomes 843. A NaN similarity, as from an all-zero spectrum, casts to 0. A rounded value
		// above 1000 is clamped to 1000.
		score = score*1000. + 0.5;
		short score_short = (short) score;
		if (score_short > 1000) {
			logger.warn("Score > Hitlist.MAX_HITQ");
			score_short = 1000;
		}
	 return score_short;
 }
  
	/**
	 * Follows the 1D flow per axis with bins capped at numBins_2D. Here the scaled similarity is
	 * truncated rather than rounded and not clamped, so 0.9999 scores 999. An unknown method
	 * returns -1.
	 */
	private short compare(Points2D points) {
		logger.debug("Compare points2d");
		int num_bins_X = Math.min(numBins_2D, Math.min(points.getNumPointsX(), query.getNumPointsX()));
		int num_bins_Y = Math.min(numBins_2D, Math.min(points.getNumPointsY(), query.getNumPointsY()));
		if (num_bins_X <= 0 || num_bins_Y <= 0) return -1;
		logger.debug(String.format("BinsX: Lib=%d Query=%d Limit=%d Using=%d", points.getNumPointsX(), query.getNumPointsX(), numBins_2D, num_bins_X));
		logger.debug(String.format("BinsY: Lib=%d Query=%d Limit=%d Using=%d", points.getNumPointsY(), query.getNumPointsY(), numBins_2D, num_bins_Y));
		float[][] lib_points_binned = binned(points.getPoints(), num_bins_X, num_bins_Y);
		float[][] query_points_binned = binned(query.getPoints2D(), num_bins_X, num_bins_Y);
		
		String method = query.getMethod();
		if (method.equals("COSINE")) {
			return (short) (cosine_similarity(lib_points_binned, query_points_binned)*1000.);
		} else if (method.equals("STANSIM")) {
			return (short) (stan_similarity(lib_points_binned, query_points_binned)*1000.);
		} else if (method.equals("TREESIM")) {
			return (short) (tree_similarity(lib_points_binned, query_points_binned)*1000.);
		} else {
			logger.error("Unknown spectrum comparison method: " + method);
			return -1;
		}
	}
	
	/**
	 * Gives the ppm at the centre of bin index when points span the x range of limits. For
	 * example, 10 points over 0 to 5 ppm give 0.5 ppm per bin, and index 0 maps to 0.25.
	 */
	private static float ppm_at_index(float[] points, RectF limits, int index) {
		float ppms_per_index = limits.width() / (float) points.length;
		float result = (index + 0.5f) * ppms_per_index + limits.getFromX();
		return result;
	}
	
	/**
	 * Inverse of ppm_at_index: with the same 10 points over 0 to 5 ppm, 0.25 ppm maps to index 0
	 * and 0.5 ppm to 0.5, halfway between two bins.
	 */
	private static float index_at_ppm(float[] points, RectF limits, float ppm) {
		float indexes_per_ppm = (float) points.length / limits.width();
		float index = (ppm - limits.getFromX()) * indexes_per_ppm - 0.5f;
		return index;
	}
	
	/**
	 * Interpolates linearly between neighbouring points, so index 2.25 gives 0.75 of points[2]
	 * plus 0.25 of points[3]. Indexes outside 0 to length return 0, and past the last point the
	 * missing upper neighbour counts as 0.
	 */
	private static float value_at_index(float[] points, float index) {
		if (index < 0.f || index >= points.length) return 0.f;
		
		int lower_index = (int) index;
		int upper_index = lower_index + 1;
		float upper_weight = index - (float) lower_index;
		float lower_weight = 1.f -  upper_weight;
		float lower_value = lower_index < 0 ? 0.f : points[lower_index];
		float upper_value = upper_index < points.length ? points[upper_index] : 0.f;
		float result = lower_weight * lower_value + upper_weight * upper_value;
		
		return result;
	}
	
	private static float value_at_ppm(float[] points, RectF limits, float ppm) {
		float index = index_at_ppm(points, limits, ppm);
		float value = value_at_index(points, index);
		return value;
	}
	
	/**
	 * Builds an array of the same length. Entry i is the value of points, read as spanning to, at
	 * the ppm that index i has under from. Positions that fall outside to read as 0.
	 */
	private static float[] transform(float[] points, RectF from, RectF to) {
		logger.debug(String.format("transform from=%s to=%s", from, to));
		logger.debug("Before: " + Arrays.toString(points));
		float[] result = new float[points.length];
		for (int i = 0; i < points.length; i++) {
			float ppm = ppm_at_index(points, from, i);
			float val = value_at_ppm(points, to, ppm);
			result[i] = val;
		}
		logger.debug("After: " + Arrays.toString(result));
		return result;
	}
	
	/**
	 * Gives the bin-centre ppm of every index of points under limits.
	 */
	private static float[] ppm_indexes(float[] points, RectF limits) {
		float result[] = new float[points.length];
		for (int i = 0; i < points.length; i++) result[i] = ppm_at_index(points, limits, i);
		return result;
	}
	
	/**
	 * Sums runs of adjacent points into num_bins bins and scales each bin by bin_size, so the
	 * total shrinks by that factor. For 10 points into 4 bins, bin_size is 0.4 and the points fall
	 * into bins 0,0,0,1,1,2,2,2,3,3. With as many bins as points, the values come back unchanged.
	 */
	private static float[] binned(float[] points, int max_bins) {
		int num_bins = Math.min(max_bins, points.length);
		double bin_size = (double) num_bins / (double) points.length;
		float[] result = new float[num_bins];
		for (int i = 0; i < points.length; i++) {
			int bin = (int)((double) i * bin_size);
			result[bin] += points[i];
		}
		for (int i = 0; i < num_bins; i++) result[i] *= (float) bin_size; //distribute...
		return result;
	}
	
	/**
	 * Applies the 1D binning to both axes and scales each cell by both bin sizes. The y bin count
	 * comes from points[0], so every row is expected to have that length.
	 */
	private static float[][] binned(float[][] points, int max_bins_x, int max_bins_y) {
		int num_bins_x = Math.min(points.length, max_bins_x);
		int num_bins_y = Math.min(points[0].length, max_bins_y);
		double bin_size_x = (double)num_bins_x / (double) points.length;
		double bin_size_y = (double)num_bins_y / (double) points[0].length;
		float[][] result = new float[num_bins_x][num_bins_y];
		for (int x = 0; x < points.length; x++) {
			for (int y = 0; y < points[x].length; y++) {
				int binX = (int) (((double) x) * bin_size_x);
				int binY = (int) (((double) y) * bin_size_y);
				result[binX][binY] += points[x][y];
			}
		}
		for (int x = 0; x < num_bins_x; x++) {
			for (int y = 0; y < num_bins_y; y++) {
				result[x][y] *= (float) bin_size_x;
				result[x][y] *= (float) bin_size_y;
			}
		}
		return result;
	}
	  
	/**
	 * Divides the dot product by the product of the norms and gives -1 for empty or unequal
	 * arrays. Non-negative inputs score 0 to 1; for example [1,0] and [1,1] give about 0.707. An
	 * all-zero vector gives NaN. Each product is formed in float before it is added to the double
	 * sums.
	 */
	private static double cosine_similarity(float[] v1, float[] v2) {
		double result = -1.0;
		if (v1.length == v2.length && v1.length > 0) {
			double scalar = 0.;
			double norm1 = 0.;
			double norm2 = 0.;
			for (int i = 0; i < v1.length; i++) {
				scalar += v1[i] * v2[i];
				norm1 += v1[i] * v1[i];
				norm2 += v2[i] * v2[i];
			}
			result = scalar / Math.sqrt(norm1 * norm2);
		}
		logger.debug(String.format("cosine similarity: result = %f", result));
		return result;
	}
	
	/**
	 * Treats both grids as flat vectors. Any row pair of differing length, or any empty row,
	 * returns -1 even after earlier rows were summed.
	 */
	private static double cosine_similarity(float[][] v1, float[][] v2) {
		if (v1.length != v2.length) {
			logger.warn("cosine similarity: outer lengths differ");
			return -1.0;
		}

		if (v1.length == 0) {
			logger.warn("cosine similarity: outer length is 0");
			return -1.0;
		}

		double scalar = 0.;
		double norm1 = 0.;
		double norm2 = 0.;
		for (int x = 0; x < v1.length; x++) {
			if (v1[x].length != v2[x].length) {
				logger.warn("cosine similarity: inner lengths differ");
				return -1.0;
			}
			if (v1[x].length == 0) {
				logger.warn("cosine similarity: inner length is 0");
				return -1.0;
			}
			for (int y = 0; y < v1[x].length; y++) {
				scalar += v1[x][y] * v2[x][y];
				norm1 += v1[x][y] * v1[x][y];
				norm2 += v2[x][y] * v2[x][y];
			}
		}

		double result = scalar / Math.sqrt(norm1 * norm2);
		logger.debug(String.format("cosine similarity: result = %f", result));
		return result;
	}
	
	/**
	 * Compares cumulative distributions. The prefix sums of each array are divided by that array's
	 * total, their squared gaps are summed into Iab, and the score is 1 minus Iab. Negative values
	 * are only logged here and are still summed.
	 */
	private static double stan_similarity(float[] v1, float[] v2) {
		if (v1.length != v2.length || v1.length == 0) {
			return -1.0;
		}
		double sumV1 = 0.;
		double sumV2 = 0.;
		for (int x = 0; x < v1.length; x++) { 
			if (v1[x] < 0) {
				logger.warn(String.format("Negative value v1[%d] = %f", x, v1[x]));
			}
			if (v2[x] < 0) {
				logger.warn(String.format("Negative value v2[%d] = %f", x, v2[x]));
			}
			sumV1 += v1[x];
			sumV2 += v2[x];
		}
		// The extra leading 0 makes fV[x] the sum of the first x values.
		double[] fV1 = new double[v1.length + 1];
		double[] fV2 = new double[v2.length + 1];

		fV1[0] = 0;
		fV2[0] = 0;
		for (int x = 1; x < v1.length + 1; x++) {
			fV1[x] = fV1[x - 1] + v1[x - 1];
			fV2[x] = fV2[x - 1] + v2[x - 1];
		}
		for (int x = 0; x < v1.length + 1; x++) {
			fV1[x] /= sumV1;
			fV2[x] /= sumV2;
		}
		double Iab = 0.0;
		for (int x = 0; x < v1.length + 1; x++) {
			Iab += (fV1[x] - fV2[x]) * (fV1[x] - fV2[x]);
		}
		// Worked example: v1=[1,0,0] and v2=[0,0,1] give cumulative shares [0,1,1,1] and
		// [0,0,0,1], so Iab = 2 and 1 - Iab = -1, clamped to 0 as in 2D. Identical shapes give 1.
		// An all-zero input divides by a zero sum and yields NaN.
		double result = Math.max(0., Math.min(1., 1.0 - Iab));
		logger.debug(String.format("stan similarity: result = %f", result));
		return result;
	}
	
	/**
	 * Applies the cumulative comparison in 2D using summed-area tables. Unlike the 1D form, any
	 * negative value returns -1 at once.
	 */
	private static double stan_similarity(float[][] v1, float[][] v2) {
		if (v1.length != v2.length || v1.length == 0) {
			return -1.0;
		}
		double sumV1 = 0.;
		double sumV2 = 0.;
		for (int x = 0; x < v1.length; x++) {
			if (v1[x].length != v2[x].length) {
				logger.warn("stan similarity: inner lengths differ");
				return -1.0;
			}
			if (v1[x].length == 0) {
				logger.warn("stan similarity: inner length is 0");
				return -1.0;
			}
			for (int y = 0; y < v1[x].length; y++) {
				if (v1[x][y] < 0) { //SKIP
					logger.warn(String.format("Negative value v1[%d][%d] = %f -> Skipping", x, y, v1[x][y]));
					return -1.0;
				}
				if (v2[x][y] < 0) { //SKIP
					logger.warn(String.format("Negative value v2[%d][%d] = %f -> Skipping", x, y, v2[x][y]));
					return -1.0;
				}
				sumV1 += v1[x][y];
				sumV2 += v2[x][y];
			}
		}

		// The extra zero row and column let the recurrence read x-1 and y-1 without bounds checks.
		// Sizes follow row 0, so all rows must share its length.
		double[][] fV1 = new double[v1.length + 1][v1[0].length + 1];
		double[][] fV2 = new double[v2.length + 1][v2[0].length + 1];

		for (int x = 0; x < v1.length + 1; x++) {
			fV1[x][0] = 0;
			fV2[x][0] = 0;
		}
		for (int y = 0; y < v1[0].length + 1; y++) {
			fV1[0][y] = 0;
			fV2[0][y] = 0;
		}

		for (int x = 1; x < fV1.length; x++) {
			for (int y = 1; y < fV1[x].length; y++) {
				// The area left of and below this cell is counted in both neighbours, so it is
				// taken off once.
				fV1[x][y] = fV1[x - 1][y] + fV1[x][y - 1] - fV1[x - 1][y - 1] + v1[x - 1][y - 1];
				fV2[x][y] = fV2[x - 1][y] + fV2[x][y - 1] - fV2[x - 1][y - 1] + v2[x - 1][y - 1];
			}
		}
		// After this loop, each cell holds the share of the total in rows before x and columns
		// before y, and the far corner is 1.
		for (int x = 0; x < fV1.length; x++) {
			for (int y = 0; y < fV1[x].length; y++) {
				fV1[x][y] /= sumV1;
				fV2[x][y] /= sumV2;
			}
		}
		double Iab = 0.0;
		for (int x = 0; x < fV1.length; x++) {
			for (int y = 0; y < fV1[x].length; y++) {
				Iab += (fV1[x][y] - fV2[x][y]) * (fV1[x][y] - fV2[x][y]);
			}
		}
		double result = (1.0 - Iab);
		logger.debug(String.format("stan similarity: result = %f", result));
		// The score is clamped to [0, 1], as in 1D.
		if (result < 0) result  = 0.;
		if (result > 1) result  = 1.;
		return result;
	}
	
	/**
	 * Passes the binned arrays unchanged to TreeSimilarity1D.
	 */
	private static double tree_similarity(float[] v1, float[] v2) {
    return TreeSimilarity1D.getSimilarity(v1, v2);
	}
	
	/**
	 * Passes the binned grids unchanged to TreeSimilarity2D.
	 */
	private static double tree_similarity(float[][] v1, float[][] v2) {
    return TreeSimilarity2D.getSimilarity(v1, v2);
	}

}
