package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.Hitlist;
import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.SearchParameters;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.server.MnServerConfig;
import com.galmevik.mndb.server.db.Db;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A subclass runs the search for one method over its fields and reports the time spent in database
 * selects.
 */
public abstract class Searcher {
	protected static Logger logger = LogManager.getLogger(Searcher.class.getSimpleName());

	protected SearchParameters searchparameters;
	protected Protocol protocol;
	protected MnServerConfig mn_config;
	
	// time consumed by database request
	protected long select_time; 
	
	public Searcher(SearchParameters sp, Protocol p, MnServerConfig c) {
		searchparameters = sp;
		protocol = p;
		mn_config = c;
		// Starts at zero; it is accumulated per searcher instance.
		select_time = 0;
	}
	
	/***************************************************************************
	 * Executes the search over a set of fields, returns a hitlist. 
	 */
	public abstract Hitlist searchFields(Db db, short method_owner_type, MethodDef method, List<FieldDef> fields, List<String> excludedProductIds) 
			throws IOException, SQLException;
		
	/***************************************************************************
	 * Builds an SQL condition excluding the given product IDs, using the
	 * method's "MnProdID" field column (prefixed by the alias if not empty).
	 * Returns an empty string if the field is missing or no IDs are given.
	 */
	protected static String getExcludeSpecProductsClause(
	                 MethodDef md, List<String> aExcludedProductIds, String aColumnAlias) {
	  String sqlClause = "";
	  
    // Exclusion of by spectrum product ID's
    FieldDef  fd = md.findField("MnProdID");
    // If the method has no "MnProdID" field, an empty clause is returned and nothing is excluded.
    if (fd != null) {   // Ignore if product ID not available
      if (aExcludedProductIds != null && !aExcludedProductIds.isEmpty()) {
        StringBuilder productIds = new StringBuilder();
        // Each ID becomes a quoted literal in braces with single quotes doubled, e.g. ab'c becomes
        // '{ab''c}'; a null ID becomes '{null}'.
        for (String aExcludedProductId : aExcludedProductIds) {
          if (productIds.length() > 0) {
            productIds.append(",");
          }
          // escape quotes inside the SQL string literal
          productIds.append("'{").append(String.valueOf(aExcludedProductId).replace("'", "''")).append("}'");
        }
        String column = fd.getNameInDb();
        // The alias must not be null; an empty alias leaves the column unqualified.
        if (!aColumnAlias.isEmpty()) {
          column = aColumnAlias + "." + column;
        }
        // E.g. alias "s" and column "prod" give (s.prod IS NULL OR s.prod NOT IN ('{a}','{b}')), so
        // spectra stored without a product id stay in; callers add their own AND.
        sqlClause = "(" + column + " IS NULL OR " + column + " NOT IN (" + productIds + "))";
      }
    }
    return sqlClause;
	}
}
