/*
 * Adapts the generic Db layer to Oracle, where a library exists only as a name prefix on tables
 * inside the connected schema. Library-level operations therefore work on the tables whose names
 * start with that prefix. Listing, renaming and deleting find these tables by querying the tab
 * view with a LIKE pattern. Creating a database does nothing, and databaseExists always answers
 * true. Column types, ALTER TABLE ADD and CREATE INDEX use Oracle syntax, and the connection uses
 * a thin-driver URL built from host, port and the configured database.
 */
package com.galmevik.mndb.server.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/*
 * Oracle has its own db name spaces database table names are of the form: [dbname]_[tablename],
 * For an Oracle database, the user must be specified in the connection
 */
public class OracleDb extends Db {

	protected OracleDb(String aClientUser, DbParams aParams) throws SQLException {
		// Both checks run after the base constructor has stored the parameters: first the driver
		// type must be Oracle, then a user must be present.
		super(aClientUser, aParams);
        if (dbParams.getDriverType() != DbDriverType.drvOracle) {
            throw new SQLException("Invalid DbDriver Configuration");
        }
        if (aParams.getUser() == null)
            throw new SQLException("no db user specified");
	}

	/**
	 * For Oracle databases are created using the sqlplus interface, this interface is not implemented here
	 */
	@Override
	public void createDatabase(String name) {
		// it is already created, there is no need to create one
	}

	/**
	 * For Oracle is just a prefix to the table name
	 */
	@Override
	public void useDatabase(String name) {
		// E.g. "lib1" yields the prefix "lib1_"; nothing is sent to the server, so an unknown name
		// is not detected here.
		db_prefix = name + '_';
	}

	@Override
    protected String translateType(DbTableEntry entry) {
        // A size of 0 falls back to 4000, the bound used below, so unsized TEXT becomes
        // VARCHAR2(4000) and only sizes above 4000 become CLOB.
        int size = (entry.size == 0) ? 4000 : entry.size;

        switch (entry.type) {
	        case DbTableEntry.INT:
	            return "NUMBER(16)";         // integer 16 digits
	        case DbTableEntry.SMALLINT:
	            return "NUMBER(8)";          // integer 8 digits	
	        case DbTableEntry.TINYINT:
	            return "NUMBER(4)";          // integer 4 digits
	
	        case DbTableEntry.FLOAT:
	            return "NUMBER(20,4)";		 // floating 20 digits, 4 after floating point
	
	        case DbTableEntry.TEXT:
	            if (size == 1)
	                return "CHAR(1)";
	            else if (size <= 4000)
	                return "VARCHAR2(" + size + ")";
	            else
	                return "CLOB";
	
	        case DbTableEntry.DATETIME:
	            return "DATE";
	
	        // All three binary sizes map to the same BLOB type, so the size distinction is not
	        // kept in Oracle columns.
	        case DbTableEntry.TINYBLOB:
	        case DbTableEntry.BLOB:
	        case DbTableEntry.MEDIUMBLOB:
	            return "BLOB";

	        default:         
	            return "xxx";
        }
    }

    public String translateDate_UNUSED(String date_string) {
        return "TO_DATE('" + date_string + "','YYYY-MM-DD HH24:MI:SS')";
    }




   /**
     * This function checks if the specified databases exists or not
     * Result is always true for Oracle
     */
    @Override
    public boolean databaseExists(String db_name) {
        return true;
    }

    @Override
    public int renameDatabase(String old_name, String new_name) {
        try {
            // Names come back fully qualified in upper case, e.g. "LIB1_M3_FIELDS"; the new name
            // keeps everything after the old name's length, so renaming "lib1" to "lib2" gives
            // "LIB2_M3_FIELDS". Tables renamed before a failure keep their new names, and -1 is
            // returned.
            List<String> tnames = getTableNames(old_name, "", true);

            for (String table_name : tnames) {
                String full_new_name = new_name.toUpperCase() + table_name.substring(old_name.length());
                String sql = "ALTER TABLE " + table_name + " RENAME TO " + full_new_name;
                logger.info(sql);
                executeUpdate(sql); 
            }

            return 0;
        } catch (SQLException e) {
            logger.error(e);
            return -1;
        }
    }



	/**
	 * Oracle does not have this function, and it is defined as SYSDATE
	 * @return the date of today
	 */
	@Override
	public String currentDateFunction() {
		return "SYSDATE";
	}

	/**
	 * Special alter table for oracle: the new column definition
	 * is enclosed in parentheses
	 */
	@Override
	protected void addTableColumn(String aTableName, DbTableEntry aColumn) throws SQLException {
        String fullTableName = fullTableName(aTableName);
        
        // Placeholders are filled by plain text replacement: the table becomes
        // fullTableName(aTableName), and e.g. a column snr of type INT becomes ADD (snr
        // NUMBER(16)).
        String sql = "ALTER TABLE {table_name} ADD ({column_name} {type})";
        sql = sql.replace("{table_name}", fullTableName);
        sql = sql.replace("{column_name}", aColumn.name);
        sql = sql.replace("{type}", translateType(aColumn));
        executeUpdate(sql);
	}


