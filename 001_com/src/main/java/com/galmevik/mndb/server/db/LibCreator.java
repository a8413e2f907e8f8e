package com.galmevik.mndb.server.db;

import com.galmevik.mndb.common.ProtocolException;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.common.libdef.XchgWriter;
import com.galmevik.mndb.server.MnServer;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class creates a new library based on the library definitions in the LibDef object.
 * It creates the different system tables, the definition table and all tables needed for
 * searching. All fields stored with an arbitrary length (like blobs) are stored in an
 * extra table. It also holds methods for updating and deleting the library and their
 * corresponding tables.
 */
public class LibCreator {

	// LibDef object with all previous set library definition data (all methods and field definitions).
	private final LibDef ld;

	private final Db db;

	private static final Logger logger = LogManager.getRootLogger();


	/**
	 * The library name is checked against reserved names before it is stored. If that check
	 * throws, no creator exists for the name.
	 */
	public LibCreator(Db db, LibDef ld) throws ProtocolException {
		this.db = db;
		SystemLibrary.checkReservedNames(ld.getLibName());
		this.ld = ld;
	}

	public void closeConnection() {

	}

	/**
	 * Deletes the library database, its entry in the system library and its last cid.
	 *
	 * @param ld Library definition object
	 * @throws SQLException On Database exception or if the library is protected
	 */
	public void deleteLibrary(LibDef ld) throws SQLException {
		// The protection check comes first, so nothing is deleted for a protected library.
		if (ld.isProtected()) throw new SQLException("Protected database");

		db.deleteDatabase(ld.getInternalName());
		SystemLibrary.deleteLibrary(db, ld.getLibName());
		// The cached last cid is dropped as well, so a later library with the same name does not
		// reuse it.
		MnServer.lastCid.remove(ld.getLibName());
	}

	/**
	 * Creates the library and all tables in it. If an error occurs it rolls back and throws an exception.
	 *
	 * @throws SQLException Database error
	 */
	public void createLibrary() throws SQLException {
		long start_time = System.currentTimeMillis();

		try {
			// The id is set on ld before the definition table is written from ld.
			int lib_id = SystemLibrary.insertLibrary(db, ld.getLibName());
			ld.setLibId(lib_id);

			// The system-library entry and the database are created before auto-commit is switched
			// off. For that reason the error path deletes them explicitly instead of relying on
			// rollback.
			db.createDatabase(ld.getInternalName());
			db.useDatabase(ld.getInternalName());
			db.setAutoCommit(false);

			createAndFillLibraryDefinitionTable( );

			createPageTables();    // for large strings, blobs and binaries
			createBaseTable();
			createLockTable();

			// create the tables of every method
			int num_methods = ld.numMethods();
			for (int i = 0; i < num_methods; ++i) {
				MethodDef md = ld.getMethod(i);
				createTables(md);
			}

			db.commit();
			db.setAutoCommit(true);
		}
		catch (SQLException e) {
			db.rollback();
			db.setAutoCommit(true);

			// Cleanup errors are ignored so that the original SQLException is the one rethrown.
			try {
				deleteLibrary(ld);
			} catch (Exception e1) {
			}
			throw e;
		}

		logger.debug("Finished createLibrary: used time=" + (System.currentTimeMillis() - start_time) + " ms");
	}

	/**
	 * Creates and fills the libraryDefinition table.
	 *
	 * @throws SQLException Database error
	 */
	private void createAndFillLibraryDefinitionTable() throws SQLException {
		List<DbTableEntry> entry_list = new ArrayList<>();
		entry_list.add(new DbTableEntry("lid", DbTableEntry.INT));
		// The whole serialized definition is stored in this single TEXT column, sized with a hint
		// of 20000.
		entry_list.add(new DbTableEntry("lib_def", DbTableEntry.TEXT, 20000));
		db.createTable("libdef_table", entry_list);

		StringWriter sw = new StringWriter();
		XchgWriter xw = new XchgWriter(sw);
		xw.writeDefinitions(ld);
		String def_string = sw.toString();
		try {
			sw.close();
		} catch (IOException e) {
		}

		List<DbTableValue> value_list = new ArrayList<>();
		// The table holds exactly one row, with lid 1.
		value_list.add(new DbTableValue("lid", "1", DbTableValue.INT));
		value_list.add(new DbTableValue("lib_def", def_string, DbTableValue.STRING));
		db.insert("libdef_table", value_list);
	}

