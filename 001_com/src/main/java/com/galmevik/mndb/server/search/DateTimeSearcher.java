/*
 * Runs a date/time search over the fields of one library method. The first query line is parsed
 * into one or two timestamps and an operator, which become a parameterized WHERE clause on the
 * field's column, and each matching row becomes a hit. Date-only values are widened to the start
 * or end of their day, so day-level queries cover every time on that day.
 */
package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.Hitlist;
import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.SearchParameters;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.server.License;
import com.galmevik.mndb.server.MnServerConfig;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.LibUtil;
import com.galmevik.mndb.server.db.LoggedPreparedStatement;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class DateTimeSearcher extends Searcher {    
	public DateTimeSearcher(SearchParameters sp, Protocol p, MnServerConfig c) {
		super(sp, p, c);
	}
	
	@Override
	public Hitlist searchFields(Db db, short lib_index, MethodDef md, List<FieldDef> fds, List<String> aExcludedProductIds) throws IOException, SQLException {
		Hitlist h = new Hitlist(searchparameters);

		for (FieldDef fd : fds) {
			Hitlist h2 = searchField(db, lib_index, md, fd, License.getInvalidProductIds());
			if (h2 != null) {
				h.storeHits(h2);
			}
		}
		return h;
	}	

	/**
	 * Only the single-bound operators leave ts2 null and bind parameter 1 alone; the range, '='
	 * and bare-date forms bind both BETWEEN parameters.
	 */
	public Hitlist searchField(Db db, short lib_index, MethodDef md, FieldDef fd, List<String> aExcludedProductIds) throws IOException, SQLException {
		String field = "f" + fd.getId();
		Timestamp ts1, ts2 = null;
		String comp;

		String query = searchparameters.queryLine(0).trim();
		int index1 = query.indexOf("<");
		// A '<' after the first character marks a range 'A<B', while a leading '<' has index 0 and
		// falls through to the prefix operators. If B is earlier than A, both ends are re-parsed
		// swapped so BETWEEN still gets low then high.
		if (index1 > 0) {
			ts1 = param2Timestamp(query.substring(0, index1), true);
			ts2 = param2Timestamp(query.substring(index1+1), false);
			if (ts2.before(ts1)) {
				ts1 = param2Timestamp(query.substring(index1+1), true);
				ts2 = param2Timestamp(query.substring(0, index1), false);
			}
			comp = " BETWEEN ? AND ?";
		} else if (query.startsWith("<=")) {
			// The min flag keeps day meaning for date-only values: '<=D' ends at D 23:59:59, '>=D'
			// starts at D 00:00:00, '<D' stops before D 00:00:00 and '>D' starts after D 23:59:59.
			ts1 = param2Timestamp(query.substring(2), false);
			comp = " <= ?";
		} else if (query.startsWith(">=")) {
			ts1 = param2Timestamp(query.substring(2), true);
			comp = " >= ?";
		} else if (query.startsWith("<")) {
			ts1 = param2Timestamp(query.substring(1), true);
			comp = " < ?";
		} else if (query.startsWith(">")) {
			ts1 = param2Timestamp(query.substring(1), false);
			comp = " > ?";
		} else if (query.startsWith("=")) {
			// A date-only value matches its whole day; a value with a time gives equal bounds, so
			// only that exact instant matches.
			ts1 = param2Timestamp(query.substring(1), true);
			ts2 = param2Timestamp(query.substring(1), false);
			comp = " BETWEEN ? AND ?";
		} else {
			// 'query' is just a date string, to be matched as a day
			ts1 = param2Timestamp(query, true);
			ts2 = param2Timestamp(query, false);
			comp = " BETWEEN ? AND ?";
		}

		String where_clause = " WHERE " + field + comp;

		String exclude_products_clause = getExcludeSpecProductsClause(md, aExcludedProductIds, "");
		if (!exclude_products_clause.isEmpty()) 
			where_clause +=  " AND " + exclude_products_clause;

		int method_id = fd.getMethod().getId();
		String sql = "SELECT cid, snr, " + field + " FROM " + db.fullTableName(LibUtil.constructTableName(method_id)) + where_clause;

		long start_time = System.currentTimeMillis();
		LoggedPreparedStatement stmt = db.prepareStatement(sql);
		stmt.setTimestamp(1, ts1);
		if (ts2 != null) stmt.setTimestamp(2, ts2);
		logger.debug(stmt.getQueryString());
		ResultSet rs = stmt.executeQuery();

		select_time += System.currentTimeMillis() - start_time;
		protocol.sendLine("SELECT stage finished");

		Hitlist h = new Hitlist(searchparameters);
		// Reading stops once the hitlist reports its maximum, so later rows are never stored;
		// every hit gets the same score 1000.
		while (rs.next() && !h.maxHitsReached()) {
			int cid = rs.getInt("cid");
			short snr = rs.getShort("snr");
			h.storeHit(cid, snr, lib_index, fd.getId(), 1000);
		}
		rs.close();
		stmt.close();
		
		// re-sort hits by cid
		h.sortByCid();
		
		return h;
	}	
		
	/**
	 * A time of day is appended only when the text has no ':'. Timestamp.valueOf expects
	 * yyyy-[m]m-[d]d hh:mm:ss[.f] and throws IllegalArgumentException otherwise, so malformed
	 * query text fails the search.
	 */
	private static Timestamp param2Timestamp(String param, boolean min) {
		String ts = param.trim();
		if (!ts.contains(":")) ts += (min ?  " 00:00:00" : " 23:59:59");
		logger.debug("Param is "+ts);
		return Timestamp.valueOf(ts);
	}
}
