/*
 * Reads one library's stored content back into memory: its definition, then compound rows per
 * method and field, writing each value into the matching field definition through storeData. A
 * library must first be selected and parsed with readLibraryDefinition, because the reading
 * methods rely on the stored definition to find methods, fields and table names. Each method has a
 * main table holding simple column values, plus one side table per complex field (structures, peak
 * lists, pictures, point sets, binary chunks, assignments), each queried over a closed cid range.
 * Binary data and page data come back in numbered chunks through one shared, reusable prepared
 * statement. Page metadata lookups and the distinct product list round out the reads.
 */
package com.galmevik.mndb.server.db;

import com.galmevik.mndb.common.asgn.NmrAsgn;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.common.libdef.XchgParser;
import com.galmevik.mndb.common.spectrumdef.Multiplet1a;
import com.galmevik.mndb.common.spectrumdef.Peak1a;
import com.galmevik.mndb.common.spectrumdef.Peak1aGsd;
import com.galmevik.mndb.common.spectrumdef.Peak1b;
import com.galmevik.mndb.common.spectrumdef.Peak1c;
import com.galmevik.mndb.common.spectrumdef.Peak2a;
import com.galmevik.mndb.common.spectrumdef.PeakUVIR;
import com.galmevik.mndb.common.spectrumdef.Points1D;
import com.galmevik.mndb.common.spectrumdef.Points2D;
import com.galmevik.mndb.common.spectrumdef.Spectrum;
import com.galmevik.mndb.server.MnProductVersion;
import com.galmevik.mndb.server.MnServer;
import com.jalnenor.chemistry.MolCT.MolCT_t;
import com.jalnenor.lego.text.MultiRange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.sql.rowset.CachedRowSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps state between calls: the definition loaded by readLibraryDefinition is reused by every
 * later compound read, so that call has to come first.
 */
public class LibReader {
    /**
     * Set by readLibraryDefinition and read by readCompounds, readMethod and getSpecProducts;
     * until it is set, readCompounds cannot resolve any method, while getSpecProducts returns an
     * empty list.
     */
    private LibDef ld;                          // library definition
    private final Db db;                        // database connection
    /**
     * Shared by getBinaryChunk and getPageChunk. The item key is written into the SQL text when
     * the statement is built, so one item's chunks must be read through to the end, which resets
     * this to null, before another item or the other chunk reader is used.
     */
    private transient PreparedStatement pstmt;  // prepared statement for reading binary data
    private final static Logger logger = LogManager.getRootLogger();

    /**
     * The connection is only stored here; the caller keeps ownership of it, and close() does not
     * release it.
     */
    public LibReader( Db db ) {
        this.db = db;
    }
    /**
     * Closes the reader. Nothing done so far.
     */
    public void close() {
    }

    /**
     * Tells the database that the library specified by the name libName will be used for subsequent operations
     * If it does not exist, returns -1
     * If problems when allocating database, returns -2
     * @param libName library name
     * @return lib_id, -1 if nonexistent, -2 if problems allocating database
     * @throws java.sql.SQLException if database access doesn't work
     */
    public int useLibrary(String libName) throws SQLException {
        // A negative id from the lookup means the name is unknown; that case is logged and
        // reported as -1 without touching the connection's current database.
        int libId = SystemLibrary.getLibraryId(db, libName);
        if (libId < 0) {
            logger.error("Invalid / Non-existing library name: '" + libName + "'.");
            return -1;
        }
        // The physical database name comes from the id, not the display name. Switching to it
        // makes later unqualified table names resolve inside this library.
        String database = SystemLibrary.getLibraryInternalName(libId);
        try {
            db.useDatabase(database);
            return libId;
        } catch(SQLException e) {
            logger.error(e);
            return -2;
        }
    }

