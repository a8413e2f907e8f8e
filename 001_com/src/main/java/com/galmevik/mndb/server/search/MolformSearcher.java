/*
 * Matches stored molecular-formula strings against one query formula that gives a count range for
 * each element. The constructor parses the query once, through initComparison and nextQueryAtom,
 * into a 1024-slot table indexed by makeHash. The table holds each element's minimum and maximum
 * count, the elements that must appear, and limits for the pseudo-atoms X (halogen total) and Ht
 * (heteroatom total). searchField reads cid, snr and the field column of every row, and compare
 * checks each ';'-separated formula in the value. compare keeps its parse state in instance
 * fields, so calls on one instance must not overlap.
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
 * Molecular formula searcher. 
 */

public class MolformSearcher extends Searcher {

    /**
     * Return codes of compare; searchField stores a hit only for MATCH.
     */
    private static final short MATCH = 1;
    private static final short MISMATCH = 2;
    
    /**
     * 32 × 32 slots, enough for every value makeHash can return (two 5-bit parts).
     */
    private static final int TBL_SIZE = 1024;
    private static final int MAX_SYMBOLS = 200;
    private static final char FORMULA_SEPARATOR = ';';
    /**
     * A trailing '!' makes the search restricted, so elements missing from the query default to a
     * maximum count of 0.
     */
    private static final char RESTRICT_CHAR = '!';

    //----------------------------
    // Local data
    //----------------------------

    private String query;
    /**
     * Parsing cursors: ri indexes the reference formula string, and qi indexes the query.
     */
    private transient int ri;
    private transient int qi;
    private transient char sym1, sym2;
    /**
     * val is the atom count nextAtom parsed from the reference; num_ht and num_x are the
     * heteroatom and halogen totals of the formula being tested.
     */
    private transient int val;
    private transient int num_touched;
    private transient int num_ht, num_x;
    private transient int num_qsym, qmin, qmax;
    private transient boolean query_has_pseudo;
    private transient boolean query_has_x;
    private transient boolean query_has_ht;
    /**
     * Each slot holds the allowed count range and a touched flag. The flag marks explicit query
     * entries while the query is parsed, and elements seen in the current formula during compare.
     */
    private transient SymTable[] sym_tbl = new SymTable[TBL_SIZE];
    private transient int[] touched_list = new int[MAX_SYMBOLS];
    /**
     * Hashes of query elements with a minimum above 0, except X and Ht; checkTouched requires each
     * of them to occur.
     */
    private transient int[] must_touch = new int[MAX_SYMBOLS];
    
    private static final short hash_C = makeHash('C', (char)0);
    private static final short hash_H = makeHash('H', (char)0);
    private static final short hash_X = makeHash('X', (char)0);
    private static final short hash_Ht = makeHash('H', 't');
    private static final short hash_Br = makeHash('B', 'r');
    private static final short hash_Cl = makeHash('C', 'l');
    private static final short hash_F = makeHash('F', (char)0);
    private static final short hash_I = makeHash('I', (char)0);
    
    //-----------------------------
    // Table entry
    //-----------------------------

    class SymTable {
        short minval = 0;
        short maxval = 0;
        boolean touched = false;
    }
    
