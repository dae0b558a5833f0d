/*
 * Runs the report search with the same permission parameters as the left menu plus a keyword
 * pattern, passed to the named query selectReportList.
 */
package com.gallarel.portal.content;

import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.sql.QueryHelper;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Report search: the reports of the given modules whose name contains the keyword (any case), in
 * the folder or, for folderCode "", in every folder, that the signed-in user may open (as
 * SelectLeftMenuList). Rows: REPORT_CODE, REPORT_NAME, FOLDER_CODE, FOLDER_NAME, REPORT_SEQ,
 * MODULE_CODE, REPORT_PATH. sortType 1 orders by name, any other value by folder and sequence.
 */
@SuppressWarnings("rawtypes")
public class SelectReportList {

    public List<Map> search(HttpSession session, String folderCode, String moduleCodes, String keyword, int sortType) {
        DataBean param = new DataBean();
        param.add(folderCode);
        param.add(folderCode);
        param.add(moduleCodes.split(","));
        // keyword must not be null; "sales" becomes "%SALES%", so the query can match it anywhere,
        // in upper case.
        param.add("%" + keyword.toUpperCase() + "%");
        param.add((String) session.getAttribute("USER_CODE"));
        param.add((String) session.getAttribute("USER_CODE"));
        // Shares the left menu's department parsing, so both lists apply the same departments.
        param.add(SelectLeftMenuList.getDeptCodes(session));
        param.add(sortType);
        return new QueryHelper().executeSelect("/portal/content/selectReportList", param);
    }
}
