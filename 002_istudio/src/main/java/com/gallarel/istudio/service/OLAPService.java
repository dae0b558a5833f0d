/*
 * Handles OLAP requests by reading action, SID, uKey and inputxml, requiring uKey, and then
 * cancelling a job, running it, or running it with SQL from the meta server. Both run paths parse
 * inputxml with OlapParser and take the database type from its first data set. They rewrite the
 * XML with session data and pass it to a JobExecutor built from DaemonManager's OLAP server info,
 * which writes results to the shared response writer. The metaExec path first sends metaXml to the
 * meta cube server to get the SQL that goes into the rewritten XML. Errors are written as JSON on
 * the same writer, which is always flushed and closed at the end.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.MetaMakeSQLResBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.MetaResXmlParser;
import com.gallarel.istudio.comm.MetaXmlParser;
import com.gallarel.istudio.comm.OlapParser;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.util.StudioUtil;
import com.gallarel.istudio.job.meta.MetaCubeConnector;
import com.gallarel.istudio.job.olap.DaemonManager;
import com.gallarel.istudio.job.olap.JobExecutor;
import com.gallarel.istudio.job.olap.JobRunningException;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <pre>
 * 클래스명 : OLAPService
 * 설명   : OLAP 실행/취소 요청 처리담당
 * </pre>
 */
