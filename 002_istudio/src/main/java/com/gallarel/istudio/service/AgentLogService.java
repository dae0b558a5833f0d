/*
 * Records an agent log entry for the session when actionKey is setLog and always answers with JSON
 * through ResponseUtil. Any other non-empty actionKey does no work but still reports success.
 * Validation failures and a false result from StudioAgentLogger.writeLog raise iStudioException,
 * which becomes a FAIL code with the exception text as the message.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.comm.StudioAgentLogger;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentLogService implements ServiceObject {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res) {
		StudioLogger loger = new StudioLogger();
		ResultBean retMap = new ResultBean();
		
		try {
			String actionKey = req.getParameter("actionKey");
			if( StringUtil.isNull(actionKey) ) {
				throw new iStudioException("actionKey is null");
			}
			
			if( "setLog".equals(actionKey) ) {
				String logType = req.getParameter("logType");
				String reportCode = req.getParameter("reportCode");
				if(StringUtil.isNull(logType)) {
					throw new iStudioException("logType is null");
				}
				if(StringUtil.isNull(reportCode)) {
					// A missing reportCode is allowed and logged as empty instead of aborting.
					reportCode = "";
					loger.debug("reportCode is empty");
				}
				
				StudioAgentLogger agentLogger = new StudioAgentLogger(req.getSession(), null);
				// Log type 90 marks a file export, so the file name and its extension are also
				// recorded.
				if(logType.equals("90")) {
		
					// (Export) file Download 
					String fileName = req.getParameter("fileName");
					if( StringUtil.isNull(fileName) ) {
						throw new iStudioException("fileName is null");
					}
					// Takes the text after the last dot. For example, report.xlsx gives xlsx. A
					// name with no dot makes lastIndexOf return -1, so the whole name is used.
					String fromFileExt = fileName.substring(fileName.lastIndexOf(".")+1);
					if( agentLogger.writeLog(logType, reportCode, fromFileExt, fileName) == false ) {
						throw new iStudioException("Insert fail - AgentLog(Export)");
					}	
				} else {
					if( agentLogger.writeLog(logType, reportCode) == false ) {
						throw new iStudioException("Insert fail - AgentLog");
					}
				}
			}
			
			retMap.putRetCode(StudioEnum.SUCCESS);
			retMap.putRetMsg(StudioEnum.STATUS_SUCCESS);
		} catch ( Exception e ){
			loger.error(this.getClass(), e);
			retMap.putRetCode(StudioEnum.FAIL);
			retMap.putRetMsg(e.toString());
		} finally {
			try {					
				// Runs in finally, so the client gets a JSON reply on both the success and the
				// failure path.
				ResponseUtil.printJsonByMap(res, retMap);				
			} catch (Exception e) {
				loger.error("AgentLogService.execute() : finally - " + e.getMessage());
			}
		}
	}

}