    /**
     * Specifies that the library with ID lib_id will be used for subsequent operations
     * and reads its definition. If it does not exist, returns null.
     * @param lib_id library id
     * @return library definition
     * @throws java.sql.SQLException if database access doesn't work
     */
    public LibDef readLibraryDefinition( int lib_id ) throws SQLException {
        // Resolves the id to a name and then takes the name path, so the database switch and the
        // parsing happen in one place.
        String lib_name = SystemLibrary.getLibraryName(db, lib_id);
        return readLibraryDefinition(lib_name);
    }
    /**
     * Specifies that the library with name libName will be used for subsequent operations
     * and reads its definition. If it does not exist, returns null.
     * @param libName library name
     * @return library definition
     * @throws SQLException if database access doesn't work
     */
    public LibDef readLibraryDefinition( String libName ) throws SQLException {
        int lib_id = useLibrary( libName );
        // Both -1 and -2 return null here.
        if ( lib_id < 0 )
            return null;
        // A fresh definition replaces any earlier one, so whatever the last call of this method
        // selects becomes the library for later reads.
        ld = new LibDef( libName, lib_id );
        Statement stmt = db.createStatement();
        String sql = "SELECT lib_def FROM " + db.fullTableName( "libdef_table" );
        ResultSet rs = stmt.executeQuery( sql );
        String lib_def = null;
        // Only the first row of libdef_table is used; one definition per library database is
        // assumed.
        if ( rs.next() )
            lib_def = rs.getString( 1 );

        rs.close();
        stmt.close();
        assert lib_def != null;
        // The parser fills the new definition in place with methods and fields; the returned
        // object is the same one held in ld.
        XchgParser xp = new XchgParser( lib_def );
        xp.parseXchg( ld, true );
        return ld;
    }
    /**
     * Returns the number of compounds in the currently open library
     * If problems, returns -1
     * @return number of entires
     * @throws SQLException if database access doesn't work
     */
    public int getNumEntries() throws SQLException {
        Statement stmt = db.createStatement();
        // COUNT always yields one row, so -1 is returned only when no row comes back at all.
        String sql = "SELECT COUNT(cid) FROM " + db.fullTableName( "cid_table" );
        ResultSet rs = stmt.executeQuery( sql );
        int rv = -1;
        if ( rs.next() )
            rv = rs.getInt( 1 );

        rs.close();
        stmt.close();
        return rv;
    }
    /**
     * Retrieves the last entry in the database
     * if problems returns -1
     * @return last id
     * @throws SQLException if database access doesn't work
     */
    public int findLastEntry() throws SQLException {
        Statement stmt = db.createStatement();
        // On an empty table MAX gives SQL NULL, and JDBC getInt turns that into 0, so an empty
        // library returns 0 here, not -1.
        String sql = "SELECT MAX(cid) FROM " + db.fullTableName( "cid_table" );
        ResultSet rs = stmt.executeQuery( sql );
        int rv = -1;
        if ( rs.next() )
            rv = rs.getInt( 1 );

        rs.close();
        stmt.close();
        return rv;
    }
    /**
     * Retrieves the first entry in the database
     * if problems returns -1
     * @return first id
     * @throws SQLException if database access doesn't work
     */
    public int findFirstEntry() throws SQLException {
        Statement stmt = db.createStatement();
        // Same empty-table behaviour as findLastEntry: NULL from MIN turns into 0.
        String sql = "SELECT MIN(cid) FROM " + db.fullTableName( "cid_table" );
        ResultSet rs = stmt.executeQuery( sql );
        int rv = -1;
        if ( rs.next() )
            rv = rs.getInt( 1 );

        rs.close();
        stmt.close();
        return rv;
    }

    public int findNextEntry( final int cid, final int direction ) throws SQLException
    {
        // Finds the neighbouring existing cid, which can skip gaps. Direction 1 looks for the
        // smallest larger cid; any other value looks for the largest smaller one. Example: with
        // cids 3, 7, 9 and cid 7, direction 1 gives 9 and direction -1 gives 3.
        Statement stmt = db.createStatement();
        final String cid_table = db.fullTableName( "cid_table" );
        String sql;
        if ( direction == 1 )
            sql ="SELECT MIN( cid ) FROM " + cid_table + " WHERE cid > " + cid;
        else
            sql ="SELECT MAX( cid ) FROM " + cid_table + " WHERE cid < " + cid;
        ResultSet rs = stmt.executeQuery( sql );
        int next_cid;   // TODO loop until cid was found - meanwhile silently asume next cid
        if ( rs.next() )
        {
            // The value is read as a string first because getInt cannot tell NULL from 0. NULL
            // means there is no neighbour, and then the result is cid + direction; for example,
            // cid 9 with direction 1 gives 10.
            final String answer = rs.getString( 1 );
            if ( answer == null )
                next_cid = cid + direction;
            else
                next_cid = rs.getInt( 1 );
        }
        else
            next_cid = cid + direction;

        rs.close();
        stmt.close();
        return next_cid;
    }