    public MolformSearcher(SearchParameters sp, Protocol p, MnServerConfig c) 
            throws QueryException {
        super(sp, p, c);
        // Only the first query line is used.
        this.query = sp.queryLine(0);
        initComparison();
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
        int table_id = fd.getMethod().getId();
        Hitlist h = new Hitlist(searchparameters);
        String where_clause = "";
        String exclude_products_clause = getExcludeSpecProductsClause(md, aExcludedProductIds, "");
        // The only SQL filter is the product exclusion; every formula is tested in Java by
        // compare.
        if (!exclude_products_clause.isEmpty()) where_clause = exclude_products_clause; 
        if (!where_clause.isEmpty()) where_clause = " WHERE " + where_clause;
        // Field id 12 selects the column "f12".
        String field = "f" + fd.getId();
        String sql = "SELECT cid, snr, " + field + " FROM " +
                db.fullTableName(LibUtil.constructTableName(table_id)) + where_clause;
        logger.debug(sql);
        long start_time = System.currentTimeMillis();
        Statement stmt = db.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        select_time += System.currentTimeMillis() - start_time;
        protocol.sendLine("SELECT stage finished");
        // Reading stops once the hit list is full; every match gets the same fixed score of 1000.
        while (rs.next() && !h.maxHitsReached()) {
            int cid = rs.getInt("cid");
            short snr = rs.getShort("snr");
            String value = rs.getString(field);
            short rv = compare(cid, snr, value);
            if (rv == MATCH) {
                h.storeHit(cid, snr, lib_index, fd.getId(), 1000);
            }
        }
        stmt.close();
        h.sortByCid();
        return h;
    }
    
    
    private void initComparison() throws QueryException {
        if ((query == null) || (query.length() == 0))
            throw new QueryException("No query given");

        int i;
        
        num_touched = 0;

        query_has_pseudo = false;
        query_has_x = false ;
        query_has_ht = false;

        query = query.trim();
        
        boolean restricted_search = (query.charAt(query.length()-1) == RESTRICT_CHAR);
        if (restricted_search)
            query = query.substring(0, query.length()-1);
        
        // All queries must end with a space
        query = query + " ";
        
        // Initialise symbol table
        for (i=0; i<sym_tbl.length; i++) {
            // Unrestricted queries let unlisted elements take any count up to Short.MAX_VALUE,
            // while restricted ones keep the default 0..0, which forbids them.
            SymTable tbl = new SymTable();
            if (!restricted_search)
                tbl.maxval = Short.MAX_VALUE;
            sym_tbl[i] = tbl;
        }

        num_qsym = 0;
        qi = 0;
        // For "C6H12O6" this sets C to 6..6, H to 12..12 and O to 6..6, and puts all three into
        // must_touch.
        while (nextQueryAtom()) {
            int hash = makeHash(sym1, sym2);
            sym_tbl[hash].minval = (short) qmin;
            sym_tbl[hash].maxval = (short) qmax;
            sym_tbl[hash].touched = true;
            touched_list[num_touched++] = hash;
            // X and Ht never occur literally in a stored formula, so they are kept out of
            // must_touch and checked through checkPseudo instead.
            if (hash == hash_X) {
                query_has_x = true;
                continue;
            } else if (hash == hash_Ht) {
                query_has_ht = true;
                continue;
            }
            // A range starting at 0, such as "N0,2", limits an element without requiring it.
            if (qmin > 0)
                must_touch[num_qsym++] = hash;
        }
        query_has_pseudo = query_has_x || query_has_ht;

        // Initialise pseudo-atom types
        if (sym_tbl[hash_X].touched) {
            // Each halogen not listed explicitly gets 0..max of X and is marked touched, which
            // also stops the Ht loop below from overwriting it.
            updateTable(hash_Br, (short)0, sym_tbl[hash_X].maxval, true);
            updateTable(hash_Cl, (short)0, sym_tbl[hash_X].maxval, true);
            updateTable(hash_F, (short)0, sym_tbl[hash_X].maxval, true);
            updateTable(hash_I, (short)0, sym_tbl[hash_X].maxval, true);
        }
        
        if (sym_tbl[hash_Ht].touched) {
            // Every other slot except C and H that is not already touched gets 0..max of Ht, so
            // individual heteroatoms are bounded by the heteroatom total.
            for (short h=0; h<sym_tbl.length; h++)
                if ((h != hash_H)&&(h != hash_C))
                    updateTable(h, (short) 0, sym_tbl[hash_Ht].maxval, false);
        }
    
        return;
        
    }    
    


