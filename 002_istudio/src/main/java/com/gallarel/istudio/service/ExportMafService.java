/*
 * Produces an Excel export of a report's first data set through the core Export engine. It is
 * driven by a report definition (inputxml) and an export template (templateXml). execute parses
 * the report, and for the exportMeta action replaces the data set's SQL with one generated by
 * MetaCube. It then applies the template's filters and orders through getFilterOrders, runs the
 * query parser, and passes the encrypted SQL and the parsed template to Export as a single
 * key:value string. While Export runs, the ukey is registered with StudioJobManager; it is always
 * unregistered in the finally block before the JSON reply is written.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.core.Export;
import com.gallarel.istudio.bean.DataFiltersBean;
import com.gallarel.istudio.bean.DataOrderBean;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.JobBean;
import com.gallarel.istudio.bean.MetaMakeSQLResBean;
import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.ExportMafXmlParser;
import com.gallarel.istudio.comm.MetaResXmlParser;
import com.gallarel.istudio.comm.MetaXmlParser;
import com.gallarel.istudio.comm.QueryParser;
import com.gallarel.istudio.comm.ReportXmlParser;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.job.meta.MetaCubeConnector;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.exception.XmlParsingException;
import com.gallarel.portal.comm.util.ResponseUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ExportMafService implements ServiceObject {
	public void execute(HttpServletRequest req, HttpServletResponse res) {
		StudioLogger loger = new StudioLogger();
		loger.info("ExportMafService.execute() Start");

    	ResultBean retMap = new ResultBean();
    	HttpSession session = req.getSession();
    	
    	// step holds the stage being worked on and prefixes logged errors and the -99 message, so
    	// a failure reports where it happened; it stays empty for failures raised before STEP01.
    	String step = "";
    	String action = req.getParameter("action");
    	String ukey = req.getParameter("ukey");
    	req.getParameter("controlName");
        String inputxml = req.getParameter("inputxml");
        String templateXml = req.getParameter("templateXml");
        String sqlExecuteType = req.getParameter("sqlExecuteType");

        // Read from the session as stored and passed unchanged to Export as the UID field.
        String enc_userId = (String)session.getAttribute("userID");
        
        try{
                   	
            if ( inputxml == null || inputxml.length() <= 0 ) {
                throw new Exception("Report content is null");
            }
            if ( templateXml == null || templateXml.length() <= 0 ) {
                throw new Exception("templateXml is null");
            }
            
            step = "[STEP01] XmlParsing inputxml - ";
            ReportXmlBean xmlbean = new ReportXmlParser(inputxml).parsing(true);
            ReportInfoBean reportbean = xmlbean.getReportInfo();
            String reportCode = reportbean.getReportCode();
            // Only the first data source of the report is exported; an empty list ends in the -99
            // response.
            DataSetBean ds = xmlbean.getDataSources().get(0);
            if("exportMeta".equals(action)) {
            	
                //MetaTags Parsing
                String metaxml = req.getParameter("metaXml");
                if ( metaxml == null || metaxml.length() <= 0 ) {
                    throw new Exception("metaXml is null");
                }
                // For exportMeta, the metaXml request value is enriched with the session and data
                // set parameters and sent to MetaCube. The SQL it returns replaces the data set's
                // SQL before any filter or query parsing.
                metaxml = new MetaXmlParser(metaxml).addVariableItemNode(session, ds.getParams() );
                
                String metaResXml = new MetaCubeConnector().connect(null, ukey, metaxml, true);
                loger.debug("ExportService.execute(exportMeta) - metaResXml : " + metaResXml);
            	//MetaCube 
                MetaMakeSQLResBean metabean =  new MetaResXmlParser().parsing(metaResXml, ds );
                ds.setSql(metabean.getSql());
            }
            
        	// Runs before the QueryParser is built, so the data set it receives already carries
        	// the template's filters, orders and export flag.
        	getFilterOrders(ds, templateXml);
            QueryParser parser = new QueryParser( ds, reportCode, session, sqlExecuteType );
            parser.useParsingSecurity(false);
            parser.parsing();
            // Read after parsing, so sqlText is whatever SQL the data set holds once the parser
            // has run.
            String sqlText = ds.getSql();
            
            step = "[STEP02] XmlParsing templateXml - ";
            ExportMafXmlParser exportMafXmlParser = new ExportMafXmlParser(templateXml);
            // The parser rewrites the template using the report code, session and execution type;
            // Export receives this rewritten text, not the request value.
            templateXml = exportMafXmlParser.parsing(reportCode, session, sqlExecuteType);
            loger.debug("ExportMafService.execute() templateXml - " + templateXml);
            
            
            //core.Export 
            step = "[STEP03] Export Maf - ";
            String filePath = "";
        	String fileExt = ".xlsx";
        	
            Crypt crypt = new Crypt();
            // Fields are joined as key:value pairs separated by &, e.g.
            // Connection:C1&sqlText:<encrypted>&UID:<user>&hashcode:<ukey>&fname:export.xlsx&template:<encrypted>;
            // only the SQL and the template pass through Crypt.getEncrypt.
            String data = "Connection:" + ds.getConnectionCode();
            data += "&sqlText:" + crypt.getEncrypt(sqlText);
            data += "&UID:" + enc_userId;
            data += "&hashcode:" + ukey;
            data += "&fname:export" + fileExt;
            data += "&template:" + crypt.getEncrypt(templateXml);
            
            // Procedure data sets get one extra SID field appended to the same string.
            if( ds.isProcedure()){
            	data += "&SID:#012";
            }
            
            Export export = new Export();
            loger.debug("DEFS.MAF_RELEASE_NO : 51868");
            loger.debug("Export.setInitialize(session, data) call !!");
            export.setInitialize(session, data);
            //==> access register & remove on export object
            StudioJobManager.bound(ukey, new JobBean( null ), "ExportMaf" );
            
        	filePath = export.getExportPath(); 
        	StudioJobManager.checkStatus(ukey);
        	
        	// A null path is how Export reports failure here; its own error message is carried
        	// into the iStudioException and so into the -99 reply.
        	if(filePath == null) {
                throw new iStudioException("core.Export() Error - " + export.getErrorMessage());
            }
        	
        	loger.debug("com.gallarel.core.Export - file path : " + filePath);
            retMap.putRetCode(1L);
            retMap.put("fileExt", fileExt);
            retMap.put("filePath", filePath);
                        
        } catch(ServerConnectException e){
            loger.error(this.getClass(), step + e.toString() );
            retMap.putRetCode( e.getCode()  );
            retMap.putRetMsg(e.getMessage());
        } catch(Exception e) {
            loger.error(this.getClass(), step + e.toString());
            retMap.putRetCode(-99L);
            retMap.putRetMsg(step + e.toString());
        } finally {
        	loger.info("ExportMafService.execute() End");
        	// Runs on every path, including failures that happen before the ukey was bound.
        	StudioJobManager.unbound(ukey);
            try {
                ResponseUtil.printJsonByMap(res, retMap);
            } catch (Exception e) {
                loger.error(this.getClass(), e);
            }
        }
	}

	/**
	 * Reads the filter and order nodes from the template XML, decoding its bytes with the DBMS
	 * charset. It stores them on the data set together with the export-query flag. The same
	 * template text is parsed again later by ExportMafXmlParser, so this method reads it without
	 * changing it.
	 */
	public void getFilterOrders(DataSetBean ds, String xml) throws JDOMException, IOException, XmlParsingException{
		InputStream is = new ByteArrayInputStream(xml.getBytes(XMatrix.DBMS_CHARSET));
        SAXBuilder builder = new SAXBuilder();
        // reject DOCTYPE declarations to prevent XXE
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
	    Document doc = builder.build(is);
	    Element rootElement = doc.getRootElement();
	    ReportXmlParser rxp = new ReportXmlParser(rootElement);
	    
	    List<DataFiltersBean> filters = rxp.getDataNode_filters(rootElement);
		List<DataOrderBean> orders = rxp.getDataNode_orders(rootElement);
	    		
	    ds.setExportQuery(true);
		ds.setFilterList(filters);
		ds.setOrderList(orders);	
	}	
}
