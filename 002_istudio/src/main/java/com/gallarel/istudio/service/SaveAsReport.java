/*
 * Saves a report file by handing the request and response to UploadReport.saveAs, which produces
 * the whole reply.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.job.report.UploadReport;
import com.gallarel.portal.comm.ServiceObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * 클래스명 : 리포트 파일 저장
 * 설명   : 리포트 파일 저장
 * </pre>
 */
public class SaveAsReport implements ServiceObject
{

	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		UploadReport.saveAs(req, res);
	}

}
