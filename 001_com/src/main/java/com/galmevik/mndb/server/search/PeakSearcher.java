package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.Hitlist;
import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.SearchParameters;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.common.spectrumdef.DRange;
import com.galmevik.mndb.common.spectrumdef.Multiplet1a;
import com.galmevik.mndb.common.spectrumdef.NMRPeakFlags;
import com.galmevik.mndb.common.spectrumdef.NMRPeaksFilter;
import com.galmevik.mndb.common.spectrumdef.Peak1a;
import com.galmevik.mndb.common.spectrumdef.Peak1aGsd;
import com.galmevik.mndb.common.spectrumdef.Peak2a;
import com.galmevik.mndb.common.spectrumdef.PeakInterface;
import com.galmevik.mndb.common.spectrumdef.PeaksQuery;
import com.galmevik.mndb.common.spectrumdef.QueryPeak;
import com.galmevik.mndb.common.spectrumdef.Spectrum;
import com.galmevik.mndb.server.License;
import com.galmevik.mndb.server.MnServerConfig;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.LibReader;
import com.galmevik.mndb.server.db.LibUtil;
import com.galmevik.mndb.server.db.LibWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scores each field's library peak lists against the query peaks and keeps hits scoring at least
 * min_hitq.
 */
public class PeakSearcher extends Searcher {
    private final PeaksQuery query;
    private final String peaktype;
    private final QueryPeak[] qpks; // peak list of Query for qpk match
    private static final boolean DEBUG = false;

    /**
     * Constructs a PeakSearcher object from the passed search parameters and protocol.
     *
     * @param sp the search parameters to be used for this search
     * @param p the protocol object to which results are sent
     * @param c the server configuration
     */
    public PeakSearcher(SearchParameters sp, Protocol p, MnServerConfig c) {
        super(sp, p, c);
        query = PeaksQuery.readQuery(sp.getQuery());
        peaktype = sp.type;
        qpks = query.getQPeaksFiltered();
        if(qpks == null || qpks.length < 1)
            logger.warn("Peaks query with no peaks.");

        // STANSIM keeps the query order. Every other mode sorts query peaks by PosX1 ascending, so
        // the greedy matching runs from low to high position.
        if (!query.getQMode().equals("STANSIM")) {
            Comparator<QueryPeak> cq = Comparator.comparingDouble(QueryPeak::getPosX1);
            Arrays.sort(qpks, cq);
        }
        int num_qpeaks_raw = query.getQPeaks().length;
        logger.debug(String.format("Query peaks Raw: %d Filtered: %d After: %d", num_qpeaks_raw, num_qpeaks_raw - qpks.length, qpks.length));
    }

    // an item (a spectrum of a compound in a database) is unique when identified by cid and snr
    private static class DBItemtKey {
        public final int cid;
        public final short snr;

        public DBItemtKey(int cid, short snr) {
            this.cid = cid;
            this.snr = snr;
        }

        public boolean equals(Object o) {
            if (!(o instanceof DBItemtKey)) return false;
            if (((DBItemtKey) o).cid != this.cid) return false;
            return (((DBItemtKey) o).snr == this.snr);
        }

        public int hashCode() {
            // Equal keys always give equal hashes. Shifting snr by 8 keeps different snr values of
            // one cid apart.
            return ((int) this.snr << 8) + this.cid;
        }
    }

    /**
     * Searches for the specified library method and fields, returning a hitlist containing the results.
     *
     * @param db the database to search
     * @param lib_index the index in the library of the MethodDefs to be searched
     * @param md the method to be searched
     * @param fds fields to be searched
     * @param aExcludedProductIds products ids which should be excluded from the search
     * @return the resulting hitlist
     * @throws IOException if an I/O error occurs
     * @throws SQLException if a database access error occurs or this method is called on a closed connection
     */
    @Override
    public Hitlist searchFields (Db db, short lib_index,MethodDef md, List<FieldDef> fds, List<String> aExcludedProductIds)
                                                throws IOException, SQLException {
        Hitlist h = new Hitlist(searchparameters);
        for (FieldDef fd : fds) {
            Hitlist h2 = searchField (db, lib_index, md, fd, License.getInvalidProductIds());
            if (h2!=null) {
                h.storeHits(h2);
            }
        }
        return h;
    }

