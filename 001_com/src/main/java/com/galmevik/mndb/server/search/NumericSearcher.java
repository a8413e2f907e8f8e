/*
 * Turns one numeric query line into an SQL comparison once, in the constructor. searchField
 * appends that comparison to each field's column, so the database does the filtering. Every row it
 * selects becomes a hit with a fixed score of 1000, up to the hit limit, and hits are sorted by
 * cid. searchFields merges the hit lists of all given fields.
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

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Numeric range searcher.  
 */

public class NumericSearcher extends Searcher {
    //----------------------------
    // Local data
    //----------------------------

    private final String numeric_query;

    public NumericSearcher(SearchParameters sp, Protocol p, MnServerConfig c) 
            throws QueryException {
        super(sp, p, c);
        this.numeric_query = initNumericSearch(sp.queryLine(0));
    }
    
    @Override
    public Hitlist searchFields(Db db, short lib_index, MethodDef md,
            List<FieldDef> fds, List<String> aExcludedProductIds) throws IOException, SQLException {
        Hitlist h = new Hitlist(searchparameters);
        for (FieldDef fd: fds) {
            Hitlist h2 = searchField(db, lib_index, md, fd, License.getInvalidProductIds());
            if (h2 != null)
                h.storeHits(h2);
        }
        return h;
    }
    
    public Hitlist searchField(Db db, short lib_index, MethodDef md, FieldDef fd, List<String> aExcludedProductIds) throws SQLException, IOException {
        int method_id = fd.getMethod().getId();
        Hitlist h = new Hitlist(searchparameters);
        String field = "f" + fd.getId();
        // Field 4 with the query "<5" gives " WHERE f4 < 5.0"; the condition starts with a space
        // so it joins directly onto the column name.
        String where_clause = " WHERE " + field + numeric_query;
        String exclude_products_clause = "";
        // The product exclusion is added only when there are products to exclude.
        if (!aExcludedProductIds.isEmpty()) {
            exclude_products_clause = getExcludeSpecProductsClause(md, aExcludedProductIds, "");
            if (!exclude_products_clause.isEmpty()) {
                where_clause += " AND " + exclude_products_clause;
            }
        }
        String sql = "SELECT cid, snr, " + field + " FROM " +
                db.fullTableName(LibUtil.constructTableName(method_id)) + where_clause;
        logger.debug(sql);
        long start_time = System.currentTimeMillis();
        Statement stmt = db.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        select_time += System.currentTimeMillis() - start_time;
        protocol.sendLine("SELECT stage finished");
        // Reading stops as soon as the hit list reports its maximum.
        while (rs.next() && !h.maxHitsReached()) {
            int cid = rs.getInt("cid");
            short snr = rs.getShort("snr");
            h.storeHit(cid, snr, lib_index, fd.getId(), 1000);
        }
        rs.close();
        stmt.close();
        h.sortByCid();
        return h;
    }
    
    /**
     * Returns a condition fragment built only from the parsed double values, not the raw query
     * text. Any part that fails to parse raises QueryException.
     */
    private String initNumericSearch(String query) throws QueryException {
        // Test cases:
        //  1     -- "between 1 and 1.999999999"
        //  1.0   -- "between 1.0 and 1.00001"
        //  <5    -- less than 5
        //  >5    -- greater than 5
        //  5<8   -- "between 5 and 8"
        //  1.5<2 -- between 1.5 and 2
        
        query = query.trim();
        
        // A '<' at position 0 is handled by the prefix cases, so the range form needs index1 to be
        // above 0.
        int index1 = query.indexOf("<");
        
        String condition = null;
        // Parse comparison operators and numeric ranges:
        try {
            // "<=" and ">=" are tested before "<" and ">". Otherwise "<=5" would leave "=5" to
            // parse, and parsing would fail.
            if (query.startsWith("<=")){
                double v = Double.parseDouble(query.substring(2));
                condition = " <= " + v;
            }
            else if (query.startsWith(">=")){
                double v = Double.parseDouble(query.substring(2));
                condition = " >= " + v;
            }
            else if (query.startsWith("<")){
                double v = Double.parseDouble(query.substring(1));
                condition = " < " + v;
            }
            else if (query.startsWith(">")){
                double v = Double.parseDouble(query.substring(1));
                condition = " > " + v;
            } else if (index1 > 0){
                // "5<8" becomes " BETWEEN 5.0 AND 8.0", with both ends inclusive in SQL. "5<"
                // leaves an empty string, which fails to parse.
                double v1 = Double.parseDouble(query.substring(0, index1));
                double v2 = Double.parseDouble(query.substring(index1+1));
                condition = " BETWEEN " + v1 + " AND " + v2;
            } else {
                double v = Double.parseDouble(query);
                // "1" becomes " BETWEEN 1.0 AND 1.999999999", and "1.0" becomes " BETWEEN 1.0 AND
                // 1.00001".
                double range = (! query.contains("."))? 0.999999999 : 0.00001;
                condition = " BETWEEN " + v + " AND " + (v+range);
            }
        } catch (NumberFormatException e) {
            throw new QueryException("Illegal Query: " + query);
        }
        return condition;
    }
}
