/*
 * Handles a multipart save-as request by passing the whole request bean and the response straight
 * to UploadReport.saveAs, which must write the reply itself.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.job.report.UploadReport;
import com.gallarel.portal.comm.ServiceMultipartObject;
import com.gallarel.portal.comm.bean.RequestBean;

import javax.servlet.http.HttpServletResponse;

public class SaveAsReportMultipart implements ServiceMultipartObject {

	@Override
	public void execute(RequestBean requestMap, HttpServletResponse res) {
		
		UploadReport.saveAs(requestMap, res);
		
	}
}
