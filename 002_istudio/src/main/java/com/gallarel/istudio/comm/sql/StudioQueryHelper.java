/*
 * Runs SQL statements stored in XML resource files over one JDBC connection that each instance
 * holds. Callers open the connection with connect, may wrap work in beginTransaction followed by
 * commitTransaction or rollBackTransaction, run the select, insert, update, delete or CRUD
 * methods, and finish with disConnect. A query path such as "/user/list" is split into a file part
 * and a query id. The statement is looked up first under the DBMS-specific package folder chosen
 * at class load, then under the shared base folder, and the XML is loaded into a static map shared
 * by all instances on a miss; when this class finds nothing, QueryHelper's own lookup is tried.
 * Selects return rows as maps keyed by upper-case column names, or stream a DataSet as JSON to a
 * writer.
 */
package com.gallarel.istudio.comm.sql;

import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.bean.ReplaceBean;
import com.gallarel.portal.comm.sql.JobMap;
import com.gallarel.portal.comm.sql.LoggablePreparedStatement;
import com.gallarel.portal.comm.sql.QueryHelper;
import com.gallarel.portal.comm.sqlmap.QueryXmlParser;
import com.gallarel.portal.comm.util.StringUtil;

import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class StudioQueryHelper {

    private StudioLogger loger = new StudioLogger();
    private Connection conn = null;
    private QueryHelper queryHelper = new QueryHelper();
    private String packageRootPath = "com.gallarel.istudio.comm.sqlmap";
    private String packageBasePath = "";
    private String packageDBPath = "";
    /**
     * Set once in the static block from XMatrix.DBMS_DBKIND and shared by all instances.
     */
    private static int dbType = -1;
    /**
     * Cache shared by every instance and thread, keyed "<folder path>/<xml file>/<query id>" with
     * the SQL text as value. The code shown here only adds entries, so a loaded file stays cached
     * for the life of the class.
     */
    private static Map<String, String> queryMap = Collections.synchronizedMap(new HashMap<String, String>());
    private static String basePath = "";
    /**
     * Suffix of the DBMS-specific folder. It stays empty when the kind code matches no branch, and
     * packageDBPath then equals the root package path.
     */
    private static String dbPath = "";

    /**
     * writer and dataSet are set only by executeSelectWithWriter and are never cleared. A direct
     * call to execute_select_writer reuses the last pair, or fails if none was ever set.
     */
    private PrintWriter writer = null;
    private DataSet dataSet = null;

    static {
        basePath = ".base";
        // Each branch maps DBMS kind codes to a folder suffix; two separate branches both give
        // ".oracle".
        dbType = XMatrix.DBMS_DBKIND;
        // Oracle
        if (dbType == 1 || dbType == 11) {
            dbPath = ".oracle";
        //MSSQL
        } else if (dbType == 2 || dbType == 21 || dbType == 23) {
            dbPath = ".mssql";
        // MYSQL
        } else if (dbType == 14 || dbType == 15) {
            dbPath = ".mysql";
        // DB2
        } else if (dbType == 4) {
            dbPath = ".db2";
        // PostgreSql
        } else if (dbType == 31) {
            dbPath = ".postgresql";
        // ASE
        } else if (dbType == 91) {
            dbPath = ".ase";
        // Teradata
        } else if (dbType == 7) {
            dbPath = ".teradata";
        // Oracle
        } else if (dbType == 8) {
            dbPath = ".oracle";
        }
    }


    /**
     * Both package paths come from the static suffixes, e.g. ".oracle" gives
     * "com.gallarel.istudio.comm.sqlmap.oracle".
     */
    public StudioQueryHelper() {
        packageBasePath = packageRootPath + basePath;
        packageDBPath = packageRootPath + dbPath;
    }


    // 커넥션 생성
    public void connect() throws iStudioException {
        try {
            // Keeps the default connection from Generator for all later calls on this instance;
            // any failure is wrapped as ERR_0301.
            conn = new Generator().getConnectionDefault();

            loger.debug("StudioQueryHelper.connect(Connection.Connect)");
        } catch (Exception e) {
            throw new iStudioException(ErrorCode.ERR_0301, getClass(), e);
        }
    }


    // 커넥션 종료
    public void disConnect() throws iStudioException {
        try {
            // Close is skipped when the connection is already closed, but the field is still
            // cleared, so a second call does nothing and a later connect starts fresh.
            if (conn != null) {
                if (!conn.isClosed()) {
                    conn.close();

                    loger.debug("StudioQueryHelper.DisConnect(Connection.Close)");
                }

                conn = null;
            }
        } catch (SQLException e) {
            throw new iStudioException(ErrorCode.ERR_0305, getClass(), e);
        }
    }


    // 트랜젝션 시작
    // 오토 커밋을 false 한다.
    public void beginTransaction() throws iStudioException {
        try {
            // Later statements then stay in one transaction until commitTransaction or
            // rollBackTransaction. With no open connection, all three transaction methods do
            // nothing.
            if (conn != null) {
                conn.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new iStudioException(ErrorCode.ERR_0302, getClass(), e);
        }
    }


    // 명시적 commit function
    public void commitTransaction() throws iStudioException {
        try {
            if (conn != null) {
                conn.commit();
                loger.debug("StudioQueryHelper.commitTransaction(commit)");
            }
        } catch (SQLException e) {
            throw new iStudioException(ErrorCode.ERR_0303, getClass(), e);
        }
    }


    // 명시적 rollback function
    public void rollBackTransaction() throws iStudioException {
        try {
            if (conn != null) {
                conn.rollback();
                loger.debug("StudioQueryHelper.rollBackTransaction(rollBack)");
            }
        } catch (SQLException e) {
            throw new iStudioException(ErrorCode.ERR_0304, getClass(), e);
        }
    }


    // 쿼리 XML 경로와 쿼리맵 키 (DB 전용 경로 / 공통 경로)
    public class XmlBean {
        private String key;
        private String attrId;
        private String xmlPath;
        private String xmlFullPath;

        /**
         * Example: packageDBPath "com.gallarel.istudio.comm.sqlmap.oracle", xmlPath "/user", attrId
         * "list" gives xmlFullPath "com/gallarel/istudio/comm/sqlmap/oracle/user" and key
         * ".../oracle/user/list". The key must match the one readXml builds.
         */
        public void setDBPath() {
            xmlFullPath = packageDBPath.replace('.', '/') + xmlPath;
            key = xmlFullPath + "/" + attrId;
        }


        /**
         * Same as setDBPath but under the shared base folder, e.g.
         * "com/gallarel/istudio/comm/sqlmap/base/user" with key ".../base/user/list".
         */
        public void setBasePath() {
            xmlFullPath = packageBasePath.replace('.', '/') + xmlPath;
            key = xmlFullPath + "/" + attrId;
        }
    }


    /**
     * Splits at the last slash, so "/user/list" gives xmlPath "/user" and attrId "list"; tag is
     * not used here. The path must contain a slash, otherwise substring throws before the try
     * block is reached. On a cache miss both XML files are loaded and the lookup is retried. Any
     * error is logged and an empty string is returned, which callers treat as "not found".
     */
    public String readQueryXmlFile(String tag, String xmlFullPath) {
        XmlBean bean = new XmlBean();
        int position = xmlFullPath.lastIndexOf("/");

        bean.xmlPath = xmlFullPath.substring(0, position);
        bean.attrId = xmlFullPath.substring(position + 1);

        String query = "";
        try {
            query = getQuery(bean);

            if (query.length() <= 0) {
                readXml(bean);
                query = getQuery(bean);
            }
        } catch (Exception e) {
            loger.error(e.getClass(), "StudioQueryHelper.readQueryXmlFile() : " + e.getMessage());
        }

        return query;
    }


    /**
     * The DB-specific key wins. The base key is tried only when StringUtil.isNull reports the
     * DB-specific result as null.
     */
    private String getQuery(XmlBean bean) {
        String query = "";
        try {
            bean.setDBPath();
            query = getQuery(bean.key);

            if (StringUtil.isNull(query)) {
                bean.setBasePath();
                query = getQuery(bean.key);
            }
        } catch (Exception e) {
            loger.error(e.getClass(), "StudioQueryHelper.getQueryByMap() : " + e.getMessage());
        }

        return query;
    }


    /**
     * Maps a missing key to "" so that callers can test the length instead of checking for null.
     */
    private String getQuery(String key) {
        String sql = queryMap.get(key);

        if (sql == null) {
            sql = "";
        }

        return sql;
    }


    /**
     * Loads both files, so both keys are cached before getQuery retries. A file absent from the
     * classpath is skipped by the path overload without an error.
     */
    private void readXml(XmlBean bean) throws Exception {
        bean.setDBPath();
        readXml(bean.xmlFullPath);

        bean.setBasePath();
        readXml(bean.xmlFullPath);
    }


    private void readXml(String path) throws Exception {
        InputStream is = null;
        try {
            // Example: path "com/gallarel/istudio/comm/sqlmap/oracle/user" reads the resource
            // ".../oracle/user.xml".
            String scannedDir = path + ".xml";

            loger.debug("StudioQueryHelper.readXml() Read QueryMap Dir - " + scannedDir);

            is = getClass().getResourceAsStream("/" + scannedDir);

            if (is != null && scannedDir.endsWith(".xml")) {
                Map<String,String> retMap = QueryXmlParser.parsing(is);
                Iterator<String> it = retMap.keySet().iterator();
                String k = "";
                String mapKey = "";
                while(it.hasNext()) {
                    k = it.next();
                    // Stores each query id k under path + "/" + k, which is the same form XmlBean
                    // builds for its key. For example, id "list" in user.xml gives
                    // ".../oracle/user/list".
                    mapKey = path + "/" + k;
                    queryMap.put(mapKey, retMap.get(k));
                }
            }
        } catch (Exception e) {
            // Parse and read failures are wrapped as ERR_0145, while errors on close are ignored
            // in the finally block.
            throw new iStudioException(ErrorCode.ERR_0145, getClass(), e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                is = null;
            } catch (Exception e) {
            }
        }
    }


    /**
     * Runs an already generated statement on conn, so connect must have been called first.
     * Parameters are bound only when data is non-null. Each column value is read as a string
     * through QueryHelper.getValue and stored under the upper-case column name, so callers must
     * look keys up in upper case; for example, user_id is read back as USER_ID. No matching rows
     * gives an empty list, not null.
     */
    public List<Map> excute_select(String sql, DataBean data) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        List<Map> retList = new ArrayList<Map>();
        String debugSql = "";

        String colName = "";
        String colVal = "";
        int type = -1;

        try {
            if (sql == null || sql.length() <= 0) {
                throw new SQLException("sql is null");
            }

            pstmt = new LoggablePreparedStatement(conn, sql);

            loger.debug("Execute Query(Original) : " + sql);
            if (data != null) {
                queryHelper.setParameter(pstmt, data);
            }
            // The cast holds because pstmt was created as a LoggablePreparedStatement just above;
            // the expanded text is used only for logging.
            debugSql = ((LoggablePreparedStatement) pstmt).getQueryString();
            loger.debug("Execute Query(Parsing) : " + debugSql);

            rs = pstmt.executeQuery();

            ResultSetMetaData rsmd = rs.getMetaData();
            int colCnt = rsmd.getColumnCount();

            while (rs.next()) {
                Map<String,String> bean = new HashMap<String,String>();

                for (int i = 1; i <= colCnt; i++) {
                    colName = rsmd.getColumnName(i);
                    type = rsmd.getColumnType(i);

                    colVal = queryHelper.getValue(rs, colName, type);

                    bean.put(colName.toUpperCase(), colVal);
                }

                retList.add(bean);
            }

        } catch (SQLException e) {
            loger.error(e.getClass(), "StudioQueryHelper.excute_update() : " + e.getMessage());
            loger.error(e.getClass(), "StudioQueryHelper.excute_update() : " + debugSql);

            throw e;

        } finally {
            // The result set is closed before its statement, and both are closed whether or not
            // the query succeeded.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                throw e;
            }

            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }

            rs = null;
            pstmt = null;
        }

        return retList;
    }


    /**
     * Requires the dataSet and writer stored on the instance by executeSelectWithWriter. The whole
     * result set becomes table "001" in that DataSet, which is then written as JSON to the writer.
     */
    public void execute_select_writer(String sql, DataBean data) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        DataTable dataTable = null;
        String debugSql = "";

        try {
            if (sql == null || sql.length() <= 0) {
                throw new SQLException("sql is null");
            }

            if (dataSet == null || writer == null) {
                throw new iStudioException("dataset, writer is null");
            }

            pstmt = new LoggablePreparedStatement(conn, sql);

            loger.debug("Execute Query(Original) : " + sql);
            if (data != null) {
                queryHelper.setParameter(pstmt, data);
            }
            debugSql = ((LoggablePreparedStatement) pstmt).getQueryString();
            loger.debug("Execute Query(Parsing) : " + debugSql);

            rs = pstmt.executeQuery();

            // CreateTable reads from rs, so it must run here, before the finally block closes rs.
            dataTable = dataSet.CreateTable("001", rs);
            dataTable.setConnectionCode("MTXRPTY");

            dataSet.WriteStreamJson(writer);

        } catch (Exception e) {
            loger.error("StudioQueryHelper.execute_select_writer() : " + e.getMessage());
            loger.error("StudioQueryHelper.execute_select_writer() : " + debugSql);

            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                throw e;
            }

            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }

            rs = null;
            pstmt = null;
        }

    }

    /**
     * Runs every job in array order on the same connection and returns the sum of affected row
     * counts; for example, two beans that each update 1 row plus a job that deletes 3 rows returns
     * 5. Null jobs and jobs whose SQL resolves to empty are skipped. Nothing is committed here:
     * under beginTransaction the caller decides, and a SQLException stops at the failing statement
     * while earlier ones remain uncommitted.
     */
    private int excute_update(JobMap[] jobList) throws SQLException {
        PreparedStatement pstmt = null;
        String debugQuery = "";
        int ret = 0;

        try {
            String tag = "";
            String path = "";
            String sql = "";
            String query = "";

            List<DataBean> datalist = null;
            DataBean data = null;

            for ( int idx = 0; idx < jobList.length; idx++ ) {
                JobMap job = jobList[idx];

                if (job != null) {
                    tag = job.getTag();
                    path = job.getPath();

                    sql = readQueryXmlFile(tag, path);

                    if ("".equals(sql)) {
                        // Falls back to QueryHelper's own lookup only when this class's cache and
                        // XML files give nothing.
                        sql = queryHelper.readQueryXmlFile(tag, path);
                    }

                    datalist = job.getData();

                    if (sql.length() > 0) {
                        for (int i = 0; i < datalist.size(); i++) {
                            data = datalist.get(i);
                            // SQL is regenerated from the template for each bean because
                            // generateSql takes that bean as input.
                            query = queryHelper.generateSql(sql, data);

                            pstmt = new LoggablePreparedStatement(conn, query);

                            loger.debug("Execute Update(Original) : " + query);

                            // A bean for which setParameter returns false is not executed and adds
                            // nothing to the count.
                            if (queryHelper.setParameter(pstmt, data)) {
                                debugQuery = ((LoggablePreparedStatement) pstmt).getQueryString();

                                loger.debug("Execute Update(Parsing) : " + debugQuery);

                                ret += pstmt.executeUpdate();

                                pstmt.close();
                                pstmt = null;
                            }
                        }
                    }
                }
            }

        } catch (SQLException e) {
            loger.error(e.getClass(), "StudioQueryHelper.excute_update() : " + e.getMessage());
            loger.error(e.getClass(), "StudioQueryHelper.excute_update() : " + debugQuery);

            throw e;

        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }

            pstmt = null;
        }

        return ret;
    }


    // 리스트 실행
    private List<Map> excute_select(String tag, String path, DataBean data) throws SQLException {
        List<Map> retList = null;
        String sql = "";
        try {
            sql = readQueryXmlFile(tag, path);

            if ("".equals(sql)) {
                sql = queryHelper.readQueryXmlFile(tag, path);
            }

            if (sql == null || sql.length() <= 0) {
                throw new SQLException("sql is null");
            }

            sql = queryHelper.generateSql(sql, data);

            retList = excute_select(sql, data);

        } catch (SQLException e) {
            loger.error(e.getClass(), "StudioQueryHelper.excute_select() : " + e.getMessage());
            loger.error(e.getClass(), "StudioQueryHelper.excute_select() : " + sql);

            throw e;
        }

        return retList;
    }


    // 리스트 실행 by Replace
    public List<Map> executeSelect(String path, DataBean data, ReplaceBean replaceBean) throws Exception {
        List<Map> retList = null;
        String sql = "";
        try {
            sql = readQueryXmlFile("select", path);

            if ("".equals(sql)) {
                sql = queryHelper.readQueryXmlFile("select", path);
            }

            if (sql == null || sql.length() <= 0) {
                throw new SQLException("sql is null");
            }

            // replaceAll treats getFromStr as a regular expression and getToStr as a replacement
            // string, so characters such as "$" or "\" have special meaning. The replacement runs
            // before generateSql, so it changes the template text itself.
            sql = sql.replaceAll(replaceBean.getFromStr(), replaceBean.getToStr());
            sql = queryHelper.generateSql(sql, data);

            retList = excute_select(sql, data);

        } catch (SQLException e) {
            loger.error(e.getClass(), "StudioQueryHelper.executeSelect() with replaceBean : " + e.getMessage());
            loger.error(e.getClass(), "StudioQueryHelper.executeSelect() with replaceBean : " + sql);

            throw e;
        }

        return retList;
    }


    public void executeSelectWithWriter(String path, DataBean data, PrintWriter writer, DataSet dataSet) throws Exception {
        // Stored on the instance before the lookup so that execute_select_writer can read them,
        // and left in place afterwards.
        this.writer = writer;
        this.dataSet = dataSet;
        String sql = "";
        try {
            sql = readQueryXmlFile("select", path);

            if ("".equals(sql)) {
                sql = queryHelper.readQueryXmlFile("select", path);
            }

            if (sql == null || sql.length() <= 0) {
                throw new SQLException("sql is null");
            }

            sql = queryHelper.generateSql(sql, data);

            execute_select_writer(sql, data);

        } catch (Exception e) {
            loger.error("StudioQueryHelper.executeSelectWithWriter() : " + e.getMessage());
            loger.error("StudioQueryHelper.executeSelectWithWriter() : " + sql);

            throw e;
        }
    }


    // 한개의 SQL을 Map형태로 실행한다.
    public Map executeSelectForSingle(String path, DataBean data, boolean chkNoLock) throws SQLException {
        // When chkNoLock and XMatrix.DBMS_NOLOCK are both true, "WithNoLock" is appended to the
        // query id. For example, "/user/get" looks up "getWithNoLock" in the same user XML file.
        if ( chkNoLock && XMatrix.DBMS_NOLOCK) {
            path += "WithNoLock";
        }

        List<Map> list = excute_select("select", path, data);
        // Only the first row is returned; no rows gives null.
        if (list.size() <= 0) {
            return null;
        }

        return list.get(0);
    }


    // 리스트 실행
    public List<Map> executeSelect(String path, DataBean data) throws SQLException {
        return excute_select("select", path, data);
    }


    // 업데이트 실행 - 한개
    public int executeUpdate(String path, DataBean data) throws SQLException {
        // Each single-bean wrapper wraps its bean in one JobMap with its tag and runs it through
        // excute_update. This class's lookup ignores the tag, which is only forwarded to
        // QueryHelper's lookup.
        return excute_update(new JobMap[] { new JobMap("update", path, data)});
    }


    // 업데이트 실행 - 멀티
    public int executeUpdate(String path, List<DataBean> dataList) throws SQLException {
        // List variant: runs one statement per bean in list order and returns the summed counts.
        return excute_update( new JobMap[]{new JobMap("update", path, dataList)});
    }


    public int executeInsert(String path, DataBean data) throws SQLException {
        return excute_update( new JobMap[]{new JobMap("insert", path, data)});
    }


    public int executeInsert(String path, List<DataBean> dataList) throws SQLException {
        return excute_update( new JobMap[]{new JobMap("insert", path, dataList)});
    }


    public int executeDelete(String path, DataBean data) throws SQLException {
        return excute_update( new JobMap[]{new JobMap("delete", path, data)});
    }


    public int executeDelete(String path, List<DataBean> dataList) throws SQLException {
        return excute_update( new JobMap[]{new JobMap("delete", path, dataList)});
    }


    // 실행
    public int executeCRUD(JobMap[] jobArr) throws SQLException {
        // Lets callers mix insert, update and delete jobs in one call, run in array order on one
        // connection.
        return excute_update(jobArr);
    }


    // 실행
    public int executeCRUD(List<JobMap> jobList) throws SQLException  {
        // Copies the list into an array in list order; an empty list runs nothing and returns 0.
        JobMap[] jobArr = new JobMap[jobList.size()];
        jobArr = jobList.toArray(jobArr);

        return excute_update(jobArr);
    }
}
