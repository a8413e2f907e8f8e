/*
 * Searches a library of stored chemical structures for records that match a query molecule, either
 * as a whole structure or as a substructure. The constructor parses the query molfile and calls
 * initComparison. That step derives per-atom bounds, reorders each query atom's bonds, picks a
 * start atom and builds a SQL WHERE clause from the query's formula, weight and element counts.
 * searchField runs that prefilter against a field's structure table and passes each returned
 * structure string to compare, which maps query atoms onto library atoms by recursive depth-first
 * matching. The mappings sit on a ProcNodeStack that compare and match share, and libMol and
 * libBondCounts are rebuilt for each record, so one instance compares one record at a time.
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
import com.jalnenor.chemistry.MolCT.Atom_t;
import com.jalnenor.chemistry.MolCT.Bond_t;
import com.jalnenor.chemistry.MolCT.MolCT_t;
import com.jalnenor.chemistry.MolCT.Molfile;
import com.jalnenor.chemistry.MolCT.MolfileException;
import com.jalnenor.chemistry.MolCT.SuperAtoms;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class ChemstrcSearcher extends Searcher
{
    //-------------------------------------------------------------------------
    //  Constants
    //-------------------------------------------------------------------------
    private static final short MATCH = 1;
    /**
     * compare returns MATCH or MISMATCH, and searchField stores a hit only for MATCH.
     */
    private static final short MISMATCH = 2;
    public static final int MAX_ATOMS = 999;

    /**
     * This increment is added per bond when calcDist spreads distances outward; for example, an
     * atom two bonds from a seed of 2 gets 2+10+10=22.
     */
    private static final int DIST_INCR = 10;

    //-------------------------------------------------------------------------
    //  Class
    //-------------------------------------------------------------------------

    class ProcNodeStack
    {
        /**
         * These are parallel arrays: position i pairs query atom qs[i] with library atom ls[i],
         * and sp is the number of live pairs. Callers must stay within the capacity given to the
         * constructor.
         */
        private int[] qs;
        private int[] ls;
        private int sp = 0;
        ProcNodeStack(int max)
        {
            qs = new int[max];
            ls = new int[max];
        }
        void init()
        {
            sp = 0;
        }
        /**
         * Returns the position of the new pair, which match keeps so it can later truncate back to
         * it.
         */
        int addProcNode(int queryIndex, int libIndex)
        {
            qs[sp] = queryIndex;
            ls[sp] = libIndex;
            return sp++;
        }
        /**
         * Truncates to a saved position, which discards that pair and every pair pushed after it,
         * so a failed branch of match is undone in one step.
         */
        void removeProcNode(int sp)
        {
            this.sp = sp;
        }
        int findLibraryNode(int id)
        {
            return findNode(ls, id);
        }
        int findQueryNode(int id)
        {
            return findNode(qs, id);
        }
        /**
         * Searches only the live entries and returns the position or -1, so -1 means the atom is
         * not mapped yet.
         */
        private int findNode(int[] stack, int id)
        {
            for (int i=0; i<sp; i++)
                if (stack[i]==id)
                    return i;
            return -1;
        }
        /**
         * match uses this to check that an already mapped query neighbour is paired with this
         * particular library neighbour.
         */
        boolean sameNode(int id, int pos)
        {
            return ls[pos]==id;
        }

        public String toString()
        {
            StringBuffer buf = new StringBuffer("sp="+sp+"\n");
            for (int i=0; i<sp; i++)
                buf.append(i+": qs="+qs[i]+" ls="+ls[i]+"\n");

            return buf.toString();
        }
    }

    class AddInfo
    {
        /**
         * For each query atom, hybr1..hybr2 is the accepted range of library hybridization sums
         * and num_n1..num_n2 the accepted range of non-hydrogen neighbour counts.
         */
        public int hybr1, hybr2, num_n1, num_n2;
        AddInfo(int h1, int h2, int n1, int n2)
        { hybr1 = h1; hybr2 = h2; num_n1 = n1; num_n2 = n2; }
        public String toString()
        { return "h1="+hybr1+" h2="+hybr2+" n1="+num_n1+" n2="+num_n2; }
    }

    //-------------------------------------------------------------------------
    //  Instance Data
    //-------------------------------------------------------------------------

    private MolCT_t queryMol;
    private MolCT_t libMol;
    private AddInfo[] queryAddInfo;
    /**
     * Holds the non-hydrogen neighbour count per library atom, rebuilt by compare for each record.
     */
    private int[] libBondCounts;
    /**
     * The query atom where matching begins; -1 makes compare reject every record.
     */
    private int start_qnode;
    private int cid;

    private ProcNodeStack pn_stack;

    /**
     * Holds the prefilter conditions, starting with WHERE, built once by preSearchRestrictions.
     */
    private String where_clause;
    //-------------------------------------------------------------------------
    //  Construction / Finalization
    //-------------------------------------------------------------------------

    public ChemstrcSearcher(SearchParameters sp, Protocol p, MnServerConfig c)
    {
        super(sp, p, c);

        MolCT_t mol = null;

        try {
            StringBuffer buf = new StringBuffer();
            for (int i=0; i < sp.numQueryLines(); i++)
                buf.append( sp.queryLine(i) + "\n");

            StringReader reader = new StringReader(buf.toString());

            mol = Molfile.read(reader, false);

            reader.close();
        } catch (IOException ioe)
        {
            logger.warn(ioe);
        } catch (MolfileException molfileEx)
        {
            logger.warn(molfileEx);
        }

        // A query that fails to parse becomes an empty molecule. For it findStartNode returns -1
        // and compare rejects every record, so the search yields no hits instead of failing.
        if (mol==null)
            mol = new MolCT_t();

        queryMol = mol;
        queryMol.removeExplicitH(); // better remove H
        logger.debug("QUERY MOLECULE");
        logger.debug(queryMol);

        // A min_hitq of exactly 1000 selects whole-structure mode, with exact neighbour counts and
        // upper bounds in the WHERE clause; any other value selects substructure mode.
        boolean substructure = sp.min_hitq != 1000;
        initComparison(substructure);
    }

    //-------------------------------------------------------------------------
    //  Attributes / Queries
    //-------------------------------------------------------------------------

    @Override
    public Hitlist searchFields(Db db, short lib_index, MethodDef md, List<FieldDef> fds, List<String> aExcludedProductIds)
            throws IOException, SQLException {
        Hitlist h = new Hitlist(searchparameters);

        for (FieldDef fd : fds) {
            Hitlist fieldHits = searchField(db, lib_index, md, fd, License.getInvalidProductIds());
            if (fieldHits != null) {
                h.storeHits(fieldHits);
            }
        }

        return h;
    }

    public Hitlist searchField(Db db, short lib_index, MethodDef md, FieldDef fd, List<String> aExcludedProductIds)
            throws IOException, SQLException
    {
        Hitlist h = new Hitlist(searchparameters);

        // This is a local copy: appending the exclusion clause below reassigns only this variable,
        // so the field stays unchanged for the next field searched.
        String where_clause = getWhereClause();

        // Get WHERE extension to exclude spectral products
        final String exclude_products_clause = getExcludeSpecProductsClause(md, aExcludedProductIds, "x");

        if (!exclude_products_clause.isEmpty()) {
            where_clause += " AND " + exclude_products_clause;
        }

        // Prepare queries
        String table_name = db.fullTableName(LibUtil.constructTableName(1, fd.getId(), "_chemstrc"));
        String table_name_method = db.fullTableName(LibUtil.constructTableName(md.getId()));
        String sql = "SELECT s.cid, s.snr, s.chemstrc ";
        sql += " FROM "+table_name +" s ";
        // The exclusion clause refers to alias x, so the method table is joined on cid and snr
        // only when that clause is present.
        if (!exclude_products_clause.isEmpty()) {
            sql = sql
                + " INNER JOIN "+table_name_method +" x ON ("
                + "s."+"cid"+"=x."+"cid"
                + " and s."+"snr"+"=x."+"snr"
                + ")";
        }
        sql += where_clause;

        logger.debug(sql);

        long start_time = System.currentTimeMillis();

        Statement stmt = db.createStatement();
        ResultSet rs = stmt.executeQuery(sql);

        // select_time counts only query execution, while the final log line measures from the same
        // start and so includes the comparisons.
        select_time += (System.currentTimeMillis()-start_time);

        protocol.sendLine("SELECT stage finished");

        int count = 0;
        while(rs.next())
        {
            count++;

            int cid = rs.getInt("cid");
            short snr = rs.getShort("snr");
            String chemstrc = rs.getString("chemstrc");

            // The SQL prefilter narrows candidates only by weight, counts and element presence, so
            // every returned row is checked atom by atom here.
            short rv = compare(cid, chemstrc);

            if (rv == MATCH)
            {
                // Structure matches carry no graded similarity, so every match is stored with the
                // full score of 1000.
                h.storeHit(cid, snr, lib_index, fd.getId(), 1000);
            }
            if (count % 1000 == 0)
                protocol.sendLine(count+" compared");

            // Stops once the hit list is full, so later rows are never compared.
            if (h.maxHitsReached())
                break;
        }

        stmt.close();

        logger.info("CSS: "+count+" searched, "+h.getNumHits()+" hits in "+(System.currentTimeMillis()-start_time)+" ms");
        h.sortByCid();
        return h;
    }

    //-------------------------------------------------------------------------
    //  Operations
    //-------------------------------------------------------------------------

    public String getWhereClause()
    {
        return where_clause;
    }
    /**
     * Must run after queryMol is set, because compare and searchField read what it fills. The
     * embedded flag widens the bounds for substructure search.
     */
    private void initComparison(boolean embedded)
    {
        start_qnode = -1;
        pn_stack = new ProcNodeStack(1000);

        queryAddInfo = new AddInfo[queryMol.getNumAtoms()+1];

        for (int i=0; i<queryMol.getNumAtoms(); i++)
        {
            Atom_t atom = queryMol.getAtom(i);
            int h1 = hybridization(atom);
            // h2 adds 2 per ANY bond; for example, one double bond plus one ANY bond give the
            // range 1..3.
            int h2 = h1+2*numUndef(atom);
            int n1 = atom.getNumBonds()-numH(atom);
            // n2 is taken before Z neighbours are subtracted. In whole-structure mode, an atom
            // with three heavy neighbours, one numbered 109, therefore accepts library atoms with
            // 2 or 3; in substructure mode, 1111 lifts the upper limit.
            int n2 = embedded? 1111 : n1;
            n1 = n1-numZ(atom);
            queryAddInfo[i] = new AddInfo(h1, h2, n1, n2);
        }

        // The bond order of each query atom decides which neighbours match explores first, so it
        // must be fixed before any compare call.
        orderBonds();

        start_qnode = findStartNode();
        where_clause = preSearchRestrictions(queryMol, embedded);
    }


    /**
     * Atoms with a negative atomic number are expanded through SuperAtoms.expand, so the library
     * graph is matched on the expanded atoms.
     */
    private int expandSuperAtoms(MolCT_t mol)
    {
        int num_expanded = 0;

        for (int i=0; i<mol.getNumAtoms(); i++)
        {
            Atom_t atom = mol.getAtom(i);

            int atno = atom.getAtomicNo();

            if (atno<0)
            {
                SuperAtoms.expand(mol, i);
                num_expanded++;
            }
        }

        return num_expanded;
    }

    /**
     * Sorts each query atom's neighbours by two distance maps: the major one is seeded from atoms
     * numbered 106 and 109, the minor one from 107, 113 and 108.
     */
    private void orderBonds()
    {
        int[] major_dist = calcDist(true);
        int[] minor_dist = calcDist(false);

        for (int i=0; i<queryMol.getNumAtoms(); i++)
        {
            Atom_t atom = queryMol.getAtom(i);
            sortBonds(atom, major_dist, minor_dist);
        }
    }

    /**
     * Seeds the selected atoms with small values, then grows outward one bond per round.
     * Collecting into temp_dist keeps an atom set in this round from spreading in the same round.
     * Atoms that no seed reaches stay 0, and so do all atoms when there is no seed.
     */
    private int[] calcDist(boolean major)
    {
        int[] dist_array = new int[queryMol.getNumAtoms()];

        for (int i=0; i<queryMol.getNumAtoms(); i++)
        {
            Atom_t atom = queryMol.getAtom(i);

            if (major)
            {
                if (atom.getAtomicNo()==106)
                    dist_array[atom.getUid()-1] = 2;
                else if (atom.getAtomicNo()==109)
                    dist_array[atom.getUid()-1] = 1;
            } else
            {
                if (atom.getAtomicNo()==107)
                    dist_array[atom.getUid()-1] = 3;
                else if (atom.getAtomicNo()==113)
                    dist_array[atom.getUid()-1] = 2;
                else if (atom.getAtomicNo()==108)
                    dist_array[atom.getUid()-1] = 1;
            }
        }

        // For example, with a seed of 2 at atom a on chain a-b-c, round 0 sets b=12, round 10 sets
        // c=22, and round 20 sets nothing and ends the loop.
        int num_handled = 1;
        int cur_dist = 0;
        while (num_handled>0)
        {
            num_handled = 0;
            int[] temp_dist = new int[dist_array.length];

            for (int i=0; i<dist_array.length; i++)
                if (dist_array[i]>cur_dist)
                    num_handled+=addNeighborDists(i, dist_array, temp_dist);

            for (int i=0; i<dist_array.length; i++)
                if (temp_dist[i]!=0)
                    dist_array[i] = temp_dist[i];

            cur_dist+=DIST_INCR;
        }

        return dist_array;
    }

    /**
     * Counts each newly assigned neighbour. Several atoms may write the same neighbour in one
     * round; each write is counted and the last one wins.
     */
    private int addNeighborDists(int id, int[] dist_array, int[] temp_dist)
    {
        int count = 0;
        Atom_t atom = queryMol.getAtom(id);
        for (int i=0; i<atom.getNumBonds(); i++)
        {
            // Indexes by uid minus one, so uids must run from 1 to the atom count in atom order.
            int ni = atom.getNeighbor(i).getUid()-1;
            if (dist_array[ni]==0)
            {
                temp_dist[ni] = dist_array[id]+DIST_INCR;
                count++;
            }
        }
        return count;
    }

    /**
     * Bubble-sorts by switching bonds: the larger major distance comes first, with ties broken by
     * the larger minor distance, and distance-0 atoms end last.
     */
    private void sortBonds(Atom_t atom, int[] major_dist, int[] minor_dist)
    {
        int num_bonds = atom.getNumBonds();
        for (int i=0; i<num_bonds-1; i++)
            for (int j=0; j<num_bonds-i-1; j++)
            {
                int n1 = atom.getNeighbor(j).getUid()-1;
                int n2 = atom.getNeighbor(j+1).getUid()-1;
                if ((major_dist[n1]<major_dist[n2]) ||
                        ((major_dist[n1]==major_dist[n2]) && (minor_dist[n1]<minor_dist[n2])))
                    atom.switchBonds(j, j+1);
            }
    }

    /**
     * Counts of R, A, Z, X and Ht widen the bounds; R or Z removes every upper bound, and so does
     * substructure mode.
     */
    private String preSearchRestrictions(MolCT_t qm, boolean embedded)
    {
        final int MAXV = 100000;

        String molform = qm.getMolecularFormula();

        int nmwgt = qm.getNominalMolecularWeight();


        int num_r = MolCT_t.extractElement(molform, "R");
        int num_a = MolCT_t.extractElement(molform, "A");
        int num_z = MolCT_t.extractElement(molform, "Z");
        int num_x = MolCT_t.extractElement(molform, "X");
        int num_ht = MolCT_t.extractElement(molform, "Ht");
        int num_hal = MolCT_t.extractElement(molform, "F");
        num_hal+=MolCT_t.extractElement(molform, "Cl");
        num_hal+=MolCT_t.extractElement(molform, "Br");
        num_hal+=MolCT_t.extractElement(molform, "I");

        QueryInfo qi = new QueryInfo();

        // For example, weight 100 with one X and no A or Ht, in whole-structure mode, gives min
        // 119 and max 227; one ANY bond later lowers min to 115.
        qi.min_wgt = nmwgt + num_a + 19*num_x;
        qi.max_wgt = embedded ? MAXV : nmwgt + 262*(num_a + num_ht) + 127*num_x;

        if (num_r>0 || num_z>0)
            qi.max_wgt = MAXV;

        qi.min_c = MolCT_t.extractElement(molform, "C");
        qi.max_c = embedded ? MAXV : qi.min_c+num_a;
        if (num_r>0 || num_z>0)
            qi.max_c = MAXV;

        qi.min_x = num_hal+num_x;
        qi.max_x = embedded ? MAXV : qi.min_x+num_a+num_ht;
        if (num_r>0 || num_z>0)
            qi.max_x = MAXV;

        // Collects symbols other than C, H, R, A, Z and X. A capital followed by a lowercase
        // letter is read as a two-letter symbol; a lone capital counts only before a digit,
        // whitespace or the string's end, and a capital followed by another capital adds nothing.
        for (int ii=0; ii<molform.length(); ii++)
        {
            char c = molform.charAt(ii);
            if (Character.isUpperCase(c))
            {
                if (ii+1==molform.length())
                {
                    if (c!='C' && c!='H' && c!='R' && c!='A' &&
                        c!='Z' && c!='X' )
                        qi.elements.add(""+c);

                    break;
                }
                char c2 = molform.charAt(ii+1);
                if (Character.isLowerCase(c2))
                {
                    if (c == 'H' || c2 == 't')  /* skip 'Ht' */
                        ii++;
                    else
                    {
                        qi.elements.add(""+c+c2);	 /* two-letter element, e.g. Cl, Br */
                        ii++;
                    }
                }
                else if (Character.isDigit(c2) || Character.isWhitespace(c2))
                {
                    if (c!='C' && c!='H' && c!='R' && c!='A' &&
                        c!='Z' && c!='X' )
                        qi.elements.add(""+c);
                }
            }
        }

        // Genrally, number of bonds in a substructure can be smaller, as the
        // Daylight molecular formula only counts implicit H whereas the
        // query-structure can contain unspecified bonds ('any' bonds).
        // The indexing algorithm treats an 'any' bond typically as a
        // single bond by default. As a secondary effect, the molecular weight
        // of a substructure may be smaller than the mol. weight as indicated by
        // the Daylight molecular formula string.
        //
        int num_undef = 0;
        for (int i=0; i<qm.getNumBonds(); i++)
            if (qm.getBond(i).getType()==Bond_t.ANY_BOND)
                num_undef++;

        qi.min_wgt -= 4*num_undef;

        StringBuffer buf = new StringBuffer();

        // Upper bounds equal to MAXV and zero lower bounds for c and x are left out. The weight
        // bound is always written, so the clause always starts with WHERE.
        buf.append(" WHERE s.nmwgt >= "+qi.min_wgt);
        if (qi.max_wgt!=MAXV)
            buf.append(" and s.nmwgt <= "+qi.max_wgt);
        if (qi.min_c>0)
            buf.append(" and s.c >= "+qi.min_c);
        if (qi.max_c!=MAXV)
            buf.append(" and s.c <= "+qi.max_c);
        if (qi.min_x>0)
            buf.append(" and s.x >= "+qi.min_x);
        if (qi.max_x!=MAXV)
            buf.append(" and s.x <= "+qi.max_x);

        // Each collected element must occur as a substring of the stored formula.
        for (int i=0; i<qi.elements.size(); i++)
            buf.append(" and s.molform like '%"+qi.elements.get(i)+"%'");

        return buf.toString();
    }

    private int findStartNode()
    {
        int startnode = -1;

        // The order of Chemstrc atoms is reflected by the molecular
        // formula, which reflects the "importance" of an atoms by
        // more or less complicated rules (e.g. comparison of electronegativity).
        // In addition, the chemstrc algorithm sometimes prefers
        // poly-ordered atoms.
        //
        // We should perhaps use a similar rule for selecting a start atom
        // here, but as a first approximation, we take the "first" atom
        // that is not a carbon and has some bonds attached.
        //
        for (int i=0; i<queryMol.getNumAtoms(); i++)
        {
            Atom_t atom = queryMol.getAtom(i);

            if ((atom.getAtomicNo()!=106) && (atom.getAtomicNo()!=109) &&
                (atom.getAtomicNo()!=108) && (atom.getAtomicNo()!=107) &&
                (atom.getAtomicNo()!=113))
            {
                if (startnode==-1)   // first one
                    startnode=i;

                // For example, with bonded atoms C, O, N in that order, O replaces C, and N (7)
                // then leaves O (8) as the start.
                if (atom.getAtomicNo()!=6)	// not first and not carbon - we take it over carbon
                    if (queryMol.getAtom(startnode).getAtomicNo()==6)
                        { if (queryMol.getAtom(startnode).getNumBonds()>0) startnode=i; }
                    else
                    if (queryMol.getAtom(startnode).getAtomicNo()<atom.getAtomicNo())
                        { if (queryMol.getAtom(startnode).getNumBonds()>0) startnode=i; }
            }
        }

        return startnode;
    }


    /**
     * Returns MATCH when every query atom except those numbered 106 and 109 is mapped onto a
     * distinct library atom. If a query atom is still unmapped, as in a query with several
     * fragments, it becomes the next start and the loop repeats.
     */
    public short compare(int cid, String clm)
    {
        this.cid = cid;

        if (start_qnode<0)
            return MISMATCH;

        int lna = 1000;
        boolean all_matched;

        libMol = MolCT_t.fromCompactString(clm);
        expandSuperAtoms(libMol);
        libMol.removeExplicitH();

        lna = libMol.getNumAtoms();
        // Uses the same non-hydrogen measure as num_n1 for query atoms.
        libBondCounts = new int[lna+1];

        for (int i=0; i<libMol.getNumAtoms(); i++)
        {
            Atom_t atom = libMol.getAtom(i);
            int n1 = atom.getNumBonds()-numH(atom);
            libBondCounts[i] = n1;
        }

        // The stack is cleared once per record and not between fragments, so library atoms used by
        // an earlier fragment are skipped later.
        pn_stack.init();

        int start_node = start_qnode;
        short result;

        do
        {
            result = MISMATCH;
            // The first library atom that matches is accepted; if none does, the record is
            // rejected without moving earlier fragments.
            for (int l=0; l<lna; l++)
            {
                // skip library nodes already mapped to a query node
                //
                if (pn_stack.findLibraryNode(l)<0)
                    if (match(start_node, l, 0))
                    {
                        result = MATCH;
                        break;
                    }
            }

            if (result==MISMATCH)
                return result;

            all_matched = true;

            for (int i=0; i<queryMol.getNumAtoms(); i++)
            {
                int atno = queryMol.getAtom(i).getAtomicNo();

                // These are skipped because compareAtoms accepts them without match pushing them,
                // so they never appear on the stack.
                if (atno!=106 && atno!=109)
                {
                    int rv = pn_stack.findQueryNode(i);
                    if (rv==-1)
                    {
                        start_node = i;
                        all_matched = false;
                        break;
                    }
                }
            }
        } while (!all_matched);

        return result;
    }

    /**
     * After the atom and range checks, each query neighbour needs a library neighbour. A mapped
     * query neighbour must already be paired with that library neighbour; an unmapped one must
     * recursively match an unused library neighbour, and the first that works is kept.
     */
    private boolean match(int queryIndex, int libIndex, int level)
    {
        Atom_t qatom = queryMol.getAtom(queryIndex);
        Atom_t latom = libMol.getAtom(libIndex);

        int rv = compareAtoms(qatom, latom);
        // A result of 1 accepts without pushing or exploring neighbours, so that query atom stays
        // unmapped.
        if (rv==-1)
            return false;
        else if (rv==1)
            return true;

        // Both atoms are of the same element/charge
        //
        if (libBondCounts[libIndex]<queryAddInfo[queryIndex].num_n1 ||
                libBondCounts[libIndex]>queryAddInfo[queryIndex].num_n2)
        return false;

        int lhybr = hybridization(latom);
        if (lhybr < queryAddInfo[queryIndex].hybr1 || lhybr> queryAddInfo[queryIndex].hybr2)
            return false;

        int stack_ptr = pn_stack.addProcNode(queryIndex, libIndex);

        for (int nq=0; nq<qatom.getNumBonds(); nq++)
        {
            Atom_t qnatom = qatom.getNeighbor(nq);
            int qnindex = qnatom.getUid()-1;
            int pn_level = pn_stack.findQueryNode(qnindex);
            boolean ok = false;

            // we don't need Z atoms, zero hydrogen atoms
            if (qnatom.getSymbol().equals("Z") || qnatom.getSymbol().equals("H"))
                continue;

            for (int nl=0; nl<latom.getNumBonds(); nl++)
            {
                Atom_t lnatom = latom.getNeighbor(nl);
                int lnindex = lnatom.getUid()-1;
                if (!lnatom.getSymbol().equals("H"))
                {
                    if (pn_level>=0)// neighbor is mapped
                    {
                        if (pn_stack.sameNode(lnindex, pn_level))
                        { ok = true; break; }
                    } else if (pn_stack.findLibraryNode(lnindex)<0)
                    {
                        if (match(qnindex, lnindex, level+1))
                        { ok = true; break; }
                    }
                }
            }

            if (!ok)
            {
                // Pops this pair and any deeper pairs kept from neighbours that had matched, so
                // the stack returns to its state on entry.
                pn_stack.removeProcNode(stack_ptr);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns -1 to reject, 1 to accept outright and 0 to go on with the remaining checks. Carbon
     * and ordinary elements need the same element and charge; 106 rejects only hydrogen; 113
     * rejects carbon and hydrogen; 107 continues only for atomic numbers 9, 17, 35 and 53.
     */
    private int compareAtoms(Atom_t qatom, Atom_t latom)
    {
        int qno = qatom.getAtomicNo();
        int lno = latom.getAtomicNo();

        if (qno==6)  //carbon
        {
            if (qno!=lno)
                return -1;
            else if (qatom.getCharge()!=latom.getCharge())
                return -1;
            else return 0;
        } else if (qno==109)  //Z
        {
            return 1;
        }
        else if (qno==108)   // R
        {
            return 0;
        }
        else if (qno==106)
        {
            return (lno==1) ? -1 : 1;
        }
        else if (qno==113)
        {
            return (lno==6 || lno==1) ? -1 : 0;
        }
        else if (qno==107)
        {
            return (lno==9 || lno==17 || lno==35 || lno==53) ? 0 : -1;
        } else  // other element
        {
            if (qno!=lno)
                return -1;
            else if (qatom.getCharge()!=latom.getCharge())
                return -1;
            else return 0;
        }
    }

    /**
     * Adds 1 per double bond and 2 per triple bond, so an atom with one triple bond gives 2; ANY
     * bonds add nothing here.
     */
    private int hybridization(Atom_t atom)
    {
        int hyb = 0;
        for (int i=0; i<atom.getNumBonds(); i++)
        {
            Bond_t bond = atom.getBond(i);
            if (bond.getType()==Bond_t.DOUBLE_BOND)
                hyb++;
            else if (bond.getType()==Bond_t.TRIPLE_BOND)
                hyb+=2;
        }
        return hyb;
    }

    private int numUndef(Atom_t atom)
    {
        int n=0;
        for (int i=0; i<atom.getNumBonds(); i++)
            if (atom.getBond(i).getType()==Bond_t.ANY_BOND)
                n++;
        return n;
    }

    /**
     * Turns a bond count into a non-hydrogen neighbour count for both query and library atoms.
     */
    private int numH(Atom_t atom)
    {
        int n = 0;

        for (int i=0; i<atom.getNumBonds(); i++)
            if (atom.getNeighbor(i).getAtomicNo()==1)
                n++;

        return n;
    }
    /**
     * initComparison subtracts this count from the query's lower neighbour bound.
     */
    private int numZ(Atom_t atom)
    {
        int n = 0;

        for (int i=0; i<atom.getNumBonds(); i++)
            if (atom.getNeighbor(i).getAtomicNo()==109)
                n++;

        return n;
    }
}