    /**
     * Searches for the specified library method and field, returning a hitlist containing the results.
     *
     * @param db the database to search
     * @param lib_index the index in the library of the MethodDefs to be searched
     * @param md the method to be searched
     * @param fd the field to be searched
     * @param aExcludedProductIds products ids which should be excluded from the search
     * @return the resulting hitlist
     * @throws SQLException if a database access error occurs or this method is called on a closed connection
     * @throws IOException if an I/O error occurs
     */
    public Hitlist searchField(Db db, short lib_index, MethodDef md, FieldDef fd, List<String> aExcludedProductIds)
                                                                            throws SQLException, IOException {
        // An empty or missing query peak list yields an empty hitlist without touching the
        // database.
        if(qpks == null || qpks.length < 1)
            return new Hitlist(searchparameters);

        String where_clause = "";
        String exclude_products_clause = getExcludeSpecProductsClause(md, aExcludedProductIds, "");
        if (!exclude_products_clause.isEmpty()) {
            where_clause = exclude_products_clause;
        }

        // Exclude by Nucleus
        String qryNucleus = query.getNucleus(1);
        if (!qryNucleus.equals("UNKNOWN")) {
            // method type 10: NMR
            if (fd.getMethod().getType() == MethodDef.NMR) {
                FieldDef fdNucleus = fd.getMethod().findField("Nucleus");
                if (fdNucleus != null) {
                    if (!where_clause.isEmpty()) where_clause += " AND ";
                    // if query nucleus is known (qryNucleus) restrict the search to spectra with the same or an empty nucleus
                    where_clause += "(" + fdNucleus.getNameInDb() + " like " + "\'%" + qryNucleus.replace("'", "''") + "%\'" + " or " + fdNucleus.getNameInDb() + " = \'\'" + ")";
                }
            }
        }

        ArrayList<DBItemtKey> filterItems = null;
        // filterItems stays null when there is no restriction. A non-null empty list means the
        // restriction matched nothing, and then every row is skipped.
        if (!where_clause.isEmpty()) {
            String table_name = db.fullTableName(LibUtil.constructTableName(fd.getMethod().getId()));
            String sql = "SELECT cid, snr FROM " + table_name + " WHERE " + where_clause;
            logger.debug(sql);
            Statement stmt = db.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            filterItems = new ArrayList<>();
            while (rs.next()) {
                int cid = rs.getInt("cid");
                short snr = rs.getShort("snr");
                DBItemtKey dbItem = new DBItemtKey(cid, snr);
                filterItems.add(dbItem); // filtered
            }
            stmt.close();
        }

        // peak search method from the server configuration: 1 = via field_peaktable, 2 = via field_peaks, otherwise both
        int method = mn_config.peak_search_method;

        if(method == 1)
            return searchField1 (db, lib_index, fd, filterItems);
        else if (method == 2)
            return searchField2 (db, lib_index, fd, filterItems);

        searchField1 (db, lib_index, fd, filterItems);
        return searchField2 (db, lib_index, fd, filterItems);
    }

