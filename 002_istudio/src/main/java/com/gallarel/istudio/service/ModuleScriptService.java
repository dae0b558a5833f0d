/*
 * Builds module script text from a packed "modules" request parameter and returns it as JSON under
 * "ModuleScriptText". Generation happens only when the repository option AUD_MODULE_VERSION is
 * "1"; otherwise the text stays empty but the call still reports success. getModulesBean unpacks
 * the parameter into a ModulesBean, which ReportUtil then renders.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.ModulesBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.StudioQueryHelper;
import com.gallarel.istudio.comm.util.ReportUtil;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ModuleScriptService implements ServiceObject {
	
	public ModuleScriptService() {}

	public void execute( HttpServletRequest req , HttpServletResponse res ) {
		StudioLogger  logger   = new StudioLogger();
		ResultBean    retMap   = new ResultBean();
		StudioQueryHelper helper = new StudioQueryHelper();
		String ukey      = req.getParameter( "ukey" );
		String reportNo  = req.getParameter( "reportCode" );
		String modulesInfo = req.getParameter("modules");
		try {
			logger.info(ukey, "ModuleScriptService.execute() start");
			logger.debug(ukey, modulesInfo);
			String moduleText = "";
			if("1".equals(XMatrix.getRepOption("AUD_MODULE_VERSION"))){
				ModulesBean modulesBean = getModulesBean(modulesInfo);
				moduleText = ReportUtil.getModuleScript(modulesBean);
				logger.debug(ukey, moduleText);
			}else{
				logger.debug(ukey, "AUD_MODULE_VERSION : "+XMatrix.getRepOption("AUD_MODULE_VERSION"));
			}
			retMap.put("ModuleScriptText", moduleText);
			retMap.putRetCode(StudioEnum.SUCCESS);
		} catch (iStudioException e) {
			logger.error( this.getClass(), e.getMessage() );
			if( retMap == null ) {	retMap = new ResultBean();	}
			// A studio exception carrying an error code is reported with the service code; one
			// without falls back to the FAIL code.
			if( e.getErrCode() != null ) {	e.setRetCode(ErrorCode.SERVICE);	retMap.put( "retCode", e.getRetCode() ); }
			else	{	retMap.putRetCode(StudioEnum.FAIL);	}
			retMap.putRetMsg( e.toString() );
		} catch (Exception e) {
			logger.error( this.getClass(), e.getMessage() );
			retMap.putRetMsg( e.toString() );
			// Any other failure, such as a null or malformed modules string, gets the fixed code
			// "SD_010000".
			retMap.put("retCode", "SD_010000");
		} finally {
			try {
				ResponseUtil.printJsonByMap( res, retMap );
			} catch (Exception e) {
				logger.error( "ModuleScriptService.execute() finally - " + e.getMessage() );
			}
		}
	}
	
	private ModulesBean getModulesBean( String modulesInfo ) {

		ModulesBean modulesBean = new ModulesBean();
		String[]    modules     = modulesInfo.split( "<@r@>" );
		for( String module : modules ) {
			String[] tempArray = module.split( "<@c@>" );
			ModulesBean.Module moduleBean = modulesBean.createModule(tempArray[0]);
			tempArray = tempArray[1].split( "<@n@>" );
			for( String param : tempArray ) {
				String[] paramArray = param.split( "<@t@>" );
				moduleBean.createParam( paramArray[0], paramArray[1] );				
			}				
		}		
		return modulesBean;
	}
}
