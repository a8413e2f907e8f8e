/*
 * Every setter records a printable form of its value in a map keyed by parameter index, then hands
 * the call to the driver. Each execute or addBatch first logs the SQL rebuilt from that map, so
 * the log shows the values sent. Values stay in the map until they are overwritten or
 * clearParameters empties it. The String-taking execute methods come from LoggedStatement and log
 * the given text unchanged.
 */
package com.galmevik.mndb.server.db;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Array;
import java.sql.Blob;
import java.util.Calendar;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

/**
 * A JDBC PreparedStatement that keeps the values bound to its placeholders, writes the SQL with
 * those values (getQueryString) to the logger on every execution, and passes all calls on to the
 * driver's prepared statement.
 */
public class LoggedPreparedStatement extends LoggedStatement implements PreparedStatement {

	/**
	 * The same object as the inherited stmt, kept with the prepared-statement type so the setters
	 * need no cast.
	 */
	private final PreparedStatement pstmt;
	/**
	 * Kept only for getQueryString.
	 */
	private final String sql;
	/**
	 * Rendered value text by 1-based parameter index, as written by bind.
	 */
	private final Map<Integer, String> values = new TreeMap<>();

	public LoggedPreparedStatement(Connection connection, Logger logger, String sql) throws SQLException {
		// Prepares through the connection and hands the prepared statement to LoggedStatement's
		// protected constructor, so both classes share one driver object.
		super(connection.prepareStatement(sql), logger);
		this.pstmt = (PreparedStatement) stmt;
		this.sql = sql;
	}

