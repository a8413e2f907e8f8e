/*
 * MySQL variant that creates tables with the MyISAM engine, accepts only the MyISAM driver type,
 * and can lock every table of the current database in one statement.
 */
package com.galmevik.mndb.server.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class MySqlIsamDb extends MySqlDb {

	protected MySqlIsamDb(String aClientUser, DbParams aParams) throws SQLException {
		super(aClientUser, aParams);
        if (dbParams.getDriverType() != DbDriverType.drvMySqlMyisam) {
            throw new SQLException("Invalid DbDriver Configuration");
        } 
	}
	
    @Override
	protected String tableType() {
		return " ENGINE = MyISAM";
	}
    
    // lock all tables

    @Override
    public void lockAllTables(String rw) throws SQLException {
        Statement stmt = createStatement();

        // Strips the trailing dot that useDatabase appended, e.g. prefix "lib1." gives "lib1", so
        // useDatabase must have been called first.
        String db_name = db_prefix.substring(0, db_prefix.length()-1); 
        String sql = "SHOW TABLES FROM " + db_name;
        ResultSet rs = stmt.executeQuery(sql);
        List<String> list = new ArrayList<String>();

        while (rs.next()) {
            String tb_name = rs.getString(1);
            logger.debug("lockTables: " + tb_name);
            // Each listed name is passed through fullTableName, and all of them are then locked
            // together with one LOCK TABLES statement.
            list.add(fullTableName(tb_name));
        }
        rs.close();
        stmt.close();

        lockTables(list, rw);
    }

}
