/*
 * Opens an unencrypted SQLite database file through a jdbc:sqlite URL with empty user and
 * password, once the constructor has rejected any driver type other than drvSqliteStandard.
 */
package com.galmevik.mndb.server.db;

import java.sql.SQLException;

public class SQLiteDbStandard extends SQLiteDb {


	protected SQLiteDbStandard(String aClientUser, DbParams aParams) throws SQLException {
		super(aClientUser, aParams);
		if (dbParams.getDriverType() != DbDriverType.drvSqliteStandard)
			throw new SQLException("Invalid DbDriver Configuration");
	}

	@Override
	protected void connect() throws SQLException {
		String conn_url = "jdbc:sqlite:" + dbParams.getDatabase();
		super.connect(conn_url, "", "");
	}
	

}
