/*
 * Holds the state of one job: a JDBC connection with its statement, result set and DataTable, or
 * an HTTP connection. The JDBC constructor stores the connection code, connection and statement,
 * then looks up the database kind through getDbProdNo. status starts at StudioEnum.STATUS_INIT.
 * setResult stores the raw ResultSet and its DataTable form together.
 */
package com.gallarel.istudio.bean;

import com.gallarel.Data.DataTable;
import com.gallarel.core.DatabaseInfo;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 用户保存操作信息的类
 */
public class JobBean {
    private String status = StudioEnum.STATUS_INIT; // 状态
    private String connCode = "";
    private int dbKind = -1;  // 数据库类型
    private String dbSessionId = "";// DB session id
    private Connection conn = null; // DB连接
    private PreparedStatement pstmt = null;
    /**
     * Keeps the live ResultSet, while dataTable keeps the DataTable form of the result.
     */
    private ResultSet rs = null;    // ResultSet 不能序列化
    private DataTable dataTable = null; // 被序列化DataTable
    private HttpURLConnection httpConn = null;

    public JobBean(String p_connCode, Connection p_conn, PreparedStatement p_pstmt) {
        super();
        connCode = p_connCode;
        conn = p_conn;
        pstmt = p_pstmt;
        StudioLogger m_log = new StudioLogger();
        try {
            // The lookup runs only for a non-empty code, so a null or "" code leaves dbKind at -1.
            if (p_connCode != null && p_connCode.length() > 0) {
                // The result goes through a local first, so dbKind changes only if getDbProdNo
                // returns normally.
                int dbKindTemp = getDbProdNo(p_connCode);
                dbKind = dbKindTemp;
            }
        } catch (Exception e) {
            // A failed lookup is logged and not rethrown, so the bean is still built, with dbKind
            // left at -1.
            m_log.error("JobBean - " + e.getMessage());
        }
    }

    /**
     * Used for HTTP jobs: connCode stays "", dbKind stays -1, and conn and pstmt stay null.
     */
    public JobBean(HttpURLConnection p_httpConn) {
        super();
        httpConn = p_httpConn;
    }

    /**
     * Resolves a connection code to a product number through DatabaseInfo. It throws an Exception
     * carrying DatabaseInfo's error message when getDatabaseInfoMap reports failure.
     */
    public static int getDbProdNo(String p_connCode) throws Exception {
        int retDbProdNo = -1;
        DatabaseInfo m_DbmsInfo = new DatabaseInfo();
        if (!m_DbmsInfo.getDatabaseInfoMap(p_connCode)) {
            throw new Exception(m_DbmsInfo.getErrorMessage());
        }
        retDbProdNo = m_DbmsInfo.getProductNo();
        return retDbProdNo;
    }

    public String getConnCode() {
        return connCode;
    }

    public void setConnCode(String p_connCode) {
        connCode = p_connCode;
    }

    public int getDbKind() {
        return dbKind;
    }

    public void setDbKind(int p_dbKind) {
        dbKind = p_dbKind;
    }

    public Connection getConn() {
        return conn;
    }

    public void setConn(Connection p_Conn) {
        conn = p_Conn;
    }

    public PreparedStatement getPstmt() {
        return pstmt;
    }

    public void setPstmt(PreparedStatement p_pstmt) {
        pstmt = p_pstmt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String p_Status) {
        status = p_Status;
    }

    public HttpURLConnection getHttpConn() {
        return httpConn;
    }

    public void setHttpConn(HttpURLConnection p_httpConn) {
        httpConn = p_httpConn;
    }

    public String getDbSessionId() {
        return dbSessionId;
    }

    public void setDbSessionId(String p_dbSessionId) {
        dbSessionId = p_dbSessionId;
    }

    public ResultSet getRs() {
        return rs;
    }

    public void setRs(ResultSet p_rs) {
        rs = p_rs;
    }

    public DataTable getDataTable() {
        return dataTable;
    }

    public void setDataTable(DataTable p_dataTable) {
        dataTable = p_dataTable;
    }

    /**
     * 设定结果对象 rs:ResultSet dataTable:DataTable
     */
    public void setResult(ResultSet p_rs, DataTable p_dataTable) {
        // Both fields are set in one call, so passing null for either one clears that form of the
        // result.
        rs = p_rs;
        dataTable = p_dataTable;
    }
}