	public void updateLibraryDefinitionTable() throws SQLException {
		// The table is dropped and rebuilt, so its content is always the full definition of the
		// current ld.
		db.dropTable("libdef_table");
		createAndFillLibraryDefinitionTable();
	}

	/**
	 * Creates the page tables for storing large blobs.
	 *
	 * @throws SQLException Database error
	 */
	private void createPageTables() throws SQLException {
		List<DbTableEntry> entry_list = new ArrayList<>();
		// Maps a page name (indexed) to its page number and size.
		entry_list.add(new DbTableEntry("page_nr", DbTableEntry.INT, 0, DbTableEntry.PRIMARY_KEY));
		entry_list.add(new DbTableEntry("psize", DbTableEntry.INT, 0));
		entry_list.add(new DbTableEntry("pname", DbTableEntry.TEXT, 256, DbTableEntry.INDEX));
		db.createTable("page_numbers", entry_list);

		entry_list = new ArrayList<>();
		// page_nr plus seq_nr forms the key, so one page is stored as an ordered sequence of data
		// rows.
		entry_list.add(new DbTableEntry("page_nr", DbTableEntry.INT, 0, (byte) (DbTableEntry.PRIMARY_KEY | DbTableEntry.INDEX)));
		entry_list.add(new DbTableEntry("seq_nr", DbTableEntry.INT, 0, (byte) (DbTableEntry.PRIMARY_KEY | DbTableEntry.INDEX)));
		entry_list.add(new DbTableEntry("data", DbTableEntry.MEDIUMBLOB, 0));
		db.createTable("page_table", entry_list);
	}

	/**
	 * Creates a base table which contains commonly used data not stored in the tables based on methodLibraries and
	 * fields.
	 * These entries are for attributes valid for 0 or all methodLibraries. At the moment there is only the last_cid value.
	 *
	 * @throws SQLException Database error
	 */
	private void createBaseTable() throws SQLException {
		List<DbTableEntry> entry_list = new ArrayList<>();
		entry_list.add(new DbTableEntry("cid", DbTableEntry.INT, 0, DbTableEntry.PRIMARY_KEY));
		db.createTable("cid_table", entry_list);
	}

	private void createLockTable() throws SQLException {
		List<DbTableEntry> entry_list = new ArrayList<>();
		// cid is only indexed, not a key, so a cid may have several lock rows.
		entry_list.add(new DbTableEntry("cid", DbTableEntry.INT, 0, DbTableEntry.INDEX));
		entry_list.add(new DbTableEntry("luser", DbTableEntry.TEXT, 255));
		entry_list.add(new DbTableEntry("lock_time", DbTableEntry.DATETIME));
		entry_list.add(new DbTableEntry("release_time", DbTableEntry.DATETIME));
		db.createTable("lock_table", entry_list);
	}

	/**
	 * Creates all tables needed for a new method of a new library.
	 *
	 * @param mm            Method definition which defines the tables to create.
	 * @throws SQLException Database error
	 */
	public void createTables(MethodDef mm) throws SQLException {
		logger.debug("createTables: ml=" + mm.getName());
		int num_fields = mm.numFields();
		List<DbTableEntry> entry_list = new ArrayList<>();
		// Every table built from a method starts with the cid/snr key, which is how the per-field
		// tables line up with the method table.
		createKeyEntry(entry_list);

		for (int i = 0; i < num_fields; ++i) {
			FieldDef fd = mm.getIField(i);
			// field 0 of method 1 gets no column or table
			if (mm.getId() != 1 || fd.getId() != 0) {
				// Field types handled in the following branches get a table of their own and no
				// column in the method table. Only the final else adds a column.
				if (fd.getType() == FieldDef.CHEMSTRC) {
					createChemstrcTable(mm.getId(), fd.getId(), fd.getSizeHint());
				}
				else if (fd.getType() == FieldDef.SVGPICT) {
					createSvgPictTable(mm.getId(), fd.getId(), fd.getSizeHint());
				}
				else if (fd.getType() == FieldDef.BINARY) {
					createBinaryTable(mm.getId(), fd.getId(), fd.getSizeHint());
				}
				else if (fd.getType() == FieldDef.PEAKLIST1A ||
						fd.getType() == FieldDef.PEAKLIST1B ||
						fd.getType() == FieldDef.PEAKLIST1C ||
						fd.getType() == FieldDef.PEAKLIST1AGSD ||
						fd.getType() == FieldDef.MULTIPLETLIST1A ||
						fd.getType() == FieldDef.PEAKLIST2A ||
						fd.getType() == FieldDef.PEAKLIST_UVIR ||
						fd.getType() == FieldDef.INTEGRAL1A ||
						fd.getType() == FieldDef.INTEGRAL2A) {
					// field types with a peak list
					createPeakTable(mm.getId(), fd.getId(), fd.getSizeHint());
					createPeaksTable(mm.getId(), fd.getId());
				}
				else if (fd.getType() == FieldDef.POINTS1D || fd.getType() == FieldDef.POINTS2D) {
					// field types stored as a list of points
					createPointsTable(mm.getId(), fd.getId());
				}
				else if (fd.getType() == FieldDef.ASGN) {
					createAsgnTable(mm.getId(), fd.getId(), fd.getSizeHint());
				}
				else {
					entry_list.add(createDbTableEntry(fd));
				}
			}
		}

		// The method table is created last and holds the key plus one column per plain field.
		db.createTable(LibUtil.constructTableName(mm.getId()), entry_list);
	}