    /**
     * Reads one symbol and its count spec at qi into sym1, sym2, qmin and qmax, and returns false
     * at the end. It peeks at charAt(qi) without bounds checks, which relies on the trailing space
     * added in initComparison.
     */
    private boolean nextQueryAtom() {
        
        //--- Scan forward to the next alphabetic character: 
        
        while (qi < query.length())
            if ((query.charAt(qi) == ' ') || (query.charAt(qi) == '\t'))
                qi++;
            else
                break;
        
        if (qi >= query.length())
            return false;
        
        //--- Set defaults: 
        
        qmax = qmin = 1;

        //----------------------------------------
        // Store atom letters
        //----------------------------------------
        
        sym1 = query.charAt(qi++);
        // Upper-casing the first letter makes "c" and "C" the same element.
        if (Character.isLowerCase(sym1))
            sym1 = Character.toUpperCase(sym1);
        
        // A second letter counts only if it is lowercase, so "CO" parses as C then O.
        if ((Character.isLetter(query.charAt(qi))) && (Character.isLowerCase(query.charAt(qi))))
            sym2 = query.charAt(qi++);
        else if ((query.charAt(qi) == 'T') && (sym1 == 'H')) {
            sym2 = 't';
            qi++; // accept 'HT' as an alias for 'Ht'
        } else
            sym2 = (char)0;
        
        // Next atom follows directly: keep the default count
        
        if (Character.isLetter(query.charAt(qi)))
            return true;
        
        //--- Process range delimiters and digits:
        
        if (Character.isDigit(query.charAt(qi))) {
            // "C6" gives 6..6, "C2,5" gives 2..5, "C2," gives 2..10000, and a bare "C" keeps the
            // default 1..1.
            qmin = 0;
            while (Character.isDigit(query.charAt(qi)))
                qmin = qmin * 10 + (query.charAt(qi++) - '0');
            if (query.charAt(qi) == ',') {
                qi++;
                qmax = 0;
                while (Character.isDigit(query.charAt(qi)))
                    qmax = qmax * 10 + (query.charAt(qi++) - '0');
            } else qmax = qmin;
        }
        
        else if (query.charAt(qi) == ',') {
            // "C,5" keeps the minimum at 1 and reads 5 as the maximum.
            qi++;
            qmin = 1;
            qmax = 0;
            while (Character.isDigit(query.charAt(qi)))
              qmax = qmax * 10 + (query.charAt(qi++) - '0');
        }
        
        // A missing maximum after a positive minimum means no upper bound. "C0" stays 0..0, so
        // carbon must be absent.
        if ((qmax == 0)&&(qmin > 0))
            qmax = 10000;
        
        return true;
    }
    
    //-----------------------------------------------
    // Initialise a hash value from two atom letters
    //-----------------------------------------------
    
    private static short makeHash(char s1, char s2) {
        // Only the low 5 bits of each char are kept, so case is ignored. 'C' gives 3 and 'l' gives
        // 12, so "Cl" hashes to 3·32+12 = 108, and "HT" hashes the same as "Ht".
        int v1 = (s1&31);
        int v2 = (s2&31);
        int hash = (v1<<5)|(v2&31);
        return (short) hash;
    }
    
    /**
     * Entries already touched are left alone, so explicit query ranges win over limits derived
     * from X or Ht.
     */
    private void updateTable(short hash, short min, short max, boolean touch) {
        if (sym_tbl[hash].touched)
            return;
        sym_tbl[hash].minval = min;
        sym_tbl[hash].maxval = max;
        if (touch) {
            sym_tbl[hash].touched = true;
            touched_list[num_touched++] = hash;
        }
    }

    //----------------
    // Reset 'touched' flags:
    //----------------
    
    private void resetTouchedList() {
        // Only the listed slots are cleared, instead of all 1024.
        for (int i=0; i<num_touched; i++)
            sym_tbl[touched_list[i]].touched = false;
        num_touched = 0;
    }
    
