/*
 * Turns a query id plus a DataBean into a JDBC call. readQueryXmlFile finds and caches the SQL
 * text, generateSql widens each IN-list marker, setParameter binds the values in the same order,
 * and excute_select or excute_update runs the statement through a LoggablePreparedStatement so the
 * bound form can be logged. generateSql and setParameter must get the same DataBean, because the
 * count of '?' the first writes equals the count of indexes the second fills.
 */
package com.gallarel.portal.comm.sql;

import com.gallarel.common.jco.Generator;
import com.gallarel.olap.data.LogManager;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.sqlmap.QueryXmlParser;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs SQL-map queries on the repository database. Query id "/a/b/c" is entry "c" of the class-path
 * resource com/gallarel/portal/comm/sqlmap/a/b.xml (format: see QueryXmlParser). Each call opens
 * its own repository connection, runs in auto-commit and closes it. A failing statement is logged
 * and gives an empty list, null or 0 instead of an exception.
 */
@SuppressWarnings("rawtypes")
public class QueryHelper {

    /**
     * Joined directly with the id's directory part, which begins with '/', so no separator is
     * added here.
     */
    private static final String SQLMAP_ROOT = "com/gallarel/portal/comm/sqlmap";

    /** Parsed SQL-map files by resource path; a missing file is kept as an empty map. */
    private static final Map<String, Map<String, String>> sqlMaps = new ConcurrentHashMap<String, Map<String, String>>();

    /** The SQL text of the id, or "" when there is none. The tag is not used. */
    public String readQueryXmlFile(String tag, String queryId) {
        // For "/a/b/c", position is 4, the resource is com/gallarel/portal/comm/sqlmap/a/b.xml and
        // the key is "c". An id with no slash gives -1 and "".
        int position = queryId == null ? -1 : queryId.lastIndexOf('/');
        if (position < 0) {
            return "";
        }

        // For "/c", position is 0 and the resource becomes com/gallarel/portal/comm/sqlmap.xml.
        String resource = SQLMAP_ROOT + queryId.substring(0, position) + ".xml";
        Map<String, String> map = sqlMaps.get(resource);
        if (map == null) {
            map = readSqlMap(resource);
            // Stored even when the map is empty, so a missing file is looked up only once.
            sqlMaps.put(resource, map);
        }
        String sql = map.get(queryId.substring(position + 1));
        return sql == null ? "" : sql;
    }


    private Map<String, String> readSqlMap(String resource) {
        // A missing resource yields null, which try-with-resources skips when closing, so control
        // falls through to the empty map.
        try (InputStream is = QueryHelper.class.getClassLoader().getResourceAsStream(resource)) {
            if (is != null) {
                return QueryXmlParser.parsing(is);
            }
        } catch (Exception e) {
            // A parse failure is logged and also yields an empty map, which the caller then
            // caches.
            LogManager.WriteLog("QueryHelper.readSqlMap() " + resource, e);
        }
        return new HashMap<String, String>();
    }


    /**
     * Expands each "?" whose value is a String[] to one "?" per element ("?" alone for an empty
     * array, bound to NULL by setParameter). "?" inside quotes or comments is not a parameter.
     */
    public String generateSql(String sql, DataBean data) {
        if (sql == null || data == null) {
            return sql;
        }

        StringBuilder sb = new StringBuilder(sql.length());
        // param counts every real marker in order and picks the DataBean value at the same
        // position.
        int param = 0;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            int end = i + 1;

            if (c == '\'' || c == '"') {
                // A quoted literal or identifier is copied whole. For an unterminated quote,
                // indexOf gives -1, so end becomes 0, which the check below turns into the rest of
                // the text.
                end = sql.indexOf(c, i + 1) + 1;
            } else if (sql.startsWith("--", i)) {
                // A line comment is copied through its newline. Without a newline, end becomes 0
                // and the rest of the text is copied.
                end = sql.indexOf('\n', i) + 1;
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2) + 2;
                end = end < 2 ? 0 : end;
            } else if (c == '?') {
                // A marker beyond the DataBean's size has no value and stays a single '?'.
                Object value = param < data.size() ? data.get(param) : null;
                param++;
                if (value instanceof String[]) {
                    // For {"x","y","z"}, IN (?) becomes IN (?,?,?). An empty array still writes
                    // one marker.
                    int count = Math.max(1, ((String[]) value).length);
                    for (int n = 0; n < count; n++) {
                        sb.append(n == 0 ? "?" : ",?");
                    }
                    // The continue skips the generic copy, which would otherwise append the
                    // original '?' a second time.
                    i++;
                    continue;
                }
            }

