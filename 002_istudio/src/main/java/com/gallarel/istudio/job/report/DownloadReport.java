/*
 * Serves a stored report definition to the client: it reads the report text from disk, treats it
 * as JSON when it is wrapped in braces and as XML otherwise, and wraps it in the matching
 * ReportParser. Depending on the open mode, it strips or rewrites SQL and adds the report name and
 * language entries before printing the recombined text to the response. The report_info field
 * links the steps: downloadReportXml fills it, and download reads it afterwards. Errors are
 * answered through StudioUtil.printStringFormatXml instead of the report. A second download
 * overload sends a given file as is (JSON) or re-serialized (XML).
 */
package com.gallarel.istudio.job.report;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.MtxSqlBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.ReportJsonParser;
import com.gallarel.istudio.comm.ReportParser;
import com.gallarel.istudio.comm.ReportXmlParser;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.StudioQueryHelper;
import com.gallarel.istudio.comm.util.ReportUtil;
import com.gallarel.istudio.comm.util.StudioUtil;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.sql.QueryHelper;
import com.gallarel.portal.comm.util.StringUtil;
import com.gallarel.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * 리포트 -- Read Report XML File
 */
public class DownloadReport {
	
    /**
     * Report row loaded by downloadReportXml and read by download for REPORT_NAME; the management
     * path never sets it, and a null value in view or design mode ends the request with ERR_0158.
     */
    private Map<?, ?> report_info = null;
	