	/**
	 * Creates a table for a molfile field.
	 *
	 * @param mindex    Method id to create the table.
	 * @param findex    Field id to create the table.
	 * @param size_hint Maximum size for the molfile (default 65535)
	 * @throws SQLException Database error
	 */
	private void createChemstrcTable(int mindex, int findex, int size_hint) throws SQLException {
		// A size hint of 0 selects the default of 65535 for both text columns.
		if (size_hint == 0) size_hint = 65535;

		List<DbTableEntry> entry_list = new ArrayList<>();
		createKeyEntry(entry_list);
		entry_list.add(new DbTableEntry("chemstrc", DbTableEntry.TEXT, size_hint));
		entry_list.add(new DbTableEntry("srcdata", DbTableEntry.TEXT, size_hint));
		entry_list.add(new DbTableEntry("nmwgt", DbTableEntry.SMALLINT, 255));
		entry_list.add(new DbTableEntry("molform", DbTableEntry.TEXT, 255));
		entry_list.add(new DbTableEntry("c", DbTableEntry.SMALLINT));
		entry_list.add(new DbTableEntry("x", DbTableEntry.SMALLINT));
		entry_list.add(new DbTableEntry("num_rings", DbTableEntry.SMALLINT));
		entry_list.add(new DbTableEntry("num_cycles", DbTableEntry.SMALLINT));
		entry_list.add(new DbTableEntry("num_3cycles", DbTableEntry.SMALLINT));
		entry_list.add(new DbTableEntry("num_4cycles", DbTableEntry.SMALLINT));
		entry_list.add(new DbTableEntry("num_5cycles", DbTableEntry.SMALLINT));
		entry_list.add(new DbTableEntry("num_6cycles", DbTableEntry.SMALLINT));

		db.createTable(LibUtil.constructTableName(mindex, findex, "_chemstrc"), entry_list);
	}

	private void createSvgPictTable(int mindex, int findex, int size_hint) throws SQLException {
		// A size hint of 0 selects the default of 16777215.
		if (size_hint == 0) size_hint = 16777215;

		List<DbTableEntry> entry_list = new ArrayList<>();
		createKeyEntry(entry_list);
		entry_list.add(new DbTableEntry("specpict", DbTableEntry.TEXT, size_hint));

		db.createTable(LibUtil.constructTableName(mindex, findex, "_svgpict"), entry_list);
	}

	private void createBinaryTable(int mindex, int findex, int size_hint) throws SQLException {
		List<DbTableEntry> entry_list = new ArrayList<>();
		createKeyEntry(entry_list);
		// seq_nr joins cid and snr in the key, so one field value can span several data rows.
		entry_list.add(new DbTableEntry("seq_nr", DbTableEntry.SMALLINT, 0, DbTableEntry.PRIMARY_KEY));
		entry_list.add(new DbTableEntry("num_bytes", DbTableEntry.INT, 10000));
		entry_list.add(new DbTableEntry("data", DbTableEntry.MEDIUMBLOB));

		db.createTable(LibUtil.constructTableName(mindex, findex, "_binary"), entry_list);
	}

	private void createPeakTable(int mindex, int findex, int size_hint) throws SQLException {
		logger.debug("createPeakTable: size_hint=" + size_hint);

		if (size_hint == 0) size_hint = 65535;

		List<DbTableEntry> entry_list = new ArrayList<>();
		createKeyEntry(entry_list);
		entry_list.add(new DbTableEntry("peaks", DbTableEntry.TEXT, size_hint));
		entry_list.add(new DbTableEntry("nump", DbTableEntry.SMALLINT));
		// Adds 18 columns, named r0 through r17.
		for (int i = 0; i < 18; ++i) {
			String column_name = "r" + i;
			entry_list.add(new DbTableEntry(column_name, DbTableEntry.SMALLINT));
		}

		db.createTable(LibUtil.constructTableName(mindex, findex, "_peaktable"), entry_list);
	}

