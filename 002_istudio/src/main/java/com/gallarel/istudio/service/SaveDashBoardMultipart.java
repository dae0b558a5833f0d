/*
 * Saves a user's dashboard from a multipart request and always answers with a JSON result. Only
 * the action value "save" is handled: it passes the userId and inputxml fields to
 * SaveUserDashboard.saveas. Any other action, including a missing one, throws and becomes a
 * failure reply with StudioEnum.FAIL.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.job.dashboard.SaveUserDashboard;
import com.gallarel.portal.comm.ServiceMultipartObject;
import com.gallarel.portal.comm.bean.RequestBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;

import javax.servlet.http.HttpServletResponse;

/**
 * <pre> 마이 대시보드 관련 요청 처리 서블릿 </pre>
 * <pre> 요청에 따라 마이 대시보드 저장 </pre>
 * <pre> &lt;Action Type&gt; </pre>
 * <pre> - save : 마이 대시보드 저장  </pre>
 */
public class SaveDashBoardMultipart implements ServiceMultipartObject {

	@Override
	public void execute(RequestBean requestBean, HttpServletResponse res) {
		StudioLogger loger = new StudioLogger();
		ResultBean 	retMap 	= null; 
		String action = requestBean.getString("action");
		try {
			/* 마이 대시보드 수정 및 등록 */
			if ("save".equals(action)) {
				String inputxml = requestBean.getString("inputxml");
				String encUserId = requestBean.getString("userId");
				retMap = new SaveUserDashboard().saveas(encUserId, inputxml);
			}
			else {
				throw new Exception("action is null");
			}

		} catch (Exception e) {
			loger.error(this.getClass(), e);
			// retMap is still null whenever the throw happened before or inside saveas, so a fresh
			// bean carries the error.
			if (retMap == null) {
				retMap = new ResultBean();
			}
			retMap.putRetMsg(e.toString());
			retMap.putRetCode(StudioEnum.FAIL);
		} finally {
			try {
				// Makes sure a JSON body is printed even on paths that never built a result.
				if (retMap == null) {
					retMap = new ResultBean();
				}
				ResponseUtil.printJsonByMap(res, retMap);
			} catch (Exception e) {
				loger.error("SaveReport.execute() finally - " + e.getMessage());
			}
		}
	}
}