	/*****************************************************
	 * Report XML Down
	 * @param HttpServletRequest req
	 * @param HttpServletResponse res
	 * @return void
	 ****************************************************/
    public void download(HttpServletRequest req, HttpServletResponse res) {
    	StudioLogger loger = new StudioLogger();
		res.setContentType("text/html");
		res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
		
		PrintWriter writer = null;
		
		String reportxml = "";
		int reportType = 1; //1:XML,2.JSON
		
		try {
			String mode = req.getParameter("mode");			// VIEW=뷰어, DESIGN=디자인 MGT=관리자
			String type = req.getParameter("type");			// 열기 방법
			String reportCode = StringUtil.strFilter(req.getParameter("reportCode"));	// report_code
			HttpSession session	= req.getSession();
			String langCode	= (String) session.getAttribute("LANG_CODE");
			String landIdx = (String) session.getAttribute("LANG_IDX");
			
			// LANG_CODE must exist even though only LANG_IDX is used further on, for the language
			// dictionary lookup.
			if (Util.isEmpty(langCode)) {
				//----------------------------------------------------------------------------
				// LANG_CODE가 존재하지 않습니다.
				//----------------------------------------------------------------------------
				throw new iStudioException(ErrorCode.ERR_0118, getClass(), "LANG_CODE is null");
			}
			
			
			// Management mode reads its file by report code alone, with no license check and no
			// report_info lookup.
			if (mode.equals(StudioEnum.MGT_MODE)) {
				reportxml = downloadMgtReportXml(reportCode);
			} else {
				// Only view, metaview and design modes are license-checked here; any other mode
				// value goes straight to downloadReportXml.
				if (mode.equals(StudioEnum.VIEW_MODE) ||
						mode.equals(StudioEnum.METAVIEW_MODE)) {
					if (!StudioUtil.checkViewerLicense()) {
						throw new iStudioException(ErrorCode.ERR_0410, getClass(), "i-CANVAS 6.0 Viewer License has expired");
					}
				} else if (mode.equals(StudioEnum.DESIGN_MODE)) {
					if (!StudioUtil.checkDesignerLicense()) {
						throw new iStudioException(ErrorCode.ERR_0411, getClass(), "i-CANVAS 6.0 Designer License has expired");
					}
				}
				
				reportxml = downloadReportXml(session, mode, reportCode, type);
			}
			
			ReportParser reportParser = null;
			InputSource is;
			Document doc = null;
			
			// The format is chosen only from the first and last characters of the raw text, and
			// reportType 2 later gates the module script step.
			if (reportxml.startsWith("{") && reportxml.endsWith("}")) {
				reportType = 2;
				reportParser = new ReportJsonParser(reportxml);
			} else {
				is = new InputSource(new StringReader(reportxml));
				SAXBuilder builder = new SAXBuilder();
				// Do not resolve external entities
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				doc = builder.build(is); 
				Element root = doc.getRootElement();
				
				reportParser = new ReportXmlParser(root);
			}
            
			// View and management output has its SQL removed. Only view mode continues with
			// language entries, the report name and connection-code rewriting; metaview matches
			// neither branch and is sent without these changes.
			if (mode.equals(StudioEnum.VIEW_MODE) || mode.equals(StudioEnum.MGT_MODE)) {
				reportParser.removeSql();
				
				if (!mode.equals(StudioEnum.MGT_MODE)) {
					StudioQueryHelper queryHelper = new StudioQueryHelper();
					
					// A failed language lookup is only logged, so the report is still sent without
					// the language list; the connection is released in every case.
					try {
						queryHelper.connect();
						DataBean param = new DataBean();
						param.add(reportCode);
						List<Map> infos = queryHelper.executeSelect("/prod/language/selectLangDictLinkList", param);
						reportParser.appendNodeLangList(infos, landIdx);
					} catch (SQLException e) {
						loger.error(e.getClass(), "DownloadReport - Append Language Info Fail");
					} finally {
						queryHelper.disConnect();
					}
					
					if (report_info == null) {
						throw new iStudioException(ErrorCode.ERR_0158, getClass(), "Select MTX_REPORT table - fail [reportCode:" + reportCode + "]");
					}
					
					String reportName = (String) report_info.get("REPORT_NAME");
					reportParser.appendReportName(reportName);
					
					// Holds the data sets of type "4", mapped from an integer key to an SQL id; an
					// empty map skips the common SQL query entirely.
					Map<Integer, String> dataMap = reportParser.getDataMapByDsType("4");
					
					if (!dataMap.isEmpty()) {
						reportParser.changeConnectionCode(dataMap, getCommonDataSqlMap(dataMap));
					}
				}
				
			} else if (mode.equals(StudioEnum.DESIGN_MODE)) {
				// Design mode gets changeSql rather than changeConnectionCode, so the designer
				// receives the common SQL entries for those data sets.
				if (report_info == null) {
					throw new iStudioException(ErrorCode.ERR_0158, getClass(), "Select MTX_REPORT table - fail [reportCode:" + reportCode + "]");
				}
				
				String reportName = (String) report_info.get("REPORT_NAME");
				reportParser.appendReportName(reportName);
				
				Map<Integer, String> dataMap = reportParser.getDataMapByDsType("4");
				
				if (!dataMap.isEmpty()) {
					reportParser.changeSql(dataMap, getCommonDataSqlMap(dataMap));
				}
			}
			
			// The module script is added only when the repository option is "1", the mode is not
			// management, and the report is JSON; a failure is logged and the report is still
			// written.
			if ("1".equals(XMatrix.getRepOption("AUD_MODULE_VERSION")) && !mode.equals(StudioEnum.MGT_MODE) && reportType == 2) {
				try {
					String moduleScript = ReportUtil.getModuleScript(reportParser.getModules());
					reportParser.appendNodeModuleScript(moduleScript);
				} catch (iStudioException e) {
					loger.error("DownloadReport.download() getModuleScript - " + e.getMessage());
				}
			}
			
			// The writer is opened only after all processing succeeds, so the error handlers below
			// can still write their own reply to the response.
			writer = res.getWriter();
			writer.print(reportParser.getReCombineInputText());
		} catch (IOException e) {
			try {
				// I/O and parse failures are reported with the fixed return code "-99".
				String retCode = "-99";
				
				StudioUtil.printStringFormatXml(res, retCode, e.getMessage());
			} catch (Exception ex) {
				loger.error("DownloadReport.download() print - " + ex.getMessage());
			}
		} catch (JDOMException e) {
			try {
				String retCode = "-99";
				
				StudioUtil.printStringFormatXml(res, retCode, e.getMessage());
			} catch (Exception ex) {
				loger.error("DownloadReport.download() print - " + ex.getMessage());
			}
		} catch (iStudioException e) {
			try {
				String retCode = null;
				
				// An iStudioException that carries an error code is given the OPEN return code;
				// one without an error code falls back to "-99".
				if (e.getErrCode() != null) {
					e.setRetCode(ErrorCode.OPEN);
					retCode = e.getRetCode();
				} else {
					retCode = "-99";
				}
				
				StudioUtil.printStringFormatXml(res, retCode, e.getMessage());
			} catch (Exception ex) {
				loger.error("DownloadReport.download() print - " + ex.getMessage());
			}
		} finally {
			try {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
				loger.error("DownloadReport.download() writer flush/close - " + e.getMessage());
			}
		}
	}
	
