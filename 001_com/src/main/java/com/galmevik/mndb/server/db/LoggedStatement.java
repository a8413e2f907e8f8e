/*
 * Wraps a driver statement and forwards every call to it. Only the calls that take SQL text
 * (execute, executeQuery, executeUpdate and addBatch) first pass that text to log.
 * LoggedPreparedStatement builds on the protected constructor and on log to add its bound values.
 */
package com.galmevik.mndb.server.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.apache.logging.log4j.Logger;

/**
 * A JDBC Statement that writes the SQL of every statement it executes to the logger it is given
 * (Db hands it the "audit" logger) and passes all calls on to the driver's statement.
 */
public class LoggedStatement implements Statement {

	/**
	 * Protected so that LoggedPreparedStatement can reach the prepared statement it passed in.
	 */
	protected final Statement stmt;
	protected final Logger logger;

	/**
	 * Creates a fresh plain statement from the connection; closing this wrapper closes it.
	 */
	public LoggedStatement(Connection connection, Logger logger) throws SQLException {
		this(connection.createStatement(), logger);
	}

	/**
	 * Wraps a statement the caller has already made, which may be a prepared one.
	 */
	protected LoggedStatement(Statement statement, Logger logger) {
		this.stmt = statement;
		this.logger = logger;
	}

	/** Writes one executed SQL text to the log. */
	protected void log(String sql) {
		// Writes at info level, so the level set on the given logger decides whether anything
		// appears; LoggedPreparedStatement passes its filled-in SQL here.
		logger.info(sql);
	}

	/**
	 * Batch text is logged when it is added, not when executeBatch runs.
	 */
	@Override public void addBatch(String a) throws SQLException { log(a); stmt.addBatch(a); }
	/**
	 * cancel passes straight on and is not logged.
	 */
	@Override public void cancel() throws SQLException { stmt.cancel(); }
	@Override public void clearBatch() throws SQLException { stmt.clearBatch(); }
	@Override public void clearWarnings() throws SQLException { stmt.clearWarnings(); }
	/**
	 * Closes the driver statement, and with it any result set that statement produced.
	 */
	@Override public void close() throws SQLException { stmt.close(); }
	@Override public void closeOnCompletion() throws SQLException { stmt.closeOnCompletion(); }
	/**
	 * The text is logged before the driver runs it, so SQL that fails is logged too; the
	 * key-column arguments are not logged.
	 */
	@Override public boolean execute(String a, int[] b) throws SQLException { log(a); return stmt.execute(a, b); }
	@Override public boolean execute(String a, String[] b) throws SQLException { log(a); return stmt.execute(a, b); }
	@Override public boolean execute(String a, int b) throws SQLException { log(a); return stmt.execute(a, b); }
	@Override public boolean execute(String a) throws SQLException { log(a); return stmt.execute(a); }
	/**
	 * Logs nothing, because addBatch has already logged each batched statement.
	 */
	@Override public int[] executeBatch() throws SQLException { return stmt.executeBatch(); }
	@Override public ResultSet executeQuery(String a) throws SQLException { log(a); return stmt.executeQuery(a); }
	@Override public int executeUpdate(String a, int[] b) throws SQLException { log(a); return stmt.executeUpdate(a, b); }
	@Override public int executeUpdate(String a, String[] b) throws SQLException { log(a); return stmt.executeUpdate(a, b); }
	@Override public int executeUpdate(String a, int b) throws SQLException { log(a); return stmt.executeUpdate(a, b); }
	@Override public int executeUpdate(String a) throws SQLException { log(a); return stmt.executeUpdate(a); }
	/**
	 * Returns whatever connection the driver's statement reports.
	 */
	@Override public Connection getConnection() throws SQLException { return stmt.getConnection(); }
	@Override public int getFetchDirection() throws SQLException { return stmt.getFetchDirection(); }
	@Override public int getFetchSize() throws SQLException { return stmt.getFetchSize(); }
	@Override public ResultSet getGeneratedKeys() throws SQLException { return stmt.getGeneratedKeys(); }
	@Override public int getMaxFieldSize() throws SQLException { return stmt.getMaxFieldSize(); }
	@Override public int getMaxRows() throws SQLException { return stmt.getMaxRows(); }
	/**
	 * Result and update-count calls pass straight through and log nothing.
	 */
	@Override public boolean getMoreResults() throws SQLException { return stmt.getMoreResults(); }
	@Override public boolean getMoreResults(int a) throws SQLException { return stmt.getMoreResults(a); }
	@Override public int getQueryTimeout() throws SQLException { return stmt.getQueryTimeout(); }
	@Override public ResultSet getResultSet() throws SQLException { return stmt.getResultSet(); }
	@Override public int getResultSetConcurrency() throws SQLException { return stmt.getResultSetConcurrency(); }
	@Override public int getResultSetHoldability() throws SQLException { return stmt.getResultSetHoldability(); }
	@Override public int getResultSetType() throws SQLException { return stmt.getResultSetType(); }
	@Override public int getUpdateCount() throws SQLException { return stmt.getUpdateCount(); }
	@Override public SQLWarning getWarnings() throws SQLException { return stmt.getWarnings(); }
	@Override public boolean isCloseOnCompletion() throws SQLException { return stmt.isCloseOnCompletion(); }
	@Override public boolean isClosed() throws SQLException { return stmt.isClosed(); }
	@Override public boolean isPoolable() throws SQLException { return stmt.isPoolable(); }
	/**
	 * Wrapper queries go to the driver's statement, so they answer for that statement and not for
	 * this class.
	 */
	@Override public boolean isWrapperFor(Class<?> a) throws SQLException { return stmt.isWrapperFor(a); }
	/**
	 * Settings such as cursor name, fetch size, max rows and timeout are set on the driver
	 * statement and are not logged.
	 */
	@Override public void setCursorName(String a) throws SQLException { stmt.setCursorName(a); }
	@Override public void setEscapeProcessing(boolean a) throws SQLException { stmt.setEscapeProcessing(a); }
	@Override public void setFetchDirection(int a) throws SQLException { stmt.setFetchDirection(a); }
	@Override public void setFetchSize(int a) throws SQLException { stmt.setFetchSize(a); }
	@Override public void setMaxFieldSize(int a) throws SQLException { stmt.setMaxFieldSize(a); }
	@Override public void setMaxRows(int a) throws SQLException { stmt.setMaxRows(a); }
	@Override public void setPoolable(boolean a) throws SQLException { stmt.setPoolable(a); }
	@Override public void setQueryTimeout(int a) throws SQLException { stmt.setQueryTimeout(a); }
	@Override public <T> T unwrap(Class<T> a) throws SQLException { return stmt.unwrap(a); }
}
