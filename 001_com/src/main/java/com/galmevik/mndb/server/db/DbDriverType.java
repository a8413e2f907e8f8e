package com.galmevik.mndb.server.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a database driver type
 */
public class DbDriverType {
    /**
     * Engine and qualifier strings are the keys getDriverType matches on. Oracle, PostgreSQL and
     * standard SQLite use "" as their qualifier.
     */
    public static final String ENGINE_MYSQL = "mysql";
    public static final String ENGINE_ORACLE = "oracle";
    public static final String ENGINE_POSTGRESQL = "postgresql";
    public static final String ENGINE_SQLITE = "sqlite";

    public static final String QUALIFIER_MYSQL_MYISAM = "myisam";
    public static final String QUALIFIER_MYSQL_INNODB = "innodb";
    public static final String QUALIFIER_SQLITE_ENCRYPTED = "encrypted";

    private static final String DEF_PORT_MYSQL = "3306";
    private static final String DEF_PORT_ORACLE = "1521";
    private static final String DEF_PORT_POSTGRESQL = "5432";

    private final String engine;
    private final String qualifier;
    private final String label;
    private final String defaultPort;

    /**
     * Gets the database engine name.
     *
     * @return the engine name
     */
    public String getEngine() {
        return this.engine;
    }

    /**
     * Gets the database qualifier.
     *
     * @return the qualifier
     */
    public String getQualifier() {
        return this.qualifier;
    }

    /**
     * Gets the human readable description of the driver type.
     *
     * @return the label
     */
    public String getLabel() {
        return this.label;
    }

    @Override
    public String toString() {
        return this.label;
    }

    /**
     * Gets the default port number.
     *
     * @return the defaultPort
     */
    public String getDefaultPort() {
        return this.defaultPort;
    }

    /**
     * The constructor is private, so only the static instances below exist. This is what lets
     * createInstance compare types by identity.
     */
    private DbDriverType(String aEngine, String aQualifier, String aLabel, String aDefaultPort) {
        this.engine = aEngine;
        this.qualifier = aQualifier;
        this.defaultPort = aDefaultPort;
        this.label = aLabel;
    }

    // MySQL with MyISAM engine
    public static DbDriverType drvMySqlMyisam = new DbDriverType(ENGINE_MYSQL, QUALIFIER_MYSQL_MYISAM,
            "MySQL (MyISAM)", DEF_PORT_MYSQL);

    // MySQL with InnoDB engine
    public static DbDriverType drvMySqlInnodb = new DbDriverType(ENGINE_MYSQL, QUALIFIER_MYSQL_INNODB,
            "MySQL (InnoDB)", DEF_PORT_MYSQL);

    // Oracle
    public static DbDriverType drvOracle = new DbDriverType(ENGINE_ORACLE, "",
            "Oracle", DEF_PORT_ORACLE);

    // PostgreSQL
    public static DbDriverType drvPostgres = new DbDriverType(ENGINE_POSTGRESQL, "",
            "PostgreSQL", DEF_PORT_POSTGRESQL);

    // Standard SQLite
    public static DbDriverType drvSqliteStandard = new DbDriverType(ENGINE_SQLITE, "",
            "SQLite", "");

    // SQLiteCrypt with encryption
    public static DbDriverType drvSqliteEncrypted = new DbDriverType(ENGINE_SQLITE, QUALIFIER_SQLITE_ENCRYPTED,
            "SQLiteCrypt", "");

    /**
     * Gets the list of supported driver types.
     *
     * @return The list of driver types
     */
    public static List<DbDriverType> getDriverTypes() {
        // Builds a new list on each call, holding only the two SQLite types. getDriverType can
        // therefore resolve only those two.
        List<DbDriverType> list = new ArrayList<>();
        list.add(drvSqliteStandard);
        list.add(drvSqliteEncrypted);
        return list;
    }

    /**
     * Gets a driver type by its engine and qualifier.
     *
     * @param aEngine    The database engine
     * @param aQualifier The qualifier
     * @return The specified driver type or null if not found
     */
    public static DbDriverType getDriverType(String aEngine, String aQualifier) {
        for (DbDriverType drv : getDriverTypes()) {
            // A null qualifier never matches. Oracle and PostgreSQL are looked up with "" as their
            // qualifier.
            if (drv.getEngine().equals(aEngine) && drv.getQualifier().equals(aQualifier)) {
                return drv;
            }
        }
        return null;
    }

    /**
     * Checks if the host name is editable for this driver type.
     *
     * @return the result of this test
     */
    public boolean isHostEditable() {
        // SQLite connects to a local file, so host, port and user are fixed for both SQLite types.
        // Their default port is "".
        return !engine.equals(DbDriverType.ENGINE_SQLITE);
    }

    /**
     * Checks if the port number is editable for this driver type.
     *
     * @return the result of this test
     */
    public boolean isPortEditable() {
        return !engine.equals(DbDriverType.ENGINE_SQLITE);
    }

    /**
     * Checks if the database name is editable for this driver type.
     *
     * @return the result of this test
     */
    public boolean isDbNameEditable() {
        // The database name is fixed for both MySQL variants.
        return !engine.equals(ENGINE_MYSQL);
    }

    /**
     * Checks if the user is editable for this driver type.
     *
     * @return the result of this test
     */
    public boolean isUserEditable() {
        return !engine.equals(DbDriverType.ENGINE_SQLITE);
    }

    /**
     * Checks if the password is editable for this driver type.
     *
     * @return the result of this test
     */
    public boolean isPasswordEditable() {
        // The password is editable everywhere except standard SQLite. Encrypted SQLite keeps it
        // editable.
        return !engine.equals(DbDriverType.ENGINE_SQLITE) || qualifier.equals(DbDriverType.QUALIFIER_SQLITE_ENCRYPTED);
    }
}