    /**********************************************************************
     * Get Common Data Sql Map (MTX_SQL 정보들과 Datapool => Common Data 정보만 가져온다)
     * @param commonDataMap
     * @return Map
     *********************************************************************/
	private Map<String, MtxSqlBean> getCommonDataSqlMap(Map<Integer, String> commonDataMap) {
		// Copies the SQL ids into an array in the map's iteration order. For example, {0:"A",
		// 3:"B"} becomes ["A","B"], which is the single parameter for the IN list.
		String sqlIdArr[] = new String[commonDataMap.size()];
		int index = 0;
		
		for (Map.Entry<Integer, String> mapEntry : commonDataMap.entrySet()) {
			sqlIdArr[index] = mapEntry.getValue();
			index++;
		}
		
		DataBean param = new DataBean();
		param.add(sqlIdArr);
		
		// Rows are limited to the common popup report code, so only SQL stored under that code can
		// be returned.
		String sql = "  SELECT REPORT_CODE, SQL_ID, SQL_NAME, " +
					 "DBMS_CODE, SQL_TEXT " +
					 "   FROM MTX_SQL A " +
					 "   WHERE REPORT_CODE = '" + StudioEnum.DS_SYS_COMMON_POPUP + "'  " +
					 "  AND SQL_ID IN (?) ";

		QueryHelper helper = new QueryHelper();
		// generateSql is given the parameter bean holding the id array before the query runs, and
		// the same bean is passed to excute_select.
		sql = helper.generateSql(sql, param);
		List<Map> infos = helper.excute_select(sql, param);
		// Keyed by SQL_ID, so a repeated SQL_ID keeps the last row read; no rows gives an empty
		// map.
		Map<String, MtxSqlBean> commonSqlMap = new HashMap<String, MtxSqlBean>();
		MtxSqlBean sqlBean = null;
		
		if (infos.size() > 0) {
			Map info = null;
			String sqlid = "";
			String sqltext = "";
			
			for (int i=0; i<infos.size(); i++) {
				info = infos.get(i);
				
				sqlid = (String) info.get("SQL_ID");
				
				sqlBean = new MtxSqlBean();
				sqlBean.setSqlId(sqlid);
				sqlBean.setSqlName((String) info.get("SQL_NAME"));
				sqlBean.setDbmsCode((String) info.get("DBMS_CODE"));
				sqlBean.setSqlText((String) info.get("SQL_TEXT"));
				
				commonSqlMap.put(sqlid, sqlBean);
			}
		}
		
		return commonSqlMap;
	}
	
	/*****************************************************
	 * Get XML Document of Report
	 * @param session, mode, reportCode, type
	 * @return String
	 ****************************************************/
	public String downloadReportXml(HttpSession session, String mode, String reportCode, String type) throws iStudioException {
		StringBuffer sb	= new StringBuffer();
		BufferedReader in = null;
		
		try {
			SelectReportInfo serv = new SelectReportInfo();
			// Stores the loaded row in the field, which download reads after this method returns.
			report_info = serv.getReportInfo(session, reportCode, true);
			String reportPath =  (String) report_info.get("REPORT_PATH");
			
			int authNo = 0;
			
			try {
				// A missing or non-numeric AUTHORITY_NO silently leaves authNo at 0.
				authNo = Integer.parseInt((String)report_info.get("AUTHORITY_NO"));
			} catch (Exception e) {
			}

			// The open type chooses the check: opening a report uses the mode-aware open check,
			// save-as uses its own check, and any other type is not checked.
			if (StudioEnum.OPEN_MODE_REPORT.equals(type)) {
				if (!serv.checkOpenAuth(mode, authNo)) {
					throw new iStudioException(ErrorCode.ERR_0404, getClass(), "You have no authority - Read|Write");
				}
			} else if (StudioEnum.OPEN_MODE_SAVEAS.equals(type)) {
				if (!serv.checkSaveAsAuth(authNo)) {
					throw new iStudioException(ErrorCode.ERR_0403, getClass(), "You have no authority - Read");
				}
			}
			
			// REPORT_PATH from the row is resolved under the report root directory.
			File saveFile = new File(XMatrix.PATH_REPORTPATH + '/' + reportPath);
			
			if (!saveFile.exists()) {
				throw new iStudioException(ErrorCode.ERR_0213, getClass(), "File not found");	 
			}

			in = new BufferedReader(new InputStreamReader(new FileInputStream(saveFile), XMatrix.DBMS_CHARSET));
			int ch;
			
			// Reads one character at a time in DBMS_CHARSET until end of stream; zero characters
			// read ends with ERR_0214 rather than an empty string.
			while((ch = in.read()) != -1) {
				sb.append((char)ch);
			}
			
			if (sb.length() <= 0) {
				throw new iStudioException(ErrorCode.ERR_0214, getClass(), "File is empty");	 
			}
		} catch (IOException e) {
			throw new iStudioException(ErrorCode.ERR_0215, getClass(), e);	 
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// A failure while closing is rethrown as ERR_0216, and this replaces any exception
				// already leaving the try block.
				throw new iStudioException(ErrorCode.ERR_0216, getClass(), e);
			}
		}
		
