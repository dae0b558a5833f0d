/*
 * Loads the DBMS code and the SQL text of one stored dataset query, identified by report code and
 * SQL id. The query runs once, in the constructor, and two getters read the result from a private
 * bean.
 */
package com.gallarel.istudio.job.report;

import com.gallarel.istudio.bean.MtxSqlBean;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.SqlMapException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.exception.XmlParsingException;
import com.gallarel.portal.comm.sql.QueryHelper;

import java.util.Map;

public class SelectMtxSqlInfo {
    /**
     * Filled in by the constructor; when no row matches, it stays as newly created.
     */
    private MtxSqlBean bean = new MtxSqlBean();

    public SelectMtxSqlInfo(String reportCode, String sqlId) throws iStudioException, SqlMapException {
        StudioLogger loger = new StudioLogger();

        // Null or empty codes are rejected before any query runs.
        if (reportCode == null || reportCode.length() <= 0)
            throw new iStudioException("reportCode is null");

        if (sqlId == null || sqlId.length() <= 0)
            throw new iStudioException("sqlId is null");

        loger.debug("DataSetQueryHelper - SELECT MTX_SQL - REPORT_CODE=" + reportCode + " AND SQL_ID=" + sqlId);

        DataBean param = new DataBean();
        param.add(reportCode);
        param.add(sqlId);

        QueryHelper qh = new QueryHelper();
        Map info = qh.executeSelectForSingle("/prod/report/selectMtxSql", param);

        // A missing row is not an error; the getters then return whatever the unfilled bean holds.
        if (info == null) {
            return;
        }

        bean.setDbmsCode((String) info.get("DBMS_CODE"));
        bean.setSqlText((String) info.get("SQL_TEXT"));
    }

    public String getDbmsCode() throws SqlMapException, XmlParsingException {
        return bean.getDbmsCode();
    }

    public String getSql() throws SqlMapException, XmlParsingException {
        return bean.getSqlText();
    }

}