    /**
     * Searches for the specified library field using the old field_peaktable method, returning a hitlist
     * containing the results.
     *
     * @param db the database to search
     * @param lib_index the index in the Library of the MethodDef methoddef being processed
     * @param fd the field to be searched
     * @param aFilterItems the restriction set of items to be searched
     * @return the resulting hitlist
     * @throws SQLException if a database access error occurs or this method is called on a closed connection
     * @throws IOException if an I/O error occurs
     */
    public Hitlist searchField1 (Db db, short lib_index, FieldDef fd, ArrayList<DBItemtKey> aFilterItems)
                                                                                throws SQLException, IOException {
        int table_id = fd.getMethod().getId();
        String table_name = db.fullTableName(LibUtil.constructTableName(table_id, fd.getId(), "_peaktable"));
        // No filtering happens in SQL: every row of the field is read, and the aFilterItems
        // restriction is applied row by row.
        String sql = "SELECT cid, snr, peaks FROM " + table_name;  // all peaks compared on the fly
        logger.debug(sql);

        Hitlist h = new Hitlist(searchparameters);
        long start_time = System.currentTimeMillis();
        Statement stmt = db.createStatement();
        ResultSet rs = stmt.executeQuery(sql);

        long select_time_this = System.currentTimeMillis() - start_time;
        // select_time accumulates across every field searched by this searcher.
        select_time += select_time_this;
        protocol.sendLine ("SELECT stage finished in "+select_time_this+" ms");

        int count = 0;
        int hit_count = 0;
        while(rs.next()){
            count++;
            int cid = rs.getInt("cid");
            short snr = rs.getShort("snr");
            // checking if a restriction set has been established & if this result belongs to it
            if (aFilterItems != null && ! aFilterItems.contains(new DBItemtKey(cid, snr)))
                continue; // skipping result that not exist in "filtered" set of items
            String peaks = rs.getString("peaks");
             // run peak and multiplets comparison
            short rv = compare_peaks (peaktype, qpks, peaks);
            // Scores below min_hitq are dropped here and never reach the hitlist.
            if(rv >= searchparameters.min_hitq) {
                hit_count++;
                h.storeHit(cid, snr, lib_index, fd.getId(), rv);
            }
            // The progress count includes rows skipped by the restriction.
            if(count % 1000 == 0) protocol.sendLine(count+" compared");
        }
        stmt.close();
        logger.info("searchField1: "+count+" searched, "+hit_count+" hits in "+(System.currentTimeMillis() - start_time)+" ms");

        // Sorting must come before truncation so the highest-scoring hits are the ones kept.
        h.sortByHitq();
        h.truncateToMaxHits();

        return h;
    }

    /**
     * Searches for the specified library field via the _peaks and _peaktable tables, returning a hitlist
     * containing the results.
     *
     * @param db the database to search
     * @param lib_index the index in the Library of the MethodDef methoddef being processed
     * @param fd the field to be searched
     * @param aFilterItems the restriction set of items to be searched
     * @return the resulting hitlist
     * @throws SQLException if a database access error occurs or this method is called on a closed connection
     * @throws IOException if an I/O error occurs
     */
    public Hitlist searchField2 (Db db, short lib_index, FieldDef fd, ArrayList<DBItemtKey> aFilterItems)
                                                                                throws SQLException, IOException {
        int method_id = fd.getMethod().getId();
        String peaks_table_name_part = LibUtil.constructTableName(method_id, fd.getId(), "_peaks");
        String peak_table_name_part  = LibUtil.constructTableName(method_id, fd.getId(), "_peaktable");
        String peaks_table_name = db.fullTableName (peaks_table_name_part);
        String peak_table_name = db.fullTableName (peak_table_name_part);
        String lib_name = fd.getMethod().getLibrary().getInternalName();

        // Stage 1 queries peak positions (posx) in the _peaks table. Without that table, or in
        // STANSIM mode, the full scan of method 1 is used.
        if(!db.tableExists(peaks_table_name_part, lib_name)){
            logger.warn("Peaks table "+peaks_table_name+" does not exist - falling back to method 1.");
            return searchField1(db, lib_index, fd, aFilterItems);
        }

        if (query.getQMode().equals("STANSIM")) {
            logger.warn("Method is STANSIM - falling back to method 1.");
            return searchField1 (db, lib_index, fd, aFilterItems);
        }

        long start_time = System.currentTimeMillis();

        // Stage 1 collects, per item, how many query peaks have at least one library peak in
        // range. Stage 2 then reads and compares only those items.
        Map<DBItemtKey,Integer> hitCounts = new HashMap<>();
        Statement stmt = db.createStatement();

        // loop on query peaks and count library peaks in range:
        for(QueryPeak qpk : qpks){
            String where = "";
            // Either bound may be NaN. A NaN bound adds no condition, which matches the open side
            // in valueMatches.
            if(!Double.isNaN(qpk.getPosX1()))
                where = "posx >= "+qpk.getPosX1();
            if(!Double.isNaN(qpk.getPosX2()))
                where += (where.isEmpty()?"":" AND ")+"posx <= "+qpk.getPosX2();
            // With neither bound set, the query peak would select every row. The whole field is
            // then scanned by method 1 instead, and the counts gathered so far are dropped.
            if(where.isEmpty()){
                logger.debug("query peak without posx specified, falling back to method1");
                return searchField1(db, lib_index, fd, aFilterItems);
            }
            // DISTINCT counts an item at most once per query peak, even when several of its peaks
            // fall in the range.
            String sql = "SELECT DISTINCT cid, snr FROM "+peaks_table_name+" WHERE "+where;
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next()){
                DBItemtKey result_id = new DBItemtKey (rs.getInt("cid"), rs.getShort("snr") );
                // checking if a restriction set has been established & if this result belongs to it
                if(aFilterItems!=null && ! aFilterItems.contains(result_id))
                    continue; // skipping result that not exist in "filtered" set of items
                // Only the keys are used below, so an item with no library peak inside any query
                // peak's range is never fetched or scored.
                hitCounts.put(result_id, hitCounts.containsKey(result_id) ? hitCounts.get(result_id) + 1 : 1);
            }
            rs.close();
        }
        long time_stage1 = System.currentTimeMillis();
        logger.debug("searchField2: Stage 1 finished in "+(time_stage1 - start_time)+"ms: "+hitCounts.size()+" hitCounts");

