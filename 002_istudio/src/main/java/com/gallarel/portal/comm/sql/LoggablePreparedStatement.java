/*
 * Wraps a driver PreparedStatement and mirrors every parameter setter into a map keyed by
 * parameter index. QueryHelper binds through it and then calls getQueryString to log the statement
 * with its values spliced in. Each setter calls the driver first, so a value the driver rejects
 * with SQLException is never recorded. Executing or batching leaves the map untouched, so the log
 * shows the last values bound. All other methods forward to the driver statement without touching
 * the map.
 */
package com.gallarel.portal.comm.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A PreparedStatement of the connection that remembers the values bound to it, so that
 * getQueryString can show the statement with its values for the log. Every other call goes to the
 * driver's statement unchanged.
 */
public class LoggablePreparedStatement implements PreparedStatement {

    /**
     * The driver's statement, created in the constructor and closed by close. The connection stays
     * owned by the caller.
     */
    private final PreparedStatement stmt;
    /**
     * The SQL exactly as prepared. getQueryString scans this text, so later execute(String) calls
     * don't change what is logged.
     */
    private final String sql;
    /**
     * Keys are 1-based JDBC parameter indexes. A key mapped to null and an absent key both print
     * NULL, and rebinding an index overwrites the earlier value.
     */
    private final Map<Integer, Object> values = new HashMap<Integer, Object>();

    /**
     * A failure of prepareStatement propagates from here, so no wrapper exists for SQL the driver
     * refuses to prepare.
     */
    public LoggablePreparedStatement(Connection conn, String sql) throws SQLException {
        this.stmt = conn.prepareStatement(sql);
        this.sql = sql;
    }