    /**
     * Reads the compounds in the closed interval cid1..cid2 belonging to table with method id = method_id
     * @param cid1 first id
     * @param cid2 last id
     * @param method_id method id
     * @param fields list of fields (incl. 0, 1)
     * @throws SQLException if database access doesn't work
     */
    public void readCompounds( int cid1, int cid2, int method_id, List<Integer> fields ) throws SQLException {
        // A negative method id reads every method in the definition. The same fields list is
        // passed to each method, and readNormalTable may add product field ids to it, so the
        // caller's list can grow.
        if ( method_id < 0 ) {    // -1 => all methods
            for ( int i = 0; i < ld.numMethods(); i++ ) {
                MethodDef md = ld.getMethod( i );
                readMethod( md.getId(),cid1, cid2, fields );
            }
        }
        else
            readMethod( method_id, cid1, cid2, fields );
    }
    /**
     * Reads the compounds with ids between cid1 and cid2 (inclusive, does not verify that cid1 <= cid2)
     * @param cid1 first id
     * @param cid2 last id
     * @throws SQLException if database access doesn't work
     */
    public void readCompounds( int cid1, int cid2 ) throws SQLException {
        // Passing null as fields means every field of every method is read.
        this.readCompounds( cid1, cid2, -1, null );
    }
    /**
     * Reads one compound with id cid
     * @param cid compound id
     * @throws SQLException if database access doesn't work
     */
    public void readCompound( int cid ) throws SQLException {
        this.readCompounds( cid, cid );
    }
    /**
     * Reads the selected compounds
     * @param cid_range compound range
     * @param method_id method id
     * @param field_range field values
     * @throws SQLException if database access doesn't work
     */
    public void readCompounds( MultiRange cid_range, int method_id, MultiRange field_range ) throws SQLException {
        // The first nextRange call moves to the first range before the loop. A begin of
        // Integer.MAX_VALUE marks that no ranges are left, so an empty range set reads nothing.
        cid_range.nextRange();
        while( cid_range.getBegin() != Integer.MAX_VALUE ) {

            // field_range is used only when a single method is chosen; with a negative method id
            // the call falls back to reading all methods and all fields.
            if ( method_id >= 0 ) {
                if ( field_range != null )
                    this.readCompounds( cid_range.getBegin(), cid_range.getEnd(), method_id, field_range.toList() );
                else
                    this.readCompounds( cid_range.getBegin(), cid_range.getEnd(), method_id, null );
            }
            else
                this.readCompounds( cid_range.getBegin(), cid_range.getEnd() );

            cid_range.nextRange();
        }
    }
    /**
     * Reads the selected compounds
     * @param cid_range compound range
     * @param method_id method id
     * @throws SQLException if database access doesn't work
     */
    public void readCompounds( MultiRange cid_range, int method_id ) throws SQLException {
        this.readCompounds( cid_range, method_id, null );
    }

    private void readMethod( int mid, int cid1, int cid2, List<Integer> fields ) throws SQLException {
        // One Statement is reused for the main table and every side table. Each helper reads its
        // ResultSet to the end and closes it before the next query runs on that statement.
        Statement stmt = db.createStatement();
        MethodDef md = ld.findMethod( mid );
        // The main table is read first. Beyond that, readNormalTable may add the product field ids
        // to the fields list, which makes the filter below include them as well.
        this.readNormalTable( stmt, mid, cid1, cid2, md, fields );
        for ( int i = 0; i < md.numFields(); i++ ) {
            FieldDef fd = md.getIField( i );
            // A null or empty list means no filtering; otherwise only the listed field ids get
            // their side tables read.
            if ( fields != null && fields.size() > 0 ) {
                if ( !fields.contains( fd.getId() ) )
                    continue;
            }
            // Each complex field type has its own side table and decoder; simple types live in the
            // main table, and unlisted types fall to default and are skipped.
            switch( fd.getType() ) {
                case FieldDef.CHEMSTRC:
                    this.readChemstrcTable( stmt, cid1, cid2, fd );
                    break;
                case FieldDef.PEAKLIST1A:
                case FieldDef.PEAKLIST1AGSD:
                case FieldDef.MULTIPLETLIST1A:
                case FieldDef.PEAKLIST2A:
                case FieldDef.INTEGRAL1A:
                case FieldDef.INTEGRAL2A:
                case FieldDef.PEAKLIST1B:
                case FieldDef.PEAKLIST1C:
                case FieldDef.PEAKLIST_UVIR:
                    // Every peak, multiplet and integral flavour shares one table layout;
                    // readPeaks picks the decoder from the field type.
                    this.readPeakTable( stmt, mid, cid1, cid2, fd );
                    break;
                case FieldDef.SVGPICT:
                    this.readSvgPictTable( stmt, mid, cid1, cid2, fd );
                    break;
                case FieldDef.POINTS1D:
                    this.readPointsTable1D( stmt, mid, cid1, cid2, fd );
                    break;
                case FieldDef.POINTS2D:
                    this.readPointsTable2D( stmt, mid, cid1, cid2, fd );
                    break;
                case FieldDef.BINARY:
                    this.readBinaryTable( stmt, mid, cid1, cid2, fd );
                    break;
                case FieldDef.ASGN:
                    this.readAsgnTables( stmt, mid, cid1, cid2, fd );
                    break;
                default:
                    break;
            }
        }
        stmt.close();
    }

