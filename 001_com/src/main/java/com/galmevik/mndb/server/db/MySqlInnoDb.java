/*
 * MySQL variant that creates tables with the InnoDB engine and rejects any configuration whose
 * driver type is not InnoDB.
 */
package com.galmevik.mndb.server.db;

import java.sql.SQLException;

public class MySqlInnoDb extends MySqlDb {

	protected MySqlInnoDb(String aClientUser, DbParams aParams) throws SQLException {
		super(aClientUser, aParams);
        if (dbParams.getDriverType() != DbDriverType.drvMySqlInnodb) {
            throw new SQLException("Invalid DbDriver Configuration");
        }
	}
	
    @Override
	protected String tableType() {
		return " ENGINE = InnoDB";
	}



}