public class OLAPService implements ServiceObject
{
	public static int olapService_cnt = 0;
	
	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{				
		String actionKey	= req.getParameter("action");
		String sid 			= req.getParameter("SID");
		String ukey 		= req.getParameter("uKey");
		String xml 			= req.getParameter("inputxml");
		String sqlExecuteType = req.getParameter("sqlExecuteType");
		
		
		StudioLogger loger 	= new StudioLogger();
		ResultBean retMap 	    = null;
		PrintWriter writer		= null;		
		
		try
		{
			// The header is set before the writer is taken so the content type applies; if
			// getWriter fails, writer stays null and the error handlers write nothing.
			ResponseUtil.setHeader(res, "text/html");
			writer 	= res.getWriter();
			
			HttpSession session	= req.getSession();
			// A missing action becomes an empty string, which matches no branch and ends in the
			// ERR_0110 error at the bottom.
			actionKey	= ((actionKey == null || actionKey.length() <= 0) ? "" : actionKey);
			sid 		= ((sid == null || sid.length() <= 0) ? "" : sid);
			
			// uKey is required by every action, cancel included, because it is set as the job key
			// and tags the log lines.
			if(ukey==null || ukey.length()<=0){
				throw new iStudioException(ErrorCode.ERR_0126, this.getClass(), "ukey is null");	
			}
			
			// Either SID '#009' or action 'cancel' selects cancellation, so a matching SID cancels
			// even when the action is exec.
			if ("#009".equals(sid) || "cancel".equals(actionKey))
			{
				if(xml!=null && xml.length()>0){
					// The success JSON is written before the cancel call, so it comes ahead of
					// anything the cancel method writes to the same writer.
					writer.println("{\"retCode\": \"1\"}");				
					JobExecutor job = new JobExecutor(DaemonManager.getOlapServerInfo(), "#");	
					job.setKey(ukey);
					
					// Servlet variants also get the request and response, while the others get
					// only the writer and session; both run branches make the same choice.
					if(job.isServletType()){
						job.cancelServlet(req, res, writer, session, xml);						
					}else{
						job.cancelPlay(writer, session, xml);
					}
				}else
					throw new iStudioException("xml is null");	
			}
			else if("exec".equals(actionKey)){				
				String workType = req.getParameter("workType");
				
				if(xml==null || xml.length()<=0){
					throw new iStudioException(ErrorCode.ERR_0111, this.getClass(), "xml is null");	
				}
				
				// Any workType other than exactly 'Export' runs the interface path with its flag
				// set to false.
				workType = ((workType == null || workType.length() <= 0) ? "" : workType);
				
				loger.debug(ukey, "+++++ START_OLAP +++++");
				JobExecutor job = new JobExecutor(DaemonManager.getOlapServerInfo(), "#");				
				job.setKey(ukey);
				
				OlapParser olapXmlParser = new OlapParser(xml); 
				
				// dbType comes from the parsed data set and is read before xml is replaced by the
				// redefined XML.
				DataSetBean datasource = olapXmlParser.getFirstDataSet();
				int dbType = datasource.getDbType();
				// This path passes no SQL (null) and forwards sqlExecuteType, while metaExec does
				// the opposite.
				xml = olapXmlParser.getRedefinitionXml(session, null, sqlExecuteType);
					
				if("Export".equals(workType)){
					if (job.isServletType()) job.exportServlet(req, res, writer, session, xml, dbType);
					else job.exportPlay(writer, session, xml, dbType);
				}else{
					if (job.isServletType()) job.interfaceServlet(req, res, writer, session, xml, false, dbType);
					else job.interfacePlay(writer, session, xml, false, dbType);
				}
				
				loger.debug(ukey, "+++++ END_OLAP +++++");
			}
			else if ("metaExec".equals(actionKey))
			{
				if(xml==null || xml.length()<=0){
					throw new iStudioException(ErrorCode.ERR_0111, this.getClass(), "xml is null");	
				}
				
				String metaXml = req.getParameter("metaXml");
				String workType = req.getParameter("workType");
				
				if(metaXml==null || metaXml.length()<=0){
					throw new iStudioException(ErrorCode.ERR_0127, this.getClass(), "metaXml is null");				
				}
				
				workType = ((workType == null || workType.length() <= 0) ? "" : workType);				
				OlapParser olapXmlParser = new OlapParser(xml); 
				
				DataSetBean datasource = olapXmlParser.getFirstDataSet();				
							
				
				// 메타 XML로 메타 서버를 호출하여 실행할 SQL을 얻는다.
				loger.debug(actionKey, "OlapService.execute(metaExec) - metaXml : "+metaXml);
				// Variable item nodes built from the session and the data set's parameters are
				// added before the meta XML is sent.
				metaXml = new MetaXmlParser(metaXml).addVariableItemNode(session, datasource.getParams());
				loger.debug(actionKey, "OlapService.execute(metaExec) - metaXml (addVariable) : "+metaXml);
				String metaResXml = new MetaCubeConnector().connect(null, ukey, metaXml, true);
				loger.debug(actionKey, "OlapService.execute(meta) - metaResXml : "+metaResXml);
				loger.debug(actionKey, "OlapService.execute(meta) - olapXml : "+xml);
				// The meta server's reply is parsed against the same data set, and the SQL it
				// yields is passed to getRedefinitionXml below.
				MetaMakeSQLResBean metabean = new MetaResXmlParser().parsing(metaResXml, datasource);
				String metaSQL = metabean.getSql();
				loger.debug("OlapService.execute(meta) - sql : "+metabean.getSql());
				
				loger.debug(ukey, "+++++ START_OLAP +++++");
				JobExecutor job = new JobExecutor(DaemonManager.getOlapServerInfo(), "#");				
				job.setKey(ukey);
					
				xml = olapXmlParser.getRedefinitionXml(session, metaSQL, null);				
				
				int dbType = datasource.getDbType();
				if("Export".equals(workType)){
					if (job.isServletType()) job.exportServlet(req, res, writer, session, xml, dbType);
					else job.exportPlay(writer, session, xml, dbType);
				}else{
					if (job.isServletType()) job.interfaceServlet(req, res, writer, session, xml, false, dbType);
					else job.interfacePlay(writer, session, xml, false, dbType);
				}
				
				loger.debug(ukey, "+++++ END_OLAP +++++");
			}else{
				throw new iStudioException(ErrorCode.ERR_0110, this.getClass(), "actionKey is invalid. Please check parameter");
			}
		}
		catch(iStudioException e)
		{
			loger.error(ukey, this.getClass(), e);
			
			try{
				if (retMap == null) { retMap = new ResultBean(); }
				
				// A coded exception is reported under the EXECUTE ret code and an uncoded one as
				// FAIL; the message uses the cause's text when there is a cause.
				if(e.getErrCode()!=null){
					e.setRetCode(ErrorCode.EXECUTE);
					
					retMap.put("retCode", e.getRetCode());
				}else{
					retMap.putRetCode(StudioEnum.FAIL);
				}
				
				if(e.getCause()!=null){
					retMap.putRetMsg(e.getCause().toString());	
				}else{
					retMap.putRetMsg(e.toString());	
				}
				if (writer != null) 
				{
					StudioUtil.printStringFormatJson(writer, retMap);
				}
			}catch(Exception e1){
				loger.error("OLAPService.execute()[setp-ex03] - "+e1.toString());
			}
			
		}catch(JobRunningException e){
			loger.error(ukey, this.getClass(), e);
			
			try{
				if(writer!=null){
					// Job failures and any other exception are both reported as retCode -99 with
					// the message, whereas ServerConnectException supplies its own code.
					ResponseUtil.printStringFormatJson(writer, -99L, e.getMessage());
				}
			}catch(Exception e1){
				loger.error("OLAPService.execute()[setp-ex03] - "+e1.toString());
			}
			
		}catch(ServerConnectException e){
			loger.error(ukey, this.getClass(), e);
			
			try{
				if(writer!=null){
					ResponseUtil.printStringFormatJson(writer, e.getCode(), e.getMessage());
				}
			}catch(Exception e1){
				loger.error("OLAPService.execute()[setp-ex02] - "+e1.toString());
			}
			
		}catch(Exception e){
			loger.error(ukey, this.getClass(), e);
			
			try{
				if(writer!=null){
					ResponseUtil.printStringFormatJson(writer, -99L, e.getMessage());
				}
			}catch(Exception e1){
				loger.error("OLAPService.execute()[setp-ex01] - "+e1.toString());
			}
			
		}finally{
			// The writer is closed here on every path, so nothing can write to the response after
			// execute returns.
			try{
				if (writer != null) 
				{
					writer.flush();
					writer.close();
					writer = null;
				}
			}catch(Exception e){
				loger.error(ukey, this.getClass(), e);
			}
			
		}	
	}
}