	private void createPeaksTable(int mindex, int findex) throws SQLException {
		logger.debug("createPeaksTable");

		List<DbTableEntry> entry_list = new ArrayList<>();
		createKeyEntry(entry_list);
		// pnr extends the cid/snr key, giving one row per peak. posx is indexed for lookups by
		// position.
		entry_list.add(new DbTableEntry("pnr", DbTableEntry.SMALLINT, 0, DbTableEntry.PRIMARY_KEY));
		entry_list.add(new DbTableEntry("posx", DbTableEntry.FLOAT, 0, DbTableEntry.INDEX));
		entry_list.add(new DbTableEntry("posy", DbTableEntry.FLOAT));
		entry_list.add(new DbTableEntry("widthx", DbTableEntry.FLOAT));
		entry_list.add(new DbTableEntry("widthy", DbTableEntry.FLOAT));
		entry_list.add(new DbTableEntry("intensity", DbTableEntry.FLOAT));
		entry_list.add(new DbTableEntry("ptype", DbTableEntry.TEXT, 255));
		entry_list.add(new DbTableEntry("pflags", DbTableEntry.TEXT, 255));
		entry_list.add(new DbTableEntry("pmultiplicity", DbTableEntry.TEXT, 255));

		db.createTable(LibUtil.constructTableName(mindex, findex, "_peaks"), entry_list);
	}

	private void createPointsTable(int mindex, int findex) throws SQLException {
		// This table has a fixed size hint of 16777215; the field's own size hint is not used.
		int size_hint = 16777215;

		List<DbTableEntry> entry_list = new ArrayList<>();
		createKeyEntry(entry_list);
		entry_list.add(new DbTableEntry("numpoints", DbTableEntry.INT, size_hint));
		entry_list.add(new DbTableEntry("points", DbTableEntry.TEXT, size_hint));

		db.createTable(LibUtil.constructTableName(mindex, findex, "_points"), entry_list);
	}

	private void createAsgnTable(int mindex, int findex, int size_hint) throws SQLException {
		List<DbTableEntry> entry_list = new ArrayList<>();
		createKeyEntry(entry_list);
		entry_list.add(new DbTableEntry("asgn", DbTableEntry.TEXT));

		db.createTable(LibUtil.constructTableName(mindex, findex, "_asgn"), entry_list);
	}

	/**
	 * Creates a new db table entry based on a field definition object.
	 *
	 * @param fd Field definition object
	 * @return Corresponding table entry
	 */
	private DbTableEntry createDbTableEntry(FieldDef fd) {
		byte special = 0;
		// A field is indexed when its flags contain "I" in either case.
		if (fd.getFlags().toUpperCase().contains("I")) special = DbTableEntry.INDEX;
		// The column is named after the field id, for example field id 3 becomes column "f3".
		return new DbTableEntry("f" + fd.getId(), translateType(fd.getType()), fd.getSizeHint(), special);
	}

	/**
	 * Creates the two key entries for a searched table.
	 *
	 * @param entry_list Attribute list for table creation where the entries have to be appended
	 */
	private void createKeyEntry(List<DbTableEntry> entry_list) {
		// cid and snr together form a composite primary key.
		entry_list.add(new DbTableEntry("cid", DbTableEntry.INT, 0, DbTableEntry.PRIMARY_KEY));
		entry_list.add(new DbTableEntry("snr", DbTableEntry.SMALLINT, 0, DbTableEntry.PRIMARY_KEY));
	}

	/**
	 * Translates the library data type to the internal data type.
	 *
	 * @param ll_type MndbServer/native field type identifier
	 * @return The data types supported in the database, the rest are translated to UNDEF.
	 */
	private byte translateType(int ll_type) {
		switch (ll_type) {
			case FieldDef.TEXT:
			case FieldDef.MOLFORM:
			case FieldDef.MARKUPTEXT:
			case FieldDef.LINK:
				return DbTableEntry.TEXT;

			case FieldDef.NUMERIC:
				return DbTableEntry.FLOAT;

			case FieldDef.INTEGER:
				return DbTableEntry.INT;

			case FieldDef.DATETIME:
				return DbTableEntry.DATETIME;
		}

		// Any library type not listed above maps to UNDEF.
		return DbTableEntry.UNDEF;
	}
}
