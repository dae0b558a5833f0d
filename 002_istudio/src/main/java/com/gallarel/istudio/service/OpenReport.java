/*
 * Opens a saved report by handing the request and response to DownloadReport.download, which
 * produces the whole reply.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.job.report.DownloadReport;
import com.gallarel.portal.comm.ServiceObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * 클래스명 : 저장된 리포트 파일 열기
 * 설명   : 저장된 리포트 파일 열기
 * </pre>
 */
public class OpenReport implements ServiceObject
{

	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		DownloadReport downloadReport = new DownloadReport();
		downloadReport.download(req, res);
	}

}
