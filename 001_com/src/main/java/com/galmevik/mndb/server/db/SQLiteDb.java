/*
 * Implements the Db operations for SQLite, where each library is a separate file named after the
 * library with the suffix .db, kept in the directory of the main database file. useDatabase
 * attaches the requested library under its own name and detaches the others first, keeping only
 * mn_sysdb and the target, so SQL reaches the tables through the prefix stored in db_prefix.
 * attachedList mirrors what is attached on the connection: attachDatabase and detachDatabase
 * update it only after their SQL succeeds, and rename, delete and close consult or clear it.
 * Subclasses supply connect with the JDBC URL.
 */
package com.galmevik.mndb.server.db;

import java.io.File;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public abstract class SQLiteDb extends Db {
	
	/**
	 * Directory of the main database file, with forward slashes and a trailing slash, used as the
	 * folder for every library file; e.g. /data/mn/main.db gives /data/mn/.
	 */
	String libPath;	
	
	/**
	 * Names attached on the current connection, exactly as passed to useDatabase; contains is
	 * case-sensitive.
	 */
	List<String> attachedList = new ArrayList<>();

	protected SQLiteDb(String aClientUser, DbParams aParams) {
		super(aClientUser, aParams);
		
		// getParent returns null for a path without a directory part, so the configured database
		// must include one.
		libPath = Paths.get(aParams.getDatabase()).getParent().toString().replace("\\", "/");
		if (!libPath.endsWith("/"))
			libPath += "/";
	}
	
	private boolean databaseAttached(String dbname) {
		return attachedList.contains(dbname);
	}
	
	private void attachDatabase(String dbname) throws SQLException {
		// The alias equals the file name without .db, e.g. lib1 attaches /data/mn/lib1.db as lib1,
		// which is what db_prefix then points to.
		String sql = "attach DATABASE '" + libPath + dbname + ".db' as " + dbname;
		logger.info(sql);
		executeUpdate(sql);
		attachedList.add(dbname);
	}
	
	private void detachDatabase(String dbname) throws SQLException {
		executeUpdate("detach DATABASE " + dbname);
		// The entry is removed only after the detach succeeded, so a failed detach leaves it
		// listed.
		attachedList.remove(dbname);
	}

	/**
	 * Nothing happens here; SQLite creates the file when a name without a file is attached.
	 */
	@Override
	public void createDatabase(String name) {
		// does nothing
	}

	@Override
	public void useDatabase(String name) throws SQLException {
		// The prefix is set before the early return, so switching back to an already attached
		// library needs no SQL.
		db_prefix = name + ".";		
		logger.debug("Use database " + name + " - attached=" + databaseAttached(name));
		
		if (databaseAttached(name))
			return;

		// detach all other databases except the system database
		List<String> itemsToDetach = new ArrayList<>();
		// The names are gathered first because detachDatabase removes from attachedList, and
		// removing while iterating it would throw ConcurrentModificationException.
		for (String db : attachedList) 
			if (!db.equals(name) && !db.equals("mn_sysdb"))	
				itemsToDetach.add(db);
				
		for (String db : itemsToDetach) 
			detachDatabase(db);
		
		attachDatabase(name);
	}

	@Override
	protected void createIndex(String aTableName, DbTableEntry aColumn) throws SQLException {
		logger.debug("createIndex SQLite: tableName="+aTableName + " column="+aColumn.name);
		String sql = "CREATE INDEX {index_name} ON {table_name} ({column_name})";
		sql = sql.replace("{index_name}", fullIndexName(aTableName, aColumn.name));
		sql = sql.replace("{table_name}", aTableName);
		sql = sql.replace("{column_name}", aColumn.name);
		executeUpdate(sql);
	}

	@Override
	protected String translateType(DbTableEntry entry) {
		// A size of 0 counts as 4000, so an unsized text column maps to TEXT, while e.g. size
		// 10000 maps to CLOB.
		int size = (entry.size == 0) ? 4000 : entry.size;
		switch(entry.type) {
		case DbTableEntry.TINYINT: return "NUMBER(4)";
		case DbTableEntry.SMALLINT: return "NUMBER(8)";
		case DbTableEntry.INT: return "NUMBER(16)";
		case DbTableEntry.FLOAT: return "NUMBER(20,4)";
		case DbTableEntry.TEXT:
			if (size <= 4000)
				return "TEXT";
			return "CLOB";
		case DbTableEntry.DATETIME: return "INTEGER";
		case DbTableEntry.TINYBLOB:
		case DbTableEntry.BLOB:
		case DbTableEntry.MEDIUMBLOB: return "BLOB";			
		}
		return "xxx";
	}


	/**
	 * Every name is reported as existing, since attaching creates a missing file.
	 */
	@Override
	public boolean databaseExists(String db_name) { 
		return true;
	}

	@Override
	public int renameDatabase(String old_name, String new_name) {
		try {
			// A library is its own file, and SQLite's ALTER TABLE cannot move a table into another
			// file, so the file is renamed; the tables in it keep their names. Returns -10 if the
			// new file exists already.
			if (databaseAttached(old_name))
				detachDatabase(old_name);
			File old_file = new File(libPath + old_name + ".db");
			File new_file = new File(libPath + new_name + ".db");
			if (new_file.exists())
				return -10;
			logger.info("rename " + old_file + " to " + new_file);
			// renameTo reports failure as false, which maps to -1; the old library stays detached
			// either way.
			return old_file.renameTo(new_file) ? 0 : -1;
		} catch (SQLException e) {
			logger.error(e);
			return -1;
		}
	}

	@Override
	public String currentDateFunction() {
		return "datetime('now')";
	}


	@Override
	public List<String> getTableNames(String lib_name, String  tname_start, boolean aFullQualified) throws SQLException {
		logger.debug("getTableNames: lib="+ lib_name + " tname_start="+tname_start);
		// Reads sqlite_master of the attached database, for example "Lib1" reads
		// lib1.sqlite_master. Only its tables are listed, and only the prefix is lowercased.
		lib_name = lib_name.toLowerCase() 	+ ".";
		String name = tname_start.toLowerCase();
		List<String> tlist = new ArrayList<String>();
		Statement stmt = createStatement();
		String sql = "SELECT name FROM " + lib_name + "sqlite_master WHERE type = 'table'";
		ResultSet rs = stmt.executeQuery(sql);
		while(rs.next()) {
			String tname = rs.getString(1);
			// The comparison is case-sensitive against the lowercased prefix, e.g. prefix "A" does
			// not list a table stored as "Abc".
			if (tname.startsWith(name)) {
				if (aFullQualified) {
					// The qualified form uses the lowercased library name, e.g. lib1.abc.
					tlist.add(lib_name+tname);
				} else {
					tlist.add(tname);
				}
			}
		}
		rs.close();
		stmt.close();
		return tlist;
	}


	@Override
	public void deleteDatabase(String lib_name) throws SQLException {
		logger.debug("deleteDatabase: name=" + lib_name);

		if (databaseAttached(lib_name))
			detachDatabase(lib_name);

		String filename = libPath + lib_name + ".db";		
		File f = new File(filename);
		// A missing file is not an error; only an existing file that cannot be deleted throws.
		if (f.exists()) {
			if (!f.delete())
				throw new SQLException("Can not delete file " + filename);
		}
	}


	@Override
	public boolean tableExists(String table_name, String db_name) throws SQLException {
		table_name = db_name + "." + table_name.toLowerCase(); 
		Statement stmt = createStatement();
		
		String sql = "SELECT name FROM " + db_name + ".sqlite_master WHERE TYPE = 'table'"; 
		ResultSet rs = stmt.executeQuery(sql);
		while(rs.next()) {
			String tname = rs.getString(1);
			tname = tname.toLowerCase();
			// Both sides carry the same db_name prefix, so this compares the lowercased table
			// names, e.g. T1 matches a stored t1.
			if (table_name.equals(db_name + "." + tname)) {
				stmt.close();
				return true;
			}
		}
		rs.close();
		stmt.close();
		return false;
	}

	
	/**
	 * Appends the key columns as a PRIMARY KEY clause to the table definition in buf; a null or
	 * empty key list adds nothing.
	 */
	@Override
	 protected void insertPrimaryKey(StringBuffer buf, String keys) {
	        if (keys != null && keys.length() > 0)
	            buf.append(", PRIMARY KEY ( ").append(keys).append(" ) ");
	        
	        // The resulting definition is echoed to standard output.
	        System.out.println("SQLITE: " + buf.toString());
	}
	@Override
	protected String createPrimaryKeyStatement(String s1, String s2) {
		return null;
	}
	@Override
	 public void close() {
		// Attachments end with the connection, so the list is emptied before the base close.
		attachedList.clear();
		super.close();
	}
	 
}
