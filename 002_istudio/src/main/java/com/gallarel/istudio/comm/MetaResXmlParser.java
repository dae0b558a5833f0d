/*
 * Turns a SOAP response from a MakeSQL call into a MetaMakeSQLResBean that holds the report code,
 * the generated SQL and the selected meta items. The parsing method walks Body, MakeSQLResponse
 * and MakeSQLResult. It then reads ReportCode, ErrorCode, SQLText and SelectedItems in that order,
 * so a missing report code is reported ahead of a server error code. A missing required node
 * becomes an iStudioException with its own error code, and a non-zero ErrorCode becomes a
 * MetaServerException. Each caught exception is logged and rethrown unchanged.
 */
package com.gallarel.istudio.comm;

import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.MetaItemInfoBean;
import com.gallarel.istudio.bean.MetaMakeSQLResBean;
import com.gallarel.istudio.comm.exception.MetaServerException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.exception.XmlParsingException;
import com.gallarel.portal.comm.xml.XmlParser;

import java.io.IOException;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;

/**
 * MetaResXmlParser.java
 */
public class MetaResXmlParser extends XmlParser {

	/**
	 * @param MetaResXml
	 * @param dataSetBean
	 * @return
	 * @throws XmlParsingException
	 * @throws JDOMException
	 * @throws IOException
	 * @throws iStudioException
	 * @throws MetaServerException
	 */
	public MetaMakeSQLResBean parsing(final String MetaResXml, DataSetBean dataSetBean)
			throws XmlParsingException, JDOMException, IOException, iStudioException, MetaServerException {

		StudioLogger cloger = new StudioLogger();
		MetaMakeSQLResBean metaResBean = new MetaMakeSQLResBean();

		try {
			// Every element below Body is looked up in this namespace, while Body itself uses the
			// root element's own namespace.
			Namespace ns = Namespace.getNamespace("http://tempuri.org/");

			Element rootElement = getRootElement(MetaResXml);
			// The Body, MakeSQLResponse and MakeSQLResult lookups are not null-checked, and JDOM's
			// getChild returns null for an absent element. A response lacking any of them
			// therefore fails with a NullPointerException, which the catch blocks below do not
			// handle.
			Element bodyEl = rootElement.getChild("Body", rootElement.getNamespace());
			Element makeSqlResponseEl = bodyEl.getChild("MakeSQLResponse", ns);
			Element makeSQLResultEl = makeSqlResponseEl.getChild("MakeSQLResult", ns);
			Element reportCodeEl = makeSQLResultEl.getChild("ReportCode", ns);
			if (reportCodeEl != null) {
				metaResBean.setReportCode(reportCodeEl.getValue());
			} else {
				throw new iStudioException(ErrorCode.ERR_0171, this.getClass(), "[ReportCode] node is null");
			}
			Element errorCodeEl = makeSQLResultEl.getChild("ErrorCode", ns);
			String errCode = "";
			String errMsg = "";
			// An absent ErrorCode is treated like "0", meaning success. For ErrorCode 12 with
			// ErrorMessage "bad" the thrown message is "[12] bad", and with no ErrorMessage it is
			// "[12] ".
			if (errorCodeEl != null) {
				errCode = errorCodeEl.getValue();
				if (!errCode.equals("0")) {
					Element errorMessageEl = makeSQLResultEl.getChild("ErrorMessage", ns);
					if (errorMessageEl != null) {
						errMsg = errorMessageEl.getValue();
					}
					throw new MetaServerException("[" + errCode + "] " + errMsg);
				}
			}
			Element sqlTextEl = makeSQLResultEl.getChild("SQLText", ns);
			if (sqlTextEl != null) {
				String sql = sqlTextEl.getValue();
				metaResBean.setSql(sql);
			} else {
				throw new iStudioException(ErrorCode.ERR_0172, this.getClass(), "[SQLText] node is null");
			}
			Element selecteditemsEl = makeSQLResultEl.getChild("SelectedItems", ns);
			// Only a null list from getChildrens raises ERR_0173; an empty list simply leaves the
			// bean with no meta items.
			List<Element> metaitems = getChildrens(selecteditemsEl, "MetaItemInfo", false);
			if (metaitems != null) {
				for (int i = 0; i < metaitems.size(); i++) {
					Element eleData = metaitems.get(i);
					Element colnameEl = eleData.getChild("ColumnName", ns);
					Element nameEl = eleData.getChild("Name", ns);
					MetaItemInfoBean metaItemInfo = new MetaItemInfoBean();
					// Each MetaItemInfo must carry both ColumnName and Name, since an absent one
					// ends in a NullPointerException. Items are stored in the bean keyed by column
					// name.
					metaItemInfo.setColumnName(colnameEl.getValue());
					metaItemInfo.setName(nameEl.getValue());
					metaResBean.putMetaItem(metaItemInfo.getColumnName(), metaItemInfo);
					cloger.error("MetaResXmlParser.getSqlText() - MetaItemInfo - [ColumnName:" + metaItemInfo.getColumnName() + " => Name:" + metaItemInfo.getName() + "]");
				}
			} else {
				throw new iStudioException(ErrorCode.ERR_0173, this.getClass(), "[MetaItemInfo] node is null");
			}
		} catch (MetaServerException e) {
			cloger.error("MetaResXmlParser.getSqlText() - " + e.toString());
			throw e;
		} catch (iStudioException e) {
			cloger.error("MetaResXmlParser.getSqlText() - " + e.toString());
			throw e;
		} catch (XmlParsingException e) {
			cloger.error("MetaResXmlParser.getSqlText() - " + e.toString());
			throw e;
		} catch (JDOMException e) {
			cloger.error("MetaResXmlParser.getSqlText() - " + e.toString());
			throw e;
		} catch (IOException e) {
			cloger.error("MetaResXmlParser.getSqlText() - " + e.toString());
			throw e;
		}

		return metaResBean;
	}

}