    private void readNormalTable( Statement stmt, int tid, int cid1, int cid2, MethodDef md, List<Integer> fields ) throws SQLException {
        // With a selection present, the product id and name fields are always added so each row
        // keeps its product identity; an empty or null selection already covers every column.
        if ( (fields != null) && !fields.isEmpty() )
        {
            // always include the product id and product name fields
            FieldDef fd = md.findField( "MnProdID" );
            if ( fd != null ) {
                final int fieldId = fd.getId();
                if ( !fields.contains( fieldId ) )
                    fields.add( fieldId );
            }

            fd = md.findField( "MnProdName" );
            if ( fd != null ) {
                final int fieldId = fd.getId();
                if ( !fields.contains( fieldId ) )
                    fields.add( fieldId );
            }
        }

        StringBuilder field_names;
        // Builds an explicit column list only when there is a selection. cid and snr always come
        // first because they are the row key. Example: fields [4, 12], where 12 is not a simple
        // type, give "cid,snr,f4".
        if ( fields != null && fields.size() > 0 ) {
            field_names = new StringBuilder( "cid,snr" );
            for ( Integer id : fields ) {
                FieldDef fd = md.findField( id );
                // only simple types (up to 7) are columns of the method table
                if ( fd != null && fd.getType() <= 7 )
                    field_names.append( "," ).append( "f" ).append( id.toString() );
            }
        }
        else
            field_names = new StringBuilder( "*" );

        logger.debug( "field_names : " + field_names );
        // BETWEEN includes both ends, so cid1 = cid2 reads a single compound, and cid1 greater
        // than cid2 matches no rows.
        String sql = "SELECT " + field_names + " FROM " + db.fullTableName( LibUtil.constructTableName( tid ) )
                + " WHERE cid BETWEEN " + cid1 + " AND " + cid2;
         ResultSet rs = stmt.executeQuery(sql);
 
         while( rs.next() ) {
             int dCid = rs.getInt( "cid" );
             // snr tells apart several rows stored for the same compound; together with cid it is
             // the key passed to storeData.
             final short snr = rs.getShort( "snr" );

             for ( int i = 0; i < md.numFields(); i++ ) {
                 final FieldDef fd = md.getIField( i );
                 // No selection means every field is stored; otherwise fields outside the
                 // selection are skipped, which also avoids reading columns that were not
                 // selected.
                 if ( fields == null || fields.size() <= 0 )
                     ;
                 else
                    if ( !fields.contains( fd.getId() ) )
                        continue;
                 final String column_name = "f" + fd.getId();
                 switch ( fd.getType() ) {

                     // These types are stored as plain strings, and a SQL NULL arrives here as a
                     // Java null.
                     case FieldDef.TEXT:
                     case FieldDef.MOLFORM:
                     case FieldDef.MARKUPTEXT:
                     case FieldDef.LINK: {
                         final Object value = rs.getString( column_name );
                         fd.storeData( dCid, snr, value, true );
                         break;
                     }
                     case FieldDef.DATETIME: {
                         // Timestamps are handed on as their string form; NULL stays null and is
                         // not turned into text.
                         final Timestamp ts = rs.getTimestamp( column_name );
                         final Object value;
                         if ( ts != null )
                             value = ts.toString();
                         else
                             value = null;
                         fd.storeData( dCid, snr, value, true );
                         break;
                     }
                     case FieldDef.INTEGER: {
                          // getString is read alongside getInt only to detect SQL NULL, since
                          // getInt reports NULL as 0. Example: NULL is stored as null, while 42 is
                          // stored as the string "42".
                          final Object value = rs.getString( column_name );
                          final int iValue = rs.getInt( column_name );
                          if ( value == null )
                              fd.storeData( dCid, snr, null, true ); // to avoid store 0 to phontom cells due to prev rows having value
                          else
                              fd.storeData( dCid, snr, "" + iValue, true );
                          break;
                      }
                      case FieldDef.NUMERIC:
                      {
                          // Same NULL check as for INTEGER; a stored 1.5 becomes the string "1.5"
                          // through Java's double formatting.
                          final Object value = rs.getString( column_name );
                          final double dValue = rs.getDouble( column_name );
                          if ( value == null )
                              fd.storeData( dCid, snr, null, true ); // to avoid store "0.0" to phontom cells due to prev rows having value
                          else
                              fd.storeData( dCid, snr, "" + dValue, true );
                          break;
                      }
                     default:
                        break;
                }
            }
        }
        rs.close();
    }
    private void readChemstrcTable( Statement stmt, int cid1, int cid2, FieldDef fd ) throws SQLException {
        // The side-table name is built from the field id with the _chemstrc suffix; each row
        // carries a compact structure string plus its source data.
        final String table_name = db.fullTableName( LibUtil.constructTableName( 1, fd.getId(), "_chemstrc" ) );
        final String sql = "SELECT cid, snr, chemstrc, srcdata FROM " + table_name
                + " WHERE cid BETWEEN " + cid1 + " AND " + cid2;
        logger.debug( "readChemstrcTable: " + sql );
        ResultSet rs = stmt.executeQuery( sql );
        while( rs.next() ) {
            final int cid = rs.getInt( "cid" );
            final short snr = rs.getShort( "snr" );
            final String compact_mol = rs.getString( "chemstrc" );
            logger.trace( "Compact Chemstrc:" );
            logger.trace( compact_mol );
            // The compact string is decoded into a molecule object, and the raw source data is
            // attached to it before it is stored.
            final MolCT_t mol = MolCT_t.fromCompactString( compact_mol );
            mol.setSrcData( rs.getString( "srcdata" ) );
            logger.debug( mol.toString() );
            fd.storeData( cid, snr, mol, true );
        }
        rs.close();
    }
    private void readSvgPictTable( Statement stmt, int mid, int cid1, int cid2, FieldDef fd ) throws SQLException {
        // One SVG text per (cid, snr) row is stored as a plain string.
        final String table_name = db.fullTableName( LibUtil.constructTableName( mid, fd.getId(), "_svgpict" ) );
        final String sql = "SELECT * FROM " + table_name + " WHERE cid BETWEEN " + cid1 + " AND " + cid2;
        ResultSet rs = stmt.executeQuery( sql );
        while( rs.next() ) {
            final int dCid = rs.getInt( "cid" );
            final int snr = rs.getInt( "snr" );
            final String SpecPict = rs.getString( "specpict" );
            fd.storeData( dCid, snr, SpecPict, true );
        }
        rs.close();
    }
    private void readPointsTable1D( Statement stmt, int mid, int cid1, int cid2, FieldDef fd ) throws SQLException {
        final String table_name = db.fullTableName( LibUtil.constructTableName( mid, fd.getId(), "_points" ) );
        final String sql = "SELECT * FROM " + table_name + " WHERE cid BETWEEN " + cid1 + " AND " + cid2;
        ResultSet rs = stmt.executeQuery( sql );
        while( rs.next() ) {
            final int dCid = rs.getInt( "cid" );
            final int snr = rs.getInt( "snr" );
            final String json = rs.getString( "points" );
            // Point sets are stored as JSON text and decoded into the 1D point object before being
            // stored.
            final Points1D points = Points1D.readFromJSON( json );
            fd.storeData( dCid, snr, points, true );
        }
        rs.close();
    }
    private void readPointsTable2D( Statement stmt, int mid, int cid1, int cid2, FieldDef fd ) throws SQLException {
        final String table_name = db.fullTableName( LibUtil.constructTableName( mid, fd.getId(), "_points" ) );
        final String sql = "SELECT * FROM " + table_name + " WHERE cid BETWEEN " + cid1 + " AND " + cid2;
        ResultSet rs = stmt.executeQuery( sql );
        while( rs.next() ) {
            final int dCid = rs.getInt( "cid" );
            final int snr = rs.getInt( "snr" );
            final String json = rs.getString( "points" );
            // Same layout as the 1D points table, under the same suffix, but decoded as 2D points.
            final Points2D points = Points2D.readFromJSON( json );
            fd.storeData( dCid, snr, points, true );
        }
        rs.close();
    }
    private void readBinaryTable( Statement stmt, int mid, int cid1, int cid2, FieldDef fd ) throws  SQLException {
        final String table_name = db.fullTableName( LibUtil.constructTableName( mid, fd.getId(), "_binary" ) );
        // Only the seq_nr = 1 rows are selected, so each item is visited once; that row carries
        // num_bytes, the total size over all chunks.
        final String sql = "SELECT * FROM " + table_name + " WHERE cid BETWEEN " + cid1 + " AND " + cid2 + " AND seq_nr = 1";
        ResultSet rs = stmt.executeQuery( sql );
        while( rs.next() ) {
            final int dCid = rs.getInt("cid");
            final int snr = rs.getInt("snr");
            final int dLen = rs.getInt("num_bytes");

            // read all chunks
            byte[] data = new byte[dLen];
            int pos = 0;
            int seq_nr = 1;
            // Chunks are fetched as 1, 2, 3 and so on until a lookup finds no row. Running to that
            // end is also what resets the shared prepared statement for the next item. Example:
            // num_bytes 10 with chunks of 6 and 4 bytes fills positions 0 to 5 and then 6 to 9.
            while( true ) { // loop over all chunks
                byte[] chunk = this.getBinaryChunk( table_name, dCid, snr, seq_nr );
                if ( chunk == null )
                    break;
                System.arraycopy( chunk, 0, data, pos, chunk.length );
                pos += chunk.length;
                seq_nr++;
            }
            fd.storeData( dCid, snr, data, true );
        }
        rs.close();
    }
    public byte[] getBinaryChunk( String table_name, int cid, int snr, int seq_nr ) throws SQLException {
        // The statement is built once per item, with cid and snr fixed in its text, and only
        // seq_nr is bound per call. A later call for another item reuses that text until this
        // item's chunks run out.
        if ( this.pstmt == null ) {
            String sql = "SELECT data from " + table_name + " WHERE cid = " + cid + " AND snr = " + snr
                        + " AND " + "seq_nr" + " = ?";
            pstmt = db.prepareStatement( sql );
        }
        pstmt.setInt( 1, seq_nr );
        byte[] data = null;
        ResultSet rs = pstmt.executeQuery();
        // A missing row means there are no more chunks. The statement is closed and cleared so the
        // next call builds one for its own key, and null is returned as the end marker.
        if ( rs.next() ) {
            data = rs.getBytes( "data" );
        } else {
            pstmt.close();
            pstmt = null;
        }
        return data;
    }
    private void readPeakTable( Statement stmt, int mid, int cid1, int cid2, FieldDef fd ) throws SQLException {
        final String table_name = db.fullTableName( LibUtil.constructTableName( mid, fd.getId(), "_peaktable" ) );
        final String sql = "SELECT * FROM " + table_name + " WHERE cid BETWEEN " + cid1 + " AND " + cid2;
        ResultSet rs = stmt.executeQuery( sql );
        while ( rs.next() ) {
            final int dCid = rs.getInt( "cid" );
            final int snr = rs.getInt( "snr" );
            // nump is the peak count stored beside the text; readPeaks checks it against the count
            // in the text's header.
            final int num_peaks = rs.getInt( "nump" );
            final String peaks = rs.getString( "peaks" );
            Spectrum peak_spec = readPeaks( fd.getType(), num_peaks, peaks );
            fd.storeData( dCid, snr, peak_spec, true );
        }
        rs.close();
    }
    // TODO make private
    public static Spectrum readPeaks( int fType, int num_peaks, String peaks ) {
        // The text is line based. The first line holds a format version, a peak count and an
        // optional metadata line count; that many metadata lines follow, then one line per peak.
        // Example: header "2 3 1" means version 2, three peak lines after one metadata line.
        StringTokenizer tok = new StringTokenizer( peaks, "\n" );
        String line = tok.nextToken();
        StringTokenizer wTok = new StringTokenizer( line );
        final int version = Integer.parseInt( wTok.nextToken() );
        final int num_p = Integer.parseInt( wTok.nextToken() );
        int num_md = 0;
        if ( wTok.hasMoreTokens() )
            num_md = Integer.parseInt( wTok.nextToken() );
        // Passing -1 skips the check. A mismatch is only logged; the header count still decides
        // how many lines are read.
        if ( (num_peaks != -1) && (num_p != num_peaks) )
            logger.warn( "inconsistency in peak table: field " + FieldDef.getTypeString( fType ) );

        Spectrum spec = null;
        Object[] pk_array = null;
        // The field type picks both the array element class and the spectrum label. Integrals
        // reuse the 1D and 2D peak classes, with their own line parsers.
        switch( fType ) {   // TODO add all types
            case FieldDef.PEAKLIST1A: {
                pk_array = new Peak1a[num_p];
                spec = new Spectrum( "NMR PEAK1D TABLE" );
                break;
            }
            case FieldDef.PEAKLIST1AGSD: {
                pk_array = new Peak1aGsd[num_p];
                spec = new Spectrum( "NMR PEAK1DGSD TABLE" );
                break;
            }
            case FieldDef.MULTIPLETLIST1A: {
                pk_array = new Multiplet1a[num_p];
                spec = new Spectrum( "NMR MULTIPLET1D TABLE" );
                break;
            }
            case FieldDef.PEAKLIST2A: {
                pk_array = new Peak2a[num_p];
                spec = new Spectrum( "NMR PEAK2D TABLE" );
                break;
            }
            case FieldDef.INTEGRAL1A: {
                pk_array = new Peak1a[num_p];
                spec = new Spectrum( "NMR INTEGRAL1D TABLE" );
                break;
            }
            case FieldDef.INTEGRAL2A: {
                pk_array = new Peak2a[num_p];
                spec = new Spectrum( "NMR INTEGRAL2D TABLE" );
                break;
            }
            case FieldDef.PEAKLIST1B: {
                pk_array = new Peak1b[num_p];
                spec = new Spectrum( "MS PEAK1D TABLE" );
                break;
            }
            case FieldDef.PEAKLIST1C: {
                pk_array = new Peak1c[num_p];
                spec = new Spectrum( "MC PEAK1D TABLE" );
                break;
            }
            case FieldDef.PEAKLIST_UVIR: {
                pk_array = new PeakUVIR[num_p];
                spec = new Spectrum( "UVIR PEAK TABLE" );
                break;
            }
            default:
                break;
        }
        // read the metadata
        for ( int i = 0; i < num_md; i++ ) {
            if ( spec != null)
                spec.setMetaData( tok.nextToken() );
        }
        // read the peaks
        for ( int i = 0; i < num_p; i++ ) {
            line = tok.nextToken();
            switch( fType ) {   // TODO add all types
                case FieldDef.PEAKLIST1A:
                    pk_array[i] = readPeak1a( line );
                    break;
                case FieldDef.PEAKLIST1AGSD:   // TODO verify multgsd and GSD_PEAK_TABLE
                    pk_array[i] = readPeak1aGsd( line );
                    break;
                case FieldDef.MULTIPLETLIST1A:
                    pk_array[i] = readMultiplet1a( line );
                    break;
                case FieldDef.PEAKLIST2A:
                    pk_array[i] = readPeak2a( line );
                    break;
                case FieldDef.INTEGRAL1A:
                    pk_array[i] = readIntegral1a( line );
                    break;
                case FieldDef.INTEGRAL2A:
                    pk_array[i] = readIntegral2a( line );
                    break;
                case FieldDef.PEAKLIST1B:
                    pk_array[i] = readPeak1b( line );
                    break;
                case FieldDef.PEAKLIST1C:
                    // Only this format gets the header version, so its line layout can vary by
                    // version.
                    pk_array[i] = readPeak1c( line, version );
                    break;
                case FieldDef.PEAKLIST_UVIR:
                    pk_array[i] = readPeakUVIR( line );
                    break;
                default:
                    break;
            }
        }
        spec.setPeaks( pk_array );
        return spec;
    }