    /**
     * Returns MATCH as soon as any formula in ref satisfies every range, required element and
     * pseudo-atom limit; a null ref is a MISMATCH.
     */
    public short compare(int cid, short snr, String ref) {
        if (ref == null) return MolformSearcher.MISMATCH;
        
        boolean is_match = false;
        int rlength = ref.length();
        
        // Test matches against each of the formulae in 'ref':
        ri = 0;
        while ((!is_match)&&(ri < rlength)) {
            // Initialise test state  -- reset touched list:
            resetTouchedList();
            num_ht = num_x = 0;
            
            // Assume a match until proven otherwise:
            is_match = true;
            
            while (nextAtom(ref)) {
                int h = makeHash(sym1, sym2);
                // Match unless ruled out:
                if ((val < sym_tbl[h].minval)||(val > sym_tbl[h].maxval)) {
                    is_match = false;
                    break;
                }
                // Update touched list:
                sym_tbl[h].touched = true;
                // Each occurrence is checked against the range on its own, so an element written
                // twice in one formula is not summed.
                touched_list[num_touched++] = h;
                
                // Update pseudo-atom totals:
                if (query_has_pseudo)
                    updatePseudo(h, val);
            }
            
            // A formula passes only if it names every required query element.
            if (is_match)
                is_match = checkTouched();
            if (is_match && query_has_pseudo)
                is_match = checkPseudo();
                
            // Find the next formula in 'ref': 
            while (! (ri >= ref.length() || (ref.charAt(ri++) == FORMULA_SEPARATOR)));
        }
        
        return is_match ? MATCH : MISMATCH;
    }
    
    /**
     * Reads one symbol and its count from ref at ri. It returns false at the end of the string, or
     * at ';' without consuming it, because compare skips past the separator itself.
     */
    private boolean nextAtom(String ref) {
        int rlen = ref.length();
        while (ri < rlen) {
            if ((ref.charAt(ri) == ' ') || (ref.charAt(ri) == '\t'))
                ri++;
            else
                break;
        }
            
        if (ri >= rlen) 
            return false;

        if (ref.charAt(ri) == FORMULA_SEPARATOR)
            return false;
        
        val = 1;

        //--- Store atom letters:
        
        sym1 = ref.charAt(ri++);

        // Lowercase second letter of a two-letter symbol:
        if ((ri < rlen) && Character.isLetter(ref.charAt(ri)) && Character.isLowerCase(ref.charAt(ri)))
            sym2 = ref.charAt(ri++);
        else
            sym2 = (char)0;
        
        // A symbol at the end of the string or followed directly by a letter has a count of 1.
        if (ri == rlen) {
            return true;
        } else if (Character.isLetter(ref.charAt(ri))){
            return true;
        }
        
        int tval=0;
        int num_digits = 0;
        while (ri < rlen && Character.isDigit(ref.charAt(ri))) {
            tval = tval*10 + (ref.charAt(ri++) - '0');
            num_digits++;
        }
        // If no digits follow the symbol, val keeps its default of 1.
        if (num_digits > 0) val = tval;

        return true;
    }

    private void updatePseudo(int hash, int val) {
        
        // Ignore carbon and hydrogen:
        
        if ((hash == hash_H)||(hash == hash_C))
            return;
        
        // Add to heteroatom total:
        if (query_has_ht)
            num_ht += val;

        // Add to halogen totals:
        if (query_has_x) {
            if ((hash == hash_Br)||(hash == hash_Cl)||(hash == hash_F)||(hash == hash_I))
                num_x += val;
        }
    }
    
    /**
     * Called after a formula is scanned, when touched flags reflect only that formula's elements.
     */
    private boolean checkTouched() {
        for (int i=0; i<num_qsym; i++) {
            if (sym_tbl[must_touch[i]].touched == false)
                return false;
        }
        return true;
    }
    
    /**
     * Compares the pseudo-atom totals collected for one formula with the ranges given to X and Ht
     * in the query.
     */
    private boolean checkPseudo() {
    
        if (query_has_x) { // Check halogen constraints:
            if (num_x < sym_tbl[hash_X].minval) return false;
            if (num_x > sym_tbl[hash_X].maxval) return false;
        }
        
        if (query_has_ht) {
            if (num_ht < sym_tbl[hash_Ht].minval) return false;
            if (num_ht > sym_tbl[hash_Ht].maxval) return false;
        }
        
        return true;
    }    
}