        // HIT counting is finished => we have hitCounts set
        int count = 0;
        Hitlist hits = new Hitlist(searchparameters);
        // looping on items with at least one library peak in range of a query peak
        for( Map.Entry<DBItemtKey,Integer> entry : hitCounts.entrySet()){
            ++count;
            int cid = entry.getKey().cid;
            short snr = entry.getKey().snr;
            // The peaks string is read item by item from _peaktable, and a null result scores 0 in
            // compare_peaks.
            String peaks = LibWriter.getOneString(db, "peaks", peak_table_name, cid, snr);
            short rv = compare_peaks (peaktype, qpks, peaks);
            if(rv >= searchparameters.min_hitq)
                hits.storeHit(cid, snr, lib_index, fd.getId(), rv);
            if(count % 1000 == 0) protocol.sendLine(count+" compared");
        }

        logger.info("searchField2: "+count+" searched, "+hits.getNumHits()+" hits in "+(System.currentTimeMillis() - start_time)+" ms");
        hits.sortByHitq();
        hits.truncateToMaxHits();
        return hits;
    }

    /**
     * Compares two sets of peaks and returns a hitlist quality value.
     *
     * @param peaktype the type of library peaks
     * @param query_peaks peaks from the query
     * @param ref_peaks a  String representation of the library peaks
     * @return returns a short hitlist quality value
     */
    private short compare_peaks(String peaktype, QueryPeak[] query_peaks, String ref_peaks) {
        // A missing peaks string and an unknown peak type both score 0.
        if (ref_peaks==null)
            return (short)0;
        if (peaktype.equals("PEAKLIST1A"))
            return (compare_peaks_P1a (query.getQMode(), query_peaks, ref_peaks));
        if (peaktype.equals("PEAKLIST1AGSD"))
            return (compare_peaks_P1aGsd (query.getQMode(), query_peaks, ref_peaks));
        if (peaktype.equals("PEAKLIST2A"))
            return (compare_peaks_P2a (query.getQMode(), query_peaks, ref_peaks));
        if (peaktype.equals("MULTIPLETLIST1A"))
            return (compare_peaks_M1a (query.getQMode(), query_peaks, ref_peaks));
        return ((short)0);
    }

    /**
     * Filters library peaks based on query
     *
     * @param source the library peaks
     * @return the filtered {@link Peak1a} array
     */
    private Peak1a[] peaks_filtered(Peak1a[] source) {
        // Keeps the library peaks that pass the query's peak filter and lie in its x range, in
        // their original order. The array is then copied to its exact kept length.
        int count = 0;
        NMRPeaksFilter filter = query.getPeaksFilter();  // from the query
        DRange xrange = query.getXRange();               // from the query
        Peak1a[] tmp = new Peak1a[source.length];
        for (Peak1a peak1a : source) {
            boolean included = filter.included(peak1a) && xrange.contains(peak1a.getPosX());
            if (included) tmp[count++] = peak1a;
        }
        Peak1a[] result = new Peak1a[count];
        System.arraycopy(tmp, 0, result, 0, count);
        logger.debug(String.format("Library Peaks before: %d Filtered: %d After: %d", source.length, source.length - count, result.length));
        return result;
    }

    /**
     * The 2D variant also requires the y position to lie in the query's y range.
     */
    private Peak2a[] peaks_filtered(Peak2a[] source) {
        int count = 0;
        NMRPeaksFilter filter = this.query.getPeaksFilter();
        DRange xrange = this.query.getXRange();
        DRange yrange = this.query.getYRange();
        Peak2a[] tmp = new Peak2a[source.length];
        for (Peak2a peak2a : source) {
            boolean included = filter.included(peak2a) && xrange.contains(peak2a.getPosX()) && yrange.contains(peak2a.getPosY());
            if (included) tmp[count++] = peak2a;
        }
        Peak2a[] result = new Peak2a[count];
        System.arraycopy(tmp, 0, result, 0, count);
        logger.debug(String.format("Peaks before: %d Filtered: %d After: %d", source.length, source.length - count, result.length));
        return result;
    }

    /**
     * Compares the passed 1D peak set with the peaks in the passed library peaks String and returns a hit
     * quality value.
     *
     * @param query_mode the query mode
     * @param query_peaks the array of {@link QueryPeak} objects representing the peak set to be compared
     * @param ref_peaks   a String representation of the library peaks  data
     * @return a hit quality value in the range 0-1000.  0 indicates lack of a hit.
     */
    public short compare_peaks_P1a(String query_mode, QueryPeak[] query_peaks, String ref_peaks) {
        // peak type 21: PEAKLIST1A
        Spectrum lib_spec = LibReader.readPeaks(FieldDef.PEAKLIST1A, -1, ref_peaks);
        PeakInterface[] lpki = lib_spec.getPeaks();
        Peak1a[] lpks = (Peak1a[]) lpki;

        lpks = peaks_filtered(lpks);

        // STANSIM scoring receives the filtered library peaks with query.lox, hix, xtol and ythr,
        // and it skips the empty checks below.
        if (query_mode.equals("STANSIM")) {
            return StanSimPeakSearch.compare_peaks_P1a(query_peaks, lpks, query.lox, query.hix,
                    query.xtol, query.ythr, query.getNucleus(1));
        }

        // These checks run after library peaks are filtered, so a spectrum whose peaks all fall
        // outside the query ranges counts as empty. A query without peaks scores 1000 before the
        // library side is looked at.
        if ((lpks == null || lpks.length <= 0) && query_peaks == null) {
            // this might happen if query has Xrange and no peak match Xrange
            return 1000;
        }

        if (query_peaks == null || query_peaks.length <= 0) {
            // a query without peaks matches every spectrum
            return 1000;
        }

        if (lpks == null || lpks.length <= 0) {
            // ignore spectra without peaks
            return 0;
        }

        Comparator<Peak1a> comparator = Comparator.comparingDouble(Peak1a::getPosX);
        Arrays.sort(lpks, comparator);
        boolean[] lpeak_matched = new boolean[lpks.length];
        int num_peaks_matched = 0;
        // Greedy one-to-one matching: each query peak, taken in ascending PosX1 order, claims the
        // lowest-position library peak that matches and is not yet claimed. An earlier query peak
        // can therefore take a library peak that a later one also fits.
        for (QueryPeak qpk : query_peaks) {
            for (int li = 0; li < lpks.length; li++) {
                boolean matches = !lpeak_matched[li] && peak1aMatches(qpk, lpks[li]);
                if (matches) {
                    lpeak_matched[li] = true;
                    num_peaks_matched++;
                    break;
                }
            }
        }
        return hitq(query_mode, num_peaks_matched, query_peaks.length, lpks.length);
    }

    /**
     * Compares the passed 1D peak set with the peaks in the passed library peaks String and returns a hit
     * quality value.
     *
     * @param query_peaks the array of {@link QueryPeak} objects representing the peak set to be compared
     * @param ref_peaks   a String representation of the library peaks  data
     * @return a hit quality value in the range 0-1000.  0 indicates lack of a hit.
     * @deprecated
     */
    private static short compare_peaks_P1aGsd(String query_mode, QueryPeak[] query_peaks, String ref_peaks) {
        logger.warn("PEAKLIST1AGSD is deprecated.");
        // peak type 22: PEAKLIST1AGSD
        Spectrum lib_spec = LibReader.readPeaks(FieldDef.PEAKLIST1AGSD, -1, ref_peaks);
        // Unlike PEAKLIST1A and PEAKLIST2A, library peaks are not passed through peaks_filtered
        // here.
        PeakInterface[] lpki = lib_spec.getPeaks();
        Peak1aGsd[] lpks = (Peak1aGsd[]) lpki;

        // sort library peaks by position so query peaks match the lowest unmatched peak first
        Comparator<Peak1aGsd> comparator = (pk1, pk2) -> {
            double pos1 = pk1.getPosX();
            double pos2 = pk2.getPosX();
            return (pos1 > pos2) ? (1) : (-1);
        };
        Arrays.sort(lpks, comparator);

        boolean[] lpeak_matched = new boolean[lpks.length];
        int num_peaks_matched = 0;
        for(QueryPeak qpk : query_peaks){
            for(int li=0; li < lpks.length; li++){
                if(lpeak_matched[li]) continue;
                boolean matches = peak1aGsdMatches(qpk, lpks[li]);
                if(matches) {
                    lpeak_matched[li] = true;
                    num_peaks_matched++;
                    break;
                }
            }
        }
        return hitq(query_mode, num_peaks_matched, query_peaks.length, lpks.length);
    }

    /**
     * Compares the passed 2D peak set with the peaks in the passed library peaks String and returns a hit
     * quality value.
     *
     * @param query_mode the query mode
     * @param query_peaks the array of {@link QueryPeak} objects representing the peak set to be compared
     * @param ref_peaks   a String representation of the library peaks  data
     * @return a hit quality value in the range 0-1000.  0 indicates lack of a hit.
     */
    private short compare_peaks_P2a(String query_mode, QueryPeak[] query_peaks, String ref_peaks) {

        // peak type 31: PEAKLIST2A
        Spectrum lib_spec = LibReader.readPeaks(FieldDef.PEAKLIST2A, -1, ref_peaks);
        PeakInterface[] lpki = lib_spec.getPeaks();
        Peak2a[] lpks = (Peak2a[]) lpki;

        lpks = peaks_filtered(lpks);
        // sort library peaks by x position so query peaks match the lowest unmatched peak first
        Comparator<Peak2a> comparator = (pk1, pk2) -> {
            double po1 = pk1.getPosX();
            double po2 = pk2.getPosX();
            return (po1 > po2) ? (1) : (-1);
        };
        Arrays.sort(lpks, comparator);

        boolean[] lpeak_matched = new boolean[lpks.length];
        int num_peaks_matched = 0;
        for (QueryPeak qpk : query_peaks) {
            for (int li = 0; li < lpks.length; li++) {
                boolean matches = !lpeak_matched[li] && peak2aMatches(qpk, lpks[li]);
                if (matches) {
                    lpeak_matched[li] = true;
                    num_peaks_matched++;
                    break;
                }
            }
        }
        return hitq(query_mode, num_peaks_matched, query_peaks.length, lpks.length);
    }

    /**
     * Compares the passed multiplet set with the multiplets in the passed library peaks String and returns a
     * hit quality value.
     *
     * @param query_mode the query mode
     * @param query_peaks the array of {@link QueryPeak} objects representing the peak set to be compared
     * @param ref_peaks   a String representation of the library peaks  data
     * @return a hit quality value in the range 0-1000.  0 indicates lack of a hit.
     */
    private static short compare_peaks_M1a(String query_mode, QueryPeak[] query_peaks, String ref_peaks) {
        // peak type 23: MULTIPLETLIST1A
        Spectrum lib_spec = LibReader.readPeaks(FieldDef.MULTIPLETLIST1A, -1, ref_peaks);
        Multiplet1a[] lpks = lib_spec.getMultiplets();

        // sort library multiplets by position so query peaks match the lowest unmatched multiplet first
        Comparator<Multiplet1a> comparator = (pk1, pk2) -> {
            double po1 = pk1.getPos();
            double po2 = pk2.getPos();
            return po1 > po2 ? 1 : -1;
        };
        Arrays.sort(lpks, comparator);

        boolean[] lpeak_matched = new boolean[lpks.length];
        int num_peaks_matched = 0;
        for(QueryPeak qpk : query_peaks) {
            for (int li = 0; li < lpks.length; li++) {
                boolean matches = !lpeak_matched[li] && multiplet1aMatches(qpk, lpks[li]);
                if (!matches) {
                    continue;
                }
                lpeak_matched[li] = true;
                num_peaks_matched++;
                break;
            }
        }
        return hitq(query_mode, num_peaks_matched, query_peaks.length, lpks.length);
    }

    /**
     * @param mode the query mode
     * @param num_peaks_matched number of peaks matched
     * @param num_qpeaks number of query peaks
     * @param num_lpeaks number of library peaks
     * @return a hit quality value in the range 0-1000
     */
    private static short hitq(String mode, int num_peaks_matched, int num_qpeaks, int num_lpeaks)  {
        // Integer division truncates before the cast. The default mode scores matched over query
        // peaks, so 2 of 3 gives 1000*2/3 = 666. PURITY uses both counts, so 3 matched with 3
        // query and 4 library peaks gives 2000*3/7 = 857. MIXTURE scores against library peaks, so
        // 3 of 5 gives 600. Each peak on either side is matched at most once by the callers, so
        // the matched count never exceeds either count and the result stays within 0-1000.
        short score;
        if (mode.equals("PURITY"))
            score = (short)(2000*num_peaks_matched/(num_lpeaks+num_qpeaks));
        else if (mode.equals("MIXTURE"))
            score = (short)(num_lpeaks > 0 ? 1000*num_peaks_matched/num_lpeaks : 0);
        else
            score = (short)(1000*num_peaks_matched/num_qpeaks);
        return score;
    }

    /**
     * Returns true if the passed 1D peaks are deemed to match.
     *
     * @param qp the query peak
     * @param sp the library peak
     * @return true if the passed 1D peaks are deemed to match
     */
    private static boolean peak1aMatches(QueryPeak qp, Peak1a sp){
        if(!valueMatches(qp.getPosX1(), qp.getPosX2(), sp.getPosX()))
            return(false);
        if(!valueMatches(qp.getWidthX1(), qp.getWidthX2(), sp.getWidthX()))
            return(false);
        if(!valueMatches(qp.getIntensity1(), qp.getIntensity2(), sp.getIntensity()))
            return(false);

        String qt = qp.getType();
        String st = sp.getType();
        // The query type may name several accepted types. A library type is accepted when it
        // appears within that string, and a null query type accepts any.
        if(qt!=null && !qt.contains(st))
            return(false);

        // perform flags check only if query peak has required flags
        String sf = sp.getFlags();
        String qf = qp.getFlags();
        if (qf != null) {
            // Both flag strings are split on '+', and the library peak must carry every flag of
            // the query.
            NMRPeakFlags sflags = NMRPeakFlags.fromString(sf, "\\+");
            NMRPeakFlags qflags = NMRPeakFlags.fromString(qf, "\\+");
            if (!sflags.hasAll(qflags))
                return false;
        }

        String qm = qp.getMultiplicity();
        String sm = sp.getMultiplicity();
        // An unspecified (UNKNOWN) query multiplicity accepts any; otherwise it must equal the
        // library multiplicity exactly.
        if(qm.equals(Peak1a.PeakMultiplicity.UNKNOWN.toString()))
            return(true);
        if(qm.equals(sm))
            return(true);
        return(false);
    }

    /**
     * Returns true if the passed 1D library peak is deemed to match the query peak passed in parameter qpk
     *
     * @param qpk query peak
     * @param lpk library peak
     * @return true if the passed 1D library peak is deemed to match the query peak
     * @deprecated
     */
    private static boolean peak1aGsdMatches(QueryPeak qpk, Peak1aGsd lpk){
        if(!valueMatches(qpk.getPosX1(), qpk.getPosX2(), lpk.getPosX()))
            return(false);
        if(!valueMatches(qpk.getWidthX1(), qpk.getWidthX2(), lpk.getWidthX()))
            return(false);
        if(!valueMatches(qpk.getIntensity1(), qpk.getIntensity2(), lpk.getIntensity()))
            return(false);
        String qt = qpk.getType();
        String lt = lpk.getType();
        if(qt!=null && !qt.contains(lt))
            return(false);
        String qfl = qpk.getFlags();
        String lfl = lpk.getFlags();
        if (qfl != null) {
            // Flags here are compared per character: every character of the query flags must occur
            // somewhere in the library flags, so an empty query string accepts any peak.
            for(int i=0;i<qfl.length();i++)
                if (lfl.indexOf(qfl.charAt(i))<0) {
                    return(false);
                }
        }
        return(true);
    }

    /**
     * Returns true if the passed 2D library peak is deemed to match the query peak passed in parameter qpk
     *
     * @param qpk query peak
     * @param lpk library peak
     * @return true if the passed 2D library peak is deemed to match the query peak
     */
    private static boolean peak2aMatches(QueryPeak qpk, Peak2a lpk){
        if (!valueMatches(qpk.getPosX1(), qpk.getPosX2(), lpk.getPosX()))
            return false;
        if (!valueMatches(qpk.getPosY1(), qpk.getPosY2(), lpk.getPosY()))
            return false;
        if (!valueMatches(qpk.getWidthX1(), qpk.getWidthX2(), lpk.getWidthX()))
            return false;
        if (!valueMatches(qpk.getWidthY1(), qpk.getWidthY2(), lpk.getWidthY()))
            return false;
        if (!valueMatches(qpk.getIntensity1(), qpk.getIntensity2(), lpk.getIntensity()))
            return false;
        String qt = qpk.getType();
        String lt = lpk.getType();
        // 2D peaks have no flags or multiplicity check. Position and width are checked on both
        // axes.
        return (qt == null || qt.contains(lt));
    }

    /**
     * Returns true if the passed 1D library multiplet is deemed to match the query peak passed in parameter qpk
     *
     * @param qpk query peak
     * @param lpk library multiplet
     * @return true if the passed 1D library multiplet is deemed to match the query peak
     */
    private static boolean multiplet1aMatches(QueryPeak qpk, Multiplet1a lpk){
        if(!valueMatches(qpk.getPosX1(), qpk.getPosX2(), lpk.getPos()))
            return false;
        // Multiplet width is its span, upper minus lower, checked against the query width range.
        if(!valueMatches(qpk.getWidthX1(), qpk.getWidthX2(), lpk.getUpper()-lpk.getLower()))
            return false;
        if(!valueMatches(qpk.getIntensity1(), qpk.getIntensity2(), lpk.getIntegral()))
            return false;
        String qt = qpk.getType();
        String lt = lpk.getMultClass();
        // The multiplet class must equal the query type ignoring case. This is stricter than for
        // peaks, where the query type only has to contain the library type.
        return (qt == null || lt.equalsIgnoreCase(qt));
    }

    /**
     * Returns true if the passed value is within the passed range.
     *
     * @param q1 the range start value
     * @param q2 the range end value
     * @param l  the value to be checked
     * @return true if the passed value is within the passed range
     */
    private static boolean valueMatches(double q1, double q2, double l){
        // Both bounds are inclusive, and a NaN bound leaves that side open, so NaN for both
        // accepts any value. A NaN library value also passes, because every comparison with NaN is
        // false.
        if(!Double.isNaN(q1) && l<q1)
            return(false);
        if(!Double.isNaN(q2) && l>q2)
            return(false);
        return(true);
    }
}