    /**
     * Parsing of the line is left entirely to the peak class.
     */
    private static Peak1a readPeak1a( final String line ) {
        return Peak1a.readPeakFromLine( line );
    }
    private static Peak1b readPeak1b( final String line ) {
        return Peak1b.read( line );
    }
    private static Peak1c readPeak1c( final String line, final int version ) {
        return new Peak1c( line, version );
    }
    /**
     * Expects five whitespace-separated tokens: id, shift, width, absolute value and relative
     * value. Example: "1 3.5 0.02 100 1.0". Fewer tokens make nextToken throw.
     */
    private static Peak1a readIntegral1a( final String line ) {
        StringTokenizer tok = new StringTokenizer( line );
        final int id = Integer.parseInt( tok.nextToken() );
        final double shift = Double.parseDouble( tok.nextToken() );
        final double width = Double.parseDouble( tok.nextToken() );
        final double abs_value = Double.parseDouble( tok.nextToken() );
        final double rel_value = Double.parseDouble( tok.nextToken() );
        return new Peak1a( id, shift, width, abs_value, rel_value );
    }
    /**
     * Six tokens are required (id, shift, width, intensity, type text and attachment); a seventh
     * token, the flags, is optional and defaults to an empty string.
     */
    private static Peak1aGsd readPeak1aGsd( final String line ) {
        StringTokenizer tok = new StringTokenizer( line );
        final int id = Integer.parseInt( tok.nextToken() );
        final double shift = Double.parseDouble( tok.nextToken() );
        final double width = Double.parseDouble( tok.nextToken() );
        final double intensity = Double.parseDouble( tok.nextToken() );
        final String type = tok.nextToken();
        final double attachment = Double.parseDouble( tok.nextToken() );
        String flags = "";
        if ( tok.hasMoreTokens() )
            flags = tok.nextToken();
        return new Peak1aGsd( id, shift, width, intensity, type, attachment, flags );
    }
    /**
     * Parsing of the line is left entirely to the 2D peak class.
     */
    private static Peak2a readPeak2a( final String line ) {
        return Peak2a.readPeakFromLine( line );
    }
    /**
     * Parsing of the line is left entirely to the UV/IR peak class.
     */
    private static PeakUVIR readPeakUVIR( final String line ) {
        return PeakUVIR.readPeakFromLine( line );
    }
    /**
     * Expects seven tokens: id, x, dx, y, dy, absolute value and relative value, all parsed as
     * numbers except the integer id.
     */
    private static Peak2a readIntegral2a( final String line ) {
        StringTokenizer tok = new StringTokenizer( line );
        final int id = Integer.parseInt( tok.nextToken() );
        final double x = Double.parseDouble( tok.nextToken() );
        final double dx = Double.parseDouble( tok.nextToken() );
        final double y = Double.parseDouble( tok.nextToken() );
        final double dy = Double.parseDouble( tok.nextToken() );
        final double abs_value = Double.parseDouble( tok.nextToken() );
        final double rel_value = Double.parseDouble( tok.nextToken() );
        return new Peak2a( id, x, dx, y, dy, abs_value, rel_value );
    }
    /**
     * Six tokens are required, with the proton count parsed as an integer. The type and couplings
     * tokens are optional and default to empty strings, but couplings can only be present if type
     * is too.
     */
    private static Multiplet1a readMultiplet1a( final String line ) {
        StringTokenizer tok = new StringTokenizer( line );
        final int id = Integer.parseInt( tok.nextToken() );
        final double center = Double.parseDouble( tok.nextToken() );
        final double start = Double.parseDouble( tok.nextToken() );
        final double end = Double.parseDouble( tok.nextToken() );
        final int numH = Integer.parseInt( tok.nextToken() );
        final double intsty = Double.parseDouble( tok.nextToken() );
        String type = "";
        if ( tok.hasMoreTokens() )
            type = tok.nextToken();
        String couplings = "";
        if ( tok.hasMoreTokens() )
            couplings = tok.nextToken();
        return new Multiplet1a( id, center, start, end, numH, intsty, type, couplings );
    }
    private void readAsgnTables( Statement stmt, int mid, int cid1, int cid2, FieldDef fd ) throws SQLException {
        String table_name = db.fullTableName( LibUtil.constructTableName( mid, fd.getId(), "_asgn" ) );
        String sql = "SELECT * FROM " + table_name + " WHERE cid BETWEEN " + cid1 + " AND " + cid2;
        ResultSet rs = stmt.executeQuery( sql );
        while ( rs.next() ) {
            final int dCid = rs.getInt( "cid" );
            final int snr = rs.getInt( "snr" );
            String asgn_str = rs.getString( "asgn" );
            // Each row holds an assignment in compact string form, which is parsed into a new
            // object before it is stored.
            NmrAsgn asgn = new NmrAsgn();
            asgn.fromCompactString( asgn_str );
            fd.storeData( dCid, snr, asgn, true );
        }
        rs.close();
    }
    // pages
    public int getNumPages() throws SQLException {
        // COUNT always returns one row, so -1 comes back only if the query yields none.
        Statement stmt = db.createStatement();
        String sql = "SELECT COUNT(page_nr) FROM " + db.fullTableName( "page_numbers" );
        ResultSet rs = stmt.executeQuery( sql );
        int rv = -1;    // return -1 if problems
        if ( rs.next() )
            rv = rs.getInt( 1 );

        rs.close();
        stmt.close();
        return rv;
    }
    public int findLastPage() throws SQLException {
        Statement stmt = db.createStatement();
        // As with findLastEntry, MAX on an empty page table is NULL, which getInt reads as 0.
        String sql = "SELECT MAX(page_nr) FROM " + db.fullTableName( "page_numbers" );
        ResultSet rs = stmt.executeQuery( sql );
        int rv = -1;    // return -1 if problems
        if ( rs.next() )
            rv = rs.getInt( 1 );

        rs.close();
        stmt.close();
        return rv;
    }
    public DbPageInfo getPageInfo( int page_nr, String name ) throws SQLException {
        // A page number of zero or less selects by name, which is bound as a parameter; a positive
        // number selects by page_nr. In that case the name argument is ignored.
        String sql = "SELECT * FROM " + db.fullTableName( "page_numbers" ) + " WHERE ";
        sql += page_nr <= 0 ? "pname = ?" : "page_nr = " + page_nr;
        logger.debug( sql );
        DbPageInfo rv = null;
        PreparedStatement stmt = db.prepareStatement( sql );
        if ( page_nr <= 0 )
            stmt.setString( 1, name );
        ResultSet rs = stmt.executeQuery();
        // Only the first matching row is used; with no match the result is null. The number and
        // name returned come from the row, not from the arguments.
        if ( rs.next() ) {
            page_nr = rs.getInt( "page_nr" );
            int size = rs.getInt( "psize" );
            name = rs.getString( "pname" );
            rv = new DbPageInfo( page_nr, name, size );
        }
        rs.close();
        stmt.close();
        return rv;
    }
    /**
     * Returns each distinct product name and id pair found in the method's main table; an empty
     * list means no definition is loaded, or the method lacks either product field.
     */
    public List<MnProductVersion> getSpecProducts(final int aMethodId) throws SQLException
    {
        List<MnProductVersion> list = new ArrayList<>();

        if ( ld == null )
            return list;

        final MethodDef md = ld.findMethod( aMethodId );

        if ( md.findField( "MnProdID" ) == null )
            return list;

        if ( md.findField( "MnProdName" ) == null )
            return list;

        final String tableName = LibUtil.constructTableName( aMethodId );
        final String colProductName  = md.findField( "MnProdName" ).getNameInDb();
        final String colProductUid   = md.findField( "MnProdID" ).getNameInDb();

        List<String> columns = new ArrayList<>();
        columns.add( colProductName );
        columns.add( colProductUid );

        // Distinct is taken over name and id together, so one id stored under two names gives two
        // entries.
        CachedRowSet res = db.distinct(tableName, columns, null);

        while ( res.next() )
        {
            final String productId = res.getString( colProductUid );
            // Rows with an empty or missing product id are skipped.
            if ( productId == null || productId.isEmpty() )
                continue;

            MnProductVersion product = new MnProductVersion( MnServer.mn_product );
            // Curly braces are stripped before parsing, so "{...}" and the bare form give the same
            // UUID; any other malformed id makes UUID.fromString throw.
            product.setProductId(UUID.fromString(productId.replace("{","").replace("}","")));
            product.setProductName( res.getString( colProductName ) );
            list.add( product );
        }

        return list;
    }
    public DbPageInfo getPageInfo( int cid, int mid, int spec_nr ) throws SQLException {
        // Builds the page name for one spectrum item. Example: cid 5, method 2, spectrum 1 gives
        // "PageItem:A:5:2:1", which is then looked up by name because -1 is passed as the page
        // number.
        String name = String.format( "PageItem:A:%d:%d:%d", cid, mid, spec_nr );
        return getPageInfo( -1, name );
    }
    public byte[] getPageChunk( int page_nr, int seq_nr ) throws SQLException {
        // Shares the pstmt field with getBinaryChunk. The page number is fixed in the SQL when the
        // statement is built, so a page's chunks must be read until null is returned before
        // another page is requested.
        if ( this.pstmt == null ) {
            String sql = "SELECT data from " + db.fullTableName( "page_table" ) + " WHERE " + "page_nr" + " = " + page_nr
                    + " AND " + "seq_nr" + " = ?";
            pstmt = db.prepareStatement( sql );
        }
        pstmt.setInt( 1, seq_nr );
        byte[] data = null;
        ResultSet rs = pstmt.executeQuery();
        if ( rs.next() ) {
            data = rs.getBytes( "data" );
        } else {                                    // no more chunks to read
            pstmt.close();                          // so close prepared statement
            pstmt = null;
        }
        return data;
    }
}
