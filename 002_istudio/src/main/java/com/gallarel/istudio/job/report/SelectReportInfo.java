/*
 * Reads report data: a report row, the stored SQL texts of a report, and the report row filtered
 * by the session user's user and department codes. It also checks bits of an authority number.
 * Each query method creates its own QueryHelper, and instances keep no state, so one object can
 * serve any number of calls.
 */
package com.gallarel.istudio.job.report;

import com.gallarel.common.CLoger;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.sql.QueryHelper;
import com.gallarel.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class SelectReportInfo {

    public SelectReportInfo() {
        super();
    }

    /**
     * Looks up a single report row by its code alone, without any user or department filter.
     */
    public Map get(String reportCode) {
        DataBean param = new DataBean();
        param.add(reportCode);

        QueryHelper qh = new QueryHelper();
        return qh.executeSelectForSingle("/portal/content/selectReportInfo", param);
    }

    public Map<String, String> getSqlMap(String reportCode) throws Exception {
        StudioLogger loger = new StudioLogger();
        loger.debug("DataSetQueryHelper - SELECT MTX_SQL - REPORT_CODE=" + reportCode);

        DataBean param = new DataBean();
        param.add(reportCode);

        QueryHelper qh = new QueryHelper();
        List<Map> list = qh.executeSelect("/prod/report/selectMtxSqlList", param);

        // Each SQL_ID maps to its SQL_TEXT; a repeated id keeps the text of the later row, and a
        // report with no rows yields an empty map.
        Map<String, String> retMap = new HashMap<String, String>();
        Map info = null;
        String sqlid = null;
        String sqltext = null;
        for (int i = 0; i < list.size(); i++) {
            info = list.get(i);
            sqlid = (String) info.get("SQL_ID");
            sqltext = (String) info.get("SQL_TEXT");

            loger.debug("DataSetQueryHelper - SELECT MTX_SQL - REPORT_CODE=" + reportCode + "(idx:" + i + ") (sql:"
                    + sqltext + ")");
            retMap.put(sqlid, sqltext);
        }

        return retMap;
    }

    /**
     * Selects the report information from the MTX_REPORT table for the session user and departments.
     *
     * @param session session holding the user code and department codes
     * @param reportCode
     * @param checkNull throw an exception when no report is found
     * @return MTX_REPORT table information
     * */
    public Map getReportInfo(HttpSession session, String reportCode, boolean checkNull) throws iStudioException {
        // 로그인한 세션 객체를 이용해서 사용자 정보를 가져온다. -> 사용권한 검사
        String userCode = (String) session.getAttribute("USER_CODE");
        String deptCode = (String) session.getAttribute("DeptCode");

        if (Util.isEmpty(userCode)) throw new iStudioException(ErrorCode.ERR_0119, this.getClass(), "USER_CODE is null");

        if (Util.isEmpty(deptCode)) throw new iStudioException(ErrorCode.ERR_0120, this.getClass(), "DeptCode is null");

        // dept_code: strip the outer quotes and split the quoted list
        deptCode = deptCode.substring(1, deptCode.length() - 1);
        String[] deptCodeList = deptCode.split("','");

        DataBean param = new DataBean();
        // The query takes the report code, the user code twice, and then the department array, in
        // this order.
        param.add(reportCode);
        param.add(userCode);
        param.add(userCode);
        param.add(deptCodeList);

        QueryHelper qh = new QueryHelper();
        Map info = qh.executeSelectForSingle("/prod/report/selectMtxReport", param);

        // With checkNull false, a missing or inaccessible report returns null instead of throwing
        // ERR_0158.
        if (checkNull && info == null)
            throw new iStudioException(ErrorCode.ERR_0158, this.getClass(), "Select MTX_REPORT table - fail [reportCode:"
                    + reportCode + "]");

        return info;
    }

    public boolean checkOpenAuth(String openMode, int authNo) {
        CLoger loger = new CLoger();
        boolean ret = false;

        // Bit 1 of authNo allows view mode and bit 2 allows design mode; for example, authNo 3
        // opens both modes, 2 opens only design, and any other mode yields false.
        if (openMode.equals(StudioEnum.VIEW_MODE))
            ret = ((authNo & 1) == 1);
        else if (openMode.equals(StudioEnum.DESIGN_MODE))
            ret = ((authNo & 2) == 2);
        loger.debug("SelectReportInfo.checkOpenAuth() - [openMode:" + openMode + " / authNo:" + authNo + "] ret - " + ret);

        return ret;
    }

    public boolean checkSaveAsAuth(int authNo) {
        CLoger loger = new CLoger();
        boolean ret = false;

        // Save-as is decided by the same bit 1 that grants view mode.
        ret = ((authNo & 1) == 1);

        loger.debug("SelectReportInfo.checkSaveAsAuth() - [authNo:" + authNo + "] ret - " + ret);
        return ret;
    }

    public boolean checkWriteAuth(int authNo) {
        CLoger loger = new CLoger();
        boolean ret = false;

        // Writing needs bit 2, the same bit that grants design mode.
        ret = ((authNo & 2) == 2);

        loger.debug("SelectReportInfo.checkWriteAuth() - [authNo:" + authNo + "] ret - " + ret);
        return ret;
    }

    /**
     * Prints 7 masked with 1, 2, 3, 4 and 7, which gives 1, 2, 3, 4 and 7, since all three low
     * bits of 7 are set.
     */
    public static void main(String[] args) {
        int i = 7;
        System.out.println("1:" + (i & 1));
        System.out.println("2:" + (i & 2));
        System.out.println("3:" + (i & 3));
        System.out.println("4:" + (i & 4));
        System.out.println("7:" + (i & 7));
    }
}