		return sb.toString();
	}
	
	public String downloadMgtReportXml(String reportCode) throws iStudioException {
		StudioLogger loger = new StudioLogger();
		StringBuffer sb	= new StringBuffer();
		BufferedReader in = null;
		
		try {
			loger.info("[DownloadReport] MGT Report XML Read Start");
			// The file name comes from the code, so code "abc" reads MGT_FOLDER_NAME/abc.mtsd
			// under the report root.
			String reportPath =  StudioEnum.MGT_FOLDER_NAME + '/' + reportCode + ".mtsd";
			File saveFile = new File(XMatrix.PATH_REPORTPATH + '/' + reportPath);
			
			loger.info("[DownloadReport] " + "Report Path : " + saveFile.getAbsolutePath());
			
			File mgtDir = new File(XMatrix.PATH_REPORTPATH + '/' + StudioEnum.MGT_FOLDER_NAME);
			
			// A code whose canonical path falls outside the management folder, for example one
			// containing "..", gets the same ERR_0210 as a missing file; an IOException from
			// canonicalization becomes ERR_0212.
			if (!isInsideDirectory(mgtDir, saveFile) || !saveFile.exists()) {
				throw new iStudioException(ErrorCode.ERR_0210, getClass(), "File not found");	 
			}

			in = new BufferedReader(new InputStreamReader(new FileInputStream(saveFile), XMatrix.DBMS_CHARSET));
			int ch;
			
			while((ch = in.read()) != -1) {
				sb.append((char)ch);
			}
			
			if (sb.length() <= 0) {
				throw new iStudioException(ErrorCode.ERR_0211, getClass(), "File is empty");	 
			}
		} catch (IOException e) {
			throw new iStudioException(ErrorCode.ERR_0212, getClass(), e);	 
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				throw new iStudioException(ErrorCode.ERR_0216, getClass(), e);
			}
		}
		loger.info("[DownloadReport] MGT Report XML Read End");
		
		return sb.toString();
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix is compared.
	 */
	private boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		
		// The trailing separator stops a sibling folder from matching by prefix. For example, base
		// "/r/mgt" becomes "/r/mgt/", so "/r/mgt2/a.mtsd" is rejected.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		
		return filePath.startsWith(basePath);
	}
	
	/*****************************************************
	 * Report XML Down
	 * @param File file
	 * @param HttpServletResponse res
	 * @return void
	 ****************************************************/
    public void download(File file, HttpServletResponse res) throws IOException, JDOMException {
        // Sends an already located file without any mode, license or SQL handling. Unlike the
        // request-based overload, read and parse errors propagate to the caller instead of being
        // turned into an error reply.
        res.setContentType("text/html");
        res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
        
        PrintWriter writer = null;
        BufferedReader in = null;
        
        try {
        	in = new BufferedReader(new InputStreamReader(new FileInputStream(file), XMatrix.DBMS_CHARSET));
            StringBuffer sb = new StringBuffer();
			int ch;
			
			while((ch = in.read()) != -1) {
				sb.append((char)ch);
			}
			
        	writer = res.getWriter();
        	
        	String reportString = sb.toString();
        	
        	// JSON text is passed through unchanged, while XML is parsed and written back in the
        	// layout set by printXMLByString.
        	if (reportString.startsWith("{") && reportString.endsWith("}")) {
        		writer.print(reportString);
        	} else {
	        	InputSource is = new InputSource(new StringReader(reportString));
	            SAXBuilder builder = new SAXBuilder();
	            // Do not resolve external entities
	            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            Document doc = builder.build(is); 
		        
		        printXMLByString(doc, writer);
        	}
        } finally {
        	// Close failures are ignored here so that they do not hide an exception from the try
        	// block.
        	try {
	        	if (in != null) {
					in.close();
	        	}
	        	
	        	if (writer != null) {
	        		writer.flush();
	        		writer.close();
	        	}
        	} catch (IOException e) {}
        }
	}
    
    /**********************************************************************
     * Print XML by String
     * @param doc
     * @param writer
     * @throws IOException
     *********************************************************************/
    private void printXMLByString(Document doc, PrintWriter writer) throws IOException {
    	XMLOutputter outputter = new XMLOutputter();
	    Format f = outputter.getFormat();
	    
		// With a Writer target, this encoding only names the charset in the XML declaration; the
		// actual bytes depend on the response writer's encoding, WEB_REQUESTCHARSET.
		f.setEncoding(XMatrix.DBMS_CHARSET);
		f.setIndent(" ");
    	f.setLineSeparator("\r\n");
    	// TRIM removes leading and trailing whitespace from text content, so padding inside text
    	// nodes is not kept in the output.
    	f.setTextMode(Format.TextMode.TRIM);
    	outputter.setFormat(f);
	    outputter.output(doc, writer);
    }

}
