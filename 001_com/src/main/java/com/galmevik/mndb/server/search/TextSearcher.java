/*
 * Runs a text query against the field columns of a library method table. The query becomes an SQL
 * WHERE clause, using equality, or LIKE when it holds '%' or '_'. The fields of each returned row
 * are then checked again in Java, so a hit is stored only for each field that matches. The result
 * is sorted by cid.
 */
package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.Hitlist;
import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.SearchParameters;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.server.MnServerConfig;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.DbDriverType;
import com.galmevik.mndb.server.db.LibUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sqlite.util.StringUtils;

public class TextSearcher extends Searcher {
	private final String query;

	/**
	 * Only the first query line is used, and a null or empty line is rejected here, so
	 * searchFields never runs with an empty query.
	 */
	public TextSearcher(SearchParameters sp, Protocol p, MnServerConfig c) throws QueryException {
		super(sp, p, c);

		query = sp.queryLine(0);

		if (query == null || query.length() == 0)
			throw new QueryException("no query given");
	}

	@Override
	public Hitlist searchFields(Db db, short lib_index, MethodDef md, List<FieldDef> fds, List<String> aExcludedProductIds) throws IOException, SQLException {

		// start with constructing the full db table name
		int table_id = md.getId();
		String table_name = db.fullTableName(LibUtil.constructTableName(table_id));

		// quotes are doubled so the query stays inside the SQL string literal
		String escapedQuery = query.replace("'", "''");

		String condition = " = '" + escapedQuery + "'";

		// if '%' or '_' given, assume SQL "LIKE" search
		if (query.contains("%") || query.contains("_"))
			condition = " LIKE '" + escapedQuery +"'";

		// for large Oracle fields use LIKE instead of equality
		List<String> fieldConditions = new ArrayList<>();
		for (FieldDef fdCol: fds) {
			String fieldCondition = condition;
			if (db.getDriverType() == DbDriverType.drvOracle) {
				if (fdCol.getSizeHint() > 4000) {
					fieldCondition = " LIKE '" + escapedQuery + "'";
				}
			}
			fieldConditions.add(fdCol.getNameInDb() + fieldCondition);
		}

		String where_clause = " WHERE ({field_conditions}) ";
		// A row is selected if any field matches, e.g. for fields A and B with query x: WHERE (A =
		// 'x' OR B = 'x').
		where_clause = where_clause.replace("{field_conditions}", StringUtils.join(fieldConditions, " OR "));

		String exclude_products_clause = getExcludeSpecProductsClause(md, aExcludedProductIds, "");
		// The exclusion is appended after the parenthesised OR group, so it restricts every field
		// condition, not just the last.
		if (!exclude_products_clause.isEmpty()) {
			where_clause += " AND " + exclude_products_clause;
		}

		// complete query construction
		List<String> fieldNames = new ArrayList<>();
		for (FieldDef fdCol: fds) {
			fieldNames.add(fdCol.getNameInDb());
		}

		final String sql = "SELECT cid, snr, " + StringUtils.join(fieldNames, " , ") + " FROM " + table_name + where_clause;

		logger.debug(sql);
		long start_time = System.currentTimeMillis();

		Statement stmt = db.createStatement();
		ResultSet rs = stmt.executeQuery(sql);

		select_time += (System.currentTimeMillis() - start_time);

		// send client qry status update
		logger.debug("Query completed in " + (System.currentTimeMillis() - start_time) + " ms");
		protocol.sendLine("SELECT stage finished");

		start_time = System.currentTimeMillis();

		Hitlist h = new Hitlist(searchparameters);

		// translate the LIKE pattern into a regular expression, once for all rows
		StringBuilder regexBuilder = new StringBuilder();
		// '_' becomes '.' and '%' becomes '.*', and every other character is quoted so it is taken
		// literally; for 'ab_c' the pattern matches 'abXc' and 'ABxC' but not 'abXXc'.
		for (char ch : query.toCharArray()) {
			if (ch == '_') {
				regexBuilder.append(".");
			} else if (ch == '%') {
				regexBuilder.append(".*");
			} else {
				regexBuilder.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		Pattern likePattern = Pattern.compile(regexBuilder.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		while (rs.next()) {
			// The hit limit is checked before each row and before each field, so reading stops as
			// soon as the limit is reached.
			if (h.maxHitsReached()) {
				break;
			}

			final int cid = rs.getInt("cid");
			final short snr = rs.getShort("snr");

			for (FieldDef fdCol: fds) {
				if (h.maxHitsReached()) {
					break;
				}

				final String columnName = fdCol.getNameInDb();
				String value = rs.getString(columnName);

				// A NULL column becomes the empty string, so it can never equal the non-empty
				// query but can still match a pattern such as '%'.
				if (value == null) {
					value = "";
				}

				// apply the filter to each field of the result
				boolean match;
				// True exactly when the query has neither '%' nor '_'; this path compares
				// case-sensitively with equals, while the regex path ignores case.
				if (condition.equals(" = '" + escapedQuery + "'")) {
					match = query.equals(value);
				} else {
					Matcher m = likePattern.matcher(value);

					// matches() is anchored and case-insensitive, so the pattern must cover the
					// whole value, as with LIKE.
					match = m.matches();
				}

				if (match) {
					// A row that matches in several fields stores one hit per field, each with the
					// full score of 1000.
					h.storeHit(cid, snr, lib_index, fdCol.getId(), 1000);
				}
			}
		}
		logger.debug(h.getNumHits() + " Hits stored in " + (System.currentTimeMillis() - start_time) + " ms");
		rs.close();
		stmt.close();

		// sort by cid
		h.sortByCid();

		return h;
	}

}
