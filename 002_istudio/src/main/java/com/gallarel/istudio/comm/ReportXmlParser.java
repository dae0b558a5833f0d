/*
 * Reads and edits a report definition XML held as a JDOM tree. The String constructor parses text
 * into rootElement (the other constructor takes a ready root), and parsing walks ReportInfo,
 * DataSources/Data, MetaDataSources and EXECUTION_PLANS into a ReportXmlBean. Other methods change
 * that same rootElement in place: they strip or re-insert SQL, swap SQL and connection codes for
 * data sets picked by DSType, add a Langs node or set the report name. getReCombineInputText then
 * turns the edited tree back into text. The dsQueryMode and chkRptInfoRequiredAttr fields are set
 * by the parsing overloads and stay in effect for later calls, and procStep records the last stage
 * reached for error logging.
 */
package com.gallarel.istudio.comm;

import com.gallarel.Data.DataAfterFilterBean;
import com.gallarel.olap.data.InvalidateParameterException;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.DataColumnBean;
import com.gallarel.istudio.bean.DataFilterConditionBean;
import com.gallarel.istudio.bean.DataFiltersBean;
import com.gallarel.istudio.bean.DataOrderBean;
import com.gallarel.istudio.bean.DataParamBean;
import com.gallarel.istudio.bean.DataParamsBean;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.DataSourcesBean;
import com.gallarel.istudio.bean.DataTreeFieldBean;
import com.gallarel.istudio.bean.ExecutionPlanBean;
import com.gallarel.istudio.bean.ExecutionPlanSqlBean;
import com.gallarel.istudio.bean.MetaDataSetBean;
import com.gallarel.istudio.bean.MetaDataSourcesBean;
import com.gallarel.istudio.bean.ModulesBean;
import com.gallarel.istudio.bean.MtxSqlBean;
import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.exception.XmlParsingException;
import com.gallarel.portal.comm.sql.QueryHelper;
import com.gallarel.portal.comm.xml.XmlParser;
import com.gallarel.script.BizScript;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ReportXmlParser extends XmlParser implements ReportParser {

    /**
     * Element and attribute names are held in these instance fields. Each method looks nodes up by
     * these exact, case-sensitive names, so changing a value changes which XML nodes every reader
     * and writer touches.
     */
    private String XML_NODE_REPORTINFO = "ReportInfo";

    private String XML_NODE_DATASOURCE = "DataSources";

    private String XML_NODE_DATASET = "Data";

    private String XML_NODE_SQL = "SQL";

    private String XML_NODE_PARAMS = "Params";

    private String XML_NODE_COLUMNS = "Columns";

    private String XML_NODE_FILTERS = "Filters";

    private String XML_NODE_AFTER_FILTERS = "AfterFilters";

    private String XML_NODE_ORDERS = "Orders";

    private String XML_NODE_TREE_FIELD = "TreeFieldInfo";

    private String XML_NODE_LANGS = "Langs";

    private String XML_NODE_METADATASOURCE = "MetaDataSources";
    
    private String XML_NODE_EXECUTIONPLANS = "EXECUTION_PLANS";

    private String XML_ATTR_REPORTNAME = "ReportName";
    
    private String XML_ATTR_DSTYPE = "DSType";

    protected StudioLogger loger = new StudioLogger();

    /**
     * The parsed document root. Every getter reads from it and every append, remove and change
     * method edits it in place, so edits made before getReCombineInputText appear in its output.
     */
    protected Element rootElement = null;

    /**
     * Raw XML text, set only by the String constructor and copied into the bean by parsing. It
     * stays empty when the object was built from an Element, and later edits to rootElement do not
     * update it.
     */
    protected String inputxml = "";

    /**
     * This flag is passed to the DataSources and Data lookups in getDataSources and
     * getSqlByReportXml, and to the Data lookup in getDataMapByDsType. It stays false until a
     * parsing overload sets it.
     */
    private boolean dsQueryMode = false; // DataSources/Data 노드 필수 여부

    /**
     * Flag for the ReportCode, FolderCode, SavePath and ReportName reads in getReportInfo. Only
     * the two-boolean parsing overload sets it, and the value stays for every later call on the
     * same instance.
     */
    private boolean chkRptInfoRequiredAttr = false; // ReportInfo Attribute 필수 조건 검사 유무

    /**
     * Progress marker that is rewritten at each stage. getDataNode includes it in the SQL decrypt
     * error log, so the log names the sub-step that was running when decryption gave null.
     */
    protected String procStep = "step-00-Init";

    public Element getRootElement() {
        return rootElement;
    }

    /**
     * Wraps an already built tree. inputxml stays empty, so a bean from parsing carries no input
     * text.
     */
    public ReportXmlParser(Element rootElement) {
        this.rootElement = rootElement;
    }

    /**
     * Parses the text into rootElement through the inherited getRootElement(String). Any failure,
     * whether parsing, I/O or anything else, becomes ERR_0131, and inputxml is assigned only after
     * parsing has succeeded.
     */
    public ReportXmlParser(String inputxml) throws iStudioException {
        try {
            rootElement = getRootElement(inputxml);
            this.inputxml = inputxml;
        } catch (JDOMException e) {
            throw new iStudioException(ErrorCode.ERR_0131, getClass(), e);
        } catch (IOException e) {
            throw new iStudioException(ErrorCode.ERR_0131, getClass(), e);
        } catch (Exception e) {
            throw new iStudioException(ErrorCode.ERR_0131, getClass(), e);
        }
    }

    /**
     * Builds the bean in a fixed order (report info, data sources, meta data sources, execution
     * plans) and updates procStep before each stage so a failure can be placed. The first
     * exception stops the remaining stages. Setting dsQueryMode here also affects later
     * getSqlByReportXml and getDataMapByDsType calls on this instance.
     */
    public ReportXmlBean parsing(boolean dsQueryMode) throws iStudioException {
        procStep = "step-01-parsing";
        this.dsQueryMode = dsQueryMode;
        ReportXmlBean bean = new ReportXmlBean();
        bean.setInputXml(inputxml);
        procStep = "step-02-Setting Report Info";
        bean.setReportInfo(getReportInfo());
        procStep = "step-03-Setting Datasources";
        bean.setDataSources(getDataSources());
        procStep = "step-04-Setting MetaDataSources";
        bean.setMetaDataSources(getMetaDataSource());
        procStep = "step-05-Setting ExecutionPlans";
        bean.setExecutionPlans(getExecutionPlans());
        return bean;
    }

    /**
     * Same as parsing(dsQueryMode), with the SQL execute type stored on the result afterwards. No
     * parsing stage reads the type.
     */
    public ReportXmlBean parsing(boolean dsQueryMode, String sqlExecuteType) throws iStudioException {
        ReportXmlBean bean = parsing(dsQueryMode);
        bean.setSqlExecuteType(sqlExecuteType);
        return bean;
    }

    /** 
     * parsing 함수 내에서 사용하는 ReportInfo Attribute 필수 조건 검사 여부를 설정한다.
     * @param dsQueryMode
     * @param chkRptInfoRequiredAttr
     * @return
     * @throws iStudioException
     */
    @Override
    public ReportXmlBean parsing(boolean dsQueryMode, boolean chkRptInfoRequiredAttr) throws iStudioException {
        // Stored before the delegate call because getReportInfo reads the field, not a parameter.
        // It is not reset afterwards, so later parsing(boolean) calls keep this setting.
        this.chkRptInfoRequiredAttr = chkRptInfoRequiredAttr;
        ReportXmlBean bean = parsing(dsQueryMode);
        return bean;
    }

    @Override
    public void removeSql() throws iStudioException {
        try {
            //getDataSources
            Element eleDatasources = getChild(rootElement, this.XML_NODE_DATASOURCE, false);
            if (eleDatasources != null) {
                // Iterates every child of DataSources whatever its element name. JDOM removeChild
                // deletes only the first child named SQL in each, and a child without one is left
                // as it is.
                Iterator ite = eleDatasources.getChildren().iterator();
                Element tElement = null;
                while (ite.hasNext()) {
                    tElement = (Element) ite.next();
                    tElement.removeChild(this.XML_NODE_SQL);
                }
            }

            //getExecutionPlans
            Element eleExecutionPlans = getChild(rootElement, XML_NODE_EXECUTIONPLANS, false);
            if (eleExecutionPlans != null) {

                Element eleExecutionPlan = null;
                Element eleExecutionItems = null;
                List<Element> executionItem_list = null;
                Element executionItems = null;
                List<Element> eleSqlNodes = null;
                Element sqltextEle = null;
                List<Element> executionPlan_list = getChildrens(eleExecutionPlans, "EXECUTION_PLAN", false);

                for (int i = 0; i < executionPlan_list.size(); i++) {
                    eleExecutionPlan = executionPlan_list.get(i);
                    eleExecutionItems = getChild(eleExecutionPlan, "EXECUTION_ITEMS", false);

                    if (eleExecutionItems != null) {
                        executionItem_list = getChildrens(eleExecutionItems, "EXECUTION_ITEM", false);

                        for (int j = 0; j < executionItem_list.size(); j++) {
                            executionItems = executionItem_list.get(j);
                            eleSqlNodes = getChildrens(executionItems, this.XML_NODE_SQL, false);
                            for (int n = 0; n < eleSqlNodes.size(); n++) {
                                sqltextEle = eleSqlNodes.get(n);
                                // The text is blanked rather than the node removed, so the ID and
                                // TYPE attributes that getExecutionPlanSqlBeans later reads with
                                // the flag true remain in place.
                                sqltextEle.setText("");
                            }
                        }
                    }
                }
            }

        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0139, getClass(), e);
        }
    }

    @Override
    public void appendSql(Map sqlMap) throws iStudioException {
        // Puts SQL back from sqlMap. Data nodes are keyed by their Id, and SQL execution items by
        // their UPDATE_ID, INSERT_ID or DELETE_ID. Values are cast to String, so any other value
        // type makes the cast throw ClassCastException.
        try {
            Element rootElement = this.rootElement;
            // The DataSources and Data lookups here pass false regardless of dsQueryMode.
            Element eleDatasources = getChild(rootElement, this.XML_NODE_DATASOURCE, false);

            List<Element> childrenList = getChildrens(eleDatasources, this.XML_NODE_DATASET, false);

            Element eleData = null;
            String id = "";
            String sql = "";
            Element eleSql = null;
            for (int i = 0; i < childrenList.size(); i++) {
                eleData = childrenList.get(i);
                id = getAttribute(eleData, "Id", true);

                sql = (String) sqlMap.get(id);
                // The old SQL node is removed before the map check, so a Data Id absent from
                // sqlMap ends up with no SQL child at all. An Id that is present gets a fresh
                // CDATA SQL node appended after the element's other children.
                eleData.removeChild(this.XML_NODE_SQL);
                if (sql != null) {
                    eleSql = new Element(this.XML_NODE_SQL);
                    eleSql.setContent(new CDATA(sql));
                    eleData.addContent(eleSql);
                }

            }

            Element eleExecutionPlans = getChild(rootElement, XML_NODE_EXECUTIONPLANS, false);
            if (eleExecutionPlans != null) {

                List<Element> executionPlanList = getChildrens(eleExecutionPlans, "EXECUTION_PLAN", false);

                Element eleExecutionPlan = null;
                Element eleExecutionItems = null;
                List<Element> executionItemList = null;
                Element executionItem = null;

                String type = "";

                for (int i = 0; i < executionPlanList.size(); i++) {
                    eleExecutionPlan = executionPlanList.get(i);
                    eleExecutionItems = getChild(eleExecutionPlan, "EXECUTION_ITEMS", false);

                    if (eleExecutionItems != null) {

                        executionItemList = getChildrens(eleExecutionItems, "EXECUTION_ITEM", false);
                        for (int j = 0; j < executionItemList.size(); j++) {
                            executionItem = executionItemList.get(j);

                            type = getAttribute(executionItem, "TYPE", false);
                            // Only items whose TYPE attribute equals SQL exactly are filled. The
                            // three ids are looked up separately, so a missing map entry skips
                            // just that one SQL node.
                            if (type.length() > 0 && "SQL".equals(type)) {
                                //update
                                id = getAttribute(executionItem, "UPDATE_ID", true);
                                sql = (String)sqlMap.get(id);
                                if (sql != null)
                                {
                                    eleSql = new Element(this.XML_NODE_SQL);
                                    // The ID and TYPE attributes written here are the ones
                                    // getExecutionPlanSqlBeans later reads. Existing SQL children
                                    // of the item are not touched, and the new node is appended
                                    // after them.
                                    eleSql.setAttribute("ID",id).setAttribute("TYPE", "UPDATE");
                                    eleSql.setContent(new CDATA(sql));
                                    executionItem.addContent(eleSql);
                                }
                                //insert
                                id = getAttribute(executionItem, "INSERT_ID", true);
                                sql = (String)sqlMap.get(id);
                                if (sql != null)
                                {
                                    eleSql = new Element(this.XML_NODE_SQL);
                                    eleSql.setAttribute("ID",id).setAttribute("TYPE", "INSERT");
                                    eleSql.setContent(new CDATA(sql));
                                    executionItem.addContent(eleSql);
                                }
                                //delete
                                id = getAttribute(executionItem, "DELETE_ID", true);
                                sql = (String)sqlMap.get(id);
                                if (sql != null)
                                {
                                    eleSql = new Element(this.XML_NODE_SQL);
                                    eleSql.setAttribute("ID",id).setAttribute("TYPE", "DELETE");
                                    eleSql.setContent(new CDATA(sql));
                                    executionItem.addContent(eleSql);
                                }
                            }
                        }
                    }
                }
            }
        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0138, getClass(), e);
        }
    }

    @Override
    public ReportInfoBean getReportInfo() throws iStudioException {
        ReportInfoBean rptInfo = new ReportInfoBean();
        try {
            // ReportInfo is looked up with the flag set to true whatever the mode. The four
            // identifying attributes follow chkRptInfoRequiredAttr, and the remaining ones are
            // read with false. ModuleCode comes from a constant, not from the XML.
            Element eleReportInfo = getChild(rootElement, this.XML_NODE_REPORTINFO, true);
            rptInfo.setReportCode(getAttribute(eleReportInfo, "ReportCode", chkRptInfoRequiredAttr));
            rptInfo.setFolderCode(getAttribute(eleReportInfo, "FolderCode", chkRptInfoRequiredAttr));
            rptInfo.setSavePath(getAttribute(eleReportInfo, "SavePath", chkRptInfoRequiredAttr));
            rptInfo.setReportName(getAttribute(eleReportInfo, this.XML_ATTR_REPORTNAME, chkRptInfoRequiredAttr));
            rptInfo.setReportDesc(getAttribute(eleReportInfo, "Description", false));
            rptInfo.setModuleCode(StudioEnum.ISTUDIO_MODULE_CODE);
            rptInfo.setWriter(getAttribute(eleReportInfo, "Writer", false));
            rptInfo.setWriteDate(getAttribute(eleReportInfo, "WriteDate", false));
            rptInfo.setEditor(getAttribute(eleReportInfo, "Editor", false));
            rptInfo.setEditDate(getAttribute(eleReportInfo, "EditDate", false));
            String userCode = getAttribute(eleReportInfo, "UserCode", false);
            rptInfo.setUserCode(userCode);
        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0132, getClass(), e);
        }
        return rptInfo;
    }

    public DataSourcesBean getDataSources() throws iStudioException {

        DataSourcesBean dataSources = new DataSourcesBean();
        try {
            // The result is an empty bean rather than null when DataSources is absent and the
            // lookup returns null. Each Data child becomes one DataSetBean, in document order.
            Element eleDatasources = getChild(this.rootElement, this.XML_NODE_DATASOURCE, dsQueryMode);
            if (eleDatasources != null) {
                List<Element> childrenList = getChildrens(eleDatasources, this.XML_NODE_DATASET, dsQueryMode);

                Element tElement = null;
                DataSetBean dataset = null;
                for (int i = 0; i < childrenList.size(); i++) {
                    // The step text carries the zero-based Data position; for example, the third
                    // Data node gives cnt:2.
                    procStep = "step-04-Setting Data (cnt:" + i + ")";
                    tElement = childrenList.get(i);

                    dataset = getDataNode(tElement);

                    dataSources.add(dataset);
                }
            }
            return dataSources;
        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0133, getClass(), e);
        }
    }

    /**
     * Converts one Data element into a DataSetBean. Id and Name are read with the flag true and
     * every other attribute with false, and Type is fixed to E. XmlParsingException passes through
     * unwrapped; getDataSources adds the ERR_0133 wrapping.
     */
    public DataSetBean getDataNode(Element tElement) throws XmlParsingException {

        DataSetBean dataset = new DataSetBean();
        dataset.setCode(getAttribute(tElement, "Id", true));
        dataset.setName(getAttribute(tElement, "Name", true));
        dataset.setType("E");
        dataset.setUseMeta(getAttribute(tElement, "UseMeta", false));
        dataset.setUseCache(getAttribute(tElement, "UseCache", false));
        dataset.setDsType(getAttribute(tElement, this.XML_ATTR_DSTYPE, false));

        String connectionCode = "";
        connectionCode = getAttribute(tElement, "ConnectionCode", false);
        dataset.setConnectionCode(connectionCode);
        dataset.setDistinctColumnName(getAttribute(tElement, "DistinctColumnName", false));
        String outType = getAttribute(tElement, "OutType", false);
        // An empty OutType falls back to the data-table constant. The direct length() call relies
        // on getAttribute returning a non-null string for a missing optional attribute.
        dataset.setOutType(outType.length() <= 0 ? StudioEnum.DS_OUT_TYPE_DATATABLE : outType);
        
        // Encrypted is compared to true without regard to case. TRUE or True turn decryption on,
        // while yes, 1, an empty value or a missing attribute leave it off.
        String isEncrypted = getAttribute(tElement, "Encrypted", false);
        if (isEncrypted == null || isEncrypted.length() <= 0) isEncrypted = "false";
        isEncrypted = isEncrypted.toLowerCase();
        if ("true".equals(isEncrypted)) {
            dataset.setEncrypted(true);
        }
        loger.debug("ReportXmlParser.getDataNode() isEncrypted : " + dataset.isEncrypted());

        // Empty paging attributes become 0. Any other non-numeric text makes Integer.parseInt
        // throw NumberFormatException, which is not an XmlParsingException and so passes through
        // getDataSources unwrapped. For example, PageSize="50" with no PageIndex gives size 50 and
        // index 0.
        String pageSize = getAttribute(tElement, "PageSize", false);
        if (pageSize.length() <= 0) pageSize = "0";

        String pageIndex = getAttribute(tElement, "PageIndex", false);
        if (pageIndex.length() <= 0) pageIndex = "0";

        dataset.setPageSize(Integer.parseInt(pageSize));
        dataset.setPageIndex(Integer.parseInt(pageIndex));

        Element sqltextEle = getChild(tElement, this.XML_NODE_SQL, false);
        // Takes the SQL element's whole text value, CDATA included. When the set is marked
        // encrypted, the text is decrypted first; a null result is logged together with procStep
        // and is still stored as the SQL.
        if (sqltextEle != null) {
            String sql = sqltextEle.getValue();
            if (dataset.isEncrypted()) {
                sql = new Crypt().getDecrypt(sql);
                if (sql == null)
                    loger.error(procStep, getClass(), "SQL Decrypt Error");
            }
            dataset.setSql(sql);
        }

        // Each helper returns null when its container node is missing, so the bean can hold null
        // for params, columns, filters, after-filters, orders or tree info, and callers must tell
        // that apart from an empty list. Each helper also overwrites procStep.
        DataParamsBean params = getDataNode_params(tElement);
        List<DataColumnBean> columns = getDataNode_columns(tElement);
        List<DataFiltersBean> filters = getDataNode_filters(tElement);
        List<DataAfterFilterBean> afterFilters = getDataNode_afterFilters(tElement);
        List<DataOrderBean> orders = getDataNode_orders(tElement);
        DataTreeFieldBean treeFieldInfo = getDataNode_treeFieldInfo(tElement);

        dataset.setParams(params);
        dataset.setColumnList(columns);
        dataset.setFilterList(filters);
        dataset.setAfterFilterList(afterFilters);
        dataset.setOrderList(orders);
        dataset.setTreeFieldInfo(treeFieldInfo);

        // The mere presence of a MetaLayout child switches the source type to meta, even when its
        // text is empty.
        Element metaLayoutEle = getChild(tElement, "MetaLayout", false);
        if (metaLayoutEle != null) {
            String metaLayout = metaLayoutEle.getValue();
            dataset.setSourceType(StudioEnum.SOURCE_TYPE_META);
            dataset.setMetaLayout(metaLayout);
        }

        return dataset;
    }
	/**
	 * Reads a standalone data-set request whose attributes sit on the root element itself rather
	 * than under DataSources/Data. Every attribute is optional here, and no SQL, columns or tree
	 * info are read. The map holds the bean under dataSet and the root's ReportCode under
	 * reportCode.
	 */
	public Map<String, Object> getSingleDataNode() throws iStudioException {
		Map<String, Object> datasetInfo = new HashMap<String, Object>();

		try {
			Element tElement = this.rootElement;

			DataSetBean dataset = new DataSetBean();
			dataset.setCode(getAttribute(tElement, "Id", false));
			String reportCode = getAttribute(tElement, "ReportCode", false);
			dataset.setConnectionCode(getAttribute(tElement, "ConnectionCode", false));
			dataset.setUseMeta(getAttribute(tElement, "UseMeta", false));
			dataset.setUseCache(getAttribute(tElement, "UseCache", false));
			dataset.setDistinctColumnName(getAttribute(tElement, "DistinctColumnName", false));

			// Same paging defaults as getDataNode: an empty value means 0, and non-numeric text
			// throws NumberFormatException outside the ERR_0144 wrapping.
			String pageSize = getAttribute(tElement, "PageSize", false);
			if (pageSize.length() <= 0) pageSize = "0";

			String pageIndex = getAttribute(tElement, "PageIndex", false);
			if (pageIndex.length() <= 0) pageIndex = "0";

			dataset.setPageSize(Integer.parseInt(pageSize));
			dataset.setPageIndex(Integer.parseInt(pageIndex));

			DataParamsBean params = getDataNode_params(tElement);
			List<DataFiltersBean> filters = getDataNode_filters(tElement);
			List<DataAfterFilterBean> afterFilters = getDataNode_afterFilters(tElement);
			List<DataOrderBean> orders = getDataNode_orders(tElement);

			dataset.setParams(params);
			dataset.setFilterList(filters);
			dataset.setAfterFilterList(afterFilters);
			dataset.setOrderList(orders);

			datasetInfo.put("dataSet",dataset);
			datasetInfo.put("reportCode",reportCode);

		} catch (XmlParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0144, getClass(), e);
		}

		return datasetInfo;
	}

    /**
     * Returns null when there is no Params child, but an empty bean when Params exists with no
     * Param entries. Name and ParamType are read with the flag true.
     */
    public DataParamsBean getDataNode_params(Element parentElement) throws XmlParsingException {
        DataParamsBean params = new DataParamsBean();
        procStep = "step-03-Setting Datasources - Params";
        Element eleParams = getChild(parentElement, this.XML_NODE_PARAMS, false);
        if (eleParams == null) return null;
        List<Element> childrenList = getChildrens(eleParams, "Param", false);
        Element tElement = null;
        DataParamBean param = null;
        String paramKey = "";
        ArrayList<String> values = null;
        List<Element> valueList = null;
        Element tValue = null;
        String val = null;
        for (int i = 0; i < childrenList.size(); i++) {
            tElement = childrenList.get(i);
            param = new DataParamBean();
            paramKey = getAttribute(tElement, "Name", true);
            // Only one leading colon is stripped: :DEPT becomes DEPT, ::DEPT becomes :DEPT, and a
            // colon anywhere else is kept.
            if (paramKey.indexOf(":") == 0) paramKey = paramKey.substring(1);
            param.setName(paramKey);
            param.setDataType(getAttribute(tElement, "ParamType", true));

            values = new ArrayList<String>();
            valueList = getChildrens(tElement, "Value", false);

            // Every Value child yields exactly one entry, with empty ones stored as an empty
            // string, so list positions match the order and count of Value nodes. A Param with no
            // Value children gets an empty list.
            for (int v = 0; v < valueList.size(); v++) {
                tValue = valueList.get(v);
                val = tValue.getValue();
                if (val != null && val.length() > 0) {
                    values.add(val);
                } else {
                    values.add("");
                }
            }
            param.setValue(values);
            params.add(param);
        }
        return params;
    }

    /**
     * Each Column's Name and Type are read with the flag true. As with the other helpers, a
     * missing Columns node gives null rather than an empty list.
     */
    protected List<DataColumnBean> getDataNode_columns(Element parentElement) throws XmlParsingException {
        List<DataColumnBean> columns = new ArrayList<DataColumnBean>();
        procStep = "step-03-Setting Datasources - Columns";
        Element eleColumns = getChild(parentElement, this.XML_NODE_COLUMNS, false);
        if (eleColumns == null) return null;
        List<Element> childrenList = getChildrens(eleColumns, "Column", false);
        Element tElement = null;
        DataColumnBean column = null;
        for (int i = 0; i < childrenList.size(); i++) {
            tElement = childrenList.get(i);

            column = new DataColumnBean();
            column.setName(getAttribute(tElement, "Name", true));
            column.setDataType(getAttribute(tElement, "Type", true));
            columns.add(column);
        }

        return columns;
    }

    /**
     * Builds one DataFiltersBean per Filter, holding its Condition children in document order. The
     * filter's Type is copied onto every condition as that condition's data type.
     */
    public List<DataFiltersBean> getDataNode_filters(Element parentElement) throws XmlParsingException {
        List<DataFiltersBean> filters = new ArrayList<DataFiltersBean>();
        procStep = "step-03-Setting Datasources - Filters";

        Element nodeFilters = getChild(parentElement, this.XML_NODE_FILTERS, false);
        if (nodeFilters == null) return null;

        List<Element> childrenList = getChildrens(nodeFilters, "Filter", false);

        Element nodeEle = null;
        DataFiltersBean filter = null;
        String type = "";
        List<Element> condList = null;
        Element t_cond = null;
        DataFilterConditionBean cond = null;
        for (int i = 0; i < childrenList.size(); i++) {
            nodeEle = childrenList.get(i);

            type = getAttribute(nodeEle, "Type", true);

            filter = new DataFiltersBean();
            filter.setType(type);
            filter.setColumnName(getAttribute(nodeEle, "ColumnName", true));
            filter.setOperator(getAttribute(nodeEle, "Operator", false));
            filter.setIsAnd(getAttribute(nodeEle, "IsAnd", false));

            condList = getChildrens(nodeEle, "Condition", false);
            for (int j = 0; j < condList.size(); j++) {
                t_cond = condList.get(j);
                cond = new DataFilterConditionBean();
                cond.setValue(getAttribute(t_cond, "Value", true, false));
                cond.setOperator(getAttribute(t_cond, "Operator", false));
                cond.setDataType(type);
                filter.addfilterCondition(cond);
            }
            filters.add(filter);
        }

        return filters;
    }

    /**
     * Reads AfterFilters/Filter nodes. Type, Keyword and Operator are read with the flag true, and
     * ColumnName and the Use and search options with false. procStep carries the same text as in
     * getDataNode_filters.
     */
    private List<DataAfterFilterBean> getDataNode_afterFilters(Element parentElement) throws XmlParsingException {
        List<DataAfterFilterBean> filters = new ArrayList<DataAfterFilterBean>();
        procStep = "step-03-Setting Datasources - Filters";

        Element nodeAfterFilters = getChild(parentElement, this.XML_NODE_AFTER_FILTERS, false);
        if (nodeAfterFilters == null) return null;

        List<Element> childrenList = getChildrens(nodeAfterFilters, "Filter", false);

        Element nodeEle = null;
        DataAfterFilterBean filter = null;
        for (int i = 0; i < childrenList.size(); i++) {
            nodeEle = childrenList.get(i);

            filter = new DataAfterFilterBean();
            filter.setType(getAttribute(nodeEle, "Type", true));
            filter.setIsAnd(getAttribute(nodeEle, "IsAnd", false));
            filter.setColumnName(getAttribute(nodeEle, "ColumnName", false));
            filter.setKeyword(getAttribute(nodeEle, "Keyword", true));
            filter.setOperator(getAttribute(nodeEle, "Operator", true));
            filter.setUseUpperCase(getAttribute(nodeEle, "UseUpperCase", false));
            filter.setUseAndFilter(getAttribute(nodeEle, "UseAndFilter", false));
            filter.setUseOrFilter(getAttribute(nodeEle, "UseOrFilter", false));
            filter.setSearchColumnOption(getAttribute(nodeEle, "SearchColumnOption", false));
            filters.add(filter);
        }

        return filters;
    }

    /**
     * Each OrderInfo supplies a ColumnName and Type pair, and the resulting list keeps document
     * order, which is the order the sorts are listed in.
     */
    public List<DataOrderBean> getDataNode_orders(Element parentElement) throws XmlParsingException {
        List<DataOrderBean> orders = new ArrayList<DataOrderBean>();
        procStep = "step-03-Setting Datasources - Orders";

        Element eleOrders = getChild(parentElement, this.XML_NODE_ORDERS, false);
        if (eleOrders == null) return null;

        List<Element> childrenList = getChildrens(eleOrders, "OrderInfo", false);

        Element tElement = null;
        DataOrderBean order = null;
        for (int i = 0; i < childrenList.size(); i++) {
            tElement = childrenList.get(i);

            order = new DataOrderBean();
            order.setColumnName(getAttribute(tElement, "ColumnName", true));
            order.setType(getAttribute(tElement, "Type", true));
            orders.add(order);
        }

        return orders;
    }

    /**
     * TreeFieldInfo is a single element, not a list. Its Code, Value, ParentCode and Caption
     * attributes map to the key, value, parent and caption field names, and all four are read with
     * the flag true.
     */
    private DataTreeFieldBean getDataNode_treeFieldInfo(Element parentElement) throws XmlParsingException {
        DataTreeFieldBean treeFieldInfo = new DataTreeFieldBean();
        procStep = "step-03-Setting Datasources - TreeFieldInfo";

        Element eleTreeFields = getChild(parentElement, this.XML_NODE_TREE_FIELD, false);
        if (eleTreeFields == null) return null;

        treeFieldInfo.setKeyFieldName(getAttribute(eleTreeFields, "Code", true));
        treeFieldInfo.setValueFieldName(getAttribute(eleTreeFields, "Value", true));
        treeFieldInfo.setParentFieldName(getAttribute(eleTreeFields, "ParentCode", true));
        treeFieldInfo.setCaptionFieldName(getAttribute(eleTreeFields, "Caption", true));

        return treeFieldInfo;
    }

    /**
     * Unlike getDataSources, a missing MetaDataSources node yields null rather than an empty bean.
     * TemplateMeta, if present, is added first through the two-argument add, and then each
     * MetaDataSource is added in document order.
     */
    public MetaDataSourcesBean getMetaDataSource() throws iStudioException {
        MetaDataSourcesBean bean = new MetaDataSourcesBean();
        try {
            Element eleMetaDataSources = getChild(this.rootElement, this.XML_NODE_METADATASOURCE, false);
            if (eleMetaDataSources == null) return null;

            Element eleTemplateMeta = getChild(eleMetaDataSources, "TemplateMeta", false);
            if (eleTemplateMeta != null) {
                MetaDataSetBean metaDataset = new MetaDataSetBean();
                metaDataset.setCode(getAttribute(eleTemplateMeta, "Code", false));
                metaDataset.setMetaCodes(getAttribute(eleTemplateMeta, "MetaCodes", false));
                metaDataset.setMetaName(getAttribute(eleTemplateMeta, "MetaName", false));
                metaDataset.setLayoutXml(getLayoutXml(eleMetaDataSources, eleTemplateMeta));
                bean.add(metaDataset, true);
            }

            List<Element> eleCommonMetaList = getChildrens(eleMetaDataSources, "MetaDataSource", false);
            if (eleCommonMetaList != null) {

                MetaDataSetBean metaDataset = null;
                Element tElement = null;
                for (int i = 0; i < eleCommonMetaList.size(); i++) {
                    tElement = eleCommonMetaList.get(i);
                    String code = getAttribute(tElement, "Code", false);
                    // A data source whose Code equals this fixed value is skipped entirely and
                    // never reaches the bean.
                    if ("BIMATRIX_DRILLTODETAIL".equals(code))
                        continue;

                    metaDataset = new MetaDataSetBean();
                    metaDataset.setCode(code);
                    metaDataset.setMetaCodes(getAttribute(tElement, "MetaCodes", false));
                    metaDataset.setMetaName(getAttribute(tElement, "MetaName", false));
                    metaDataset.setLayoutXml(getLayoutXml(eleMetaDataSources, tElement));

                    bean.add(metaDataset);
                }
            }

        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0134, getClass(), e);
        }
        return bean;
    }

    /**
     * Loads the dictionary rows linked to the report, with reportCode as the single bound value of
     * the named select, and hands them to appendNodeLangList. langCode is not used; langIdx picks
     * the column suffix.
     */
    public void appendLangList(String reportCode, String langCode, String langIdx) {
        // Load 할 리스트 가져오기
        DataBean param = new DataBean();
        param.add(reportCode);
        List<Map> infos = new QueryHelper().executeSelect("/prod/language/selectLangDictLinkList", param);
        appendNodeLangList(infos, langIdx);
    }

    /**
     * Builds a Langs element from the rows and inserts it as the root's first content, ahead of
     * ReportInfo and everything else. Each call adds another Langs node rather than replacing an
     * earlier one.
     */
    @Override
    public void appendNodeLangList(List<Map> infos, String langIdx) {
        // <Langs>
        //   <Lang Code="..." Value="..." Desc="..."/>
        // </Langs>
        Element langNode = new Element(XML_NODE_LANGS);
        Map info = null;

        String code = "";
        String name = "";
        String desc = "";
        // Column names are built from langIdx; for example, langIdx 2 reads COMMENTS2 and
        // TOOLTIP2. Null values become empty strings, and a row whose name is empty is skipped, so
        // only rows with text in that column produce a Lang element.
        for (int i = 0; i < infos.size(); i++) {
            info = infos.get(i);
            code = (String) info.get("DICT_CODE") == null ? "" : (String) info.get("DICT_CODE");
            name = (String) info.get("COMMENTS" + langIdx) == null ? "" : (String) info.get("COMMENTS" + langIdx);
            desc = (String) info.get("TOOLTIP" + langIdx) == null ? "" : (String) info.get("TOOLTIP" + langIdx);
            if (name == null || name.length() <= 0) continue;
            langNode.addContent(new Element("Lang").setAttribute("Code", code).setAttribute("Value", name).setAttribute("Desc", desc));
        }

        //RootElement에 langNode를 추가한다.
        rootElement.addContent(0, langNode);
    }

    @Override
    public void appendReportName(String reportName) throws iStudioException {
        try {
            // A null name is written as an empty ReportName attribute. ReportInfo is fetched with
            // the flag true, and any existing value is overwritten.
            if (reportName == null) reportName = "";
            Element eleReportInfo = getChild(this.rootElement, this.XML_NODE_REPORTINFO, true);
            eleReportInfo.setAttribute(this.XML_ATTR_REPORTNAME, reportName);

        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0140, getClass(), e);
        }
    }

    /**
     * Returns the SQL of the first Data node whose Id equals datasetCode, decrypted when Encrypted
     * is true in any letter case. An empty string comes back when no Id matches or the match has
     * no SQL child. Uses dsQueryMode from the last parsing call, or false if there was none.
     */
    @Override
    public String getSqlByReportXml(String datasetCode) throws iStudioException {
        String sql = "";
        try {
            Element eleDatasources = getChild(rootElement, this.XML_NODE_DATASOURCE, dsQueryMode);
            if (eleDatasources != null) {
                List<Element> childrenList = getChildrens(eleDatasources, this.XML_NODE_DATASET, dsQueryMode);
                Element tElement = null;
                String dsCode = "";
                
                Element sqltextEle;
                boolean isEncrypted = false;
                String strEncrypted = "";
                for (int i = 0; i < childrenList.size(); i++) {
                    tElement = childrenList.get(i);
                    dsCode = getAttribute(tElement, "Id", true);
                    // equals is called on the node's Id, so a null datasetCode never matches and
                    // the method returns an empty string.
                    if (dsCode.equals(datasetCode)) {
                        isEncrypted = false;
                        strEncrypted = getAttribute(tElement, "Encrypted", false);
                        if (strEncrypted == null || strEncrypted.length() <= 0) strEncrypted = "false";
                        strEncrypted = strEncrypted.toLowerCase();
                        if ("true".equals(strEncrypted)) {
                            isEncrypted = true;
                        }
                        loger.debug("ReportXmlParser.getSqlByReportXml() isEncrypted : " + isEncrypted);
                        
                        sqltextEle = getChild(tElement, this.XML_NODE_SQL, false);
                        if (sqltextEle != null) {
                            sql = sqltextEle.getValue();
                            if (isEncrypted) {
                                sql = new Crypt().getDecrypt(sql);
                                
                            }
                            
                        }
                        // Stops at the first match, so later Data nodes with the same Id are never
                        // read.
                        break;
                    }
                }
            }
        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0146, getClass(), e);
        }
        return sql;
    }

    /**
     * Returns null when the document has no EXECUTION_PLANS node. Otherwise it returns one bean
     * that gathers the SQL of every item in every plan that has EXECUTION_ITEMS.
     */
    public ExecutionPlanBean getExecutionPlans() throws iStudioException {
        ExecutionPlanBean bean = new ExecutionPlanBean();
        try {
            Element eleExecutionPlans = getChild(this.rootElement, XML_NODE_EXECUTIONPLANS, false);
            if (eleExecutionPlans == null) return null;
            Element eleExecutionPlan = null;
            Element eleExecutionItems = null;
            List<Element> executionItem_list = null;
            Element executionItems = null;
            String connectionCode = "";
            List<Element> executionPlan_list = getChildrens(eleExecutionPlans, "EXECUTION_PLAN", false);
            for (int i = 0; i < executionPlan_list.size(); i++) {
                eleExecutionPlan = executionPlan_list.get(i);
                
                // A plan without EXECUTION_ITEMS is skipped, and SQL beans from other plans are kept.
                eleExecutionItems = getChild(eleExecutionPlan, "EXECUTION_ITEMS", false);
                if (eleExecutionItems == null) {
                    continue;
                }
                
                executionItem_list = getChildrens(eleExecutionItems, "EXECUTION_ITEM", false);
                for (int j = 0; j < executionItem_list.size(); j++) {
                    
                    executionItems = executionItem_list.get(j);
                    connectionCode = getAttribute(executionItems, "CONNECTION_CODE", false);
                    getExecutionPlanSqlBeans(bean, executionItems, connectionCode);
                }
            }
        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0135, getClass(), e);
        }
        return bean;
    }

    /**
     * Appends one ExecutionPlanSqlBean per SQL child of the item to the shared bean, in document
     * order. ID and TYPE are read with the flag true, and the text is stored as written, with no
     * decryption step, unlike Data SQL.
     */
    public void getExecutionPlanSqlBeans(ExecutionPlanBean bean, Element executionItems,
        String connectionCode) throws XmlParsingException {
        List<Element> eleSqlNodes = getChildrens(executionItems, this.XML_NODE_SQL, false);
        Element sqltextEle;
        ExecutionPlanSqlBean sqlBean;
        for (int i = 0; i < eleSqlNodes.size(); i++) {
            sqltextEle = eleSqlNodes.get(i);
            sqlBean = new ExecutionPlanSqlBean();
            sqlBean.setId(getAttribute(sqltextEle, "ID", true));
            sqlBean.setType(getAttribute(sqltextEle, "TYPE", true));
            sqlBean.setSql(sqltextEle.getValue());
            sqlBean.setConnectionCode(connectionCode);
            bean.addSqlBean(sqlBean);
        }
    }

    @Override
    public Map<Integer, String> getDataMapByDsType(String dsType) throws iStudioException {
        Map<Integer, String> dataMap = new HashMap<Integer, String>();
        
        try {
            Element eleDatasources = getChild(rootElement, this.XML_NODE_DATASOURCE, false);
            
            if (eleDatasources != null) {
                List<Element> childrenList = getChildrens(eleDatasources, this.XML_NODE_DATASET, dsQueryMode);
                Element tElement = null;
            
                for (int index=0; index<childrenList.size(); index++) {
                    tElement = childrenList.get(index);
                    if(dsType.equals(getAttribute(tElement, this.XML_ATTR_DSTYPE, false))) {
                        String id = getAttribute(tElement, "Id", false);
                        dataMap.put(index, id);
                    }
                }
            }

        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0141, getClass(), e);
        }

        return dataMap;
    }

    /**
     * For each position from getDataMapByDsType, re-reads that Data node's Id. When sqlMap has a
     * bean for that Id, it replaces the SQL and sets Name and ConnectionCode from the bean; Ids
     * without a bean are left unchanged. The map's values are not read.
     */
    @Override
    public void changeSql(Map<Integer, String> commonDataMap, Map<String, MtxSqlBean> sqlMap) throws iStudioException {
        try {
            Element rootElement = this.rootElement;
            Element eleDatasources = getChild(rootElement, this.XML_NODE_DATASOURCE, false);
            List<Element> childrenList = getChildrens(eleDatasources, this.XML_NODE_DATASET, false);

            Element eleData = null;
            String id = "";
            String sql = "";
            String isEncrypted = "";
            MtxSqlBean sqlBean = null;
            Element eleSql = null;
            
            Integer index = null;
            for (Map.Entry<Integer, String> mapEntry : commonDataMap.entrySet()) {
                index = mapEntry.getKey();
                // A position outside the current Data list makes List.get throw
                // IndexOutOfBoundsException, which is not caught here.
                eleData = childrenList.get(index);
                
                id = getAttribute(eleData, "Id", true);
                sqlBean = sqlMap.get(id);
                
                if (sqlBean == null) continue;
                
                sql = sqlBean.getSqlText();
                // A null SQL text is stored as empty and never encrypted. Otherwise the text is
                // encrypted when the node is marked Encrypted, which matches the decryption in
                // getDataNode and getSqlByReportXml.
                if (sql == null) {
                    sql = "";
                } else {
                    isEncrypted = getAttribute(eleData, "Encrypted", false);
                    if (isEncrypted == null || isEncrypted.length() <= 0) isEncrypted = "false";
                    isEncrypted = isEncrypted.toLowerCase();
                    if ("true".equals(isEncrypted)) {
                        sql =  new Crypt().getEncrypt(sql);
                    }
                }
                
                // Removes only the first SQL child, then appends the new CDATA SQL node at the end
                // of the Data element.
                eleData.removeChild(this.XML_NODE_SQL);
                
                if (sql != null) {
                    eleSql = new Element(this.XML_NODE_SQL);
                    eleSql.setContent(new CDATA(sql));
                    eleData.addContent(eleSql);
                    eleData.setAttribute("Name", sqlBean.getSqlName());
                    eleData.setAttribute("ConnectionCode", sqlBean.getDbmsCode());
                }
                
            }
        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0142, getClass(), e);
        }
    }

    /**
     * Selects Data nodes the same way as changeSql, but rewrites only the Name and ConnectionCode
     * attributes and leaves the SQL as it is.
     */
    @Override
    public void changeConnectionCode(Map<Integer, String> commonDataMap, Map<String, MtxSqlBean> sqlMap) throws iStudioException {
        try {
            Element rootElement = this.rootElement;
            Element eleDatasources = getChild(rootElement, this.XML_NODE_DATASOURCE, false);
            List<Element> childrenList = getChildrens(eleDatasources, this.XML_NODE_DATASET, false);

            Element eleData = null;
            String id = "";
            MtxSqlBean sqlBean = null;
            
            Integer index = null;
            for (Map.Entry<Integer, String> mapEntry : commonDataMap.entrySet()) {
                index = mapEntry.getKey();
                eleData = childrenList.get(index);
                
                id = getAttribute(eleData, "Id", true);
                sqlBean = sqlMap.get(id);
                
                if (sqlBean == null) continue;
                                
                eleData.setAttribute("Name", sqlBean.getSqlName());
                eleData.setAttribute("ConnectionCode", sqlBean.getDbmsCode());
            }
        } catch (XmlParsingException e) {
            throw new iStudioException(ErrorCode.ERR_0142, getClass(), e);
        }
    }

    /**
     * The element's own LayoutXML is used first. Failing that, the shared LayoutXML directly under
     * MetaDataSources is used, and with neither present the result is an empty string.
     */
    private String getLayoutXml(Element eleMetaDataSources, Element tElement) throws XmlParsingException {
        String layoutXml = "";
        Element layoutXmlEle = getChild(tElement, "LayoutXML", false);
        if (layoutXmlEle != null) {
            layoutXml = layoutXmlEle.getValue();
        } else {
            layoutXmlEle = getChild(eleMetaDataSources, "LayoutXML", false);
            if (layoutXmlEle != null) {
                layoutXml = layoutXmlEle.getValue();
            }
        }
        return layoutXml;
    }

	/**
	 * Saves each Script under ServerScriptText through BizScript.SaveScript, passing the script's
	 * Key, its text and its Encrypted flag. The first failed save returns false at once; scripts
	 * saved before it are not undone, and later ones are not tried.
	 */
	@Override
	public boolean saveServerScriptText(String reportCode) throws iStudioException {
        try {
        	this.loger.debug("ReportXmlParser.saveServerScriptText Start");
            Element eleServerScripts = this.getChild(this.rootElement, "ServerScriptText", false);
            List<Element> childrenList = this.getChildrens(eleServerScripts, "Script", false);
            for(int i=0; i<childrenList.size(); i++) {
                Element ele = childrenList.get(i);
                String key = getAttribute(ele, "Key", true);
                String scriptText = ele.getValue();
                
                boolean isEncrypted = false;
                // The value is read straight from JDOM, so a missing Encrypted attribute gives
                // null, which then becomes false. The comparison ignores letter case.
                String strEncrypted = ele.getAttributeValue("Encrypted");
                if (strEncrypted == null || strEncrypted.length() <= 0) strEncrypted = "false";
                strEncrypted = strEncrypted.toLowerCase();
                if ("true".equals(strEncrypted)) {
                    isEncrypted = true;
                }
                boolean result = BizScript.SaveScript(reportCode, key, scriptText, isEncrypted);
                if (!result) {
                	return false;
                }
            }
        } catch (XmlParsingException e) {
            // Failures map to three codes: XML lookup errors to ERR_0137, parameter errors from
            // the save to ERR_0220, and anything else to ERR_0221.
            throw new iStudioException(ErrorCode.ERR_0137, getClass(), e);
        } catch (InvalidateParameterException e) {
            throw new iStudioException(ErrorCode.ERR_0220, getClass(), e);
        } catch (Exception e) {
        	throw new iStudioException(ErrorCode.ERR_0221, getClass(), e);
		}
        this.loger.debug("ReportXmlParser.saveServerScriptText End");
        return true;
    }

    /**
     * Does nothing with the module script text, and the tree is left unchanged.
     */
    @Override
    public void appendNodeModuleScript(String moduleScriptText) throws iStudioException {
    	//Default Method
    }

	@Override
	public String getReCombineInputText() {
        // Turns the current rootElement, including any edits, into text with one-space
        // indentation, CRLF line ends and TRIM text mode, which trims leading and trailing
        // whitespace from text content. The declaration prefix is written by hand with utf-8,
        // while the outputter's encoding setting comes from XMatrix.DBMS_CHARSET.
        XMLOutputter outp = new XMLOutputter();
        Format f = outp.getFormat();
        f.setEncoding(XMatrix.DBMS_CHARSET);
        f.setIndent(" ");
        f.setLineSeparator("\r\n");
        f.setTextMode(Format.TextMode.TRIM);
        outp.setFormat(f);
        return "<?xml version=\"1.0\" encoding=\"" + "utf-8" + "\"?>\r\n" + outp.outputString(this.rootElement);
    }

    /**
     * Returns null on every call, so callers that need modules must handle null.
     */
    @Override
    public ModulesBean getModules() throws iStudioException {
    	//Default Method
		return null;
	}
}
