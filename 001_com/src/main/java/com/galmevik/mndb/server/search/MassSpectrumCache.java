/*
 * Keeps a process-wide, in-memory store of binned spectra, one list per library and field, keyed
 * by the "libId:fieldId" string that buildKey makes. putEntries installs or replaces a field's
 * whole list. getEntries hands back that stored list itself, or a new empty list with an error log
 * when the key is unknown. removeEntry and removeEntries delete entries by cid and snr.
 * addOrUpdateEntry first removes any entry with the same cid and snr, then appends the new one,
 * creating the field's list if it is missing.
 */
package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.spectrumdef.Peak1b;
import com.jalnenor.lego.text.MultiRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MassSpectrumCache {
    
    private static class Entries {
        public List<MassSpectrumCacheEntry> entries = Collections.synchronizedList(new ArrayList<MassSpectrumCacheEntry>());
    }
    
    /**
     * Shared by every caller through static methods; the concurrent map lets lookups and inserts
     * of whole tables run without an outer lock.
     */
    private static Map<String, Entries> m_tables = new ConcurrentHashMap<>();
    
    private static String buildKey(FieldDef fd) {
        int fid = fd.getId();
        int libid = fd.getMethod().getLibrary().getLibId();
        // For example, library 3 and field 7 give the key "3:7".
        return String.format("%d:%d", libid, fid);
    }
    
    private static Logger logger = LogManager.getLogger(MassSpectrumCache.class.getSimpleName());
    
    public static List<MassSpectrumCacheEntry> getEntries(FieldDef fd) {
        String key = buildKey(fd);
        Entries entries = m_tables.get(key);
        if (entries == null) {
            logger.error(String.format("Cache entries requested for unexisting library / field '%s'.", key));
            // This empty list is not stored, so anything a caller adds to it never reaches the
            // cache.
            return new ArrayList<>();
        }
        logger.debug(String.format("%d cache entries for '%s'.", entries.entries.size(), key));
        // This is the stored list, not a copy, so later removals and additions by the other
        // methods show up in it.
        return entries.entries;
    }
    
    public static void putEntries(FieldDef fd, List<MassSpectrumCacheEntry> entries) {
        String key = buildKey(fd);
        Entries table = new Entries();
        table.entries = entries;
        m_tables.put(key, table);
    }

    public static void removeEntry(FieldDef fd, int cid, short snr) {
        String key = buildKey(fd);
        Entries table = m_tables.get(key);
        if (table == null) return;
        // A synchronized list still needs its own lock held for the whole iteration, so that
        // concurrent adds cannot interleave with the iterator.
        synchronized (table.entries) {
            Iterator<MassSpectrumCacheEntry> iterator = table.entries.iterator();
            while (iterator.hasNext()) {
                MassSpectrumCacheEntry entry = iterator.next();
                if (entry.cid == cid && entry.snr == snr) {
                    iterator.remove();
                }
            }
        }
    }

    public static void removeEntries(FieldDef fd, String cid_range, String snr_range) {
        String key = buildKey(fd);
        Entries table = m_tables.get(key);
        if (table == null) return;
        MultiRange id_mr = new MultiRange(cid_range);
        id_mr.nextRange();
        // The loop ends when getBegin returns Integer.MAX_VALUE after the last range has been
        // read.
        while (id_mr.getBegin() != Integer.MAX_VALUE) {
            int cid1 = id_mr.getBegin();
            int cid2 = id_mr.getEnd();
            // A null or empty snr range becomes "-1", which the test below treats as "any snr". So
            // removeEntries(fd, "10-20", null) drops every entry whose cid is between 10 and 20.
            MultiRange snr_mr = new MultiRange((snr_range != null && !snr_range.isEmpty()) ? snr_range : "-1");
            snr_mr.nextRange();
            while (snr_mr.getBegin() != Integer.MAX_VALUE) {
                int snr1 = snr_mr.getBegin();
                int snr2 = snr_mr.getEnd();
                synchronized (table.entries) {
                    Iterator<MassSpectrumCacheEntry> iterator = table.entries.iterator();
                    while (iterator.hasNext()) {
                        MassSpectrumCacheEntry entry = iterator.next();
                        // Both bounds are inclusive, and the whole list is rescanned once for each
                        // pair of cid range and snr range.
                        if (entry.cid >= cid1 && entry.cid <= cid2 && (snr1 == -1 || (entry.snr >= snr1 && entry.snr <= snr2)) )
                            iterator.remove();
                    }
                }
                snr_mr.nextRange();
            }
            id_mr.nextRange();
        }
    }

    private static void addOrUpdateEntry(FieldDef fd, MassSpectrumCacheEntry entry) {
        // Removing first means repeated calls for the same cid and snr replace the entry instead
        // of adding a duplicate.
        removeEntry(fd, entry.cid, entry.snr);
        String key = buildKey(fd);
        // computeIfAbsent creates an empty table on the first add for a field that was never
        // filled by putEntries.
        m_tables.computeIfAbsent(key, k -> new Entries()).entries.add(entry);
    }

    public static void addOrUpdateEntry(FieldDef fd, int cid, short snr, Peak1b[] peaks) {
        MassSpectrumCacheEntry entry = new MassSpectrumCacheEntry(cid, snr, peaks);
        addOrUpdateEntry(fd, entry);
    }
}
