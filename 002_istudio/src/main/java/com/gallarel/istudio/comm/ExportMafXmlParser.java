/*
 * Rewrites a report XML so that the SQL element of each Field's ComboSource holds executable SQL
 * instead of an SQL code. The code and the ComboSource parameters go into a DataSetBean,
 * QueryParser fills in the SQL, and the element text is replaced in place. Results are cached per
 * code within one call, and the modified root is serialized back to a string.
 */
package com.gallarel.istudio.comm;

import com.gallarel.istudio.bean.DataParamsBean;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.exception.XmlParsingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

public class ExportMafXmlParser extends ReportXmlParser {

	@Override
	public Element getRootElement() {
		return rootElement;
	}


	/**
	 * Defaults to the database execution type; a non-empty argument to parsing replaces it, and
	 * that value stays for later calls that pass null or empty.
	 */
	private String sqlExecuteType = StudioEnum.EXEC_TYPE_DB;
	
	public ExportMafXmlParser(String inputxml) throws iStudioException {
		super(inputxml);
	}
	
	public String parsing(String reportCode, HttpSession session, String sqlExecuteType)
			throws JDOMException, IOException, XmlParsingException, Exception {
		
		if(sqlExecuteType != null && sqlExecuteType.length() > 0) {
			this.sqlExecuteType = sqlExecuteType;
		}
		
		procStep = "step-01-parsing";
		
		Map<String, String>		sqlInfos	= new HashMap<String, String>();
		String					retXml		= this.inputxml;
		
		try {
			
			procStep = "step-02-Setting get 'Fields' ";
			
			// Field elements without a ComboSource, or whose ComboSource has no SQL child, are
			// left unchanged.
			Element fieldsEle		= getChild(rootElement, "Fields", true);
			List<Element>	field_list	= getChildrens(fieldsEle, "Field", false);
			DataSetBean 	bean		= null;
			String			code		= "";
			String			sql			= "";
			
			for(int i = 0; i < field_list.size(); i++) {
				
				procStep = "step-03-Setting Field (cnt:" + i + ")";
				
				// init ------------------------------------
				bean	= new DataSetBean();
				// ------------------------------------------
				
				Element fieldEle = field_list.get(i);
				
				Element	tElement = getChild( fieldEle, "ComboSource", false);
				
				if( tElement != null )
				{
					// Data Source Select Query
					String connectionCode	= getAttribute(tElement, "ConnectionCode", false);
					bean.setConnectionCode(connectionCode);
					
					Element	sqlEle	= getChild( tElement, "SQL", false);
					
					if(sqlEle != null) {
						
						code = sqlEle.getValue();
						bean.setCode(code);
						
						DataParamsBean	params	= getDataNode_params(tElement);
						bean.setParams(params);
						// --------------------------
						// 이전에 동일한 SQL.CODE 가 있는지 확인
						if(sqlInfos.containsKey(code)) {
							
							sql = sqlInfos.get(code);
						}
						else {
							
							QueryParser qp = new QueryParser( bean, reportCode, session, this.sqlExecuteType );
							qp.parsing();
							sql = bean.getSql();
							sqlInfos.put(code, sql);
						}
						
						// --------------------------
						
						sqlEle.setText(sql);
						
						// init ------------------------------------
						bean	= null;
						code	= "";
						sql		= "";
						// ------------------------------------------
					}
				}
			}
			
			// Serializes the root element after the in-place edits, so the returned XML carries
			// the substituted SQL in every edited element.
			XMLOutputter	outp	= new XMLOutputter();
			retXml					= outp.outputString(getRootElement());
			
			return retXml;
		}
		catch (XmlParsingException e) {
				
    			loger.error(procStep,this.getClass(),e);
			throw e;
		}
		catch (Exception e){
	
    			loger.error(procStep,this.getClass(),e);
			throw e;
		}
		finally {
			
			sqlInfos = null;
		}
	}
}
