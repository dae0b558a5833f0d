/*
 * Parses a report definition from either JSON or XML into a ReportXmlBean, then builds an extended
 * input string that carries the final SQL for the first data set. Parsing happens in the
 * constructor, so getFirstDataSet and getRedefinitionXml depend on the bean filled there. procSetp
 * records the current step, so a logged failure shows how far parsing got.
 */
package com.gallarel.istudio.comm;

import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.DataSourcesBean;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.exception.XmlParsingException;
import com.gallarel.portal.comm.xml.XmlParser;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * OlapParser.java
 */
public class OlapParser extends XmlParser {

	private StudioLogger loger = new StudioLogger();
	ReportXmlBean bean = new ReportXmlBean();

	String input = "";
	String procSetp = "OlapParser-01-Init";

	public OlapParser(String input) throws iStudioException {
		this.input = input;
		// Input wrapped in braces is treated as JSON, and anything else takes the XML path. A null
		// input fails here with a NullPointerException.
		if ( input.startsWith("{") && input.endsWith("}") ) {
			jsonParsing();
		} else {
			xmlParsing();
		}
	}

	/**
	 * xml 파싱
	 * 
	 * @throws iStudioException
	 */
	private void xmlParsing() throws iStudioException {
		try {
			Element rootElement = getRootElement(input);

			// Report details are read from the Document element, which sits under DATA_SOURCE
			// beneath the root.
			Element dsEl = getChild(rootElement, "DATA_SOURCE", true);
			Element doucmantEl = getChild(dsEl, "Document", true);

			ReportXmlParser reportxmlparser = new ReportXmlParser(doucmantEl);

			procSetp = "OlapParser-02-Setting Report Info";
			bean.setReportInfo(reportxmlparser.getReportInfo());

			procSetp = "OlapParser-03-Setting Datasources";
			bean.setDataSources(reportxmlparser.getDataSources());

		} catch (JDOMException e) {
			loger.error(procSetp, this.getClass(), e);
			throw new iStudioException(ErrorCode.ERR_0131, this.getClass(), e);
		} catch (IOException e) {
			loger.error(procSetp, this.getClass(), e);
			throw new iStudioException(ErrorCode.ERR_0131, this.getClass(), e);
		} catch (XmlParsingException e) {
			loger.error(procSetp, this.getClass(), e);
			throw new iStudioException(ErrorCode.ERR_0174, this.getClass(), e);
		} catch (iStudioException e) {
			loger.error(procSetp, this.getClass(), e);
			throw e;
		}
	}

	/**
	 * json 파싱
	 * 
	 * @throws iStudioException
	 */
	private void jsonParsing() throws iStudioException {
		try {
			ReportJsonParser reportJsonParser = new ReportJsonParser(input, "DataSource");

			procSetp = "OlapParser-02-Setting Report Info";
			bean.setReportInfo(reportJsonParser.getReportInfo());

			procSetp = "OlapParser-03-Setting Datasources";
			bean.setDataSources(reportJsonParser.getDataSources());
		} catch (iStudioException e) {
			loger.error(procSetp, this.getClass(), e);
			throw e;
		}
	}

	public DataSetBean getFirstDataSet() throws iStudioException {
		DataSourcesBean datasource = bean.getDataSources();

		// An empty data source list raises an error instead of returning null.
		if (datasource.listSize() > 0) {
			return datasource.get(0);
		} else {
			throw new iStudioException(ErrorCode.ERR_0133, this.getClass(), "DataSources size : " + datasource.listSize());
		}
	}

	public String getRedefinitionXml(HttpSession session, String metaSql, String sqlExecuteType) throws Exception {
		// 수정XML(return XML) 생성을 위한 ReportCode
		String reportCode = bean.getReportInfo().getReportCode();

		DataSetBean dataSetBean = bean.getDataSources().get(0);
		String sql = "";

		// A non-empty metaSql takes precedence. Otherwise QueryParser rebuilds the SQL from the
		// first data set and the report code.
		if (metaSql != null && metaSql.length() > 0) {
			loger.debug("OlapParser.getRedefinitionXml() getSQL - use Meta");
			sql = metaSql;
		} else {
			loger.debug("OlapParser.getRedefinitionXml() getSQL - report or db");
			QueryParser parser = new QueryParser(dataSetBean, reportCode, session, sqlExecuteType);
			sql = parser.getRecombinationSql();
		}

		// Append Query
		loger.debug("OlapParser.getRedefinitionXml() appendQuery - " + sql);
		dataSetBean.setSql((sql));

		// For non-extension connectors, the data set is parsed again with parsing security off.
		// The SQL sent back is then the data set's SQL after that pass, prefixed with
		// StudioEnum.PROC_RW110 when the data set is a procedure. Extension connectors keep the
		// SQL chosen above.
		if (!dataSetBean.isExtentionConnector()) {
			QueryParser parser = new QueryParser(dataSetBean, reportCode, session, null);
			parser.useParsingSecurity(false);
			parser.parsing();
			sql = dataSetBean.isProcedure() ? StudioEnum.PROC_RW110 : "";
			sql += dataSetBean.getSql();
		}

		// The input field itself is extended, so each further call appends another "<@a@>"
		// separator and SQL to the previous result.
		input += "<@a@>" + sql;

		loger.debug("OlapParser.getRedefinitionXml() xml - " + input);

		return input;
	}
}
