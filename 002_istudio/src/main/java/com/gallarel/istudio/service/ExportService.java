/*
 * Exports the first grid control of a report as a CSV, text or HML file, depending on a numeric
 * format code. execute checks the action and the report content, parses the grid XML and registers
 * the ukey with StudioJobManager for the duration of the export. It can swap in MetaCube-generated
 * SQL, chooses a file name in the work folder, and hands the control bean to
 * DataSetExportQueryHelper to run the query. The chk methods translate the format codes, and the
 * result goes back as JSON with the extension and relative path, or -99 and the message on
 * failure.
 */
package com.gallarel.istudio.service;

import com.gallarel.Data.DataSet;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.ExportXmlBean;
import com.gallarel.istudio.bean.ExportXmlControlBean;
import com.gallarel.istudio.bean.MetaMakeSQLResBean;
import com.gallarel.istudio.comm.ExportGridXmlParser;
import com.gallarel.istudio.comm.MetaResXmlParser;
import com.gallarel.istudio.comm.MetaXmlParser;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.DataSetExportQueryHelper;
import com.gallarel.istudio.job.meta.MetaCubeConnector;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.CommUtil;
import com.gallarel.portal.comm.util.ResponseUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ExportService implements ServiceObject {
	public void execute(HttpServletRequest req, HttpServletResponse res) {
		StudioLogger loger = new StudioLogger();
		DataSet dataset = null;
    	ResultBean retMap = new ResultBean();
    	HttpSession session = req.getSession();
		loger.info("ExportService.execute() Start");

        try{
        	
        	String action = req.getParameter("action");
        	String ukey = req.getParameter("ukey"); 
            String format = req.getParameter("exportType");
            String inputxml = req.getParameter("inputxml");
            String sqlExecuteType = req.getParameter("sqlExecuteType");
            
            // Only export and exportMeta are accepted; the later MetaCube step runs only for
            // exportMeta.
            if ( !"export".equals(action) && !"exportMeta".equals(action) ) {
                throw new iStudioException("action code is invalid. Please check parameter");
            } 
            if ( inputxml == null || inputxml.length() <= 0 ) {
                throw new Exception("Report content is null");
            }
            
            ExportGridXmlParser exportGridXmlParser = new ExportGridXmlParser();
            ExportXmlBean xmlbean = exportGridXmlParser.parsing(inputxml);
        	String fileExt = "";
        	String filePath = "";
        	
        	try{
            	// The ukey stays registered only inside this inner try. The inner finally
            	// unregisters it even when the format check or the query fails, before the outer
            	// handler builds the error reply.
            	StudioJobManager.bound(ukey);
            	// Format codes 0, 1 and 3 pass this check; any other value, including null, fails
            	// with this message.
            	if( !chkCSV(format) && !chkText(format) && !chkHtml(format)){
	            	throw new iStudioException("export format is null");
	            } 
	            
	            //Export Grid Type
	        	ExportXmlControlBean controlBean = xmlbean.getControls().get(0);
	            controlBean.setFileFormat(format);
	            controlBean.setSqlExecuteType(sqlExecuteType);
	            DataSetBean dataSetBean = controlBean.getDataSet();
	        	
	            if("exportMeta".equals(action)) {
	            	
	                //MetaTags Parsing
	                String metaxml = req.getParameter("metaxml");
	                if ( metaxml == null || metaxml.length() <= 0 ) {
	                    throw new Exception("metaXml is null");
	                }
	                // The request's meta XML is enriched with session and data set parameters, and
	                // the SQL MetaCube returns replaces the data set SQL before the query runs.
	                metaxml = new MetaXmlParser(metaxml).addVariableItemNode(session, dataSetBean.getParams() );
	                
	                String metaResXml = new MetaCubeConnector().connect(null, ukey, metaxml, true);
	                loger.debug("ExportService.execute(exportMeta) - metaResXml : " + metaResXml);
	            	//MetaCube 
	                MetaMakeSQLResBean metabean =  new MetaResXmlParser().parsing(metaResXml, dataSetBean );
	                dataSetBean.setSql(metabean.getSql());
	            }
	            
	        	// Code 0 gives .csv, 1 gives .txt and 3 gives .hml; the check above guarantees
	        	// that one branch matches.
	        	if( chkCSV(format) ){
	            	fileExt = ".csv";
	            	
	            } else if( chkText(format) ) {
	            	fileExt = ".txt";
	            	
	            } else if( chkHtml(format) ) {
	            	fileExt = ".hml";
	            }
	        	
	        	String targetFolderName = "UPLOAD";
				String tempDir = (String) XMatrix.getOptionMap().get("WORK_TEMP");
				if(tempDir != null) targetFolderName = tempDir; 
	            // The name is a fresh UUID rather than the ukey, so each call gets a new file;
	            // e.g. format 1 without WORK_TEMP gives UPLOAD<separator><uuid>.txt using the
	            // platform separator.
	            filePath = targetFolderName + File.separatorChar + CommUtil.generateUUID() + fileExt;
	           
	            controlBean.setFilePath(filePath);
	            
	            dataset = new DataSet();
	            // The helper receives the control bean carrying the file path, format and data
	            // set, plus the ukey and report code; the path returned to the client is the one
	            // set on the bean.
	            new DataSetExportQueryHelper(dataset, session, controlBean).executeQuery(ukey, xmlbean.getReportCode());
	            
        	} finally {
	        	StudioJobManager.unbound(ukey);
        	}
        
            retMap.putRetCode(1L);
            retMap.put("fileExt", fileExt);
            retMap.put("filePath", filePath);
                        
        } catch(ServerConnectException e){
            loger.error(this.getClass(), e);
            retMap.putRetCode( e.getCode() );
            retMap.putRetMsg(e.getMessage());
        } catch(Exception e) {
        	loger.error(this.getClass(), e);
            retMap.putRetCode(-99L);
            retMap.putRetMsg(e.getMessage());
        } finally {
        	loger.info("ExportService.execute() End");
            try {
                ResponseUtil.printJsonByMap(res, retMap);
            } catch (Exception e) {
                loger.error(this.getClass(), e);
            }
        }
	}

	/**
	 * Format codes are compared with the constant first, so a null format returns false; the codes
	 * checked are 0 here, 1 for chkText, 2 for chkExcel and 3 for chkHtml.
	 */
	public static boolean chkCSV(String format) {
		if( "0".equals(format)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean chkText(String format) {
		if( "1".equals(format)) {
			return true;
		} else { 
			return false;
		}
	}
	
	public static boolean chkExcel(String format) {
		if( "2".equals(format)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean chkHtml(String format) {
		if( "3".equals(format)) {
			return true;
		} else {
			return false;
		}
	}

	
}
