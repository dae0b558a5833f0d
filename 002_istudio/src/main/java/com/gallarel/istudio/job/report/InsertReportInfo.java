/*
 * Saves a report definition, already parsed into a ReportXmlBean, into the repository tables in
 * one transaction on a single StudioQueryHelper connection. executeSave opens the connection and
 * runs the steps in a fixed order: report info and authority through ReportUtil, then datasets
 * with their columns, parameters, meta links and execution-plan SQL, then language codes scraped
 * from the input text. It commits before the optional catalog and module steps. Each save step
 * first deletes the report's existing rows and then inserts new ones, so saving the same report
 * again replaces its stored data instead of adding to it.
 */
package com.gallarel.istudio.job.report;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.DataColumnBean;
import com.gallarel.istudio.bean.DataParamBean;
import com.gallarel.istudio.bean.DataParamsBean;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.DataSourcesBean;
import com.gallarel.istudio.bean.ExecutionPlanBean;
import com.gallarel.istudio.bean.ExecutionPlanSqlBean;
import com.gallarel.istudio.bean.MetaDataSetBean;
import com.gallarel.istudio.bean.MetaDataSourcesBean;
import com.gallarel.istudio.bean.ModulesBean;
import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.StudioQueryHelper;
import com.gallarel.istudio.comm.util.ReportUtil;
import com.gallarel.istudio.comm.util.StudioUtil;
import com.gallarel.meta.MetaDataMaker;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.sql.JobMap;
import com.gallarel.portal.comm.util.CommUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class InsertReportInfo {

    StudioLogger        loger             = new StudioLogger();

    /**
     * Shared by every save step so that all deletes and inserts run on the one connection and
     * transaction that executeSave opens; saveObjectLangInfos is public but expects this helper to
     * be connected already.
     */
    StudioQueryHelper queryHelper = new StudioQueryHelper();

    public InsertReportInfo() {
    }

    /**
     * Saves the report information, authority, datasources and language links in one transaction.
     * */
    public int executeSave(ReportXmlBean xmlMap, String userCode) throws iStudioException {
        // Running total of the row counts returned by each step; the catalog step adds nothing to
        // it.
        int ret = 0;
        try {
            queryHelper.connect();
            // The transaction starts before the first delete, so a failing step before the commit
            // leaves the old rows of the report in place after the rollback.
            queryHelper.beginTransaction();

            ret = ReportUtil.saveReportInfo(queryHelper, xmlMap.getReportInfo(), userCode);

            ret += ReportUtil.saveAuthority(queryHelper, xmlMap.getReportInfo(), userCode);

            ret += this.saveDatasourceInfo(xmlMap.getReportInfo(), xmlMap.getDataSources(), xmlMap.getMetaDataSources(),
                    xmlMap.getExecutionPlans(), userCode);

            ret += this.saveObjectLangInfos(xmlMap.getReportInfo(), xmlMap.getInputXml());

            // Committing here, before the optional steps, means a failure in the catalog or module
            // step cannot undo the report save.
            queryHelper.commitTransaction();

            try {
                // Catalog codes are built only when the REPORT_CATALOG_VERSION option is "1"; any
                // exception is logged and swallowed because the report data is already committed.
                if ("1".equals(XMatrix.getRepOption("REPORT_CATALOG_VERSION")))
                    MetaDataMaker.getInstance().makeCodes(xmlMap.getReportInfo().getReportCode());
            } catch (Exception ex) {
                loger.error("Insert DataSrource Info - MTX_SQL_ATTR_META - " + ex.toString());
            }

            // Module links are written only when AUD_MODULE_VERSION is "1", on the same connection
            // with a second commit; an exception here is logged and not rethrown.
            if ("1".equals(XMatrix.getRepOption("AUD_MODULE_VERSION"))) {
                try {
                    ret += this.saveModulesInfo(xmlMap.getReportInfo(), xmlMap.getModules());
                    queryHelper.commitTransaction();
                } catch (Exception e) {
                    loger.error("Insert Modules Info - MTX_MODULE_USE_REPORT - " + e.toString());
                }
            }
        } catch (iStudioException e) {
            // Only iStudioException reaches this rollback; the save methods wrap their
            // SQLExceptions in it, and it is logged and then rethrown to the caller.
            queryHelper.rollBackTransaction();
            loger.error("com.gallarel.istudio.job.report.InsertReportInfo.executeSave", e.getMessage());
            throw e;
        } finally {
            // Releases the connection on every path, whether the save committed or failed.
            queryHelper.disConnect();
        }

        return ret;
    }

    /**
     * Replaces all dataset records of the report. It deletes them in one batch, then inserts
     * columns, parameters, the MTX_SQL row and the MTX_SQL_REPORT row for each dataset, then the
     * template meta links and the execution-plan SQL. It returns the summed row counts. A
     * SQLException during the delete becomes ERR_0153, and one during the inserts becomes
     * ERR_0154.
     */
    private int saveDatasourceInfo(ReportInfoBean reportInfo, DataSourcesBean dataSources, MetaDataSourcesBean metaDataSources,
            ExecutionPlanBean exePlanBeans, String userCode) throws iStudioException {
        int retCnt = 0;
        String reportCode = reportInfo.getReportCode();
        DataSetBean ds = null;
        String dsCode = "";

        try {
            DataBean delete_param = new DataBean();
            delete_param.add(reportCode); // 0

            // The five deletes for the report code run as one batch, so the later inserts never
            // collide with rows from an earlier save of the same report.
            int delCnt = queryHelper.executeCRUD(new JobMap[] { //
                            new JobMap("delete", "/prod/report/deleteMtxSQL", delete_param), //
                                    new JobMap("delete", "/prod/report/deleteMtxSqlColumn", delete_param), //
                                    new JobMap("delete", "/prod/report/deleteMtxSqlParam", delete_param), //
                                    new JobMap("delete", "/prod/report/deleteMtxSqlReport", delete_param), //
                                    new JobMap("delete", "/prod/report/deleteMtxMetaUseReport", delete_param)//
            });

            loger.debug("Delete DataSrource Info - " + reportCode + " cnt: " + delCnt);
        } catch (SQLException e) {
            throw new iStudioException(ErrorCode.ERR_0153, ReportUtil.class, e);
        }

        try {
            List<DataColumnBean> columns = null;
            JobMap[] col_job = null;
            JobMap[] param_job = null;

            DataColumnBean datacolumn = null;
            DataParamsBean params;
            DataParamBean dataparam = null;
            DataBean param = null;
            Iterator<String> keys = null;
            int ret = -1;

            DataBean mtxsql_param = null;
            DataBean mtxsqlreport_param = null;
            MetaDataSetBean metaDataset = null;

            // Insert the datasource information.(MTX_SQL, MTX_SQL_COLUMN, MTX_SQL_PARAM, MTX_SQL_REPORT)
            for (int i = 0; i < dataSources.listSize(); i++) {
                ds = dataSources.get(i);

                // Datasets of type "4" are not stored
                if ("4".equals(ds.getDsType())) {
                    continue;
                }

                //Insert the data to the table MTX_SQL_COLUMN (DataBean)
                dsCode = ds.getCode();
                // A dataset with no column list gets no MTX_SQL_COLUMN rows, but its MTX_SQL and
                // MTX_SQL_REPORT rows are still written.
                columns = ds.getColumnList();

                if (columns != null) {
                    // One insert job per column, with values in the order report code, dataset
                    // code, name, data type, caption; an empty list yields an empty batch.
                    col_job = new JobMap[columns.size()];
                    for (int colIdx = 0; colIdx < columns.size(); colIdx++) {
                        datacolumn = columns.get(colIdx);
                        param = new DataBean();
                        param.add(reportCode); // 0
                        param.add(dsCode); // 1
                        param.add(datacolumn.getName()); // 2
                        param.add(datacolumn.getDataType()); // 3
                        param.add(datacolumn.getCaption()); // 4

                        col_job[colIdx] = new JobMap("insert", "/prod/report/insertMtxSqlColumn", param);
                    }

                    ret = queryHelper.executeCRUD(col_job);
                    loger.debug("Insert DataSrource Info - MTX_SQL_COLUMN - " + reportCode + "[ds:" + dsCode + "] cnt: " + ret);
                    retCnt += ret;
                }

                //Insert the data to the table MTX_SQL_PARAM (DataBean)
                params = ds.getParams();

                if (params != null) {
                    // The array is sized from params.size() and filled through the key iterator,
                    // so each key produces exactly one job at position cnt.
                    param_job = new JobMap[params.size()];
                    int cnt = 0;
                    keys = params.iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        dataparam = params.get(key);

                        param = new DataBean();
                        param.add(reportCode); // 0
                        param.add(dsCode); // 1
                        param.add(dataparam.getNameRegExp()); // 2
                        param.add(dataparam.getDataType()); // 3
                        param.add(1); // 4
                        param.add(""); // 5
                        param.add(""); // 6

                        param_job[cnt++] = new JobMap("insert", "/prod/report/insertMtxSqlParam", param);
                    }
                    // A failing parameter batch is only logged, so the MTX_SQL and MTX_SQL_REPORT
                    // rows of this dataset are still inserted.
                    try {
                        ret = queryHelper.executeCRUD(param_job);
                        loger.debug("Insert DataSrource Info - MTX_SQL_PARAM - " + reportCode + "[ds:" + dsCode + "] cnt: "
                                + ret);
                        retCnt += ret;
                    } catch (Exception ex) {
                        loger.error("Insert DataSrource Info - MTX_SQL_PARAM - " + ex.toString());
                    }
                }

                //Insert the data to the table MTX_SQL
                mtxsql_param = new DataBean();
                mtxsql_param.add(reportCode); // 0
                mtxsql_param.add(dsCode); // 1
                mtxsql_param.add(ds.getConnectionCode()); // 2
                // A null SQL is stored as empty text.
                mtxsql_param.add(new StringBuffer(ds.getSql() == null ? "" : ds.getSql())); // 3

                String xmlText = "";
                // The layout xml comes from the meta dataset that has the same code as this
                // dataset; it stays empty when there are no meta sources or no entry for dsCode.
                if (metaDataSources != null) {
                    // Set the dataset layout xml.
                    metaDataset = metaDataSources.get(dsCode);
                    if (metaDataset != null) xmlText = metaDataset.getLayoutXml();
                }

                mtxsql_param.add(xmlText); // 4
                mtxsql_param.add(StudioEnum.ISTUDIO_MODULE_CODE); // 5
                mtxsql_param.add("N"); // 6
                mtxsql_param.add(ds.getType()); // 7
                mtxsql_param.add(userCode); // 8
                mtxsql_param.add(userCode); // 9
                mtxsql_param.add(ds.getName()); // 10

                ret = queryHelper.executeInsert("/prod/report/insertMtxSQL", mtxsql_param);
                loger.debug("Insert DataSrource Info - MTX_SQL - " + reportCode + "[ds:" + dsCode + "] cnt: " + ret);
                retCnt += ret;

                mtxsqlreport_param = new DataBean();
                mtxsqlreport_param.add(reportCode); // 0
                mtxsqlreport_param.add(dsCode); // 1
                mtxsqlreport_param.add(ds.getName()); // 2
                mtxsqlreport_param.add(userCode); // 3

                // The MTX_SQL_REPORT row reuses the dataset code and name written to MTX_SQL just
                // above.
                ret = queryHelper.executeInsert("/prod/report/insertMtxSqlReport", mtxsqlreport_param);
                loger.debug("Insert DataSrource Info - MTX_SQL_REPORT - " + reportCode + "[ds:" + dsCode + "] cnt: " + ret);
                retCnt += ret;

            }//end of for

            //Insert the data to the table MTX_META_USE_REPORT
            if (metaDataSources != null && metaDataSources.isUseTemplateMeta()) {
                // The template's meta codes come as one comma-separated string, for example
                // "M1,M2", which splits into two codes and so into two insert jobs.
                String metaCodes = metaDataSources.get(metaDataSources.getTemplateMetaKey()).getMetaCodes();

                String[] metaCodes_arr = metaCodes.split(",");
                List<JobMap> joblist = new ArrayList<JobMap>();

                String meta_code = "";
                DataBean param001 = null;

                for (int i = 0; i < metaCodes_arr.length; i++) {
                    meta_code = metaCodes_arr[i];

                    param001 = new DataBean();
                    param001.add(meta_code); // 0
                    param001.add(reportCode); // 1
                    param001.add(StudioEnum.ISTUDIO_MODULE_CODE); // 2
                    param001.add(""); // 3
                    param001.add(""); // 4

                    joblist.add(new JobMap("insert", "/prod/report/insertMtxMetaUseReport", param001));
                }

                ret = queryHelper.executeCRUD(joblist);
                loger.debug("Insert DataSrource Info - MTX_META_USE_REPORT - " + reportCode + "[metaCodes:" + metaCodes
                        + "] cnt: " + ret);
                retCnt += ret;
            }

            // Execution-plan SQL goes into MTX_SQL as well, after the datasets, inside the same
            // try block, so its SQLException also becomes ERR_0154.
            if (exePlanBeans != null) {
                this.saveExecutionPlanInfo(reportCode, exePlanBeans, userCode);
            }

        } catch (SQLException e) {
            // Any SQLException from the insert phase, including one from the execution-plan rows,
            // aborts the save with ERR_0154.
            throw new iStudioException(ErrorCode.ERR_0154, this.getClass(), e);
        }
        return retCnt;
    }

    /**
     * Collects the language codes used in the report (LanguageCode="..." attributes and
     * Matrix.getLanguage("...") calls) and saves them into MTX_LANG_DICT_LINK.
     */
    public int saveObjectLangInfos(ReportInfoBean reportInfo, String xmlStr) throws iStudioException {
        int retCnt = 0;
        String reportCode = reportInfo.getReportCode();

        // Keep the Set of object language codes for saving on the table(MTX_LANG_DICT_LINK)
        Set<String> keyset = new HashSet<String>();
        int sIdx = 0;
        int eIdx = 0;
        String searchStr = "";
        // JSON input puts quotes around the key, so the token to search for differs between the
        // two formats; in both, the value ends at the next double quote.
        if (StudioUtil.isJsonFormat(xmlStr)) {
            searchStr = "\"LanguageCode\":\"";
        } else {
            searchStr = "LanguageCode=\"";
        }

        String endStr = "\"";

        while (true) {
            // Each search starts one character past the previous hit, and the loop stops once no
            // further token is found.
            sIdx = xmlStr.indexOf(searchStr, sIdx + 1);
            if (sIdx <= 0) break;

            eIdx = xmlStr.indexOf(endStr, sIdx + searchStr.length());
            // A token with no closing quote after it is skipped, and the next search starts just
            // past it.
            if (eIdx <= sIdx) continue;

            // For LanguageCode="1.AAA" the substring is the whole token plus its value; removing
            // the token and then every quote leaves 1.AAA. An empty value such as LanguageCode=""
            // reduces to "" and is dropped below.
            String str = xmlStr.substring(sIdx, eIdx + 1);
            str = str.replace(searchStr, "");
            str = str.replace(endStr, "");
            str = CommUtil.ConvertSpecialString(str);

            // add the string that does not blank.
            if (str.length() > 0) keyset.add(str);
        }

        int subStrIndex = 0;
        // Width of the opening delimiter of the first argument, which is taken as the delimiter
        // characters themselves: one character in XML, two in JSON.
        if (StudioUtil.isJsonFormat(xmlStr)) {
            subStrIndex = 2;
        } else {
            subStrIndex = 1;
        }

        searchStr = "Matrix.getLanguage(";
        endStr = ")";
        String colonStr = "";
        sIdx = 0;
        eIdx = 0;
        while (true) {
            sIdx = xmlStr.indexOf(searchStr, sIdx + 1);
            if (sIdx <= 0) break;
            // sIdx moves past the token so that the substring below starts at the first argument.
            sIdx = sIdx + searchStr.length();
            // The argument text runs up to the first ")" after it; a call with no ")" after it is
            // skipped.
            eIdx = xmlStr.indexOf(endStr, sIdx + 1);
            if (eIdx <= sIdx) continue;

            String str = xmlStr.substring(sIdx, eIdx);

            str = str.trim();
            // Text shorter than the delimiter width cannot hold a quoted argument and is skipped.
            if (str.length() < subStrIndex) continue;
            colonStr = str.substring(0, subStrIndex);
            // For Matrix.getLanguage( "TEST content", "init value") the trimmed text is "TEST
            // content", "init value". The delimiter is the leading quote, its next occurrence is
            // at index 13, and substring(1, 13) gives TEST content. A single-quoted argument works
            // the same way.
            int colonStr_endIdx = str.indexOf(colonStr, subStrIndex);
            // An argument with no closing delimiter, or an empty one, is skipped.
            if (colonStr_endIdx <= subStrIndex) continue;

            str = str.substring(subStrIndex, colonStr_endIdx);

            str = CommUtil.ConvertSpecialString(str);

            // add the string that does not blank.
            if (str.length() > 0) keyset.add(str);
        } //end of while

        // for deleting, prepared of the condition.
        try {
            DataBean delete_param = new DataBean();
            delete_param.add(reportCode); // 0

            // Existing links of the report are removed first, so the stored set always matches the
            // codes found in this text; a delete failure becomes ERR_0155.
            int delCnt = queryHelper.executeDelete("/prod/language/deleteMtxLangDictLink", delete_param);
            loger.debug("Delete MTX_LANG_DICT_LINK - " + reportCode + " cnt: " + delCnt);
        } catch (SQLException e) {
            throw new iStudioException(ErrorCode.ERR_0155, this.getClass(), e);
        }

        // for inserting.
        try {
            // The Set has already removed duplicates, so a code used several times gets one link
            // row; when no codes are found, the batch is empty.
            JobMap[] jobs = new JobMap[keyset.size()];

            int jobcnt = 0;
            Iterator<String> keys = keyset.iterator();
            while (keys.hasNext()) {
                String object_lang_code = keys.next();

                DataBean param = new DataBean();
                param.add(reportCode); // 0
                param.add(object_lang_code); // 1
                // Every link row is written with the fixed type value "R0".
                param.add("R0"); // 2
                jobs[jobcnt++] = new JobMap("insert", "/prod/language/insertMtxLangDictLink", param);
            }

            // The returned count covers this insert batch only, not the delete.
            retCnt = queryHelper.executeCRUD(jobs);
            loger.debug("Insert MTX_LANG_DICT_LINK - " + reportCode + " cnt: " + retCnt);

        } catch (SQLException e) {
            throw new iStudioException(ErrorCode.ERR_0156, this.getClass(), e);
        }

        return retCnt;
    }

    /**
     * Stores each execution-plan SQL as its own MTX_SQL row under the report. The row is keyed by
     * the SQL bean id and uses the same insert statement as the datasets, with an empty layout and
     * name and the type "SQLText". A SQLException is thrown to the caller, saveDatasourceInfo,
     * which wraps it in ERR_0154.
     */
    private int saveExecutionPlanInfo(String reportCode, ExecutionPlanBean exePlanBean, String userCode) throws SQLException {
        int retCnt = 0;

        List<ExecutionPlanSqlBean> sqlBeans = exePlanBean.getSqlBeans();
        ExecutionPlanSqlBean sqlBean = null;
        DataBean param = null;
        int ret = -1;
        for (int i = 0; i < sqlBeans.size(); i++) {
            sqlBean = sqlBeans.get(i);

            param = new DataBean();
            param.add(reportCode); // 0
            param.add(sqlBean.getId()); // 1
            param.add(sqlBean.getConnectionCode()); // 2
            param.add(sqlBean.getSql()); // 3
            param.add(""); // 4
            param.add(StudioEnum.ISTUDIO_MODULE_CODE); // 5
            param.add("N"); // 6
            param.add("SQLText"); // 7
            param.add(userCode); // 8
            param.add(userCode); // 9
            param.add(""); // 10

            ret = queryHelper.executeInsert("/prod/report/insertMtxSQL", param);
            loger.debug("Insert ExecutionPlan Info - MTX_SQL - " + reportCode + "[ds:" + sqlBean.getId() + "] cnt: " + ret);
            retCnt += ret;
        }

        return retCnt;
    }

    /**
     * Insert the modules data into MTX_MODULE_USE_REPORT table.
     */
    private int saveModulesInfo(ReportInfoBean reportInfo, ModulesBean modulesBean) throws iStudioException {
        int retCnt = 0;
        String reportCode = reportInfo.getReportCode();

        // for deleting, prepared of the condition.
        try {
            DataBean delete_param = new DataBean();
            delete_param.add(reportCode); // 0

            // The report's module links are deleted even when no modules are given, so an empty or
            // null ModulesBean clears them; a delete failure becomes ERR_0159.
            int delCnt = queryHelper.executeDelete("/prod/report/deleteMtxModuleUseReport", delete_param);
            loger.debug("Delete MTX_MODULE_USE_REPORT - " + reportCode + " cnt: " + delCnt);
        } catch (SQLException e) {
            throw new iStudioException(ErrorCode.ERR_0159, ReportUtil.class, e);
        }

        try {
            // With a null or empty bean only the delete runs, and the method returns 0.
            if (modulesBean != null && modulesBean.size() > 0) {
                ModulesBean.Module module = null;
                DataBean param = null;
                Iterator<String> keys = modulesBean.getIterator();
                while (keys.hasNext()) {
                    module = modulesBean.get(keys.next());

                    param = new DataBean();
                    param.add(reportCode); //0
                    param.add(module.getCode()); //1
                    param.add(module.getSubject()); //2
                    param.add(module.getSeq()); //3
    
                    queryHelper.executeInsert("/prod/report/insertMtxModuleUseReport", param);
                    // retCnt is incremented inside this log message, so it counts the modules
                    // inserted rather than summing the values that executeInsert returns.
                    loger.debug("Insert MTX_MODULE_USE_REPORT - " + reportCode + ", code : " + module.getCode() + ", cnt: " + (++retCnt));
                }
            }
        } catch (SQLException e) {
            throw new iStudioException(ErrorCode.ERR_0160, ReportUtil.class, e);
        }

        return retCnt;
    }

    //test code..
    public static void main(String[] arg) {
        try {

            String xmlStr = " aa Matrix.getLanguage( \"TEST content\", \"init value\");  Matrix.getLanguage( 'TEST222 content', \"init value\");   Hello~ My name is blabla.. It's my picture. LanguageCode='ContentAAA BBB' LanguageCode=\"\" Type=\"\" LanguageCode=\"1.AAA\" 99999999999 LanguageCode=\"BBBBB\" ";

            int sIdx = 0;
            int eIdx = 0;
            String searchStr = "Matrix.getLanguage(";
            String endStr = ")";
            String colonStr = "";
            while (true) {

                sIdx = xmlStr.indexOf(searchStr, sIdx + 1);
                if (sIdx <= 0) break;
                sIdx = sIdx + searchStr.length();
                eIdx = xmlStr.indexOf(endStr, sIdx + 1);
                String str = xmlStr.substring(sIdx, eIdx);

                str = str.trim();
                System.out.println("str (1): " + str);

                colonStr = str.substring(0, 1);
                int colonStr_endIdx = str.indexOf(colonStr, 1);
                str = str.substring(1, colonStr_endIdx);

                str = CommUtil.ConvertSpecialString(str);
                System.out.println("colonStr : " + colonStr);
                System.out.println("str (result): " + str);
            }

            System.out.println("=============");

        } catch (Exception e) {
            System.out.println("Exception : " + e.getMessage());

        }

    }

}
