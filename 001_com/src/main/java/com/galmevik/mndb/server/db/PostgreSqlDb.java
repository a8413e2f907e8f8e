package com.galmevik.mndb.server.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A "database" here is a PostgreSQL schema inside the one connected database, and tables are named
 * schema.table.
 */
public class PostgreSqlDb extends Db {
	
	/**
	 * Fails if the configured driver type is not PostgreSQL or no database user is set.
	 */
	protected PostgreSqlDb(String aClientUser, DbParams aParams) throws SQLException {
		super(aClientUser, aParams);
		if (dbParams.getDriverType()!= DbDriverType.drvPostgres)
			throw new SQLException("Invalid DbDriver Configuration");
		if (aParams.getUser()==null)
			throw new SQLException("no db user specified");
	}


	@Override
	public void createDatabase(String name) throws SQLException {
		String sql = "CREATE SCHEMA "+name;
		this.executeUpdate(sql);
	}


	@Override
	public void useDatabase(String name) {
		// Only sets the table-name prefix and runs no SQL, so the schema is not checked to exist.
		db_prefix = name+".";
	}

	/**
	 * Escapes single quotes for use inside an SQL string literal.
	 */
	private static String escapeLiteral(String s) {
		// Doubles each quote, so a'b becomes a''b. Null is returned as null.
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Returns the PostgreSQL table names of the schema lib_name that start with
	 * tname_start (compared in lower case). If aFullQualified is set, the names
	 * are returned as schemaname.tablename.
	 */
	
	@Override
	 public List<String> getTableNames(String lib_name, String  tname_start, boolean aFullQualified) throws SQLException {
		logger.debug("getTableNames: lib="+ lib_name + " tname_start="+tname_start);
		tname_start = tname_start.toLowerCase();
		List<String> tlist = new ArrayList<String>();
		Statement stmt = createStatement();
		String sql = "SELECT tablename from pg_tables where schemaname = '"+escapeLiteral(lib_name)+"' AND tablename like '"+escapeLiteral(tname_start)+"%'";
		ResultSet rs = stmt.executeQuery(sql);
		while(rs.next()) {
			String tname = rs.getString(1);
			tname = tname.toLowerCase();			
			// LIKE treats % and _ in the prefix as wildcards, so a row can match the pattern
			// without starting with the prefix. Such rows are dropped here and logged.
			if (tname.startsWith(tname_start)) {
				if (aFullQualified) {
					tlist.add(lib_name+"."+tname);
				} else {
					tlist.add(tname);
				}
			}
			else
				logger.warn("PostgreSQL: "+ tname+ " doesn\'t start with "+ tname_start);
		}
		rs.close();
		stmt.close();
		return tlist;
	}



	@Override
	public void deleteDatabase(String name) throws SQLException {
	    String s = "DROP SCHEMA "+name + " CASCADE";
	    executeUpdate(s);
	}
	
	
	@Override
	public String currentDateFunction() {
		return "current_date";
	}


	@Override
	protected String translateType(DbTableEntry entry) {
		// A size of 0 means the default of 4000. Type 5 becomes CHAR(1) for size 1, VARCHAR(n) up
		// to 4000, and TEXT above that.
		int size = (entry.size == 0) ? 4000 : entry.size;
		switch(entry.type) {
		case DbTableEntry.INT: return "INTEGER";
		case DbTableEntry.SMALLINT: return "SMALLINT";
		case DbTableEntry.TINYINT: return "SMALLINT";
		case DbTableEntry.FLOAT: return "FLOAT";
		case DbTableEntry.TEXT: 
			if (size == 1) return "CHAR(1)";
			if (size <= 4000) return "VARCHAR("+size+")";
			return "TEXT";
		case DbTableEntry.DATETIME: return "TIMESTAMP";
		case DbTableEntry.TINYBLOB: return "BYTEA";
		case DbTableEntry.BLOB: return "BYTEA";
		case DbTableEntry.MEDIUMBLOB: return "BYTEA";
		}
		return "xxx";
	}


	/**
	 * Checks, if a PostgreSQL database exists. For PostgreSQL
	 * it checks if db_name is a registered schemaname. The comparison
	 * ignores case.
	 */
	@Override
	public boolean databaseExists(String db_name)  throws SQLException {
		Statement stmt = createStatement();
		db_name = db_name.toLowerCase();
		// All schema names are read and compared in Java, ignoring case.
		String sql = "SELECT nspname FROM pg_namespace";
		ResultSet rs = stmt.executeQuery(sql);
		boolean found = false;
		while(rs.next()) {
			String test_name = rs.getString(1);
			logger.debug("PG:databaseExists: schemaname="+test_name);
			if (test_name.toLowerCase().equals(db_name))
				found = true;
		}
		rs.close();
		stmt.close();
		return found;
	}


	/**
	 * Checks, if a table with the name table_name exists in the database
	 * schema db_name. That is it checks, if schemaname.tableName is a
	 * registered table. The table name comparison ignores case.
	 */
	@Override
	public boolean tableExists(String table_name, String db_name) throws SQLException {
		table_name = table_name.toLowerCase(); 
		Statement stmt = createStatement();
		String sql = "SELECT schemaname, tablename from pg_tables WHERE schemaname = '"+escapeLiteral(db_name)+"'";
		ResultSet rs = stmt.executeQuery(sql);
		while(rs.next()) {
			String tname = rs.getString(2);
			tname = tname.toLowerCase();
			if (table_name.equals(tname)) {
				// Closing the statement also closes its result set.
				stmt.close();
				return true;
			}
		}
		rs.close();
		stmt.close();
		return false;
	}
	
	@Override
	protected void connect() throws SQLException  {
		String conUrl = "jdbc:postgresql://"+dbParams.getHost()+":"+dbParams.getPort()+"/"+dbParams.getDatabase();
		// create connection
		super.connect(conUrl, dbParams.getUser(), dbParams.getPassword());
	}
}
