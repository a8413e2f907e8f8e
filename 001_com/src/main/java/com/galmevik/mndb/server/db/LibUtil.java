package com.galmevik.mndb.server.db;

import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.server.db.DbCondition.ComparisonType;
import com.galmevik.mndb.server.db.DbCondition.ConditionType;
import com.galmevik.mndb.server.search.MassSpectrumCache;
import com.jalnenor.lego.text.MultiRange;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.rowset.CachedRowSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletion helpers and table naming rules for a library, working through the shared Db connection.
 */
public class LibUtil {

    public static final int NUM_REGIONS = 18;     // number of spectral regions

    public static final int PAGE_CHUNK_SIZE = 1024000;    // chunk size for storing large binary fields into BLOBs

    /**
     * Suffix of the per-method spectrum table; deleteItemsTables counts deleted rows only from
     * tables ending with it.
     */
    public static final String TABLE_SUFFIX = "_fields"; 

    // definition of the fixed part of property table names ( mMID_f_suffix )
    public static final String TABLE_PREFIX = "m";        // common prefix for pre-defined tables
    public static final String DEF_TABLE = "libdef_table";      // generic definition table
    public static final String LOCK_TABLE = "lock_table";            // table used to implement locking
    public static final String CID_TABLE = "cid_table";
    public static final String CID_FIELD = "cid";
    public static final String KEY_FIELD1 = "cid";
    public static final String KEY_FIELD2 = "snr";

    // some internal fields predefined for each method
    public static final String FIELD_NMR_NUCLEUS = "Nucleus";
    public static final String FIELD_PRODUCT_ID = "MnProdID";
    public static final String FIELD_PRODUCT_NAME = "MnProdName";

    public static final String CHEMSTRC_TABLE_SUFFIX = "_chemstrc";
    public static final String SVG_TABLE_SUFFIX = "_svgpict";
    public static final String PEAK_TABLE_SUFFIX = "_peaktable";    
    public static final String PEAKS_TABLE_SUFFIX = "_peaks";
    public static final String POINTS_TABLE_SUFFIX = "_points";
    public static final String ASGN_TABLE_SUFFIX = "_asgn";
    public static final String BINARY_TABLE_SUFFIX = "_binary";      // suffix for tables with binary data


    public final static String USER = "luser";

    // definition tables related to page administration
    public final static String PAGENR_TABLE = "page_numbers"; 
    public final static String PAGE_NR = "page_nr";
    public final static String PAGE_SIZE = "psize";
    public final static String PAGE_NAME = "pname";
    public final static String PAGE_TABLE = "page_table";
    public final static String SEQ_NR = "seq_nr";
    public final static String PAGE_DATA = "data";

    private static final Logger logger = LogManager.getRootLogger();

    private final Db db;
    
    public LibUtil(Db db){
    	this.db = db;
    }

    public void close() {
		
	}
    
	    // this reads all spectrum numbers for a given compound cid
    public List<Integer> getSpecNumbersFromDb(int cid, String tableName) throws SQLException {
        // Returns an empty list when no row has this cid.
        String sql = "SELECT " + KEY_FIELD2 + " FROM " + tableName + " WHERE " + KEY_FIELD1 + " = " + cid;
        logger.debug(sql);        
        Statement stmt = db.createStatement();
        List<Integer> snr_list = new ArrayList<Integer>();
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            snr_list.add(rs.getInt(1));
        }
        stmt.close();

