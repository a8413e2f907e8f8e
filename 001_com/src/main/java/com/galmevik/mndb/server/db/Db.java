package com.galmevik.mndb.server.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Abstract base for the engine-specific JDBC wrappers. Methods that throw "not implemented" here
 * must be overridden by any subclass that needs them. All SQL goes through LoggedStatement or
 * LoggedPreparedStatement with the "audit" logger.
 */
public abstract class Db {

    protected static Logger logger = LogManager.getLogger(Db.class.getSimpleName());

    public static final String INDEX_PREFIX = "idx_";

    protected DbParams dbParams;

    protected String clientUser;
    protected Connection connection;
    protected int conn_id;
    protected String db_prefix = "";
    /**
     * Shared registry of instances whose connect succeeded. conn_id is the list size right after
     * adding, so ids start at 1. After a close, a new connection can receive the same id as one
     * that is still open, so ids only tell log lines apart.
     */
    private static final List<Db> connections = new ArrayList<>();

    /**
     * Returns only connected instances. An unknown driver type throws before anything is
     * constructed, and a failed connect leaves nothing registered.
     */
    public static Db createInstance(String aUser, DbParams aParams) throws SQLException {
        logger.debug("Db.createInstance: user=" + aUser + " connections.size=" + connections.size());

        Db newCon;
        // DbDriverType does not override equals, so these checks match only the shared static
        // driver-type instances.
        if (DbDriverType.drvMySqlMyisam.equals(aParams.getDriverType())) {
            newCon = new MySqlIsamDb(aUser, aParams);
        } else if (DbDriverType.drvMySqlInnodb.equals(aParams.getDriverType())) {
            newCon = new MySqlInnoDb(aUser, aParams);
        } else if (DbDriverType.drvOracle.equals(aParams.getDriverType())) {
            newCon = new OracleDb(aUser, aParams);
        } else if (DbDriverType.drvPostgres.equals(aParams.getDriverType())) {
            newCon = new PostgreSqlDb(aUser, aParams);
        } else if (DbDriverType.drvSqliteStandard.equals(aParams.getDriverType())) {
            newCon = new SQLiteDbStandard(aUser, aParams);
        } else if (DbDriverType.drvSqliteEncrypted.equals(aParams.getDriverType())) {
            newCon = new SQLiteDbCrypt(aUser, aParams);
        } else {
            throw new SQLException("unknown database engine");
        }
        newCon.connect();
        logger.debug("==========================> New JdbcConnection, id=" + newCon.conn_id);
        return newCon;
    }

    protected Db(String aClientUser, DbParams aParams) {
        clientUser = aClientUser;
        this.dbParams = aParams;
    }

    /**
     * Appended directly after the closing parenthesis of CREATE TABLE. A subclass may return a
     * table-option suffix; the base adds nothing.
     */
    protected String tableType() {
        return "";
    }