	@Override
    public List<String> getTableNames(String lib_name, String tname_start, boolean aFullQualified) throws SQLException {
	logger.debug("getTableNames: lib=" + lib_name + " tname_start=" + tname_start);
        // Oracle stores unquoted names in upper case, so the library prefix and the start pattern
        // are uppercased and joined: lib "lib1" with start "m3_" gives "LIB1_M3_".
        lib_name = lib_name.toUpperCase() + "_";
        tname_start = lib_name + tname_start.toUpperCase();

        List<String> tlist = new ArrayList<String>();

        String sql = "SELECT tname from tab where tname like ?";
        PreparedStatement stmt = connection.prepareStatement(sql);
        // The LIKE pattern only pre-filters, because "_" matches any single character in LIKE; the
        // startsWith check below confirms the literal prefix.
        stmt.setString(1, tname_start + "%");
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
            String tname = rs.getString(1);
            if (tname.startsWith(tname_start)) {
                // Unqualified names drop the library prefix, e.g. "LIB1_M3_FIELDS" becomes
                // "M3_FIELDS", still in upper case.
                if (aFullQualified)
                    tlist.add(tname);
                else
                    tlist.add(tname.replace(lib_name, ""));
            }
        }
        rs.close();
        stmt.close();
        
        return tlist;
    }

	@Override
	public void deleteDatabase(String lib_name) throws SQLException {
		logger.debug("deleteDatabase: name=" + lib_name);

		// A library has no database object of its own, so deleting it means dropping every table
		// whose name carries its prefix.
		List<String> tlist = getTableNames(lib_name, "", true);

        Statement stmt = createStatement();
        // Auto-commit is switched off before the drops and restored in the finally block whether
        // they succeed or fail; an SQLException triggers rollback and is rethrown.
        setAutoCommit(false);
        try {

	        for (String tname : tlist) {
	            logger.debug("Dropping table " + tname);
	            String sql = "DROP TABLE "+ tname;
	            stmt.executeUpdate(sql);
	        }
	        commit();

        } catch (SQLException e) {
        	rollback();
			throw e;
		} finally {
	        setAutoCommit(true);
	        stmt.close();
		}
	}

	@Override
	public boolean tableExists(String table_name, String db_name) throws SQLException {
		// The name is built and compared in lower case, e.g. db "lib1" with table "M3_Fields"
		// gives "lib1_m3_fields"; db_name is used as given, so only a lower-case db_name can
		// match.
		table_name = db_name + "_" + table_name.toLowerCase();

        String sql = "SELECT * from tab WHERE LOWER(tname) = ?";
        PreparedStatement stmt = connection.prepareStatement(sql);
        stmt.setString(1, table_name);

        ResultSet rs = stmt.executeQuery();

        while (rs.next()) {
            String tname = rs.getString(1);
            tname = tname.toLowerCase();

            if (table_name.equals(tname)) {
                stmt.close();
                return true;
            }
        }
        rs.close();
        stmt.close();

        return false;
	}

	@Override
	protected void connect() throws SQLException {
        // jdbc:oracle:<drivertype>:@<database>
		String conUrl = "jdbc:oracle:thin:@" + dbParams.getHost() + ":" + dbParams.getPort();
        // A database value already starting with ":" or "/" is appended as is; otherwise a colon
        // is inserted, e.g. host h, port 1521, database "ORCL" gives
        // jdbc:oracle:thin:@h:1521:ORCL.
        if (!dbParams.getDatabase().startsWith(":") && !dbParams.getDatabase().startsWith("/"))
            conUrl +=":";
        conUrl +=dbParams.getDatabase();
        super.connect(conUrl, dbParams.getUser(), dbParams.getPassword());
	}

	@Override
	protected void createIndex(String aTableName, DbTableEntry aColumn) throws SQLException {
        String fullTableName = fullTableName(aTableName);
        logger.debug("createIndex Oracle: tableName= " + aTableName + " fullTableName=" + fullTableName + " column=" + aColumn.name);
    	
        String sql = "CREATE INDEX {index_name} ON {table_name} ({column_name})";
        // This fills placeholders the same way as addTableColumn, with the index name taken from
        // fullIndexName for this table and column.
        sql = sql.replace("{index_name}", fullIndexName(aTableName, aColumn.name));
        sql = sql.replace("{table_name}", fullTableName);
        sql = sql.replace("{column_name}", aColumn.name);
        executeUpdate(sql);
	}

	
}
