/*
 * Brings system tables and library databases up to date when a server version starts.
 * addServerToDatabaseAndUpdate reads the highest registered server version, runs each patch group
 * whose version lies above it, then registers the running version if it is missing. When the
 * highest version is not valid, no patches run and only the registration happens. Each patch
 * catches and logs its own SQLException, so one failing step does not stop the others; an
 * SQLException from the version lookups ends the call after logging.
 */
package com.galmevik.mndb.server.db;

import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.server.MnProductVersion;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemLibraryPatches {
	private final static Logger logger = LogManager.getRootLogger();

	/**
	 * Applies the patches required since the highest registered server version
	 * and registers the given version if it is not yet registered.
	 */
	
	public static void addServerToDatabaseAndUpdate(Db db, MnProductVersion aVersion) {
		try {		
			MnProductVersion maxVersion = SystemLibrary.getMaxServerVersion(db);
			logger.debug(String.format("addServerToDatabase: MaxVersion='%s' CurVersion='%s'", maxVersion.toString(), aVersion.toString()));
			if (maxVersion.isValid())
				applyPatches(db, maxVersion);

			// Registration follows the patches, so the next start sees this version as the maximum
			// and skips the groups already applied.
			if (!SystemLibrary.findServerVersion(db, aVersion)) {
				SystemLibrary.insertServerVersion(db, aVersion);
				logger.info(String.format("addServerToDatabase: Registered CurVersion='%s'", aVersion.toString()));
			}
		} catch (SQLException e) {
			logger.error(e);
		}
	}	

	/**
	 * Groups run in ascending order, e.g. a maximum of 1.0.5 runs both groups, 2.0.0 runs only the
	 * 2.1.0 group and 2.1.0 runs none.
	 */
	private static void applyPatches(Db aDb, MnProductVersion aMaxExecutedVersion) {
		// changes before version '1.0.7'
		if (aMaxExecutedVersion.compareTo("1.0.7") < 0) {
			logger.debug("addServerToDatabase: applying patch 'addPrimaryKeysToSystemTables'");
			SystemLibraryPatches.addPrimaryKeysToSystemTables(aDb);
			logger.info("addServerToDatabase: applied patch 'addPrimaryKeysToSystemTables'");			
			logger.debug("addServerToDatabase: applying patch 'readLibraryTablesAndRename'");			
			SystemLibraryPatches.readLibraryTablesAndRename(aDb);
			logger.info("addServerToDatabase: applied patch 'readLibraryTablesAndRename'");
		}

		// changes before version '2.1.0'
		if (aMaxExecutedVersion.compareTo("2.1.0") < 0) {
			logger.debug("addServerToDatabase: applying patch 'addDateColumnsToUsersTable'");			
			SystemLibraryPatches.addDateColumnsToUsersTable(aDb);
			logger.info("addServerToDatabase: applied patch 'addDateColumnsToUsersTable'");
			logger.debug("addServerToDatabase: applying patch 'addSrcDataColumnToChemstrcTables'");
			SystemLibraryPatches.addSrcDataColumnToChenmstrcTables(aDb);
			logger.info("addServerToDatabase: applied patch 'addSrcDataColumnToChenmstrcTables'");
		}
	}

	private static void addPrimaryKeysToSystemTables(Db db) {
		// add the primary key to the table 'server_table': column id
		try {
			// Each key is added in its own try so that a failure on one table does not skip the
			// remaining tables.
			db.addPrimaryKey("server_table", "id");
		} catch (SQLException e) {
			logger.warn(e);
		}

		// add the primary key to the table 'library_table': column id
		try {
			db.addPrimaryKey("library_table", "id");
		} catch (SQLException e) {
			logger.warn(e);
		}

		// add the primary key to the table 'user_table': column id
		try {
			db.addPrimaryKey("user_table", "id");
		} catch (SQLException e) {
			logger.warn(e);
		}
	}

	/**
	 * Reads the list of installed libraries and renames their databases
	 * to the prefix mn_l followed by the library id.
	 */
	private static void readLibraryTablesAndRename(Db db) {
		try {
			// Each entry is read as a database name and a library id separated by the last space,
			// e.g. "mylib 12" renames mylib to mn_l12.
			List<String> ll = SystemLibrary.getLibraryList(db, 2);
			
			for(String libInfo: ll) {
				// retrieve the new id name of the library
				int pos = libInfo.lastIndexOf(' ');
				String id_str = libInfo.substring(pos+1);
				
				// retrieve the old name of the libraries database
				String old_name = libInfo.substring(0, pos);
				
				// create the new name of the library
				String new_name = "mn_l"+id_str;
				// Libraries that already carry the new name are skipped, which keeps a second run
				// of this patch harmless.
				if (old_name.equals(new_name))
					continue;
				
				int rv = db.renameDatabase(old_name, new_name);
				// Only 0, -10 and -1 are recognized; any other return value is passed over
				// silently.
				switch(rv) {
				case 0:
					break;
				case -10:
					logger.warn("rename of db " + old_name+ " to " + new_name + " failed: "+new_name + " already exists");
					break;
				case -1:
					logger.error("rename of db " + old_name+ " to " + new_name + " failed: reason unknown");
					break;
				}
			}
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	private static void addDateColumnsToUsersTable(Db db) {
		try {
			List<DbTableEntry> entry_list = new ArrayList<>();
			entry_list.add(new DbTableEntry("created", (byte) 6));
			entry_list.add(new DbTableEntry("modified", (byte) 6));
			db.addTableColumns("user_table", entry_list);
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	private static void addSrcDataColumnToChenmstrcTables(Db db) {
		try {
			// These entries are passed as library names to readLibraryDefinition, unlike the
			// name-and-id form parsed in readLibraryTablesAndRename.
			List<String> libraries = SystemLibrary.getLibraryList(db, 1);
	
			for (String lib_name : libraries) {
				// A fresh reader is used per library and closed right after reading, before any
				// table is changed.
				LibReader lib_reader = new LibReader(db);
				LibDef ld = lib_reader.readLibraryDefinition(lib_name);
				lib_reader.close();
	
				if (ld == null) {
					logger.error("ERROR: cannot open library '{}'.", lib_name);
					continue;
				}
				
				// The switch must come before the column changes, since the table names built
				// below contain no library part.
				db.useDatabase(ld.getInternalName());							
				
				for (int im=0; im < ld.numMethods(); im++) {
					MethodDef md = ld.getMethod(im);
					for (int ii=0; ii<md.numFields(); ii++) {
						FieldDef fd = md.getIField(ii);
						// Only CHEMSTRC fields get the column; the table name is built from the
						// method id, the field id and the _chemstrc suffix.
						if (fd.getType() == FieldDef.CHEMSTRC) {
							// The inner try lets the loops continue with the next table when one
							// addition fails.
							try {
								String table_name = LibUtil.constructTableName(md.getId(), fd.getId(), "_chemstrc");
	
								logger.debug("Adding column srcdata to table {} of database {} [{}].",
										table_name, ld.getLibName(), ld.getInternalName());
								
								db.addTableColumn(table_name, new DbTableEntry("srcdata", (byte) 5, 65535));
								logger.debug("Added column srcdata to table {} of database {} [{}].",
										table_name, ld.getLibName(), ld.getInternalName());
							} catch (SQLException e) {
								logger.error(e);
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(e);
		}
	}

}