    public DbDriverType getDriverType() {
        return this.dbParams.getDriverType();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    /**
     * If connection.close() throws, the fields keep their values and the instance stays in the
     * registry, because the exception skips the three steps that follow.
     */
    public void close() {
        try {
            connection.close();
            connection = null;
            clientUser = null;
            connections.remove(this);
        } catch (SQLException e) { // ignore error on close
            logger.error(e.toString());
        }
    }

    public String user() {
        return clientUser;
    }

    public void setUser(String aUser) {
        this.clientUser = aUser;
    }

    public void setAutoCommit(boolean aValue) throws SQLException {
        logger.debug("JdbcConnectionManager.setAutoCommit: Connection=" + conn_id + " Autocommit=" + aValue);
        connection.setAutoCommit(aValue);
    }

    /**
     * Saves all changes done to the database.
     *
     * @throws SQLException if a database access error occurs or this method is called on a closed connection
     */
    public void commit() throws SQLException {
        logger.debug("JdbcConnectionManager.commit: Connection=" + conn_id);
        connection.commit();
    }

    /**
     * Drops all changes made since the previous commit/rollback.
     *
     * @throws SQLException if a database access error occurs or this method is called on a closed connection
     */
    public void rollback() throws SQLException {
        logger.warn("===== JdbcConnectionManager.rollback: Connection=" + conn_id);
        connection.rollback();
    }

    /**
     * The four locking methods do nothing in the base class. Callers can invoke them on any
     * engine, and only subclasses that support table locks act on them.
     */
    public void lockTables(List<String> table_name_list, String rw) throws SQLException {
    }

    public void lockTable(String name, String rw) throws SQLException {
    }

    public void lockAllTables(String rw) throws SQLException {
    }

    public void unlockTables() throws SQLException {
    }

    /**
     * Creates a Statement object for sending SQL statements to the database.
     *
     * @throws SQLException if a database access error occurs
     */
    public Statement createStatement() throws SQLException {
        // Stores the client user in the log4j thread context so that audit lines written on this
        // thread carry it. The value stays on the thread until the next statement replaces it.
        ThreadContext.put("user", clientUser);
        return new LoggedStatement(connection, LogManager.getLogger("audit"));
    }

    /**
     * Creates a prepared statement object for sending parameterized SQL statements to the database.
     *
     * @param sql an SQL statement that may contain one or more '?' IN parameter placeholders
     *
     * @throws SQLException if a database access error occurs
     */
    public LoggedPreparedStatement prepareStatement(String sql) throws SQLException {
        ThreadContext.put("user", clientUser);
        return new LoggedPreparedStatement(connection, LogManager.getLogger("audit"), sql);
    }

    /**
     * Executes an SQL statement.
     *
     * @param aSql an SQL statement
     * @throws SQLException if a database access error occurs
     */
    protected int executeUpdate(String aSql) throws SQLException {
        // Returns the affected-row count. DDL statements issued through this helper usually report
        // 0.
        Statement stmt = this.createStatement();
        int rv = stmt.executeUpdate(aSql);
        stmt.close();
        return rv;
    }

    /**
     * Creates a new database.
     *
     * @param aName The name of the new database
     *
     * @throws SQLException if a database access error occurs
     */
    public void createDatabase(String aName) throws SQLException {
        throw new SQLException("createDatabase not implemented");
    }

    /**
     * Makes the given database the default database.
     *
     * @param aName the name of database
     *
     * @throws SQLException if a database access error occurs
     */
    public void useDatabase(String aName) throws SQLException {
        throw new SQLException("useDatabase not implemented");
    }

    public List<String> getTableNames(String aLibName, String aNameStart, boolean aFullQualified) throws SQLException {
        throw new SQLException("getTableNames not implemented");
    }

    /**
     * Drop a database.
     *
     * @param aName the name of database
     *
     * @throws SQLException if a database access error occurs
     */
    public void deleteDatabase(String aName) throws SQLException {
        throw new SQLException("deleteDatabase not implemented");
    }

    public void dropTable(String aName) throws SQLException {
        String sql = "DROP TABLE " + fullTableName(aName);
        this.executeUpdate(sql);
    }

    public String currentDateFunction() throws SQLException {
        throw new SQLException("currentDateFunction not implemented");
    }

    /**
     * The column type text comes from the engine's translateType, which throws in the base class.
     */
    protected void addTableColumn(String aTableName, DbTableEntry aColumn) throws SQLException {
        String fullTableName = this.fullTableName(aTableName);

        String sql = "ALTER TABLE {table_name} ADD COLUMN {column_name} {type}";
        sql = sql.replace("{table_name}", fullTableName);
        sql = sql.replace("{column_name}", aColumn.name);
        sql = sql.replace("{type}", translateType(aColumn));

        this.executeUpdate(sql);
    }

    /**
     * An empty list returns before any statement is sent. All columns are added before any index,
     * so each indexed column already exists when its index is created. Bit 4 of special requests
     * an index.
     */
    public void addTableColumns(String aTableName, List<DbTableEntry> aEntryList) throws SQLException {
        if (aEntryList.size() == 0) {
            return;
        }
        for (DbTableEntry entry : aEntryList) {
            this.addTableColumn(aTableName, entry);

        }
        // create indices
        for (DbTableEntry entry : aEntryList) {
            if ((entry.special & 4) != 0) {
                this.createIndex(aTableName, entry);
            }
        }
    }

    /**
     * Add a primary key to a table, field must not be NULL
     *
     * @throws SQLException
     */
    public void addPrimaryKey(String aName, String field) throws SQLException {
        String sql = "ALTER TABLE " + fullTableName(aName) + " ADD PRIMARY KEY ( " + field + " )";
        this.executeUpdate(sql);
    }

    /**
     * Builds "CREATE TABLE <prefix><name> ( c1 t1, c2 t2 )" followed by tableType(). Bit 1 of
     * special marks a primary-key column and bit 4 an index. Example: id with special 5 and name
     * with special 0 give the key "id" and one index on id.
     */
    public void createTable(String aName, List<DbTableEntry> aColumns) throws SQLException {
        String fullTableName = this.fullTableName(aName);

        StringBuilder prim_buf = new StringBuilder();
        StringBuffer buf = new StringBuffer("CREATE TABLE " + fullTableName + " ( ");

        for (int i = 0; i < aColumns.size(); i++) {
            DbTableEntry entry = aColumns.get(i);
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(entry.name).append(" ").append(translateType(entry));
            // primary key flag
            if ((entry.special & 1) != 0) {
                if (prim_buf.length() > 0) {
                    prim_buf.append(", ");
                }
                prim_buf.append(entry.name);
            }
        }
        // Runs before the closing parenthesis is appended, so an engine can add a key clause
        // inside the column list.
        this.insertPrimaryKey(buf, prim_buf.toString());
        logger.debug("createTable: tname=" + fullTableName);

        buf.append(" )").append(this.tableType());
        logger.debug(buf.toString());
        this.executeUpdate(buf.toString());

        if (prim_buf.length() > 0) {
            // An engine that already put the key inside CREATE TABLE returns null here, which
            // skips a second ALTER TABLE.
            String sql = this.createPrimaryKeyStatement(fullTableName, prim_buf.toString());
            if (sql != null) {
                this.executeUpdate(sql);
            }
        }
        // create indices on requested fields
        for (DbTableEntry entry : aColumns) {
            if ((entry.special & 4) != 0) {
                // Pass the bare name, because createIndex applies the prefix itself; the full name
                // would be prefixed twice.
                this.createIndex(aName, entry);
            }
        }
    }

    /**
     * Example: table "spectra" and column "cid" give "idx_spectra_cid". createIndex uses this
     * unprefixed form.
     */
    protected String indexName(String aTableName, String aColumn) {
        return INDEX_PREFIX + aTableName + '_' + aColumn;
    }

    /**
     * Returns tablespace prefixed index name.
     *
     * @param aTableName
     * @param aColumn
     */
    protected String fullIndexName(String aTableName, String aColumn) {
        // With db_prefix "s1." the example above becomes "s1.idx_spectra_cid". With the default
        // empty prefix it equals indexName.
        return db_prefix + this.indexName(aTableName, aColumn);
    }

    /**
     * @throws SQLException
     */
    protected void createIndex(String aTableName, DbTableEntry aColumn) throws SQLException {
        String fullTableName = this.fullTableName(aTableName);
        logger.debug("createIndex: tableName= " + aTableName + " fullTableName=" + fullTableName + " column=" + aColumn.name);
        String sql = "CREATE INDEX {index_name} ON {table_name} ({column_name})";
        sql = sql.replace("{index_name}", this.indexName(aTableName, aColumn.name));
        sql = sql.replace("{table_name}", fullTableName);
        sql = sql.replace("{column_name}", aColumn.name);
        this.executeUpdate(sql);
    }

    protected void insertPrimaryKey(StringBuffer buf, String pKey) {
        /* stub for db engines that forces unique primary key inside create table statement */
    }

    protected String createPrimaryKeyStatement(String tname, String keys) {
        return "ALTER TABLE " + tname + " ADD PRIMARY KEY ( " + keys + " )";
    }

    protected String translateType(DbTableEntry entry) throws SQLException {
        throw new SQLException("translateType not implemented");
    }

    /**
     * pos is the 1-based JDBC parameter index. Type codes are 1 integer, 2 float, 3 string and 4
     * date. For integer and float, null or empty text is bound as SQL NULL.
     */
    public void setValueInPreparedStatement(PreparedStatement pStmt, DbTableValue tv, int pos)
            throws SQLException {

        switch (tv.getType()) {
            case DbTableValue.INT: // integer
                if ((tv.getValue() == null) || (tv.getValue().length() == 0)) {
                    pStmt.setObject(pos, null);
                } else {
                    int val = tv.getIntValue();
                    // Integer.MAX_VALUE is treated as "no value" and written as NULL, so that
                    // number itself can never be stored through this path.
                    if (val == Integer.MAX_VALUE) {
                        pStmt.setObject(pos, null);
                    } else {
                        pStmt.setInt(pos, val);
                    }
                }
                break;

            case DbTableValue.FLOAT: // float
                if ((tv.getValue() == null) || (tv.getValue().length() == 0)) {
                    pStmt.setObject(pos, null);
                } else {
                    double val = tv.getFloatValue();
                    // NaN is bound as NULL in the same way, since it cannot be passed as a regular
                    // double.
                    if (Double.isNaN(val)) {
                        pStmt.setObject(pos, null);
                    } else {
                        pStmt.setDouble(pos, val);
                    }
                }
                break;
            case DbTableValue.STRING: // string
                // The text is passed through unchanged. An empty string stays an empty string
                // rather than becoming NULL.
                pStmt.setString(pos, tv.getValue());
                break;
            case DbTableValue.DATE: // date
                if (tv.getTimeStampValue() == null) {
                    pStmt.setNull(pos, java.sql.Types.DATE);
                } else {
                    pStmt.setTimestamp(pos, tv.getTimeStampValue());
                }
                break;
            default:
                // Any type code outside 1 to 4 aborts before the statement runs, whichever caller
                // is building it.
                throw new SQLException("unhandled case id in 'insertIntoTable'");
        }
    }

    public boolean databaseExists(String db_name) throws SQLException {
        throw new SQLException("databaseExists() not implemented");
    }

    public int renameDatabase(String old_name, String new_name) throws SQLException {
        throw new SQLException("renameDatabase() not implemented");
    }

    public boolean tableExists(String table_name, String db_name) throws SQLException {
        throw new SQLException("tableExists() not implemented");
    }

    /**
     * Return an integer that is one greater than the maximum value for a specific field in a table
     *
     * @param aFieldName: name of field in which to search for an integer which is 1 greater than the cur. max value
     * @param aTableName: name of table in which to search for field aFieldName
     *
     * @return the integer one greater than the current maximum value, or 1 if none found
     * @throws SQLException
     */
    public int autoInc(String aFieldName, String aTableName) throws SQLException {
        // The table name is used as given, without fullTableName. On an empty table MAX yields one
        // row holding NULL, which getInt reads as 0, so the result is 1. A current maximum of 41
        // gives 42.
        String sql = "SELECT MAX( " + aFieldName + ") FROM " + aTableName;
        Statement stmt = this.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        boolean rv = rs.next();
        int new_val = rv ? rs.getInt(1) + 1 : 1;
        stmt.close();
        rs.close();
        return new_val;
    }

    /**
     * Gets full table name.
     *
     * @param table_name
     */
    public String fullTableName(String table_name) {
        // db_prefix is empty unless a subclass sets it, so names pass through unchanged by
        // default.
        return db_prefix + table_name;
    }

    /**
     * Each condition becomes "column op ?". Every later condition is preceded by its own and/or,
     * and the first condition's conjunction is ignored. Example: [AND a EQUALS, OR b GREATER]
     * gives "WHERE a = ? or b > ?". No parentheses are added, so SQL gives "and" precedence over
     * "or".
     */
    public CachedRowSet select(String aTable,
                               List<String> aColumns,
                               List<DbCondition> aWhereConditions,
                               String aSortColumn,
                               boolean aDistinct) throws SQLException {

        StringBuilder where = new StringBuilder();
        if (aWhereConditions != null && aWhereConditions.size() > 0) {
            where.append("WHERE ");
            boolean is_first = true;
            for (DbCondition condition : aWhereConditions) {
                if (!is_first) {
                    where.append(" ").append(condition.getConditionStr()).append(" ");
                }
                where.append(condition.getColumnName());
                where.append(" ").append(condition.getComparisonStr()).append(" ");
                where.append("?");
                is_first = false;
            }
        }

        // A null or empty column list selects all columns. DISTINCT is prepended to whichever
        // column text results.
        String columns = "*";
        if (aColumns != null && aColumns.size() > 0) {
            columns = String.join(",", aColumns);
        }
        if (aDistinct) {
            columns = "DISTINCT " + columns;
        }
        String order = "";
        // A null or empty sort column means no ORDER BY clause.
        if (aSortColumn != null && !aSortColumn.isEmpty()) {
            order = " ORDER by " + aSortColumn;
        }
        String sql = "SELECT {columns} FROM {table_name} {where} {order}";
        sql = sql.replace("{columns}", columns);
        sql = sql.replace("{table_name}", fullTableName(aTable));
        sql = sql.replace("{where}", where.toString());
        sql = sql.replace("{order}", order);

        LoggedPreparedStatement pStmt = this.prepareStatement(sql);
        // Placeholders are bound in list order from 1, matching the order they were appended to
        // the WHERE text.
        if (aWhereConditions != null && aWhereConditions.size() > 0) {
            int i = 1;
            for (DbCondition condition : aWhereConditions) {
                setValueInPreparedStatement(pStmt, condition.getTableValue(), i++);
            }
        }

        logger.debug(pStmt.getQueryString());

        ResultSet rs = pStmt.executeQuery();
        RowSetFactory factory = RowSetProvider.newFactory();
        CachedRowSet rowSet = factory.createCachedRowSet();
        // All matching rows are copied into memory, which lets the statement close before the rows
        // are returned.
        rowSet.populate(rs);
        rs.close();
        pStmt.close();
        return rowSet;
    }

    /**
     * @param aTable the table name to search through
     *
     * @return A RowSet object (which mimics a ResultSet object, but can exist cut off from the db connection that
     * generated it).
     */
    public CachedRowSet select(String aTable) throws SQLException {
        return this.select(aTable, null, null, null, false);
    }

    /**
     * @param aTable      the table name to search through
     * @param aSortColumn the column to sort returned values on
     *
     * @return A RowSet object (which mimics a ResultSet object, but can exist cut off from the db connection
     * that generated it).
     */
    public CachedRowSet select(String aTable, String aSortColumn) throws SQLException {
        return this.select(aTable, null, null, aSortColumn, false);
    }

    /**
     * @param aTable      the table name to search through
     * @param aColumns    a list of column names to do select over
     * @param aSortColumn the column to sort returned values on
     *
     * @return A RowSet object (which mimics a ResultSet object, but can exist cut off from the db connection
     * that generated it).
     */
    public CachedRowSet select(String aTable, List<String> aColumns, String aSortColumn) throws SQLException {
        return this.select(aTable, aColumns, null, aSortColumn, false);
    }

    /**
     * Performs a select statement of the form: 'SELECT COLUMNS from TABLE WHERE ...'.
     *
     * @param aTable      the table name to search through
     * @param aColumns    a list of column names to do select over
     * @param aWhereConds a list of conditions
     * @param aSortColumn the column to sort returned values on
     *
     * @return A RowSet object (which mimics a ResultSet object, but can exist cut off from the db connection
     * that generated it).
     */
    public CachedRowSet select(String aTable,
                               List<String> aColumns,
                               List<DbCondition> aWhereConds,
                               String aSortColumn) throws SQLException {
        return this.select(aTable, aColumns, aWhereConds, aSortColumn, false);
    }


    /**
     * Performs a select DISTINCT statement of the form: 'SELECT DISTINCT COLUMNS from TABLE WHERE ...'.
     *
     * @param aTable      the table name to search through
     * @param aColumns    a list of column names to do select over
     * @param aWhereConds a list of conditions
     *
     * @return A RowSet object (which mimics a ResultSet object, but can exist cut off from the db connection
     * that generated it).
     */
    public CachedRowSet distinct(String aTable, List<String> aColumns, List<DbCondition> aWhereConds)
            throws SQLException {
        // The empty sort column means the DISTINCT query has no ORDER BY.
        return this.select(aTable, aColumns, aWhereConds, "", true);
    }

    /**
     * Checks whether a row matching the conditions exists in the database
     *
     * @param aTable         the name of the table to search
     * @param aWhereConds    a list of conditions
     *
     * @return true if the row exists in the database and false if not
     *
     * @throws SQLException
     */
    public boolean existRow(String aTable, List<DbCondition> aWhereConds) throws SQLException {
        // Reads every matching row and column just to test for one. With null or empty conditions,
        // any row in the table counts.
        CachedRowSet rows = this.select(aTable, null, aWhereConds, null);
        return rows.size() > 0;
    }

    /**
     * Inserts a row into a specified table of the database
     *
     * @param aTableName     the name of the table to insert into
     * @param aValueList     the list of column names with their associated values to insert
     *
     * @throws SQLException
     */
    public void insert(String aTableName, List<DbTableValue> aValueList) throws SQLException {
        // Example: values cid and name give "INSERT INTO <table> (cid,name)  VALUES (?,?)". A null
        // or empty list leaves both parentheses empty.
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        if (aValueList != null) {
            String sep = "";
            for (DbTableValue value : aValueList) {
                columns.append(sep).append(value.getName());
                values.append(sep).append("?");
                sep = ",";
            }
        }
        String sql = "INSERT INTO {table_name} ({columns})  VALUES ({values})";
        sql = sql.replace("{table_name}", fullTableName(aTableName));
        sql = sql.replace("{columns}", columns);
        sql = sql.replace("{values}", values);
        LoggedPreparedStatement pStmt = this.prepareStatement(sql);
        if (aValueList != null && aValueList.size() > 0) {
            int i = 1;
            for (DbTableValue value : aValueList) {
                setValueInPreparedStatement(pStmt, value, i++);
            }
        }
        logger.debug(pStmt.getQueryString());

        pStmt.executeUpdate();
        pStmt.close();
    }

    /**
     * Deletes a row from a specified table of the database
     *
     * @param aTableName     the database table to perform the delete from
     * @param aWhereConds    a list of conditions
     */
    public int delete(String aTableName, List<DbCondition> aWhereConds) throws SQLException {
        // With null or empty conditions there is no WHERE clause, so every row is deleted. Returns
        // the number of rows removed.
        String fTableName = fullTableName(aTableName);
        StringBuilder where = new StringBuilder();
        if (aWhereConds != null && aWhereConds.size() > 0) {
            where.append("WHERE ");
            boolean is_first = true;
            for (DbCondition condition : aWhereConds) {
                if (!is_first) {
                    where.append(" ").append(condition.getConditionStr()).append(" ");
                }
                where.append(condition.getColumnName());
                where.append(" ").append(condition.getComparisonStr()).append(" ");
                where.append("?");
                is_first = false;
            }
        }

        String sql = "DELETE FROM {table_name} {WHERE}";
        sql = sql.replace("{table_name}", fTableName);
        sql = sql.replace("{WHERE}", where);

        LoggedPreparedStatement pStmt = this.prepareStatement(sql);

        if (aWhereConds != null && aWhereConds.size() > 0) {
            int i = 1;
            for (DbCondition condition : aWhereConds) {
                setValueInPreparedStatement(pStmt, condition.getTableValue(), i++);
            }
        }

        logger.debug(pStmt.getQueryString());
        int count = pStmt.executeUpdate();
        pStmt.close();

        return count;
    }

    /**
     * Deletes all rows from a table
     *
     * @param aTableName      the table to delete from
     */
    public void delete(String aTableName) throws SQLException {
        // Relies on the null-conditions case above to empty the whole table.
        this.delete(aTableName, null);
    }

    /**
     * Update a row or rows in the database.
     *
     * @param aTableName      the name of the table to be updated
     * @param aWhereConds     a list of conditions
     * @param aValueList      column names and new values to set them to
     */
    public void update(String aTableName, List<DbCondition> aWhereConds,
                       List<DbTableValue> aValueList)
            throws SQLException {
        // Example: values x and y give "SET x=?,y=?".
        StringBuilder columns = new StringBuilder();

        if (aValueList != null) {
            String sep = "";
            for (DbTableValue value : aValueList) {
                columns.append(sep).append(value.getName()).append("=?");
                sep = ",";
            }
        }

        StringBuilder where = new StringBuilder();
        // With null or empty conditions there is no WHERE clause, so every row is updated.
        if (aWhereConds != null && aWhereConds.size() > 0) {
            where.append("WHERE ");
            boolean is_first = true;
            for (DbCondition condition : aWhereConds) {
                if (!is_first) {
                    where.append(" ").append(condition.getConditionStr()).append(" ");
                }
                where.append(condition.getColumnName());
                where.append(" ").append(condition.getComparisonStr()).append(" ");
                where.append("?");
                is_first = false;
            }
        }

        String sql = "UPDATE {table_name} SET {columns} {where}";
        sql = sql.replace("{table_name}", fullTableName(aTableName));
        sql = sql.replace("{columns}", columns);
        sql = sql.replace("{where}", where);

        LoggedPreparedStatement pStmt = this.prepareStatement(sql);

        // SET placeholders are bound first, then WHERE placeholders, sharing one counter. With two
        // values and one condition, positions 1 and 2 fill SET and position 3 fills WHERE.
        // Swapping the two loops would bind values to the wrong placeholders.
        int i = 1;
        if (aValueList != null && aValueList.size() > 0) {
            for (DbTableValue value : aValueList) {
                setValueInPreparedStatement(pStmt, value, i++);
            }
        }

        if (aWhereConds != null && aWhereConds.size() > 0) {
            for (DbCondition condition : aWhereConds) {
                setValueInPreparedStatement(pStmt, condition.getTableValue(), i++);
            }
        }

        logger.debug(pStmt.getQueryString());

        pStmt.executeUpdate();
        pStmt.close();
    }

    /**
     * Updates a row in the database if it exists, otherwise, inserts a new row.
     *
     * @param aTableName      the table in which to perform the upsert
     * @param aWhereConds     the list of conditions to be met in the update (won't
     *                        be executed at all if no row meets these)
     * @param aValueList      the column names and new values to set upon update (or use if insert is called)
     */
    public void insertOrUpdate(String aTableName, List<DbCondition> aWhereConds,
                               List<DbTableValue> aValueList)
            throws SQLException {
        // The insert branch uses only aValueList. The condition columns must also appear in it, or
        // the new row will not match the same conditions later. With no conditions, any existing
        // row sends the call to an update of all rows.
        if (this.existRow(aTableName, aWhereConds)) {
            this.update(aTableName, aWhereConds, aValueList);
        } else {
            this.insert(aTableName, aValueList);
        }
    }

    protected void connect() throws SQLException {
        throw new SQLException("connect() not implemented");
    }

    /**
     * The instance is registered and given its id only after getConnection succeeds. On failure
     * the new exception carries the URL and the driver's message and keeps the original as its
     * cause.
     */
    protected void connect(String aConnectionURL, String aUser, String aPassword) throws SQLException {
        try {
            logger.debug("Connecting to " + aConnectionURL);
            connection = DriverManager.getConnection(aConnectionURL, aUser, aPassword);
            connections.add(this);
            conn_id = connections.size();
            logger.info("Connected to " + aConnectionURL + ".");
        } catch (SQLException e) {
            throw new SQLException(String.format("Failed to connect to %s.\nCAUSE: %s", aConnectionURL, e.getMessage()), e);
        }
    }
}