	/**
	 * The SQL text with each '?' replaced by the value bound to it: text and dates in quotes,
	 * binary data as its length, unbound placeholders left as '?'.
	 */
	public String getQueryString() {
		// Builds the text character by character, so the SQL is left unchanged between
		// placeholders.
		StringBuilder buf = new StringBuilder();
		int index = 0;
		// Every '?' character counts as the next placeholder, wherever it stands in the text.
		for (char c : sql.toCharArray()) {
			// The ++index sits after the &&, so it only advances on a '?'. For example, "WHERE A=?
			// AND B=?" with only parameter 1 bound to 'x' gives "WHERE A='x' AND B=?".
			if (c == '?' && values.containsKey(++index)) {
				buf.append(values.get(index));
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Chooses the text by the value's runtime type. Primitive setters arrive boxed, so int 5
	 * becomes 5 and true becomes true, without quotes.
	 */
	private void bind(int index, Object value) {
		String text;
		if (value == null) {
			text = "NULL";
		} else if (value instanceof Number || value instanceof Boolean) {
			text = value.toString();
		} else if (value instanceof byte[]) {
			text = "<" + ((byte[]) value).length + " bytes>";
		} else if (value instanceof InputStream || value instanceof Reader || value instanceof Blob || value instanceof Clob) {
			text = "<stream>";
		} else {
			// Everything else, such as String, Date, Timestamp, URL or Array, is quoted by its
			// toString with inner quotes doubled: O'Hara becomes 'O''Hara'.
			text = "'" + value.toString().replace("'", "''") + "'";
		}
		values.put(index, text);
	}

	/**
	 * Logs once per parameter set as it is added; the later executeBatch logs nothing.
	 */
	@Override public void addBatch() throws SQLException { log(getQueryString()); pstmt.addBatch(); }
	/**
	 * Emptying the map makes later logs show '?' again for every placeholder until new values are
	 * bound.
	 */
	@Override public void clearParameters() throws SQLException { values.clear(); pstmt.clearParameters(); }
	/**
	 * Each execute logs before calling the driver, so a statement that fails is still in the log.
	 */
	@Override public boolean execute() throws SQLException { log(getQueryString()); return pstmt.execute(); }
	@Override public ResultSet executeQuery() throws SQLException { log(getQueryString()); return pstmt.executeQuery(); }
	@Override public int executeUpdate() throws SQLException { log(getQueryString()); return pstmt.executeUpdate(); }
	/**
	 * Metadata calls pass straight through and log nothing.
	 */
	@Override public ResultSetMetaData getMetaData() throws SQLException { return pstmt.getMetaData(); }
	@Override public ParameterMetaData getParameterMetaData() throws SQLException { return pstmt.getParameterMetaData(); }
	/**
	 * Every setter records the value before delegating, so the map holds it even when the driver
	 * then throws.
	 */
	@Override public void setArray(int a, Array b) throws SQLException { bind(a, b); pstmt.setArray(a, b); }
	@Override public void setAsciiStream(int a, InputStream b, int c) throws SQLException { bind(a, b); pstmt.setAsciiStream(a, b, c); }
	@Override public void setAsciiStream(int a, InputStream b, long c) throws SQLException { bind(a, b); pstmt.setAsciiStream(a, b, c); }
	@Override public void setAsciiStream(int a, InputStream b) throws SQLException { bind(a, b); pstmt.setAsciiStream(a, b); }
	@Override public void setBigDecimal(int a, java.math.BigDecimal b) throws SQLException { bind(a, b); pstmt.setBigDecimal(a, b); }
	@Override public void setBinaryStream(int a, InputStream b, int c) throws SQLException { bind(a, b); pstmt.setBinaryStream(a, b, c); }
	@Override public void setBinaryStream(int a, InputStream b, long c) throws SQLException { bind(a, b); pstmt.setBinaryStream(a, b, c); }
	@Override public void setBinaryStream(int a, InputStream b) throws SQLException { bind(a, b); pstmt.setBinaryStream(a, b); }
	@Override public void setBlob(int a, InputStream b, long c) throws SQLException { bind(a, b); pstmt.setBlob(a, b, c); }
	@Override public void setBlob(int a, InputStream b) throws SQLException { bind(a, b); pstmt.setBlob(a, b); }
	@Override public void setBlob(int a, Blob b) throws SQLException { bind(a, b); pstmt.setBlob(a, b); }
	@Override public void setBoolean(int a, boolean b) throws SQLException { bind(a, b); pstmt.setBoolean(a, b); }
	@Override public void setByte(int a, byte b) throws SQLException { bind(a, b); pstmt.setByte(a, b); }
	@Override public void setBytes(int a, byte[] b) throws SQLException { bind(a, b); pstmt.setBytes(a, b); }
	@Override public void setCharacterStream(int a, Reader b, int c) throws SQLException { bind(a, b); pstmt.setCharacterStream(a, b, c); }
	@Override public void setCharacterStream(int a, Reader b, long c) throws SQLException { bind(a, b); pstmt.setCharacterStream(a, b, c); }
	@Override public void setCharacterStream(int a, Reader b) throws SQLException { bind(a, b); pstmt.setCharacterStream(a, b); }
	@Override public void setClob(int a, Reader b, long c) throws SQLException { bind(a, b); pstmt.setClob(a, b, c); }
	@Override public void setClob(int a, Reader b) throws SQLException { bind(a, b); pstmt.setClob(a, b); }
	@Override public void setClob(int a, Clob b) throws SQLException { bind(a, b); pstmt.setClob(a, b); }
	@Override public void setDate(int a, Date b, Calendar c) throws SQLException { bind(a, b); pstmt.setDate(a, b, c); }
	@Override public void setDate(int a, Date b) throws SQLException { bind(a, b); pstmt.setDate(a, b); }
	@Override public void setDouble(int a, double b) throws SQLException { bind(a, b); pstmt.setDouble(a, b); }
	@Override public void setFloat(int a, float b) throws SQLException { bind(a, b); pstmt.setFloat(a, b); }
	@Override public void setInt(int a, int b) throws SQLException { bind(a, b); pstmt.setInt(a, b); }
	@Override public void setLong(int a, long b) throws SQLException { bind(a, b); pstmt.setLong(a, b); }
	@Override public void setNCharacterStream(int a, Reader b, long c) throws SQLException { bind(a, b); pstmt.setNCharacterStream(a, b, c); }
	@Override public void setNCharacterStream(int a, Reader b) throws SQLException { bind(a, b); pstmt.setNCharacterStream(a, b); }
	@Override public void setNClob(int a, Reader b, long c) throws SQLException { bind(a, b); pstmt.setNClob(a, b, c); }
	@Override public void setNClob(int a, Reader b) throws SQLException { bind(a, b); pstmt.setNClob(a, b); }
	@Override public void setNClob(int a, NClob b) throws SQLException { bind(a, b); pstmt.setNClob(a, b); }
	@Override public void setNString(int a, String b) throws SQLException { bind(a, b); pstmt.setNString(a, b); }
	/**
	 * Both setNull forms record NULL, whatever SQL type is given.
	 */
	@Override public void setNull(int a, int b, String c) throws SQLException { bind(a, null); pstmt.setNull(a, b, c); }
	@Override public void setNull(int a, int b) throws SQLException { bind(a, null); pstmt.setNull(a, b); }
	@Override public void setObject(int a, Object b, int c, int d) throws SQLException { bind(a, b); pstmt.setObject(a, b, c, d); }
	@Override public void setObject(int a, Object b, int c) throws SQLException { bind(a, b); pstmt.setObject(a, b, c); }
	/**
	 * setObject renders by the object's own type, not by the target SQL type given in the
	 * overloads.
	 */
	@Override public void setObject(int a, Object b) throws SQLException { bind(a, b); pstmt.setObject(a, b); }
	@Override public void setRef(int a, Ref b) throws SQLException { bind(a, b); pstmt.setRef(a, b); }
	@Override public void setRowId(int a, RowId b) throws SQLException { bind(a, b); pstmt.setRowId(a, b); }
	@Override public void setSQLXML(int a, SQLXML b) throws SQLException { bind(a, b); pstmt.setSQLXML(a, b); }
	@Override public void setShort(int a, short b) throws SQLException { bind(a, b); pstmt.setShort(a, b); }
	@Override public void setString(int a, String b) throws SQLException { bind(a, b); pstmt.setString(a, b); }
	@Override public void setTime(int a, Time b, Calendar c) throws SQLException { bind(a, b); pstmt.setTime(a, b, c); }
	@Override public void setTime(int a, Time b) throws SQLException { bind(a, b); pstmt.setTime(a, b); }
	@Override public void setTimestamp(int a, Timestamp b, Calendar c) throws SQLException { bind(a, b); pstmt.setTimestamp(a, b, c); }
	@Override public void setTimestamp(int a, Timestamp b) throws SQLException { bind(a, b); pstmt.setTimestamp(a, b); }
	@Override public void setURL(int a, java.net.URL b) throws SQLException { bind(a, b); pstmt.setURL(a, b); }
	/**
	 * The deprecated Unicode stream setter is recorded like the other streams.
	 */
	@Override public void setUnicodeStream(int a, InputStream b, int c) throws SQLException { bind(a, b); pstmt.setUnicodeStream(a, b, c); }
}
