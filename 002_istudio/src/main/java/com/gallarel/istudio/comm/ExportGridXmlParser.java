/*
 * Reads an export request XML into an ExportXmlBean: the root supplies the report code, and each
 * Control under Controls becomes an ExportXmlControlBean carrying its columns, an optional
 * multi-row header and up to three data sets (main, top, bottom). Each data set is resolved by
 * matching a control's DS code against the ParamGroup elements, taking their parameters and SQL
 * text and decrypting the SQL when it is flagged. Filters and orders are read through a
 * ReportXmlParser built on the stored root element, so parsing must set rootElement before
 * getControls runs.
 */
package com.gallarel.istudio.comm;

import com.gallarel.common.Crypt;
import com.gallarel.istudio.bean.DataColumnBean;
import com.gallarel.istudio.bean.DataFiltersBean;
import com.gallarel.istudio.bean.DataOrderBean;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.ExportXmlBean;
import com.gallarel.istudio.bean.ExportXmlControlBean;
import com.gallarel.istudio.bean.MultiHeaderBean;
import com.gallarel.istudio.comm.exception.SqlMapException;
import com.gallarel.portal.comm.exception.XmlParsingException;
import com.gallarel.portal.comm.xml.XmlParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ExportGridXmlParser extends XmlParser  {
	
	private String XML_NODE_MULTIHEADER = "MultiHeader";
	private String XML_NODE_PARAM_GROUPS = "ParamGroups"; 
	private String XML_NODE_PARAM_GROUP = "ParamGroup";
	private String XML_NODE_COLUMNS = "Columns";
	
	/**
	 * Set by parsing and read later when getControls and getParamGroup build a ReportXmlParser;
	 * null until parsing runs.
	 */
	private Element rootElement = null;
	/**
	 * Progress label overwritten at each stage; its latest value is what gets logged when parsing
	 * catches an exception.
	 */
	String procSetp = "step-01-Init";
	
	
	
	public ExportGridXmlParser() {
		
	}
	
	/**
	 * Only encoding, JDOM and IO exceptions are logged with the step label and rethrown;
	 * XmlParsingException and SqlMapException from getControls pass through unlogged.
	 * UnsupportedEncodingException has to be caught before IOException because it is a subclass of
	 * it.
	 */
	public ExportXmlBean parsing(String inputxml) throws JDOMException, IOException, XmlParsingException, SqlMapException {
		
		StudioLogger loger = new StudioLogger();
		ExportXmlBean bean = new ExportXmlBean();
		
		try{

			procSetp="step-02-Setting";
			
			
			procSetp="step-03-Setting Root Attribute";
			this.rootElement = getRootElement(inputxml);
			bean.setReportCode(getAttribute(rootElement, "ReportCode", true));
			
			
			
			// The Controls are read from the root element just stored, so here the argument and
			// the field refer to the same element.
			bean.setControls(getControls(this.rootElement));
		
			return bean;
		} 
		catch (UnsupportedEncodingException e) {
			
			loger.error(procSetp,this.getClass(),e);		
			throw e;
		}
		catch (JDOMException e) {
			
			loger.error(procSetp,this.getClass(),e);				
			throw e;
		}
		catch (IOException e) {
			
			loger.error(procSetp,this.getClass(),e);
			throw e;
		}		 
		
	}
	
		
	private String XML_NODE_CONTROLS = "Controls";
	private String XML_NODE_CONTROL = "Control";

	/**
	 * The rootElement parameter is used only to find Controls; the ReportXmlParser below is built
	 * from the field, not from this argument.
	 */
	public List<ExportXmlControlBean> getControls(Element rootElement) throws XmlParsingException, SqlMapException {
		List<ExportXmlControlBean> controllist = new ArrayList<ExportXmlControlBean>();
		Element eleDatasources = getChild(rootElement, XML_NODE_CONTROLS, true);
		
		if(eleDatasources != null) 
		{
			// Each control is handled on its own; connectionCode is reassigned per control and
			// shared by that control's three data sets.
			List<Element> childrenList = getChildrens(eleDatasources, XML_NODE_CONTROL, true);
			String connectionCode = "";
			for (int i=0; i < childrenList.size(); i++) 
			{
				Element tElement = childrenList.get(i);
				
				ExportXmlControlBean bean = new ExportXmlControlBean();
				bean.setType(getAttribute(tElement, "Type", true));
				
				bean.setName(getAttribute(tElement, "Name", true));
				bean.setDsCode(getAttribute(tElement, "DSCode", true));
				connectionCode =getAttribute(tElement, "ConnectionCode", true);
				bean.setConnectionCode(connectionCode);
				// Optional attributes; an absent TopDSCode or BottomDSCode makes getParamGroup
				// return null for that data set.
				bean.setCount(getAttribute(tElement, "Count", false));
				bean.setTopDsCode(getAttribute(tElement, "TopDSCode", false));
				bean.setBottomDsCode(getAttribute(tElement, "BottomDSCode", false));
				bean.setUseCache(getAttribute(tElement, "UseCache", false));
				
				//Text Export Column Separator
				bean.setColSeparator(getAttribute(tElement, "TextExportColSeparator", false));
				bean.setRowSeparator(getAttribute(tElement, "TextExportRowSeparator", false));
				
				
				// Step labels are set in the order the work happens, not in their numeric order.
				procSetp="step-05-Setting Columns Nodes";
				List<DataColumnBean> columns = getColumns(tElement);
				
				procSetp="step-06-Setting MultiHeader Nodes";
				MultiHeaderBean multiheaders =getMultiHeaders(tElement);
				
				procSetp="step-04-Setting Params Nodes";
				// All three data sets search the same ParamGroups element, each picking the group
				// whose Code matches its own DS code.
				Element eleParamGroups = getChild(tElement, XML_NODE_PARAM_GROUPS, true);
				DataSetBean ds = getParamGroup(eleParamGroups, connectionCode, bean.getDsCode(),bean.getUseCache()); 
				DataSetBean top_ds = getParamGroup(eleParamGroups, connectionCode, bean.getTopDsCode(),bean.getUseCache());
				DataSetBean bottom_ds = getParamGroup(eleParamGroups, connectionCode, bean.getBottomDsCode(),bean.getUseCache());
				
				ReportXmlParser rxp = new ReportXmlParser(this.rootElement);
				// The same filter and order lists are attached to every non-null data set below,
				// so all three share one list object each.
				List<DataFiltersBean> filters = rxp.getDataNode_filters(tElement);
				List<DataOrderBean> orders = rxp.getDataNode_orders(tElement);
				
				
				// The null checks skip data sets whose DS code was empty; each remaining set is
				// marked for export use.
				if(ds != null) {
					ds.setExportQuery(true);
					ds.setFilterList(filters);
					ds.setOrderList(orders);
				}
				if(top_ds != null) {top_ds.setExportQuery(true);
					top_ds.setFilterList(filters);
					top_ds.setOrderList(orders);
				}
				if(bottom_ds != null) {
					bottom_ds.setExportQuery(true);
					bottom_ds.setFilterList(filters);
					bottom_ds.setOrderList(orders);
				}
				
				bean.setColumnList(columns);
				bean.setMultiHeaderList(multiheaders);
				bean.setDataSet(ds);
				bean.setTopDataSet(top_ds);
				bean.setBottomDataSet(bottom_ds);			
				
				
				controllist.add(bean);
				
			}
		}
		
		return controllist;
	}
	
	
	/**
	 * Returns null when the MultiHeader element is absent or when MaxRow or MaxColumn is missing
	 * or zero; for example MaxRow="3" with no MaxColumn gives 3 and 0, so no bean is built.
	 */
	private MultiHeaderBean getMultiHeaders(Element parentElement) throws XmlParsingException{
		
		procSetp="step-03-Setting Datasources - Columns";
		Element eleColumns = getChild(parentElement, this.XML_NODE_MULTIHEADER, false);
		if(eleColumns == null) return null;
				
		// An empty attribute is replaced by "0" before parsing; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		int maxRow = Integer.parseInt("".equals(getAttribute(eleColumns, "MaxRow", false)) ? "0" : getAttribute(eleColumns, "MaxRow", false));
		int maxColumn = Integer.parseInt("".equals(getAttribute(eleColumns, "MaxColumn", false)) ? "0" : getAttribute(eleColumns, "MaxColumn", false));
		
		MultiHeaderBean multiHeaders = null;
		
		if (maxRow>0 && maxColumn>0) {
			multiHeaders = new MultiHeaderBean(maxRow, maxColumn);
			
			List<Element> childrenList = getChildrens(eleColumns, "Cell", false);
			for (int i=0; i < childrenList.size(); i++) {
				
				Element tElement = childrenList.get(i);

				// Missing Row or Col attributes fall back to "0", so a cell with neither is passed
				// to addHeader as row "0", col "0".
				String row 		= "".equals(getAttribute(tElement, "Row", false)) ? "0" : getAttribute(tElement, "Row", false);
				String col 		= "".equals(getAttribute(tElement, "Col", false)) ? "0" : getAttribute(tElement, "Col", false);
				String rowSpan 	= "".equals(getAttribute(tElement, "RowSpan", false)) ? "1" : getAttribute(tElement, "RowSpan", false);
				String colSpan 	= "".equals(getAttribute(tElement, "ColSpan", false)) ? "1" : getAttribute(tElement, "ColSpan", false);
				String caption 	= getAttribute(tElement, "Caption", true, false);
				
				multiHeaders.addHeader(row, col, caption);
			}
		}
		return multiHeaders;
	}
	
	
	/**
	 * Returns null for a null or empty dsCode. Otherwise it returns a bean with connection code,
	 * code and cache flag set even when no ParamGroup matches; in that case params and SQL stay
	 * unset.
	 */
	protected DataSetBean getParamGroup(Element eleParamGroups, String connectionCode, String dsCode,String useCache) 
			throws XmlParsingException, SqlMapException {
		
		if(dsCode == null || dsCode.length() <= 0) return null;
		
		DataSetBean dataset = new DataSetBean();
		dataset.setConnectionCode(connectionCode);
		dataset.setCode(dsCode);
		
		dataset.setUseCache(useCache);
		
		
		procSetp = "step-03-Setting Datasources - ParamGroup";
	
		// Only the first ParamGroup whose Code equals dsCode is used; the break after it means
		// later groups with the same Code are ignored.
		List<Element> paramgroup = getChildrens(eleParamGroups, XML_NODE_PARAM_GROUP, false);
		
		for(int e = 0; e < paramgroup.size() ; e++) {
			Element groupEl = paramgroup.get(e);
			String groupDsCode = getAttribute(groupEl, "Code", true);
			
			if(!dsCode.equals(groupDsCode)) {
				continue;
			}
			
		
			procSetp = "step-03-Setting Datasources - Params";
			dataset.setParams(new ReportXmlParser(rootElement).getDataNode_params(groupEl));
		
	
			procSetp = "step-03-Setting Datasources - SQL";
			Element eleSQL = this.getChild(groupEl, "SQL", false);
			if(eleSQL != null) {
				
				// A missing Encrypted attribute counts as false, and the value is lowercased
				// before the check, so "TRUE" or "True" also mark the SQL as encrypted.
				String isEncrypted = this.getAttribute(eleSQL, "Encrypted", false);
				if(isEncrypted == null || isEncrypted.length() <= 0) {isEncrypted = "false";}
				isEncrypted = isEncrypted.toLowerCase();
				if("true".equals(isEncrypted)) {dataset.setEncrypted(true);}
				dataset.setDsType(this.getAttribute(eleSQL, "DSType", false));
				
				String sql = eleSQL.getValue();
				// Decryption happens here, so for encrypted SQL the bean stores the decrypted text
				// and not the raw element value.
				if(dataset.isEncrypted()) {sql = (new Crypt()).getDecrypt(sql);}
				dataset.setSql(sql);
			}
			
			break;
		}
		
		return dataset;
	}
	
	/**
	 * Returns null when no Columns element is found, otherwise one DataColumnBean per Column
	 * element in document order; the NumberFormat attribute feeds the column format.
	 */
	protected List<DataColumnBean> getColumns(Element parentElement) throws XmlParsingException {
		List<DataColumnBean> columns = new ArrayList<DataColumnBean>();
		
		Element eleColumns = getChild(parentElement, this.XML_NODE_COLUMNS, true);
		if(eleColumns == null) return null;
		
		List<Element> childrenList = getChildrens(eleColumns, "Column", true);
		for(int i=0; i<childrenList.size(); i++)
		{
			Element tElement = childrenList.get(i);
			
			DataColumnBean column = new DataColumnBean();
			column.setName(getAttribute(tElement,"Name",true));
			column.setCaption(getAttribute(tElement,"Caption",true, false));
			column.setDataType(getAttribute(tElement,"Type", true));
			column.setWidth(getAttribute(tElement,"Width", false));
			column.setColumnWidthType(getAttribute(tElement,"ColumnWidthType", false));
			column.setFormat(getAttribute(tElement,"NumberFormat", false));
			columns.add(column);
		}
		return columns;
	}
	
	
}
