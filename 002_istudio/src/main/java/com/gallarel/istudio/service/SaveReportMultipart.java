/*
 * Multipart counterpart of the plain report save. It reads the same fields from a RequestBean and
 * runs the same two branches, MetaView and i-Studio, with the same checks and error codes. The
 * i-Studio branch does its checks inline and then calls UploadReport.save with the user id,
 * content, module code and source report code. Every path ends in the finally block, which prints
 * exactly one JSON result even when no branch produced one.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.job.report.UploadMetaViewReport;
import com.gallarel.istudio.job.report.UploadReport;
import com.gallarel.portal.comm.ServiceMultipartObject;
import com.gallarel.portal.comm.bean.RequestBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <pre> 보고서 저장 요청 처리 서블릿 </pre>
 * <pre> 요청에 따라 MetaView 보고서 또는 i-Studio 보고서 저장 서비스 수행  </pre>
 */
public class SaveReportMultipart implements ServiceMultipartObject {

	/**
	 * The action value is compared exactly, so a null or mistyped action falls to the ERR_0110
	 * branch.
	 */
	public void execute(RequestBean requestBean, HttpServletResponse res) {
		StudioLogger 	loger 	= new StudioLogger();
		ResultBean 	retMap 	= null; 
		String action = requestBean.getString("action");
		try {

			/* MetaView 보고서 저장  */
			if ("metaView".equals(action)) {
				String reportCode 		= requestBean.getString("reportCode");
				String reportName 		= requestBean.getString("reportName");
				String folderCode 		= requestBean.getString("folderCode");
				String reportDesc 		= requestBean.getString("reportDesc");
				String metaReportCodes 	= requestBean.getString("metaReportCodes");
				String inputxml 		= requestBean.getString("inputxml");
				
				// The first missing field in this order decides the error code. reportDesc is
				// optional.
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
				
				HttpSession session = requestBean.getSession();
				retMap = new UploadMetaViewReport().save(session, reportCode, reportName, folderCode, reportDesc, metaReportCodes, inputxml);

			/* i-Studio 보고서 저장 */
			} else if ("studio".equals(action)) {
				
				String inputxml = requestBean.getString("inputxml");
				String encUserId = requestBean.getString("userId");
				// Content of length zero counts as missing, and this test runs before the user id
				// test.
				if (inputxml == null || inputxml.length() <= 0) {
					throw new iStudioException(ErrorCode.ERR_0111, this.getClass(), "Report content is invalid. Please check parameter");
				}
				if (encUserId == null || encUserId.length() <= 0) {
					throw new iStudioException(ErrorCode.ERR_0112, this.getClass(), "Userid is invalid. Please check parameter");
				}
				String moduleCode = requestBean.getString("moduleCode");
				String frReportCode = requestBean.getString("frReportCode");

				retMap = UploadReport.save(encUserId, inputxml, moduleCode, frReportCode);

			} else {
				throw new iStudioException(ErrorCode.ERR_0110, this.getClass(), "action is null. Please check parameter");
			}

		} catch (iStudioException e) {
			loger.error(this.getClass(), e.getMessage());
			if (retMap == null) {
				retMap = new ResultBean();
			}
			// A non-null error code switches the return code to ErrorCode.SAVE, and an exception
			// without one gets StudioEnum.FAIL. The message text is added in both cases.
			if (e.getErrCode() != null) {
				e.setRetCode(ErrorCode.SAVE);
				retMap.put("retCode", e.getRetCode());
			}
			else {
				retMap.putRetCode(StudioEnum.FAIL);
			}
			retMap.putRetMsg(e.toString());
		} catch (Exception e) {
			// Unexpected exceptions are logged with the exception object itself and answered with
			// the fixed code SD_010000.
			loger.error(this.getClass(), e);
			if (retMap == null) {
				retMap = new ResultBean();
			}
			retMap.putRetMsg(e.toString());
			retMap.put("retCode", "SD_010000");
		} finally {
			try {
				// Covers the case where a save call returned null or nothing was built, so
				// printJsonByMap still receives a bean.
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
