/*
 * Saves, reads and resets per-user portlet settings and lists the portlets a user or group may
 * see, with the action parameter choosing S, V, L or R. It checks the ids and swaps the user code
 * for the decrypted session user unless the code is the standard '$'. It then runs the chosen
 * named queries over one StudioQueryHelper connection inside a transaction. Whatever happens, the
 * finally block disconnects and writes the ResultBean as JSON, so success data and error codes
 * share one response shape.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.StudioQueryHelper;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.CommUtil;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <pre>
 * 클래스명 : Portlet 설정 관련 서비스
 * 설명 : Portlet 설정 관련 서비스
 * </pre>
 */
public class PortletService implements ServiceObject {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res) {
		StudioLogger loger = new StudioLogger();
		StudioQueryHelper queryHelper = new StudioQueryHelper();		
		HttpSession session = req.getSession();
		ResultBean retMap = new ResultBean();
		
		// Request Params
		String action = req.getParameter("action");
		req.getParameter("ukey");
		String portletId = req.getParameter("PORTLET_ID");
		String groupCode = req.getParameter("GROUP_CODE");
		String userCode = req.getParameter("USER_CODE");
		String userData = req.getParameter("USER_DATA");

		try {
			
			if(StringUtil.isNull(portletId)) {
				throw new iStudioException(ErrorCode.ERR_0129, this.getClass(), "PORTLET_ID is null");
			}
			// Every action needs PORTLET_ID, and only reset (R) may leave out GROUP_CODE and
			// USER_CODE.
			if(!"R".equals(action)) {
				if(StringUtil.isNull(groupCode)) {
					throw new iStudioException(ErrorCode.ERR_0130, this.getClass(), "GROUP_CODE is null");
				}
				if(StringUtil.isNull(userCode)) {
					throw new iStudioException(ErrorCode.ERR_0112, this.getClass(), "USER_CODE is null");
				}
			}
			
			// 사용자 ID 복호화
			if(!"$".equals(userCode)) {
				String encUserId = (String)session.getAttribute("userID");
				userCode = CommUtil.getDecrypt(encUserId);
			}
			
			queryHelper.connect();
			DataBean param = null;
			int queryCnt = 0;
			
			try {
				// All statements below share one transaction that is committed only after the
				// chosen branch finishes, and an SQLException rolls it back.
				queryHelper.beginTransaction();
				
				// 사용자 설정 저장 (DELETE/INSERT)
				if("S".equals(action)) {
					loger.debug("PortletService action - S");
					param = new DataBean();
					param.add(portletId);
					param.add(groupCode);
					param.add(userCode);
					// The existing data for this portlet, group and user is deleted before the new
					// USER_DATA is inserted, both inside the same transaction.
					queryCnt = queryHelper.executeDelete("/prod/portlet/deleteMtxPortletUserData", param);
					loger.debug("DELETE MTX_PORTLET_USER_DATA - portletId:" + portletId + ", cnt: " + queryCnt);
					
					param = new DataBean();
					param.add(portletId);
					param.add(groupCode);
					param.add(userCode);
					param.add(userData);
					queryCnt = queryHelper.executeInsert("/prod/portlet/insertMtxPortletUserData", param);
					loger.debug("INSERT MTX_PORTLET_USER_DATA - portletId:" + portletId + ", cnt: " + queryCnt);
					
					retMap.putRetCode(StudioEnum.SUCCESS);
				}
				// 사용자 포틀릿 조회 (개인/표준)
				else if("V".equals(action)) {
					loger.debug("PortletService action - V");
					param = new DataBean();
					param.add(portletId);
					param.add(groupCode);
					param.add(userCode);
					List<Map> list = queryHelper.executeSelect("/prod/portlet/selectMtxPortletUserData", param);
					
					// 1. 사용자 설정 조회 (표준(`$`)이 아닌 설정 우선)
					if(list.size() > 1) {
						for(Map info : list) {
							if("$".equals(info.get("USER_CODE"))) {
								continue;
							}
							retMap.putRetInfo(info);
							break;
						}						
					}
					else if(list.size() == 1) { 
						retMap.putRetInfo(list.get(0));
					}
					else {
						retMap.putRetInfo(new HashMap());
					}
					
					// 2. 권한 포틀릿 목록: 표준(`$`) 
					if("$".equals(userCode)) {
						param = new DataBean();
						param.add(groupCode);
						// The standard user's list is filtered by groupCode alone.
						list = queryHelper.executeSelect("/prod/portlet/selectAllMtxPortletList", param);
					}
					// 3. 권한 포틀릿 목록: 개인 
					else {
						// DeptCode is kept in the session as a quoted, comma-joined list; dropping
						// the outer quotes and splitting on "','" turns "'D1','D2'" into [D1, D2],
						// and a missing value becomes [DEFAULT].
						String deptCode = (String)session.getAttribute("DeptCode");
						if(deptCode == null) {
							deptCode = "'DEFAULT'";
						}
						deptCode = deptCode.substring(1, deptCode.length() - 1);
						
						param = new DataBean();
						// userCode is bound twice, then the department array and groupCode; the L
						// branch binds the same query in the same order.
						param.add(userCode);
						param.add(userCode);
						param.add(deptCode.split("','"));
						param.add(groupCode);
						list = queryHelper.executeSelect("/prod/portlet/selectMtxPortletList", param);
					}
					retMap.putRetList(list);
					
					retMap.putRetCode(StudioEnum.SUCCESS);
				}
				// 포틀릿 목록 조회
				else if("L".equals(action)) {
					loger.debug("PortletService action - L");
					String deptCode = (String)session.getAttribute("DeptCode");
					if(deptCode == null) {
						deptCode = "'DEFAULT'";
					}
					deptCode = deptCode.substring(1, deptCode.length() - 1);
					param = new DataBean();
					param.add(userCode);
					param.add(userCode);
					param.add(deptCode.split("','"));
					param.add(groupCode);
					List<Map> list = queryHelper.executeSelect("/prod/portlet/selectMtxPortletList", param);
					retMap.putRetList(list);
					
					retMap.putRetCode(StudioEnum.SUCCESS);
				}
				// 포틀릿 초기화
				else if("R".equals(action)) {
					loger.debug("PortletService action - R");
					param = new DataBean();
					param.add(portletId);
					// Reset deletes by portletId only, so group and user codes play no part.
					queryCnt = queryHelper.executeDelete("/prod/portlet/deleteResetMtxPortletUserData", param);
					loger.debug("DELETE MTX_PORTLET_USER_DATA (Reset) - portletId:" + portletId + ", cnt: " + queryCnt);

					retMap.putRetCode(StudioEnum.SUCCESS);					
				}
				else {
					throw new iStudioException(ErrorCode.ERR_0110, this.getClass(), "Invalid Action Code : " + action);
				}
				
				queryHelper.commitTransaction();
			}
			catch (SQLException e) {
				queryHelper.rollBackTransaction();
				// The SQL failure is rethrown as ERR_0505 and reported by the outer
				// iStudioException handler.
				throw new iStudioException(ErrorCode.ERR_0505, this.getClass(), e);
			}
			
		} catch (iStudioException e) {
			loger.error(this.getClass(), e.getMessage());
			
			if (retMap == null) { retMap = new ResultBean(); }
			
			// Coded exceptions get the PORTLET ret code and uncoded ones FAIL, while any other
			// exception gets retCode SD_010000 below.
			if(e.getErrCode() != null){
				e.setRetCode(ErrorCode.PORTLET);
				
				retMap.put("retCode", e.getRetCode());
			}
			else{
				retMap.putRetCode(StudioEnum.FAIL);
			}
			
			retMap.putRetMsg(e.toString());
		} catch (Exception e1) {
			loger.error(this.getClass(), e1.getMessage());

			retMap.putRetMsg(e1.toString());
			retMap.put("retCode", "SD_010000");
		} finally {
			try{
				// Disconnect and output share one try, so if disconnect throws, the error is
				// logged and no JSON is written.
				queryHelper.disConnect();
				
				ResponseUtil.printJsonByMap(res, retMap);	
			} catch (Exception e){
				loger.error("PortletService.execute() finally - " + e.getMessage());
			}
		}
	}

}
