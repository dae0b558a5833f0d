/*
 * Streams a temporary report file named by tempNo from the report path to the response through
 * DownloadReport, then deletes it. A path that resolves outside the report path fails with "File
 * not found", and so does a missing file. Failures are answered as an XML error with code -99.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.job.report.DownloadReport;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <PRE>
 * 
 *    1. 설명 : LOcal Open Service Object
 *    
 *       예 ) 	작성된 report파일의 정보를 담은 임시 xml 파일을 
 *       다른 url(web서버)에서 접근가능하도록 해당 xml파일의 내용을 출력한다.
 *       
 * </PRE>
 */
public class LocalOpenService implements ServiceObject 
{
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		StudioLogger loger	= new StudioLogger();
		File tempFile		= null;
		
		try
		{
			String tempNo = req.getParameter("tempNo");
			
			if(StringUtil.isNull(tempNo)) throw new Exception("tempNo is null");
			
			tempFile = new File(XMatrix.PATH_REPORTPATH + "/" + tempNo);
			
			// The requested file must stay inside the report path
			String basePath = new File(XMatrix.PATH_REPORTPATH).getCanonicalPath() + File.separator;
			// Canonical resolution removes ".." segments, so a tempNo like "../x" is refused
			// before the existence check.
			if(!tempFile.getCanonicalPath().startsWith(basePath)) throw new iStudioException("File not found");
			
			if(tempFile.exists() == false) throw new iStudioException("File not found");
		
			DownloadReport service = new DownloadReport();
			service.download(tempFile, res);
			
			// The file is deleted only after download returns; an exception from the download
			// leaves it in place.
			if(tempFile != null) tempFile.delete();
		}
		catch (Exception e)
		{
			loger.error(getClass(), e);
			
			try
			{
				ResponseUtil.printStringFormatXml(res, -99L, e.getMessage());
			}
			catch (Exception ie) {}
		}
	}
}