            if (end <= 0) {
                end = sql.length();
            }
            sb.append(sql, i, end);
            i = end;
        }
        return sb.toString();
    }


    /** Binds the values in order, one per element of a String[]; false when data is null. */
    public boolean setParameter(PreparedStatement pstmt, DataBean data) throws SQLException {
        if (data == null) {
            return false;
        }

        // index is the JDBC position and runs ahead of i by the extra elements of each String[].
        // For values [{"a","b"}, 5], "a" binds at 1, "b" at 2 and 5 at 3.
        int index = 1;
        for (int i = 0; i < data.size(); i++) {
            Object value = data.get(i);

            if (value instanceof String[]) {
                String[] values = (String[]) value;
                if (values.length == 0) {
                    // Fills the single marker generateSql leaves for an empty array. An IN (NULL)
                    // comparison is never true, so no row matches.
                    pstmt.setNull(index++, Types.VARCHAR);
                }
                for (String v : values) {
                    // A null element reaches setValue and is bound as NULL.
                    setValue(pstmt, index++, v);
                }
            } else {
                setValue(pstmt, index++, value);
            }
        }
        return true;
    }


    private void setValue(PreparedStatement pstmt, int index, Object value) throws SQLException {
        // Every null is typed VARCHAR, whatever the column's type.
        if (value == null) {
            pstmt.setNull(index, Types.VARCHAR);
        } else if (value instanceof Integer) {
            pstmt.setInt(index, (Integer) value);
        } else if (value instanceof Long) {
            pstmt.setLong(index, (Long) value);
        } else if (value instanceof StringBuffer) {
            String text = value.toString();
            // StringBuffer text is sent as a character stream with its char count, which is the
            // CLOB path.
            pstmt.setCharacterStream(index, new StringReader(text), text.length());
        } else {
            // Any other object, in practice a String from DataBean, is bound as text through
            // toString.
            pstmt.setString(index, value.toString());
        }
    }


    /**
     * The column value as text: "" for SQL NULL, CLOBs read whole, decimals without exponent,
     * timestamps as yyyy-MM-dd HH:mm:ss.
     */
    public String getValue(ResultSet rs, String column, int sqlType) throws SQLException {
        String value;

        if (sqlType == Types.CLOB || sqlType == Types.NCLOB) {
            // Read by column name. A NULL CLOB gives a null reader and ends as "".
            value = readAll(rs.getCharacterStream(column));
        } else if (sqlType == Types.NUMERIC || sqlType == Types.DECIMAL || sqlType == Types.DOUBLE
                || sqlType == Types.FLOAT || sqlType == Types.REAL) {
            BigDecimal number = rs.getBigDecimal(column);
            // toPlainString avoids exponent form, so 1E+3 becomes "1000". DOUBLE, FLOAT and REAL
            // columns also go through BigDecimal.
            value = number == null ? null : number.toPlainString();
        } else if (sqlType == Types.TIMESTAMP) {
            Timestamp time = rs.getTimestamp(column);
            // SimpleDateFormat is not thread-safe, so one is made per call instead of shared.
            // Fractional seconds are dropped, and the JVM's default time zone applies.
            value = time == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
        } else {
            value = rs.getString(column);
        }

        return value == null ? "" : value;
    }


    private String readAll(Reader reader) throws SQLException {
        if (reader == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        // The reader is closed after reading. An IOException is rethrown as SQLException so
        // callers handle one exception type.
        try (Reader r = reader) {
            int n;
            while ((n = r.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
        return sb.toString();
    }


    /**
     * Runs a literal SQL (already passed through generateSql). Rows map upper-case column names to
     * text values; an empty list when nothing matches or the query fails.
     */
    public List<Map> excute_select(String sql, DataBean data) {
        List<Map> retList = new ArrayList<Map>();
        // Starts as the raw SQL so that a failure while connecting or binding is still logged with
        // its text.
        String debugSql = sql;

        // The resources close in reverse order: first the statement, then the connection.
        try (Connection conn = new Generator().getConnectionDefault();
             LoggablePreparedStatement pstmt = new LoggablePreparedStatement(conn, sql)) {
            // With null data nothing is bound. A statement that still contains '?' then fails on
            // execution and yields an empty list.
            if (data != null) {
                setParameter(pstmt, data);
            }
            debugSql = pstmt.getQueryString();
            LogManager.Debug("Execute Query(Parsing) : " + debugSql);

            try (ResultSet rs = pstmt.executeQuery()) {
                ResultSetMetaData rsmd = rs.getMetaData();
                int colCnt = rsmd.getColumnCount();

                while (rs.next()) {
                    Map<String, String> row = new HashMap<String, String>();
                    for (int i = 1; i <= colCnt; i++) {
                        // Upper-casing makes keys independent of how the driver cases names. Two
                        // columns equal after upper-casing share one key, and the later column
                        // wins.
                        String colName = rsmd.getColumnName(i);
                        row.put(colName.toUpperCase(), getValue(rs, colName, rsmd.getColumnType(i)));
                    }
                    retList.add(row);
                }
            }
        } catch (Exception e) {
            LogManager.WriteLog("QueryHelper.excute_select() " + debugSql, e);
        }

        return retList;
    }


    public List<Map> executeSelect(String queryId, DataBean data) {
        String sql = readQueryXmlFile("select", queryId);
        // readQueryXmlFile never returns null, so length() cannot throw here. An unknown id opens
        // no connection.
        if (sql.length() <= 0) {
            LogManager.WriteLog("QueryHelper.executeSelect()", "query not found: " + queryId);
            return new ArrayList<Map>();
        }

        // data goes to both steps: generateSql uses it to size the IN lists and excute_select uses
        // it to bind them.
        return excute_select(generateSql(sql, data), data);
    }


    /** The first row, or null when there is none. */
    public Map executeSelectForSingle(String queryId, DataBean data) {
        List<Map> list = executeSelect(queryId, data);
        return list.isEmpty() ? null : list.get(0);
    }


    public int executeUpdate(String queryId, DataBean data) {
        return excute_update(queryId, data);
    }


    public int executeInsert(String queryId, DataBean data) {
        // Inserts take the same path as updates; only the method name differs.
        return excute_update(queryId, data);
    }


    /** Affected rows; 0 when the query is unknown, data is null or the statement fails. */
    private int excute_update(String queryId, DataBean data) {
        String sql = readQueryXmlFile("update", queryId);
        if (sql.length() <= 0) {
            LogManager.WriteLog("QueryHelper.excute_update()", "query not found: " + queryId);
            return 0;
        }

        sql = generateSql(sql, data);
        String debugSql = sql;

        try (Connection conn = new Generator().getConnectionDefault();
             LoggablePreparedStatement pstmt = new LoggablePreparedStatement(conn, sql)) {
            // Null data returns 0 without running the statement, so a statement with no parameters
            // still needs an empty DataBean.
            if (!setParameter(pstmt, data)) {
                return 0;
            }
            debugSql = pstmt.getQueryString();
            LogManager.Debug("Execute Update(Parsing) : " + debugSql);

            return pstmt.executeUpdate();
        } catch (Exception e) {
            LogManager.WriteLog("QueryHelper.excute_update() " + debugSql, e);
            return 0;
        }
    }
}
