/*
 * Returns a report as a file attachment named from saveName, with the extension chosen by mode. In
 * view mode the report code is read from the posted definition, as JSON when wrapped in braces and
 * as XML otherwise. DownloadReport then rebuilds the saved report text from that code; any other
 * mode echoes inputxml unchanged. The body is written in the DBMS charset, and an error writes its
 * message into the same output stream.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.ReportJsonParser;
import com.gallarel.istudio.comm.ReportParser;
import com.gallarel.istudio.comm.ReportXmlParser;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.job.report.DownloadReport;
import com.gallarel.portal.comm.ServiceMultipartObject;
import com.gallarel.portal.comm.bean.RequestBean;
import com.gallarel.portal.comm.util.StringUtil;
import com.gallarel.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * <PRE>
 * 
 *    1. 설명 : Local Save Service Object
 *    
 *       예 ) 리포트를 저장하기 위한 파일을 첨부파일로 출력한다. 
 *       
 * </PRE>
 */
public class LocalSaveService implements ServiceMultipartObject
{
	public void execute (RequestBean requestMap, HttpServletResponse res)
	{
		StudioLogger loger	= new StudioLogger();
		OutputStream os		= null;
		BufferedReader br	= null;
		
		try
		{
			HttpServletRequest req = requestMap.getRequest();
			
			req.setCharacterEncoding(XMatrix.DBMS_CHARSET);
			
			String mode				= requestMap.getString("mode");
			String saveName			= requestMap.getString("saveName");
			String inputxml			= requestMap.getString("inputxml");			
			HttpSession session		= requestMap.getSession();
			
			if(Util.isEmpty(mode))	 			throw new iStudioException("Open mode is null");
			if(Util.isEmpty(saveName))			throw new iStudioException("saveName is null");
			if(Util.isEmpty(inputxml))			throw new iStudioException("inputxml is null");

			loger.debug("LocalSaveService.execute() mode - " + mode);
			loger.debug("LocalSaveService.execute() saveName - " + saveName);
			
			String file_name = "";
			// Meta view mode gets the meta view extension; every other mode, view mode included,
			// gets the studio extension.
			if (mode.equals(StudioEnum.METAVIEW_MODE))
				file_name = saveName + "." + StudioEnum.META_VIEW_EXTENSION;
			else
				file_name = saveName + "." + StudioEnum.ISTUDIO_EXTENSION;

			// 파일 이름 encoding 처리
			String userAgent		= req.getHeader("User-Agent");
			if(!StringUtil.isNull(userAgent)){
				// MSIE and Trident count only after position 0, MatrixCore anywhere; these clients
				// get a percent-encoded name. Other clients get the DBMS-charset bytes reread as
				// ISO-8859-1, so the raw bytes pass unchanged into the header.
				boolean ie		= userAgent.indexOf("MSIE") > 0 || userAgent.indexOf("Trident") > 0 || userAgent.indexOf("MatrixCore") > -1;
				// URLEncoder turns spaces into "+", so they are changed to "%20"; "a b" becomes
				// "a%20b".
				if (ie)	file_name = URLEncoder.encode(file_name, XMatrix.DBMS_CHARSET).replaceAll("\\+", "%20");
				else	file_name = new String(file_name.getBytes(XMatrix.DBMS_CHARSET), "ISO-8859-1");
			}
			res.setContentType(req.getContentType());
			res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
			
			res.setHeader("Content-Disposition", "attachment; filename=\"" + file_name + "\";");
			res.setHeader("Content-Transfer-Encoding", "binary");
			// Headers are set before any body bytes, since they can't change once the response is
			// committed.
			os = res.getOutputStream();

			String exportXml = "";
			if (mode.equals(StudioEnum.VIEW_MODE))
			{
				ReportParser reportParser;
				
				// Only the first and last characters decide the parser; text of the form "{...}"
				// goes to the JSON parser.
				if (inputxml.startsWith("{") && inputxml.endsWith("}"))
					reportParser = new ReportJsonParser(inputxml);
				else
					reportParser = new ReportXmlParser(inputxml);
				
				String reportCode = reportParser.getReportInfo().getReportCode();
				DownloadReport downloadJob = new DownloadReport();
				exportXml = downloadJob.downloadReportXml(session, mode, reportCode, StudioEnum.OPEN_MODE_SAVEAS);
			} else
				exportXml = inputxml;
			
			loger.debug("LocalSaveService.execute() exportXml - " + exportXml);
			
			os.write(exportXml.getBytes(XMatrix.DBMS_CHARSET));
			os.flush();						
			os.close();
		}
		catch (Exception e)
		{
			try
			{
				loger.error(getClass(), e);
				
				String errMsg = "ERROR - " + e.getMessage();
				// The error text goes into the attachment itself, after any bytes already written,
				// using the platform default charset.
				if (os != null) os.write(errMsg.getBytes());
			}
			catch(IOException ie){}
		}
		finally
		{
			try
			{
				if (br != null) br.close();
				if (os != null) os.flush();
			}
			catch(IOException e){}
		}
	}
}