        return snr_list;
    }


    // delete a compound table: cid specifies an interval.
    // the same cid interval is used to deleted the field tables
    public void deleteCompoundsTable(LibDef ld, String cid_range_str) throws SQLException {
        // Select the library first so CID_TABLE is qualified with that library's prefix.
        db.useDatabase(ld.getInternalName());
        MultiRange cid_range = new MultiRange(cid_range_str);

        // nextRange must be called once before the first getBegin; a begin of Integer.MAX_VALUE
        // marks the end of the intervals. Each interval is inclusive at both ends.
        cid_range.nextRange();	// setup cid range iterator to first interval 
        while (cid_range.getBegin() != Integer.MAX_VALUE) {
            List<DbCondition> whereList = new ArrayList<>();
            whereList.add(new DbCondition(ConditionType.AND, ComparisonType.GREATER_OR_EQUAL, new DbTableValue(CID_FIELD, cid_range.getBegin())));
            whereList.add(new DbCondition(ConditionType.AND, ComparisonType.MINOR_OR_EQUAL, new DbTableValue(CID_FIELD, cid_range.getEnd())));
            db.delete(CID_TABLE, whereList);  // delete all compound representatives in the ranges >= cid1 and <= cid2
            cid_range.nextRange();
        }
    }


    /**
     * Delete all spectral field items given by cids and snrs
     * @param cid_range   compound identifiers
     * @param snr_range   spectrum numbers, may be be empty or null to select all snr's of the given compounds
     * @param md   the affected method definition
     * @return  number of affected spectra records
     * @throws SQLException 
     */
    private int deleteItemsTables(LibDef ld, MethodDef md, 
            String cid_range, String snr_range
            ) throws SQLException {
        db.useDatabase(ld.getInternalName());
        // ---- determine the set of tables qualified by tname_start:
        String tname_start = TABLE_PREFIX + md.getId() + '_';
        // The trailing underscore keeps methods apart: method id 7 gives "m7_", which matches
        // "m7_fields" and "m7_f3_peaks" but not "m70_fields".
        List<String> tlist = db.getTableNames(ld.getInternalName(), tname_start, false); // result is not fully qualified

        logger.debug(ld.getInternalName() + ": " + tlist.size() + " tables found");
        for (String s : tlist) {
            logger.debug("    " + s);
        }
        // With no tables, nothing is deleted and the mass spectrum cache is left untouched.
        if (tlist.size() == 0) {
            return 0;
        }

        // ---- determine the cid intervals  ----
        int items_count = 0;
        for (String tname : tlist) {
            // A new MultiRange for each table, because iterating one consumes it.
            MultiRange id_mr = new MultiRange(cid_range);
            id_mr.nextRange();	// setup cid range iterator to first interval

            while (id_mr.getBegin() != Integer.MAX_VALUE) {
                int cid1 = id_mr.getBegin();
                int cid2 = id_mr.getEnd();

                // ---- determine the snr intervals ----
                MultiRange snr_mr = new MultiRange((snr_range != null)
                        && !snr_range.isEmpty() ? snr_range : "-1");	// delete all if none is given
                // The single range "-1" stands for every snr of the selected compounds.
                snr_mr.nextRange();	// setup snr range iterator to first interval

                while (snr_mr.getBegin() != Integer.MAX_VALUE) {
                    int snr1 = snr_mr.getBegin();
                    int snr2 = snr_mr.getEnd();
                    List<DbCondition> whereList = new ArrayList<>();
                    whereList.add(new DbCondition(ConditionType.AND, ComparisonType.GREATER_OR_EQUAL, new DbTableValue(CID_FIELD, cid1)));
                    whereList.add(new DbCondition(ConditionType.AND, ComparisonType.MINOR_OR_EQUAL, new DbTableValue(CID_FIELD, cid2)));
                    // For the "-1" range, only the cid bounds are applied, so all spectra of those
                    // compounds are deleted.
                    if (snr1 != -1) {
                        whereList.add(new DbCondition(ConditionType.AND, ComparisonType.GREATER_OR_EQUAL, new DbTableValue(KEY_FIELD2, snr1)));
                        whereList.add(new DbCondition(ConditionType.AND, ComparisonType.MINOR_OR_EQUAL, new DbTableValue(KEY_FIELD2, snr2)));
                    }
                    int count = db.delete(tname, whereList);
                    logger.debug(ld.getInternalName() + ": tname = " + tname + " Db.TABLE_SUFFIX = " + TABLE_SUFFIX);

                    // Only rows from the "_fields" table count as spectrum records; per-field data
                    // tables are cleared but not counted. The comparison ignores case because some
                    // drivers return upper-case table names.
                    if (tname.toUpperCase().endsWith(TABLE_SUFFIX.toUpperCase())) {
                        items_count += count;
                    }
                    logger.debug("  count=" + count + " items_count=" + items_count);

                    snr_mr.nextRange();
                }
                id_mr.nextRange();
            }
        }

        for (int ii = 0; ii < md.numFields(); ii++) {
            FieldDef fd = md.getIField(ii);
            // The cache is cleared with the same ranges. This is outside the database transaction,
            // so a rollback in the caller does not restore cache entries.
            if (fd.getType() == FieldDef.PEAKLIST1B) {	// this type of spectra uses the mass spectrum cache
                MassSpectrumCache.removeEntries(fd, cid_range, snr_range);
            }
        }

        return items_count;
    }

    // internal method:  deletePage should be used outside this class
    private void deletePageTables(LibDef ld, int aPageNumber) throws SQLException {
        db.useDatabase(ld.getInternalName());

        List<DbCondition> whereList = new ArrayList<>();
        // The same page number selects the page's rows in both PAGE_TABLE and PAGENR_TABLE.
        whereList.add(new DbCondition(ConditionType.AND, ComparisonType.EQUALS, new DbTableValue(PAGE_NR, aPageNumber)));
        db.delete(PAGE_TABLE, whereList);
        db.delete(PAGENR_TABLE, whereList);

    }

    private void deletePagesTables(LibDef ld, MethodDef md, String cid_range, String snr_range) throws SQLException {
        db.useDatabase(ld.getInternalName());

        // ---- determine the cid intervals ----
        MultiRange id_mr = new MultiRange(cid_range);
        id_mr.nextRange();	// setup cid range iterator to first interval
        while (id_mr.getBegin() != Integer.MAX_VALUE) {
            int cid1 = id_mr.getBegin();
            int cid2 = id_mr.getEnd();

            // Every single cid, and every snr inside the ranges, gets its own lookup, so cost
            // grows with the width of the ranges. With snr "-1" the inner loop runs once, with snr
            // = -1.
            for (int cid = cid1; cid <= cid2; cid++) {
                // ---- determine the snr intervals ----
                MultiRange snr_mr = new MultiRange((snr_range != null)
                        && !snr_range.isEmpty() ? snr_range : "-1");	// delete all if none is given
                snr_mr.nextRange();	// setup snr range iterator to first interval

                while (snr_mr.getBegin() != Integer.MAX_VALUE) {
                    int snr1 = snr_mr.getBegin();
                    int snr2 = snr_mr.getEnd();

                    for (int snr = snr1; snr <= snr2; snr++) {

                        String pageName = DbPageInfo.getPageName(cid, md, snr);
                        // If the name contains ":-1", that part becomes the LIKE wildcard, so
                        // pages of every snr of this cid match.
                        pageName = pageName.replace(":-1", ":%");
                        logger.debug("Deleting pageName " + pageName);

                        CachedRowSet res = db.select(PAGENR_TABLE, null
                                , Collections.singletonList(new DbCondition(ConditionType.AND, ComparisonType.LIKE, new DbTableValue(PAGE_NAME, pageName))), null);
                        while (res.next()) {
                            int pageNumber = res.getInt(PAGE_NR);		        		   
                            deletePageTables(ld,pageNumber);
                        }
                        res.close();
                    }
                    snr_mr.nextRange();
                }
            }
            id_mr.nextRange();
        }

    }


    // delete Spectra: cids and snrs may specify several intervals.

    /**
     * 
     * @param md      specified method only
     * @throws SQLException 
     */
    public int deleteItems(LibDef ld, MethodDef md, 
            String cid_range, String snr_range) throws SQLException {
        try {
            // Table rows and pages are deleted in one transaction. On any SQLException everything
            // is rolled back, auto-commit is restored and the exception is rethrown.
            db.setAutoCommit(false);
            int count = deleteItemsTables(ld, md, cid_range, snr_range);
            deletePagesTables(ld, md, cid_range, snr_range);

            db.commit();
            db.setAutoCommit(true);
            return count;

        } catch (SQLException e) {
            logger.warn("SQLException:", e);
            logger.warn("   rollback transaction");
            db.rollback();
            db.setAutoCommit(true);
            e.printStackTrace();
            throw e;
        }
    }


    // delete compounds: cids may specify several intervals.
    public int deleteCompounds(LibDef ld, String cid_range_str) throws SQLException {
        try {
            db.setAutoCommit(false);

            // delete entries in method tables (data)
            int count = 0;
            for (int i = 0; i < ld.numMethods(); i++) {
                MethodDef md = ld.getMethod(i);
                // "-1" selects all spectra of each compound in the range.
                count += deleteItemsTables(ld, md, cid_range_str, "-1");        // delete all entries that belong to the given cid range
                deletePagesTables(ld, md, cid_range_str, "-1");  		                    	
            }

            // cid_table rows go last, after the method data, in the same transaction. The returned
            // count covers spectrum records only, not compounds.
            deleteCompoundsTable(ld, cid_range_str);	// delete entries from cid_table

            db.commit();
            db.setAutoCommit(true);
            return count;

        } catch (SQLException e) {
            logger.warn("SQLException:", e);
            logger.warn("   rollback transaction");
            db.rollback();
            db.setAutoCommit(true);
            e.printStackTrace();
            throw e;
        }
    }


    public void deletePage(LibDef ld, DbPageInfo aPageInfo) throws SQLException {
        try {
            // Public entry point that gives the page deletion its own transaction.
            db.setAutoCommit(false);


            deletePageTables(ld, aPageInfo.page_nr);

            db.commit();
            db.setAutoCommit(true);

        } catch (SQLException e) {
            logger.warn("SQLException:", e);
            logger.warn("   rollback transaction");
            db.rollback();
            db.setAutoCommit(true);
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * This function constructs the tables name for Spectral Fields,
     * which are identified by their Method ID
     * @param id   method ID
     * @return table name
     */
    public static String constructTableName(int id) {
        // For example, id 7 gives "m7_fields".
        return TABLE_PREFIX + id + TABLE_SUFFIX;
    }

    /**
     * This function constructs the name for data tables belonging to a given
     * field, which is identified by the pair method ID and field ID. The suffix
     * allows additional differentiation (e.g. a field may have both peaks and points)
     *
     * @param id   method ID
     * @param fid  field ID
     * @param suffix  any string
     * @return table name
     */
    public static String constructTableName(int id, int fid, String suffix) {
        // For example, (7, 3, "_peaks") gives "m7_f3_peaks". It starts with the prefix that
        // deleteItemsTables matches for method 7.
        return TABLE_PREFIX + id + "_f" + fid + suffix;
    }

}
