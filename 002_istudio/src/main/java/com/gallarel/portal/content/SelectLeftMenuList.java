/*
 * Builds the left-menu query's parameters from the folder, module list, sort type and the
 * session's USER_CODE and DeptCode, then runs the named query through QueryHelper.
 */
package com.gallarel.portal.content;

import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.sql.QueryHelper;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The left menu: the sub-folders of a folder, then its reports of the given modules that the
 * signed-in user may open (MTX_AUTHORITY bit 1 for the user, U0, one of the user's groups, G0, or
 * one of the session's departments, D0). Rows: ITEM_TYPE (F folder / R report), ITEM_CODE,
 * ITEM_NAME, FOLDER_CODE, ITEM_SEQ, MODULE_CODE, REPORT_PATH. sortType 1 orders by name, any other
 * value by sequence.
 */
@SuppressWarnings("rawtypes")
public class SelectLeftMenuList {

    public List<Map> getMainMenuList(HttpSession session, String folderCode, String moduleCodes, int sortType) {
        // Folder and user code are each added twice; keep this order in step with the placeholders
        // of the named query.
        DataBean param = new DataBean();
        param.add(folderCode);
        param.add(folderCode);
        // moduleCodes must not be null; "R,S" becomes the array {"R","S"}.
        param.add(moduleCodes.split(","));
        param.add((String) session.getAttribute("USER_CODE"));
        param.add((String) session.getAttribute("USER_CODE"));
        param.add(getDeptCodes(session));
        param.add(sortType);
        return new QueryHelper().executeSelect("/portal/content/selectLeftMenuList", param);
    }

    /** The session's DeptCode ('D1','D2' …) as a list of codes. */
    static String[] getDeptCodes(HttpSession session) {
        String deptCode = (String) session.getAttribute("DeptCode");
        if (deptCode == null) {
            return new String[0];
        }
        // "'D1','D2'" loses its quotes and splits into {"D1","D2"}; an empty attribute gives one
        // empty code, not none.
        return deptCode.replace("'", "").split(",");
    }
}
