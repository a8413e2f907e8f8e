package com.galmevik.mndb.server.db;

import com.galmevik.mndb.server.MnServerConfig;

/**
 * Database connection parameters. These parameters are normally collected from a
 * property file by the server.
 */
public class DbParams {

	// the type of driver/database combination
	private final DbDriverType driverType;

	// the host name (without port and path)
	private String host;

	// the port (as string)
	private String port;
	
	// the database name (or the path of a sqlite database file)
	private String database;
	
	// the username
	private String user;
	
	// the password
	private String pass;

	/**
	 * Getters return the fields as stored; the config factory guarantees a non-null password but
	 * not the other fields.
	 */
	public DbDriverType getDriverType() { return this.driverType; }
	public String getHost() { return this.host; }
	public String getPort() { return this.port; }
	public String getDatabase() { return this.database; }
	public String getUser() { return this.user; }
	public String getPassword() { return this.pass; }

	public void setHost(String aHost) { this.host = aHost; }
	public void setPort(String aPort) { this.port = aPort; }
	public void setDatabase(String aDatabase) { this.database = aDatabase; }
	public void setUser(String aUser) { this.user = aUser; }
	public void setPassword(String aPassword) { this.pass = aPassword; }

	/**
	 * Only the driver type is fixed at construction; the connection fields are filled in by the
	 * setters or the config factory.
	 */
	public DbParams(DbDriverType aDriverType) {
		this.driverType = aDriverType;
	}

	/**
	 * Construct the DbParams instance which contains the data of the configuration file.
	 * The port value 0 indicate that the default port must be used.
	 *
	 * @param aConfigFile MnServerConfig object which contains the configuraton data
	 * @return Database parameter set
	 */
	public static DbParams getDbParamsFromConfig(MnServerConfig aConfigFile) {
		// Engine and qualifier are lowercased before the driver type is looked up, so the config
		// values match regardless of case.
		DbParams dbparams = new DbParams(DbDriverType.getDriverType(aConfigFile.db_engine.toLowerCase() , aConfigFile.db_qualifier.toLowerCase()));
		// A missing host falls back to the local machine.
		dbparams.host =  aConfigFile.db_host == null? "localhost" : aConfigFile.db_host;
		// A configured port of 0 means the driver type's default port is used; any other value is
		// kept as its decimal string.
		dbparams.port =  Integer.toString(aConfigFile.db_port).equals("0") ?  dbparams.driverType.getDefaultPort() : Integer.toString(aConfigFile.db_port);
		dbparams.database = aConfigFile.db_name;
		// For sqlite, db_name is a directory, and the fixed file name is appended. For example
		// "/data" and "/data/" both become "/data/mn_sysdb.db".
		if (dbparams.driverType.getEngine().equals("sqlite")) {
			if (!dbparams.database.endsWith("/")) dbparams.database += "/";
			dbparams.database += "mn_sysdb.db";
		}
		dbparams.user = aConfigFile.db_user;
		dbparams.pass = aConfigFile.db_pw;
		// A missing password is stored as an empty string, so getPassword() never returns null
		// here.
		if (dbparams.pass == null) dbparams.pass = "";
		if (dbparams.driverType.equals(DbDriverType.drvSqliteEncrypted) && dbparams.pass.isEmpty()) {
			dbparams.pass = "";
		}

		return dbparams;
	}
}
