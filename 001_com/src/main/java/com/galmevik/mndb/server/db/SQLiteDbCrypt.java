package com.galmevik.mndb.server.db;

import java.sql.SQLException;

public class SQLiteDbCrypt extends SQLiteDb {


	protected SQLiteDbCrypt(String aClientUser, DbParams aParams) throws SQLException {
		super(aClientUser, aParams);
		if (dbParams.getDriverType() != DbDriverType.drvSqliteEncrypted)
			throw new SQLException("Invalid DbDriver Configuration");
	}

	@Override
	protected void connect() throws SQLException {
		String conn_url = "jdbc:sqlite:" + dbParams.getDatabase();
		super.connect(conn_url, "", dbParams.getPassword());
	}

	public boolean encryptDatabase(String aPassword) {
		try {
			// double quotes inside the key are escaped by doubling them
			String sql = "PRAGMA rekey=\"" + String.valueOf(aPassword).replace("\"", "\"\"") + "\"";
			// The key itself is masked in the log.
			logger.info("PRAGMA rekey=\"***\"");
			executeUpdate(sql);
			return true;
		} catch (SQLException e) {
			logger.error(e);
			return false;
		}
	}
	
	public boolean decryptDatabase() {
		try {
			String sql = "PRAGMA rekey=\"\"";
			logger.info(sql);
			executeUpdate(sql);
			return true;
		} catch (SQLException e) {
			logger.error(e);
			return false;
		}
	}
}
