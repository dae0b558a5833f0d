/*
 * Saves a report from a plain, non-multipart request. The action parameter chooses between a
 * MetaView save and an i-Studio save, and the finally block always writes one JSON result. Each
 * branch checks its required parameters first and throws an iStudioException with its own error
 * code on the first missing one, so the reply names only that first problem. A failing
 * iStudioException gets a save-specific return code when it carries an error code, and any other
 * exception is reported with the fixed code SD_010000.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.job.report.UploadMetaViewReport;
import com.gallarel.istudio.job.report.UploadReport;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 유저가 스튜디오에서 작성한 보고서 collection 및 content에 저장
 */
public class SaveReport implements ServiceObject {
	
	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res) {
		StudioLogger 	loger 	= new StudioLogger();
		ResultBean 	retMap 	= null; 
		String action = req.getParameter("action");
		try {
			
			if ("metaView".equals(action)) {
				String reportCode 		= req.getParameter("reportCode");
				String reportName 		= req.getParameter("reportName");
				String folderCode 		= req.getParameter("folderCode");
				String reportDesc 		= req.getParameter("reportDesc");
				String metaReportCodes 	= req.getParameter("metaReportCodes");
				String inputxml 		= req.getParameter("inputxml");

				// The checks run in a fixed order, so a request missing both reportCode and
				// inputxml reports ERR_0113, not ERR_0111. reportDesc is never checked and may be
				// null.
				if (StringUtil.isNull(reportCode)) {
					throw new iStudioException(ErrorCode.ERR_0113, this.getClass(), "reportCode is null. Please check parameter");
				}
				if (StringUtil.isNull(reportName)) {
					throw new iStudioException(ErrorCode.ERR_0114, this.getClass(), "reportName is null. Please check parameter");
				}
				if (StringUtil.isNull(folderCode)) {
					throw new iStudioException(ErrorCode.ERR_0115, this.getClass(), "folderCode is null. Please check parameter");
				}
				if (StringUtil.isNull(metaReportCodes)) {
					throw new iStudioException(ErrorCode.ERR_0116, this.getClass(), "metaReportCodes is null. Please check parameter");
				}
				if (StringUtil.isNull(inputxml)) {
					throw new iStudioException(ErrorCode.ERR_0111, this.getClass(), "inputxml is null. Please check parameter");
				}
				
				// The MetaView save receives the session rather than a user id parameter.
				HttpSession session = req.getSession();
				retMap = new UploadMetaViewReport().save(session, reportCode, reportName, folderCode, reportDesc, metaReportCodes, inputxml);

			} else if ("studio".equals(action)) {	
				retMap = save_studio(req, res);
				
			} else {
				throw new iStudioException(ErrorCode.ERR_0110, this.getClass(), "action is null. Please check parameter");
			}

		} catch (iStudioException e) {
			loger.error(this.getClass(), e.getMessage());
			if (retMap == null) {
				retMap = new ResultBean();
			}
			// When the exception has an error code, its return code is replaced by ErrorCode.SAVE
			// before it is copied into the result. Otherwise the generic FAIL code is used.
			if (e.getErrCode() != null) {
				e.setRetCode(ErrorCode.SAVE);
				retMap.put("retCode", e.getRetCode());
			}
			else {
				retMap.putRetCode(StudioEnum.FAIL);
			}
			retMap.putRetMsg(e.toString());
		} catch (Exception e) {
			loger.error(this.getClass(), e.getMessage());
			if (retMap == null) {
				retMap = new ResultBean();
			}
			retMap.putRetMsg(e.toString());
			retMap.put("retCode", "SD_010000");
		} finally {
			try {
				if (retMap == null) {
					retMap = new ResultBean();
				}
				ResponseUtil.printJsonByMap(res, retMap);
			} catch (Exception e) {
				loger.error("SaveReport.execute() finally - " + e.getMessage());
			}
		}
	}

	/**
	 * i-Studio에서 저장요청시 실제 작업 처리 부
	 * @param req
	 * @param res
	 * @throws Exception
	 */
	public ResultBean save_studio(HttpServletRequest req, HttpServletResponse res) throws iStudioException, Exception {
		String inputxml 	= req.getParameter("inputxml");
		String encUserId 	= req.getParameter("userId");
		// Null and empty values are both rejected. Unlike the metaView branch, this uses a length
		// test rather than StringUtil.isNull, and the content is checked before the user id.
		if (inputxml == null || inputxml.length() <= 0) {
			throw new iStudioException(ErrorCode.ERR_0111, this.getClass(), "Report content is invalid. Please check parameter");
		}
		if (encUserId == null || encUserId.length() <= 0) {
			throw new iStudioException(ErrorCode.ERR_0112, this.getClass(), "Userid is invalid. Please check parameter");
		}
		// moduleCode and frReportCode are optional and are passed through as null when absent.
		String moduleCode = req.getParameter("moduleCode");
		String frReportCode = req.getParameter("frReportCode");
		return UploadReport.save(encUserId, inputxml, moduleCode, frReportCode);
	}
}
