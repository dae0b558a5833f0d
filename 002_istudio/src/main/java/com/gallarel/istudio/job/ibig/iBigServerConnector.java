/*
 * Turns a dataset's SQL parts and paging settings into a CacheSQL XML request, and posts such a
 * request to the server named by the IBIGURL repository option. generateXml builds the DOM,
 * serializes it to a UTF-8 string without indentation and returns it. connection sends a given
 * string with POST and hands the response reader to DataTable.readFromIBIG, which fills the table.
 * The two methods share no fields, so the string from the first can be passed straight to the
 * second.
 */
package com.gallarel.istudio.job.ibig;

import com.gallarel.Data.DataTable;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.SqlBean;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class iBigServerConnector
{
	public String generateXml(String p_sServiceSeq, String p_sReportCode, DataSetBean p_oDataSetBean, HttpSession p_oSession)
			throws ParserConfigurationException, TransformerException
	{
		StudioLogger loger = new StudioLogger();
		
		try
		{
			SqlBean oSqlBean = p_oDataSetBean.getSqlBean();
			loger.debug(p_sServiceSeq, "Request iBig Query [With] - " + oSqlBean.getWith());
			loger.debug(p_sServiceSeq, "Request iBig Query [Top] - " + oSqlBean.getTop());
			loger.debug(p_sServiceSeq, "Request iBig Query [Body] - " + oSqlBean.getBody()); 
			loger.debug(p_sServiceSeq, "Request iBig Query [Footer] - " + oSqlBean.getFooter()); 
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder(); 
			 
			// root elements
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("CacheSQL");
			doc.appendChild(root);

			// base sql element
			Element baseSQL = doc.createElement("BaseSQL");
			root.appendChild(baseSQL);
			
			// extend sql element
			if(oSqlBean.isUseWith())
			{
				StringBuffer sb = new StringBuffer();
				
				sb.append(oSqlBean.getWith());
				sb.append(oSqlBean.getBody());
				
				baseSQL.appendChild(doc.createCDATASection(sb.toString()));
				
				Element ExtendSQL = doc.createElement("ExtendSQL");
				root.appendChild(ExtendSQL);
				
				String extSQL = oSqlBean.getWith() + "{@EXT_SQL_PART_1@}" + "\n" +
								oSqlBean.getBody() + "{@EXT_SQL_PART_2@}" + "\n";
				ExtendSQL.appendChild(doc.createCDATASection(extSQL));
				
				// part1 sql element
				Element EXT_SQL_PART_1 = doc.createElement("EXT_SQL_PART_1");
				root.appendChild(EXT_SQL_PART_1);
				EXT_SQL_PART_1.appendChild(doc.createCDATASection(oSqlBean.getTop().toString()));
				
				// part2 sql element
				Element EXT_SQL_PART_2 = doc.createElement("EXT_SQL_PART_2");
				root.appendChild(EXT_SQL_PART_2);
				EXT_SQL_PART_2.appendChild(doc.createCDATASection(oSqlBean.getFooter().toString()));
				
			}
			else
			{
				// Otherwise BaseSQL is the body alone, and ExtendSQL wraps a {@ORIGINAL_SQL@}
				// marker in an outer query aliased MHC between top and footer. Top T and footer F
				// give "TSELECT MHC.* FROM ( \n{@ORIGINAL_SQL@}\n ) MHC \nF". Nothing separates
				// top from SELECT, so any needed space must be part of top.
				baseSQL.appendChild(doc.createCDATASection(oSqlBean.getBody().toString()));
				
				Element ExtendSQL = doc.createElement("ExtendSQL");
				root.appendChild(ExtendSQL);
				
				String extSQL = oSqlBean.getTop() + 
							   "SELECT MHC.* FROM ( \n" +  
							   "{@ORIGINAL_SQL@}" + "\n" +  
							   " ) MHC \n" + 
							   oSqlBean.getFooter();
				ExtendSQL.appendChild(doc.createCDATASection(extSQL));
				
			}
			 
			// execute information element
			Element executeInfo = doc.createElement("ExecuteInfo");
			root.appendChild(executeInfo);

			// set attributes to execute information element
			Attr cacheInfoAttr = doc.createAttribute("CacheInfo");
			// CacheInfo is Update for a total-count query and Read otherwise; the same flag also
			// turns paging off below.
			if(p_oDataSetBean.isTotalCntQuery())
				cacheInfoAttr.setValue("Update");
			else
				cacheInfoAttr.setValue("Read");
			
			executeInfo.setAttributeNode(cacheInfoAttr);
			
			Attr reportCodeAttr = doc.createAttribute("ReportCode");
			reportCodeAttr.setValue(p_sReportCode);
			executeInfo.setAttributeNode(reportCodeAttr);
			
			Attr connectionAttr = doc.createAttribute("Connection");
			connectionAttr.setValue(p_oDataSetBean.getConnectionCode());
			executeInfo.setAttributeNode(connectionAttr);
			
			// Paging attributes take the bean's values only when paging is on and the query is not
			// a total count. For example, page index 3 with size 50 gives UsePage True,
			// CurrentPage 3 and PageSize 50; any other case sends False, 0 and 0.
			if(p_oDataSetBean.usePasing() == true 
			   && p_oDataSetBean.isTotalCntQuery() == false)
			{
				
				Attr usePageAttr = doc.createAttribute("UsePage");
				usePageAttr.setValue("True");
				executeInfo.setAttributeNode(usePageAttr);

				Attr currPageAttr = doc.createAttribute("CurrentPage");
				currPageAttr.setValue(Integer.toString(p_oDataSetBean.getPageIndex()));
				executeInfo.setAttributeNode(currPageAttr);
				
				Attr pageSizeAttr = doc.createAttribute("PageSize");
				pageSizeAttr.setValue(Integer.toString(p_oDataSetBean.getPageSize()));
				executeInfo.setAttributeNode(pageSizeAttr);
			}
			else
			{
				
				Attr usePageAttr = doc.createAttribute("UsePage");
				usePageAttr.setValue("False");
				executeInfo.setAttributeNode(usePageAttr);
				
				Attr currPageAttr = doc.createAttribute("CurrentPage");
				currPageAttr.setValue("0");
				executeInfo.setAttributeNode(currPageAttr);
				
				Attr pageSizeAttr = doc.createAttribute("PageSize");
				pageSizeAttr.setValue("0");
				executeInfo.setAttributeNode(pageSizeAttr);
			}
			
			Attr typeAttr = doc.createAttribute("Type");
			if(oSqlBean.isUseWith())
				typeAttr.setValue("With");
			else
				typeAttr.setValue("Default");
			
			executeInfo.setAttributeNode(typeAttr);
			
			Attr userAttr = doc.createAttribute("User");
			// A non-String USER_CODE session value makes this cast throw ClassCastException, which
			// none of the handlers below catches.
			userAttr.setValue((String)p_oSession.getAttribute("USER_CODE"));
			executeInfo.setAttributeNode(userAttr);
			
			// write dom to xml
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// No indentation is added, so the CDATA SQL text is emitted exactly as built, and the
			// XML declaration names UTF-8.
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			
			DOMSource source = new DOMSource(doc);

			StringWriter writer = new StringWriter();

			StreamResult result =  new StreamResult(writer); 

			transformer.transform(source, result);
			loger.debug(p_sServiceSeq, "Request iBig [XML] - " + writer.getBuffer().toString());
			
			return writer.getBuffer().toString();
		}
		catch (ParserConfigurationException ex)
		{
			loger.error("iBigServiceExecutor.generateXml() - " + ex.toString());
			throw ex;
		}
		catch (TransformerConfigurationException ex)
		{
			loger.error("iBigServiceExecutor.generateXml() - " + ex.toString());
			throw ex;
		}
		catch (TransformerException ex)
		{
			loger.error("iBigServiceExecutor.generateXml() - " + ex.toString());  
			throw ex;
		}
	}
	
	/**
	 * Posts p_sXml as text/xml and lets p_oData parse the reply; a missing URL or a null table is
	 * rejected before any connection is opened.
	 */
	public void connection(DataTable p_oData, String p_sXml) throws Exception, ServerConnectException
	{
		StudioLogger loger = new StudioLogger();
		String srvUrl = XMatrix.getRepOption("IBIGURL");
		BufferedReader rd = null;
		
		loger.debug("Connection iBig === Start");
		try
		{
			loger.debug("iBig Service URL : " + srvUrl);
			
			if(StringUtil.isNull(srvUrl))
			{
				throw new iStudioException("iBigServerConnector.connection() - iBig URL is null");
			}
			else
			{
				if(p_oData == null) throw new iStudioException("iBigServerConnector.connection() - DataTable is null");
			}
			
			URL url = new URL(srvUrl);
			HttpURLConnection conn = null;
			
			// The scheme check is case-insensitive, so HTTPS also matches; it only selects which
			// connection type the result is cast to.
			boolean isHttps = (srvUrl.toLowerCase().startsWith("https")) ? true : false;
			
			if(isHttps)
			{
				conn = (HttpsURLConnection)url.openConnection();
			}
			else
			{
				conn = (HttpURLConnection)url.openConnection();
			}

			long startTime = System.currentTimeMillis();
			loger.debug("Remote server SSL connected - (iBIG) " + startTime);

			// Connect and read timeouts are 600000 ms each, ten minutes, so a slow query can block
			// this thread that long per phase.
			conn.setConnectTimeout(600000);
			conn.setReadTimeout(600000);
			
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			
			conn.setRequestProperty("Content-Type", "text/xml");
			
			loger.debug("iBig Write Data === Start");
				
			// The body must be written and closed before getInputStream, which sends the request
			// and reads the reply; the output stream cannot be written after that.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), XMatrix.WEB_REQUESTCHARSET); 
			
			wr.write(p_sXml);
			wr.flush();
			wr.close(); 

			loger.debug("iBig Write Data === End");
			 
			loger.debug("iBig Read Data === Start");
			
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), XMatrix.WEB_REQUESTCHARSET)); 
			// The reader is handed over open, and the finally block closes it after readFromIBIG
			// returns or throws.
			p_oData.readFromIBIG(rd); 
			
			loger.debug("iBig Read Data === End");
		}
		catch (ConnectException ex)
		{
			loger.error("iBigServiceExecutor.connection() - " + ex.toString());
			throw new ServerConnectException(ex.getMessage(), -87);
		}
		catch (MalformedURLException ex)
		{
			loger.error("iBigServiceExecutor.connection() - " + ex.toString());
			throw new ServerConnectException(ex.getMessage(), -87);
		}
		catch (IOException ex)
		{
			loger.error("iBigServiceExecutor.connection() - " + ex.toString());
			throw ex;
		}
		catch (Exception ex)
		{
			loger.error("iBigServiceExecutor.connection() - " + ex.toString());
			throw ex;
		}
		finally
		{
			loger.debug("Connection iBig === End");
			if(rd != null) rd.close();
		}
	}
}
