/*
 * Adds execution variables to a stored request XML. Session attributes and data parameters are
 * merged into VariableItem elements and spliced, together with an IsExecuteSQL flag, just before
 * the last closing arg tag.
 */
package com.gallarel.istudio.comm;

import com.gallarel.olap.data.Utility;
import com.gallarel.istudio.bean.DataParamsBean;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.util.ParserUtil;
import com.gallarel.portal.comm.xml.XmlParser;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * MetaXmlParser.java
 */
public class MetaXmlParser extends XmlParser {

	private String xml;

	public MetaXmlParser(String xml) {
		this.xml = xml;
	}

	public String addVariableItemNode(HttpSession session, DataParamsBean dataParams) throws iStudioException {

		if (dataParams == null) {
			throw new iStudioException(ErrorCode.ERR_0143, this.getClass(), "Params Node Parsing Failed");
		}

		Map<String, String> params = new HashMap<String, String>();

		// 1. Session Objects 를 Stringfy 해서 Map 에 추가시킨다.
		Enumeration sessionEnum = session.getAttributeNames();
		String sessionName = "";
		while (sessionEnum.hasMoreElements()) {
			sessionName = sessionEnum.nextElement().toString();
			// Each attribute value is stringified by concatenation, so a null value becomes the
			// text "null".
			params.put(sessionName, "" + session.getAttribute(sessionName));
		}
		// 2. parameter 도 Map 에 추가(Session Map 에 이미 존재하는 key 는 PASS, Session 우선)
		Map<String, String> temp = ParserUtil.dataParamsToMap(dataParams);
		for (String key : temp.keySet()) {
			// Session entries go in first, so a key present in both sources keeps the session
			// value.
			if (!params.containsKey(key)) {
				params.put(key, temp.get(key));
			}
		}

		String rtnXml = xml;
		StringBuffer variableNode = new StringBuffer("<VariableValues>");
		// HashMap iteration order is unspecified, so the VariableItem elements come out in no
		// fixed order.
		for (String key : params.keySet()) {
			variableNode.append("<VariableItem Name=\"" + Utility.getXmlEscape(key) + "\" Value=\"" + Utility.getXmlEscape(params.get(key)) + "\"/>");
		}
		variableNode.append("</VariableValues>");

		int idxOfStart = xml.lastIndexOf("</arg>");
		// If "</arg>" is absent or at position 0, the XML is returned unchanged. For
		// "<x><arg>A</arg></x>" the result is
		// "<x><arg>A<IsExecuteSQL>True</IsExecuteSQL><VariableValues>…</VariableValues></arg></x>".
		if (idxOfStart > 0) {
			rtnXml = xml.substring(0, idxOfStart);
			rtnXml += "<IsExecuteSQL>True</IsExecuteSQL>";
			rtnXml += variableNode.toString();
			rtnXml += xml.substring(idxOfStart);
		}

		return rtnXml;

	}
}
