/*
 * Handles dashboard option records for the session user, dispatching on the action parameter. The
 * read actions getList, getInfo and getDefaultInfo query the saved options. Each one rebuilds a
 * single OPTION_VALUE by joining the five OPTION_VALUE1..5 columns in order. setDefaultInfo and
 * delete change rows and succeed only when exactly one row is affected. Every path, including
 * errors, ends with one JSON reply written in finally. setDefaultInfo carries out the two-step
 * default switch used by the setDefaultInfo action.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.sql.QueryHelper;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DashBoardService implements ServiceObject {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res) {
		StudioLogger loger = new StudioLogger();
		ResultBean retMap = null;
		
		String action = req.getParameter("action");
		// getSession() returns an existing session or creates one, so a new session has no
		// USER_CODE and fails the check below.
		String userCode = (String)req.getSession().getAttribute("USER_CODE");
		
		try {
			if( StringUtil.isNull(userCode) ) {
				throw new Exception("userCode is null");
			}
			
			if( "getList".equals(action) ) {
				String reportCode = req.getParameter("reportCode");
				if( StringUtil.isNull(reportCode) ) {
					throw new Exception("reportCode is null");
				}
				
				DataBean param = new DataBean();
				param.add(reportCode);
				param.add(userCode);
				param.add(StudioEnum.ISTUDIO_DASHBOARD_CODE);
				// Bind order is report code, user code, then the dashboard code, matching the
				// query's parameters.
				List<Map> list = (new QueryHelper()).executeSelect("/portal/condition/selectReportUserOption", param);
				for( int i=0; i<list.size(); i++ ) {
					Map<String, Object> info = list.get(i);
					
					String v1 = (String)info.get("OPTION_VALUE1");
					String v2 = (String)info.get("OPTION_VALUE2");
					String v3 = (String)info.get("OPTION_VALUE3");
					String v4 = (String)info.get("OPTION_VALUE4");
					String v5 = (String)info.get("OPTION_VALUE5");
					// Stores the joined value in the same row map, so the returned list carries
					// it. For example, the parts ab, cd, "", "" and "" give abcd.
					info.put("OPTION_VALUE", v1+v2+v3+v4+v5);
				}
				
				retMap = new ResultBean();
				retMap.putRetCode(StudioEnum.SUCCESS);
				retMap.putRetList(list);
			} else if( "getInfo".equals(action) ) {
				String reportCode = req.getParameter("reportCode");
				String optionCode = req.getParameter("optionCode");
				
				if( StringUtil.isNull(reportCode) ) {
					throw new Exception("reportCode is null");
				}
				if( StringUtil.isNull(optionCode) ) {
					throw new Exception("optionCode is null");
				}
				
				DataBean param = new DataBean();
				param.add(reportCode);
				param.add(userCode);
				param.add(optionCode);
				
				Map<String, Object> info = (new QueryHelper()).executeSelectForSingle("/portal/condition/selectReportUserOptionInfo", param);
				
				retMap = new ResultBean();
				// No matching row is reported as FAIL with a message rather than as an exception.
				if( info != null ) {				
					String v1 = (String)info.get("OPTION_VALUE1");
					String v2 = (String)info.get("OPTION_VALUE2");
					String v3 = (String)info.get("OPTION_VALUE3");
					String v4 = (String)info.get("OPTION_VALUE4");
					String v5 = (String)info.get("OPTION_VALUE5");
					
					info.put("OPTION_VALUE", v1+v2+v3+v4+v5);
					
					retMap.putRetCode(StudioEnum.SUCCESS);
					retMap.putRetInfo(info);
				} else {					
					retMap.putRetMsg("Result is empty");
					retMap.putRetCode(StudioEnum.FAIL);
				}
				
			} else if( "getDefaultInfo".equals(action) ) {
				String reportCode = req.getParameter("reportCode");
				
				if( StringUtil.isNull(reportCode) ) {
					throw new Exception("reportCode is null");
				}
				
				DataBean param = new DataBean();
				param.add(reportCode);
				param.add(userCode);
				param.add(StudioEnum.ISTUDIO_DASHBOARD_CODE);
				List<Map> list = (new QueryHelper()).executeSelect("/portal/condition/selectReportUserOptionDefault", param);
				
				retMap = new ResultBean();
				retMap.putRetCode(StudioEnum.SUCCESS);
				// Only the first returned row is used. hasDefaultInfo is sent as the string true
				// or false.
				if( list.size() <= 0 ) {
					retMap.put("hasDefaultInfo", "false");
				} else {
					retMap.put("hasDefaultInfo", "true");
					
					Map<String, Object> info = list.get(0);
					
					String v1 = (String)info.get("OPTION_VALUE1");
					String v2 = (String)info.get("OPTION_VALUE2");
					String v3 = (String)info.get("OPTION_VALUE3");
					String v4 = (String)info.get("OPTION_VALUE4");
					String v5 = (String)info.get("OPTION_VALUE5");
					
					info.put("OPTION_VALUE", v1+v2+v3+v4+v5);
					retMap.putRetInfo(info);
				}
			} else if( "setDefaultInfo".equals(action) ) {
				String reportCode = req.getParameter("reportCode");
				String optionCode = req.getParameter("optionCode");
				String defaultFlag = req.getParameter("defaultFlag");
				
				if( StringUtil.isNull(reportCode) ) {
					throw new Exception("reportCode is null");
				}
				if( StringUtil.isNull(optionCode) ) {
					throw new Exception("optionCode is null");
				}
				if( StringUtil.isNull(defaultFlag) ) {
					throw new Exception("defaultFlag is null");
				}
								
				int retCnt = setDefaultInfo(reportCode, optionCode, userCode, defaultFlag);
				
				retMap = new ResultBean();
				// Anything other than exactly one updated row is treated as failure.
				if( retCnt == 1 ) {					
					retMap.putRetCode(StudioEnum.SUCCESS);
				} else {					
					throw new Exception("Failed to update");
				}
			} else if( "delete".equals(action) ) {
				String reportCode = req.getParameter("reportCode");
				String optionCode = req.getParameter("optionCode");
				
				if( StringUtil.isNull(reportCode) ) {
					throw new Exception("reportCode is null");
				}
				
				DataBean param = new DataBean();
				param.add(reportCode);
				param.add(userCode);
				param.add(optionCode);
								
				// The delete also requires exactly one affected row to count as success.
				int retCnt = (new QueryHelper()).executeUpdate("/portal/condition/deleteConditionInfo", param);
				
				retMap = new ResultBean();
				if( retCnt == 1 ) {					
					retMap.putRetCode(StudioEnum.SUCCESS);
				} else {					
					throw new Exception("Failed to delete");
				}
			} else {
				// A missing or unrecognised action ends up here.
				throw new Exception("action is null");
			}
		} catch ( Exception e ){
			loger.error(this.getClass(), e);
			// retMap may already exist from a partly finished branch, in which case its code and
			// message are overwritten with FAIL.
			if( retMap == null ) retMap = new ResultBean();
			retMap.putRetMsg(e.toString());
			retMap.putRetCode(StudioEnum.FAIL);
		} finally {
			try {					
				// This guarantees a non-null bean, so a JSON reply is always attempted.
				if( retMap == null ) retMap = new ResultBean();
				ResponseUtil.printJsonByMap(res, retMap);				
			} catch (Exception e) {
				loger.error("SaveReport.execute() finally - " + e.getMessage());
			}
		}
	}

	/**
	 * When defaultFlag is exactly true, the method first clears the default mark on all of the
	 * user's dashboard options for the report, then marks the chosen option Y. The clear must come
	 * first, or it would also wipe the new default. Any other flag value only marks the chosen
	 * option N. The returned count comes from the final update alone, so the clear step's count is
	 * not checked.
	 */
	public int setDefaultInfo(String reportCode, String optionCode, String userCode, String defaultFlag) throws Exception {
		QueryHelper helper = new QueryHelper();
		
		if( "true".equals(defaultFlag) ) {
			
			// clear default
			DataBean param02 = new DataBean();
			param02.add(reportCode);
			param02.add(userCode);
			param02.add(StudioEnum.ISTUDIO_DASHBOARD_CODE);
			helper.executeUpdate("/portal/condition/updateCondition_clearDefault", param02);
			// set default
			DataBean param01 = new DataBean();
			param01.add("Y");
			param01.add(reportCode);
			param01.add(userCode);
			param01.add(optionCode);
			param01.add(StudioEnum.ISTUDIO_DASHBOARD_CODE);
			return helper.executeUpdate("/portal/condition/updateConditionDefaultInfo", param01);

		} else {
			DataBean param01 = new DataBean();
			param01.add("N");
			param01.add(reportCode);
			param01.add(userCode);
			param01.add(optionCode);
			param01.add(StudioEnum.ISTUDIO_DASHBOARD_CODE);
			return helper.executeUpdate("/portal/condition/updateConditionDefaultInfo", param01);
		}
	}

}
