/*
 * Adapts the generic Db layer to MySQL, where each library is its own database. useDatabase only
 * records a "name." prefix, while listing, existence checks and renaming run SHOW statements on a
 * fresh Statement. Column types for table creation come from translateType. Locking builds one
 * LOCK TABLES statement from the caller's list and UNLOCK TABLES releases it. The class is
 * abstract; the two subclasses in this document each fix the storage engine through tableType and
 * check that the configured driver type matches theirs.
 */
package com.galmevik.mndb.server.db;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public abstract class MySqlDb extends Db {
	
    /**
     * A configured database user is required; a null user is rejected only after the base
     * constructor has already run with these parameters.
     */
    protected MySqlDb(String aClientUser, DbParams aParams) throws SQLException {
		super(aClientUser, aParams);
        if (aParams.getUser() == null)
            throw new SQLException("no db user specified");
	}

	@Override
	public void createDatabase(String name) throws SQLException {
        // The name is concatenated into the statement unquoted, so it must already be a valid
        // MySQL identifier.
        String s = "CREATE DATABASE " + name + "";
        executeUpdate(s);
	}

	@Override
	public void useDatabase(String name) {
		// Nothing is sent to the server here, so an unknown name is not detected; the trailing dot
		// makes the prefix read as db.table once a table name is appended.
		db_prefix = name + '.';
	}


    @Override
    public List<String> getTableNames(String lib_name, String tname_start, boolean aFullQualified) throws SQLException {
        List<String> tlist = new ArrayList<String>();

        Statement stmt = createStatement();
        // Switches the connection's default database so SHOW TABLES lists this library; the switch
        // stays in effect on the connection after the method returns.
        stmt.executeUpdate("USE " + lib_name);
        String sql = "SHOW TABLES";
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            String table_name = rs.getString(1);
            // Filtering is a case-sensitive prefix match done in Java, e.g. tname_start "m3_"
            // keeps "m3_f2_peaks" and "m3_fields" but not "m30_fields"; an empty prefix keeps
            // every table.
            if (table_name.startsWith(tname_start)) {
                if (aFullQualified)
                    tlist.add(lib_name + "." + table_name);
                else
                    tlist.add(table_name);
            }
        }
        rs.close();
        stmt.close();

        return tlist;
    }

    @Override
	public void deleteDatabase(String name) throws SQLException {
        // Drops the whole database with all its tables; like createDatabase, the name is inserted
        // unquoted.
        String s = "DROP DATABASE " + name + "";
        executeUpdate(s);
	}
	
	@Override
	public String currentDateFunction() {
        // Returns SQL text for the server to evaluate inside a statement, not a date value.
        return "NOW()";
	}


	@Override
    protected String translateType(DbTableEntry entry) {
        // A size of 0 means no size was given and falls back to 5000, so unsized TEXT columns
        // become VARCHAR(5000).
        int size = (entry.size == 0) ? 5000 : entry.size;

        switch (entry.type) {
        case DbTableEntry.INT:
            return "INT";

        case DbTableEntry.SMALLINT:
            return "SMALLINT";

        case DbTableEntry.TINYINT:
            return "TINYINT";

        case DbTableEntry.FLOAT:
            return "REAL";

        case DbTableEntry.TEXT:
            // TEXT maps by size: 1 gives CHAR(1), up to 5000 gives VARCHAR(n), larger gives
            // TEXT(n); e.g. 200 yields VARCHAR(200) and 10000 yields TEXT(10000).
            if (size == 1)
                return "CHAR(1)";
            else if (size <= 5000)
                return "VARCHAR(" + size + ")";
            else
                return "TEXT(" + size + ")";

        case DbTableEntry.DATETIME:
            return "DATETIME";

        case DbTableEntry.TINYBLOB:
            return "TINYBLOB";

        case DbTableEntry.BLOB:
            return "BLOB";

        case DbTableEntry.MEDIUMBLOB:
            return "MEDIUMBLOB";

        default:
            return "xxx";            
        }
    }

    @Override
    public boolean databaseExists(String db_name) throws SQLException {
        Statement stmt = createStatement();

        // The comparison is case-insensitive because both the requested name and each listed
        // database are lowercased, so "MyLib" matches "mylib".
        db_name = db_name.toLowerCase();
        String sql = "SHOW DATABASES";
        ResultSet rs = stmt.executeQuery(sql);
        boolean found = false;

        while (rs.next()) {
            String test_name = rs.getString(1);
            if (test_name.toLowerCase().equals(db_name)) {
                found = true;
            }
        }
        rs.close();
        stmt.close();
        return found;
    }

    @Override
    public int renameDatabase(String old_name, String new_name) {
        // Returns 0 on success, -10 if the target database already exists, and -1 if any SQL step
        // fails; errors are logged, not thrown.
        try {
            // create new database
            if (databaseExists(new_name)) {
                return -10;
            }

            // MySQL has no statement to rename a database, so a new one is created and every table
            // is moved into it one by one.
            createDatabase(new_name);

            // get table names
            Statement stmt = createStatement();        
            String sql = "SHOW TABLES FROM " + old_name;

            ResultSet rs = stmt.executeQuery(sql);
            List<String> tables = new ArrayList<String>();

            while (rs.next()) {
                String tname = rs.getString(1);
                tables.add(tname);
            }
            rs.close();

            // rename tables
            for (String tname : tables) {
                // RENAME TABLE across databases moves the table with its data; if one rename
                // fails, -1 is returned with earlier tables already moved and the old database
                // still present.
                String sql1 = "RENAME TABLE " + old_name + "." + tname + " TO " + new_name + "." + tname;
                logger.info(sql1);
                executeUpdate(sql1);
            }

            // delete old database
            deleteDatabase(old_name);

            stmt.close();      
            return 0;
        } catch (SQLException e) {
            logger.error(e);
            return -1;
        }
    }

    @Override
    public boolean tableExists(String table_name, String db_name) throws SQLException {  	
        table_name = table_name.toLowerCase();
        Statement stmt = createStatement();

        // With a null db_name, SHOW TABLES lists the connection's current default database; both
        // sides are lowercased before comparing.
        String sql = "SHOW TABLES" + ((db_name == null) ? "" : " FROM " + db_name);

        ResultSet rs = stmt.executeQuery(sql);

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
    	// The URL names host and port but no default database, so statements must select or
    	// qualify a database; user and password go to the base connect separately instead of into
    	// the URL.
    	String conUrl = "jdbc:mysql://" + dbParams.getHost() + ":" + dbParams.getPort() + "/";
        conUrl += "?allowPublicKeyRetrieval=true";
        conUrl += "&passwordCharacterEncoding=UTF-8";
        super.connect(conUrl, dbParams.getUser(), dbParams.getPassword());
    }

	protected void connect_OLD() throws SQLException {
		String conUrl = "jdbc:mysql://" + dbParams.getHost() + ":" + dbParams.getPort() + "/";
        conUrl += "?user=" + dbParams.getUser();
        conUrl += "&allowPublicKeyRetrieval=true";
        conUrl += "&passwordCharacterEncoding=UTF-8";
        
        // The URL is copied before the password is appended so the logged form excludes it; the
        // password is added only when non-empty.
        String conUrlWoPass = conUrl;
        if (!dbParams.getPassword().isEmpty()) {
            conUrl += "&password=" + dbParams.getPassword();
        } 

        logger.debug("ConnectionURL=" + conUrlWoPass);

        connection = DriverManager.getConnection(conUrl);
		super.connect();
	}

   // lock table(s)

    @Override
    public void lockTables(List<String> table_name_list, String rw) throws SQLException {
        // Builds a single statement, e.g. ["a","b"] with rw "READ" gives "LOCK TABLES a READ, b
        // READ"; names are used exactly as given, so they must already be qualified where needed.
        StringBuilder sql = new StringBuilder("LOCK TABLES ");

        for (int i = 0; i < table_name_list.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(table_name_list.get(i)).append(" ").append(rw);
        }
        executeUpdate(sql.toString());
    }
    @Override
    public void lockTable(String name, String rw) throws SQLException {
        List<String> list = new ArrayList<String>();
        list.add(name);
        lockTables(list, rw);
    }

    @Override
    public void unlockTables() throws SQLException {
        // Releases every table lock held by this session, not just those from the most recent
        // lockTables call.
        String sql = "UNLOCK TABLES";
        executeUpdate(sql);
    }

}