    /**
     * The SQL with each "?" outside quotes replaced by its bound value: text in single quotes,
     * numbers and booleans as they are, NULL for null or unbound, "[stream]" for streams and LOBs.
     */
    public String getQueryString() {
        StringBuilder sb = new StringBuilder();
        // index counts only replaced markers and starts at 1 like JDBC, so the n-th unquoted '?'
        // shows value n.
        int index = 1;
        boolean quoted = false;

        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Each single quote flips the state, so a doubled '' inside a literal flips twice and
            // leaves it unchanged. In a = 'it''s?' AND b = ?, only the last marker is replaced.
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted) {
                // With index 1 bound to 5 and index 2 never bound, x = ? AND y = ? is logged as x
                // = 5 AND y = NULL.
                sb.append(format(values.get(index++)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    private String format(Object value) {
        if (value == null) {
            return "NULL";
        }
        // Number covers Integer, Long, Short, Byte, Double, Float and BigDecimal, all printed by
        // toString. A BigDecimal 1E+3 prints as 1E+3, and a double 1e10 prints as 1.0E10.
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        // These types print as a marker rather than the object identity their toString would give.
        if (value instanceof InputStream || value instanceof Reader || value instanceof Blob
                || value instanceof Clob || value instanceof byte[]) {
            return "[stream]";
        }
        // Everything else, including dates, times, URLs and Arrays, prints quoted with its
        // toString. Inner quotes are doubled, so it's becomes 'it''s'.
        return "'" + value.toString().replace("'", "''") + "'";
    }


    /**
     * Also forgets the recorded values, so a reused statement does not log values from its
     * previous binding.
     */
    public void clearParameters() throws SQLException {
        stmt.clearParameters();
        values.clear();
    }


    /**
     * Records an explicit null entry, printed as NULL exactly like an index that was never bound.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        stmt.setNull(parameterIndex, sqlType);
        values.put(parameterIndex, null);
    }


    /**
     * The type name reaches only the driver; the log still shows NULL.
     */
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        stmt.setNull(parameterIndex, sqlType, typeName);
        values.put(parameterIndex, null);
    }


    /**
     * A java.sql.Array is not one of the stream types, so it is logged quoted through its
     * toString.
     */
    public void setArray(int parameterIndex, Array x) throws SQLException {
        stmt.setArray(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * The stream reference itself is stored, not its contents, and it is logged as [stream].
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        stmt.setAsciiStream(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * The length reaches only the driver; the log marker is the same with or without it.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        stmt.setAsciiStream(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    /**
     * Same as the int-length form: only the driver sees the long length.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        stmt.setAsciiStream(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    /**
     * Logged unquoted as a Number. A null BigDecimal is recorded as null and prints NULL.
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        stmt.setBigDecimal(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * Logged as [stream]; only the reference is kept in the map.
     */
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        stmt.setBinaryStream(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        stmt.setBinaryStream(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        stmt.setBinaryStream(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    /**
     * An InputStream passed as a BLOB matches the InputStream check and is logged as [stream].
     */
    public void setBlob(int parameterIndex, InputStream x) throws SQLException {
        stmt.setBlob(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
        stmt.setBlob(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    /**
     * A Blob object matches the Blob check and prints [stream].
     */
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        stmt.setBlob(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * Autoboxed to Boolean and printed bare as true or false.
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        stmt.setBoolean(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * Boxed to Byte, which is a Number, so it prints unquoted, e.g. 7.
     */
    public void setByte(int parameterIndex, byte x) throws SQLException {
        stmt.setByte(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * A byte[] prints [stream] instead of its array identity.
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        stmt.setBytes(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * Logged as [stream] through the Reader check.
     */
    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
        stmt.setCharacterStream(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * QueryHelper.setValue uses this form for StringBuffer values and passes the text length, so
     * such CLOB text shows only as [stream] in the debug log.
     */
    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
        stmt.setCharacterStream(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        stmt.setCharacterStream(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    /**
     * A Reader matches the Reader check and is logged as [stream].
     */
    public void setClob(int parameterIndex, Reader x) throws SQLException {
        stmt.setClob(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
        stmt.setClob(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    /**
     * A Clob object matches the Clob check and prints [stream].
     */
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        stmt.setClob(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * java.sql.Date is not a Number, so it prints quoted in its toString form.
     */
    public void setDate(int parameterIndex, Date x) throws SQLException {
        stmt.setDate(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * The Calendar affects only the driver's conversion; the log shows the Date as given.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        stmt.setDate(parameterIndex, x, cal);
        values.put(parameterIndex, x);
    }


    /**
     * A boxed Double prints through Double.toString, so large values use exponent form, e.g.
     * 1.0E10.
     */
    public void setDouble(int parameterIndex, double x) throws SQLException {
        stmt.setDouble(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    public void setFloat(int parameterIndex, float x) throws SQLException {
        stmt.setFloat(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * QueryHelper uses this for Integer values; the value prints unquoted.
     */
    public void setInt(int parameterIndex, int x) throws SQLException {
        stmt.setInt(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * QueryHelper uses this for Long values; the value prints unquoted.
     */
    public void setLong(int parameterIndex, long x) throws SQLException {
        stmt.setLong(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
        stmt.setNCharacterStream(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        stmt.setNCharacterStream(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    /**
     * NClob extends Clob, so every NClob setter logs [stream].
     */
    public void setNClob(int parameterIndex, Reader x) throws SQLException {
        stmt.setNClob(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
        stmt.setNClob(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    public void setNClob(int parameterIndex, NClob x) throws SQLException {
        stmt.setNClob(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * Logged like setString: quoted, with inner quotes doubled.
     */
    public void setNString(int parameterIndex, String x) throws SQLException {
        stmt.setNString(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * The log form follows the runtime class: an Integer prints bare, a String quoted and a Reader
     * as [stream].
     */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        stmt.setObject(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * targetSqlType is not consulted for logging, so a String that the driver converts to a number
     * still prints quoted.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        stmt.setObject(parameterIndex, x, targetSqlType);
        values.put(parameterIndex, x);
    }


    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        stmt.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
        values.put(parameterIndex, x);
    }


    /**
     * A Ref has no special case and is logged quoted through its toString.
     */
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        stmt.setRef(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        stmt.setRowId(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * SQLXML is not among the stream checks, so its toString is logged in quotes.
     */
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
        stmt.setSQLXML(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * A boxed Short is a Number and prints unquoted.
     */
    public void setShort(int parameterIndex, short x) throws SQLException {
        stmt.setShort(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * QueryHelper uses this for text values. A null String is recorded as null and prints NULL.
     */
    public void setString(int parameterIndex, String x) throws SQLException {
        stmt.setString(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * A Time prints quoted in its toString form; the Calendar form below logs the same way.
     */
    public void setTime(int parameterIndex, Time x) throws SQLException {
        stmt.setTime(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        stmt.setTime(parameterIndex, x, cal);
        values.put(parameterIndex, x);
    }


    /**
     * Printed quoted through Timestamp.toString, which keeps fractional seconds, unlike
     * QueryHelper.getValue's format.
     */
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        stmt.setTimestamp(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        stmt.setTimestamp(parameterIndex, x, cal);
        values.put(parameterIndex, x);
    }


    /**
     * A URL is logged quoted through its toString.
     */
    public void setURL(int parameterIndex, URL x) throws SQLException {
        stmt.setURL(parameterIndex, x);
        values.put(parameterIndex, x);
    }


    /**
     * Deprecated in JDBC and forwarded as is; the stream is logged as [stream].
     */
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        stmt.setUnicodeStream(parameterIndex, x, length);
        values.put(parameterIndex, x);
    }


    /**
     * Recorded values stay after execution, matching JDBC, where parameters persist until they are
     * cleared.
     */
    public boolean execute() throws SQLException {
        return stmt.execute();
    }


    /**
     * QueryHelper.excute_update calls this after logging getQueryString.
     */
    public int executeUpdate() throws SQLException {
        return stmt.executeUpdate();
    }


    public ParameterMetaData getParameterMetaData() throws SQLException {
        return stmt.getParameterMetaData();
    }


    /**
     * The ResultSet comes straight from the driver, and the caller closes it.
     */
    public ResultSet executeQuery() throws SQLException {
        return stmt.executeQuery();
    }


    public ResultSetMetaData getMetaData() throws SQLException {
        return stmt.getMetaData();
    }


    /**
     * Queues the current values in the driver only. The map is not copied, so after several rows
     * getQueryString shows just the latest one.
     */
    public void addBatch() throws SQLException {
        stmt.addBatch();
    }


    /**
     * Runs the given text on the driver statement; getQueryString still formats the SQL passed to
     * the constructor.
     */
    public boolean execute(String sql) throws SQLException {
        return stmt.execute(sql);
    }


    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        return stmt.execute(sql, autoGeneratedKeys);
    }


    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return stmt.execute(sql, columnIndexes);
    }


    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return stmt.execute(sql, columnNames);
    }


    public int executeUpdate(String sql) throws SQLException {
        return stmt.executeUpdate(sql);
    }


    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return stmt.executeUpdate(sql, autoGeneratedKeys);
    }


    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return stmt.executeUpdate(sql, columnIndexes);
    }


    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return stmt.executeUpdate(sql, columnNames);
    }


    public ResultSet executeQuery(String sql) throws SQLException {
        return stmt.executeQuery(sql);
    }


    public void addBatch(String sql) throws SQLException {
        stmt.addBatch(sql);
    }


    /**
     * Nothing here resets the recorded values after the batch runs.
     */
    public int[] executeBatch() throws SQLException {
        return stmt.executeBatch();
    }


    /**
     * Clears queued rows in the driver only; recorded values stay until clearParameters.
     */
    public void clearBatch() throws SQLException {
        stmt.clearBatch();
    }


    public boolean getMoreResults() throws SQLException {
        return stmt.getMoreResults();
    }


    public boolean getMoreResults(int current) throws SQLException {
        return stmt.getMoreResults(current);
    }


    public ResultSet getResultSet() throws SQLException {
        return stmt.getResultSet();
    }


    public int getUpdateCount() throws SQLException {
        return stmt.getUpdateCount();
    }


    public ResultSet getGeneratedKeys() throws SQLException {
        return stmt.getGeneratedKeys();
    }


    /**
     * Returns whatever connection the driver statement reports; the constructor's connection is
     * not kept here.
     */
    public Connection getConnection() throws SQLException {
        return stmt.getConnection();
    }


    public void cancel() throws SQLException {
        stmt.cancel();
    }


    /**
     * Closes only the driver statement. The constructor's connection stays open, and
     * getQueryString still works afterwards.
     */
    public void close() throws SQLException {
        stmt.close();
    }


    public boolean isClosed() throws SQLException {
        return stmt.isClosed();
    }


    public void closeOnCompletion() throws SQLException {
        stmt.closeOnCompletion();
    }


    public boolean isCloseOnCompletion() throws SQLException {
        return stmt.isCloseOnCompletion();
    }


    public SQLWarning getWarnings() throws SQLException {
        return stmt.getWarnings();
    }


    public void clearWarnings() throws SQLException {
        stmt.clearWarnings();
    }


    public void setCursorName(String name) throws SQLException {
        stmt.setCursorName(name);
    }


    public void setEscapeProcessing(boolean enable) throws SQLException {
        stmt.setEscapeProcessing(enable);
    }


    public int getFetchDirection() throws SQLException {
        return stmt.getFetchDirection();
    }


    public void setFetchDirection(int direction) throws SQLException {
        stmt.setFetchDirection(direction);
    }


    public int getFetchSize() throws SQLException {
        return stmt.getFetchSize();
    }


    public void setFetchSize(int rows) throws SQLException {
        stmt.setFetchSize(rows);
    }


    public int getMaxFieldSize() throws SQLException {
        return stmt.getMaxFieldSize();
    }


    public void setMaxFieldSize(int max) throws SQLException {
        stmt.setMaxFieldSize(max);
    }


    public int getMaxRows() throws SQLException {
        return stmt.getMaxRows();
    }


    public void setMaxRows(int max) throws SQLException {
        stmt.setMaxRows(max);
    }


    public int getQueryTimeout() throws SQLException {
        return stmt.getQueryTimeout();
    }


    public void setQueryTimeout(int seconds) throws SQLException {
        stmt.setQueryTimeout(seconds);
    }


    public boolean isPoolable() throws SQLException {
        return stmt.isPoolable();
    }


    public void setPoolable(boolean poolable) throws SQLException {
        stmt.setPoolable(poolable);
    }


    public int getResultSetConcurrency() throws SQLException {
        return stmt.getResultSetConcurrency();
    }


    public int getResultSetHoldability() throws SQLException {
        return stmt.getResultSetHoldability();
    }


    public int getResultSetType() throws SQLException {
        return stmt.getResultSetType();
    }


    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return stmt.isWrapperFor(iface);
    }


    /**
     * Unwrapping is answered by the driver statement, so it reaches the driver's classes behind
     * this wrapper.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return stmt.unwrap(iface);
    }
}
