/*
 * Turns a report definition held as JSON into the bean tree the report engine works with, and also
 * edits that same JSON in place. A constructor parses the text once into rootObject, or into one
 * named child of it. The parsing methods then read the ReportInfo, DataSources, MetaDataSources,
 * EXECUTION_PLANS and Modules sections, in that order, into a ReportXmlBean. The other methods
 * strip, re-inject or rewrite SQL, names, connection codes, language entries and script text on
 * rootObject, and getReCombineInputText serializes the edited tree. The parsing overloads set
 * dsQueryMode and chkRptInfoRequiredAttr, and both flags govern later reads, so call order
 * matters.
 */
package com.gallarel.istudio.comm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.gallarel.Data.DataAfterFilterBean;
import com.gallarel.olap.data.InvalidateParameterException;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.common.Crypt;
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
import com.gallarel.istudio.comm.exception.JsonParsingException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.util.JsonUtil;
import com.gallarel.portal.comm.util.CommUtil;
import com.gallarel.script.BizScript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reading methods wrap JsonParsingException from the inherited JsonUtil helpers into
 * iStudioException, with an error code specific to each step.
 */
public class ReportJsonParser extends JsonUtil implements ReportParser {

	/**
	 * Holds the text given to the constructor. Edits to rootObject never change it, so parsing
	 * always records the original text, while getReCombineInputText reflects the edits.
	 */
	protected String inputJson = "";
	protected JsonObject rootObject = null;
	/**
	 * A shared label that each step overwrites and writes to the debug log. It holds the last step
	 * entered, e.g. "(cnt:2)" while the third data set is being read.
	 */
	protected String procStep = "[JsonParser]Step-00-Init";
	/**
	 * False until a parsing overload runs. It decides whether DataSources and Datas must be
	 * present in getDataSources and getSqlByReportXml.
	 */
	private boolean dsQueryMode = false;
	/**
	 * Set only by the two-boolean parsing overload, and it stays set for any later call on the
	 * same instance.
	 */
	private boolean chkRptInfoRequiredAttr = false; 
	
	protected StudioLogger loger = new StudioLogger();
	
	public ReportJsonParser(String inputJson) throws iStudioException {
		try{
			loger.debug(procStep);
			
			this.inputJson = inputJson;
			// A JsonSyntaxException from malformed text is rethrown as ERR_0131, so the
			// constructor either completes with a parsed root or throws.
			this.rootObject = getRootObject(inputJson);
		}catch(JsonSyntaxException e){
			throw new iStudioException(ErrorCode.ERR_0131, this.getClass(), e);
		}
	}

	public ReportJsonParser(String inputJson, String rootObject) throws iStudioException {
		try{
			loger.debug(procStep);
			
			this.inputJson = inputJson;
			// The named child is fetched as required, so a missing child is reported with the same
			// ERR_0131 as malformed text. Every later lookup then starts from that child instead
			// of the document root.
			this.rootObject = getJsonObject(getRootObject(inputJson), rootObject, true);
		}catch(JsonSyntaxException e){
			throw new iStudioException(ErrorCode.ERR_0131, this.getClass(), e);
		}catch(JsonParsingException e){
			throw new iStudioException(ErrorCode.ERR_0131, this.getClass(), e);
		}
	}

	/**
	 * JSON parsing
	 * @param dsQueryMode
	 * @param sqlExecuteType
	 * @return
	 * @throws iStudioException
	 */
	public ReportXmlBean parsing(boolean dsQueryMode, String sqlExecuteType) throws iStudioException {
		// The full parse runs first and sqlExecuteType is stamped afterwards, so the value has no
		// effect on how any section is read.
		ReportXmlBean bean = parsing(dsQueryMode);
		bean.setSqlExecuteType(sqlExecuteType);
		
		return bean;
	}
	
	@Override
	public ReportXmlBean parsing(boolean dsQueryMode, boolean chkRptInfoRequiredAttr) throws iStudioException {
		// Stored before delegating because getReportInfo reads the field rather than taking a
		// parameter. It also stays in force for any later getReportInfo call.
		this.chkRptInfoRequiredAttr = chkRptInfoRequiredAttr;
		
		ReportXmlBean bean = parsing(dsQueryMode);
		return bean;
	}
	
	/**
	 * JSON parsing
	 * @param dsQueryMode 
	 * @return
	 * @throws iStudioException 
	 */
	public ReportXmlBean parsing(boolean dsQueryMode) throws iStudioException {

		procStep = "[JsonParser]Step-01-parsing";
		
		this.dsQueryMode = dsQueryMode;
		
		ReportXmlBean bean = new ReportXmlBean();
		
		// The original constructor text is stored here, not the current state of rootObject.
		bean.setInputXml(inputJson);
		// Sections are read in this order, and each one resets procStep. The first section that
		// fails throws, and no partial bean is returned.
		bean.setReportInfo(getReportInfo());
		bean.setDataSources(getDataSources());
		bean.setMetaDataSources(getMetaDataSource());
		bean.setExecutionPlans(getExecutionPlans());
		bean.setModules(getModules());
		
		return bean;
	}

	@Override
	public ReportInfoBean getReportInfo() throws iStudioException {
		
		ReportInfoBean rptInfo = new ReportInfoBean();
		
		procStep = "[JsonParser]Step-02-Setting Report Info";
		
		try{
			loger.debug(procStep);
			
			// The ReportInfo object itself is always required, whatever chkRptInfoRequiredAttr
			// says.
			JsonObject objReportInfo = getJsonObject(rootObject, "ReportInfo", true);
			
			// The module code is a fixed constant and is not taken from the JSON.
			rptInfo.setModuleCode(StudioEnum.ISTUDIO_MODULE_CODE);
			
			// Only these four identity fields follow chkRptInfoRequiredAttr. The descriptive
			// fields below are always read as optional.
			rptInfo.setReportCode(getAsString(objReportInfo,"ReportCode", chkRptInfoRequiredAttr));
			rptInfo.setFolderCode(getAsString(objReportInfo, "FolderCode", chkRptInfoRequiredAttr));
			rptInfo.setSavePath(getAsString(objReportInfo, "SavePath", chkRptInfoRequiredAttr));
			rptInfo.setReportName(getAsString(objReportInfo, "ReportName", chkRptInfoRequiredAttr));
			
			rptInfo.setReportDesc(getAsString(objReportInfo, "Description", false));
			rptInfo.setWriter(getAsString(objReportInfo, "Writer", false));
			rptInfo.setWriteDate(getAsString(objReportInfo, "WriteDate", false));
			rptInfo.setEditor(getAsString(objReportInfo, "Editor", false));
			rptInfo.setEditDate(getAsString(objReportInfo, "EditDate", false));
			
		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0132, this.getClass(), e);
		}catch (Exception e) {
			// Any other runtime failure in this block is reported under the same ERR_0132 code.
			throw new iStudioException(ErrorCode.ERR_0132, this.getClass(), e);
		}
		return rptInfo;
	}

	public DataSourcesBean getDataSources() throws iStudioException {
		procStep = "[JsonParser]Step-03-Setting Data Sources";
		
		// Delegates with no packet parameters, so the data sets keep whatever packet parameters
		// DataSetBean starts with.
		return getDataSources(null);
	}
	
	/**
	 * When dsQueryMode is true, both DataSources and its Datas array are requested as required.
	 * Otherwise either may be absent, and an empty DataSourcesBean is returned.
	 */
	public DataSourcesBean getDataSources(KeyValueCollection packetParams) throws iStudioException {
		
		DataSourcesBean dataSources = new DataSourcesBean();

		try{
			loger.debug(procStep);

			JsonObject objDatasources = getJsonObject(rootObject, "DataSources", dsQueryMode);
			
			if(objDatasources != null)
			{
				
				JsonArray dataSourceList = getJsonArray(objDatasources, "Datas", dsQueryMode);

				if(dataSourceList != null){
					DataSetBean dataset = null;
					JsonObject jsonObject = null;
					
					for(int i=0; i < dataSourceList.size(); i++){

						procStep = "[JsonParser]Step-04-Setting Data (cnt:" + i + ")";
						
						jsonObject = dataSourceList.get(i).getAsJsonObject();
						dataset = getDataNode(jsonObject);
						
						// The same packetParams instance is handed to every data set in the list.
						if(packetParams != null){
							dataset.setPacketParams(packetParams);
						}
						
						dataSources.add(dataset);
					}
				}
			}

		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0133, this.getClass(), e);
		}catch (Exception e) {
			// This catch-all also covers NumberFormatException from PageSize, PageIndex or
			// SourceType in getDataNode. For example, PageSize "10a" surfaces as ERR_0133.
			throw new iStudioException(ErrorCode.ERR_0133, this.getClass(), e);
		}

		return dataSources;

	}

	/**
	 * 
	 * @param jsonObject
	 * @return
	 * @throws JsonParsingException
	 */
	private DataSetBean getDataNode(JsonObject jsonObject) throws JsonParsingException {

		loger.debug(procStep);

		DataSetBean dataset = new DataSetBean();
		// Every data set built here is typed "E".
		dataset.setType("E");

		dataset.setCode(getAsString(jsonObject, "Id", true));
		dataset.setName(getAsString(jsonObject, "Name", true));
		dataset.setUseMeta(getAsString(jsonObject, "UseMeta", false));
		dataset.setUseCache(getAsString(jsonObject, "UseCache", false));
		dataset.setDsType(getAsString(jsonObject, "DSType", false));
		dataset.setConnectionCode(getAsString(jsonObject, "ConnectionCode", false));
		dataset.setDistinctColumnName(getAsString(jsonObject, "DistinctColumnName", false));
		
		String outType = getAsString(jsonObject, "OutType", false);
		// An empty OutType falls back to the data-table output type.
		dataset.setOutType(outType.length() <= 0 ? StudioEnum.DS_OUT_TYPE_DATATABLE : outType);

		String isEncrypted = getAsString(jsonObject, "Encrypted", false);
		if(isEncrypted == null || isEncrypted.length() <= 0) {
			isEncrypted = "false";
		}
		// The check ignores case but is otherwise exact: "TRUE" or "True" turns decryption on,
		// while "yes" or "1" leaves encrypted false.
		isEncrypted = isEncrypted.toLowerCase();
		if("true".equals(isEncrypted)){
			dataset.setEncrypted(true);
		}
		loger.debug("[JsonParser]ReportJsonParser.getDataNode() isEncrypted : " + dataset.isEncrypted());

		String pageSize = getAsString(jsonObject, "PageSize", false);
		// Missing or empty paging values become 0. For example, PageSize "" with PageIndex "3"
		// gives pageSize 0 and pageIndex 3. Non-numeric text makes parseInt throw.
		if(pageSize.length() <= 0) {
			pageSize = "0";
		}
		String pageIndex = getAsString(jsonObject, "PageIndex", false);
		if(pageIndex.length() <= 0) {
			pageIndex = "0";
		}
		dataset.setPageSize(Integer.parseInt(pageSize));
		dataset.setPageIndex(Integer.parseInt(pageIndex));
		
		String sql = getAsString(jsonObject, "SQL", false);
		if(sql != null){
			// Decryption depends on the Encrypted flag parsed above, so the flag must be read
			// before the SQL. changeSql encrypts on the same flag when it writes SQL back.
			if(dataset.isEncrypted()){
				sql = new Crypt().getDecrypt(sql);
				// A failed decrypt is only logged, so the data set receives a null SQL rather than
				// an exception.
				if(sql == null){
					loger.error(procStep, this.getClass(), "SQL Decrypt Error");
				}
			}
			dataset.setSql(sql); 	
		}

		//params
		DataParamsBean params = getDataNode_params(jsonObject);
		
		//columns
		List<DataColumnBean> columns = getDataNode_columns(jsonObject);
		
		//filters
		List<DataFiltersBean> filters = getDataNode_filters(jsonObject);
		
		//order
		List<DataOrderBean> orders = getDataNode_orders(jsonObject);
		
		//afterFilters
		List<DataAfterFilterBean> afterFilters = getDataNode_afterFilters(jsonObject);
		
		//treeFieldInfo
		DataTreeFieldBean treeFieldInfo = getDataNode_treeFieldInfo(jsonObject);
		
		// Each sub-reader above overwrites procStep, so from here on the log label names the last
		// sub-section read, not the data set index.
		dataset.setParams(params);
		dataset.setColumnList(columns);
		dataset.setFilterList(filters);
		dataset.setAfterFilterList(afterFilters);
		dataset.setOrderList(orders);
		dataset.setTreeFieldInfo(treeFieldInfo);
		
		dataset.setMetaLayout(getAsString(jsonObject, "MetaLayout", false));
		dataset.setOutputAddress(getAsString(jsonObject, "OutputAddress", false));
		
		String sourceType = getAsString(jsonObject, "SourceType", false);
		
		// SourceType is set only when present and non-empty; otherwise the DataSetBean default
		// stays.
		if(!CommUtil.IsNullOrEmpty(sourceType)) {
			dataset.setSourceType(Integer.parseInt(sourceType));
		}
		return dataset;
	}

	/**
	 * 
	 * @param parentJsonObject
	 * @return
	 * @throws JsonParsingException
	 */
	private DataParamsBean getDataNode_params(JsonObject parentJsonObject) throws JsonParsingException {

		DataParamsBean params = new DataParamsBean();

		procStep = "[JsonParser]Step-03-Setting Datasources - Params";
		loger.debug(procStep);

		// Params is optional. When it is absent, the returned DataParamsBean is empty, not null.
		JsonArray paramList = getJsonArray(parentJsonObject, "Params", false);
		if(paramList != null){
			JsonObject jsonObject = null;
			DataParamBean param = null;
			
			ArrayList<String> valueList = null;
			String paramKey = "";
			
			for(int i=0; i < paramList.size(); i++){
				jsonObject = paramList.get(i).getAsJsonObject();
				
				param = new DataParamBean();
				
				paramKey = getAsString(jsonObject, "Name", true);
				// Only one leading colon is dropped: ":DEPT" becomes "DEPT" and "::DEPT" becomes
				// ":DEPT". A colon elsewhere, as in "A:B", is kept.
				if(paramKey.indexOf(":") == 0) {
					paramKey = paramKey.substring(1);	
				}
				param.setName(paramKey);
				
				param.setDataType(getAsString(jsonObject, "ParamType", false));

				// Value is read as an array, so one parameter can carry several values.
				valueList = getAsArray(jsonObject, "Value", false);
				param.setValue(valueList);

				params.add(param);
			}
		}
		return params;
	}


	/**
	 * 
	 * @param parentJsonObject
	 * @return
	 * @throws JsonParsingException 
	 */
	private List<DataColumnBean> getDataNode_columns(JsonObject parentJsonObject) throws JsonParsingException {
		List<DataColumnBean> columns = new ArrayList<DataColumnBean>();

		procStep = "step-03-Setting Datasources - Columns";
		
		// Name and Type are both requested as required for each column. A missing Columns array
		// yields an empty list.
		JsonArray objColumns = getJsonArray(parentJsonObject, "Columns", false);

		if(objColumns != null){
			JsonObject jsonObject = null;
			DataColumnBean column = null;

			for(int i=0; i < objColumns.size(); i++){
				jsonObject = objColumns.get(i).getAsJsonObject();
				column = new DataColumnBean();

				column.setName(getAsString(jsonObject, "Name", true));
				column.setDataType(getAsString(jsonObject, "Type", true));

				columns.add(column);
			}
		}

		return columns;
	}
	
	/**
	 * Get filters information
	 * @param parentJsonObject
	 * @return
	 * @throws JsonParsingException 
	 */
	private List<DataFiltersBean> getDataNode_filters(JsonObject parentJsonObject) throws JsonParsingException {
		
		List<DataFiltersBean> filters = new ArrayList<DataFiltersBean>();

		procStep = "[JsonParser]Step-03-Setting Datasources - Filters";
		loger.debug(procStep);

		JsonArray objFilters = getJsonArray(parentJsonObject, "Filters", false);
		if(objFilters != null){
			JsonObject filterObj = null;
			String type = "";
			DataFiltersBean filter = null;

			JsonArray condList = null;
			JsonObject t_cond = null;
			DataFilterConditionBean cond = null;

			for(int i=0; i < objFilters.size(); i++){
				
				filterObj = objFilters.get(i).getAsJsonObject();

				filter = new DataFiltersBean();
				// The filter Type is also copied onto each of its conditions as their data type.
				type = getAsString(filterObj, "Type", true);
				filter.setType(type);
				filter.setColumnName(getAsString(filterObj, "ColumnName", true));
				filter.setOperator(getAsString(filterObj, "Operator",  false));
				filter.setIsAnd(getAsString(filterObj, "IsAnd", false));
				
				// A filter is added to the result only when it has a Condition array. A filter
				// without one is still read field by field, but then discarded.
				condList = getJsonArray(filterObj, "Condition", false);
				if(condList != null){
					for(int j=0; j < condList.size(); j++){
						
						t_cond = condList.get(j).getAsJsonObject();
						
						cond = new DataFilterConditionBean();
						cond.setValue(getAsString(t_cond, "Value", true));
						cond.setOperator(getAsString(t_cond, "Operator", false));
						cond.setDataType(type);
						
						filter.addfilterCondition(cond);
					}
					
					filters.add(filter);
				}
			}
		}

		return filters;
	}

	/**
	 * 
	 * @param parentJsonObject
	 * @return
	 * @throws JsonParsingException
	 */
	private List<DataOrderBean> getDataNode_orders(JsonObject parentJsonObject) throws JsonParsingException {
		
		List<DataOrderBean> orders = new ArrayList<DataOrderBean>();

		procStep = "[JsonParser]Step-03-Setting Datasources - Orders";
		loger.debug(procStep);

		JsonArray objOrders = getJsonArray(parentJsonObject, "Orders", false);
		
		if(objOrders != null){
			JsonObject jsonObject = null;
			DataOrderBean order = null;
			for(int i=0; i < objOrders.size(); i++){
				jsonObject = objOrders.get(i).getAsJsonObject();
				order = new DataOrderBean();
				// ColumnName and Type are both requested as required, and any failure here
				// propagates up to getDataSources as ERR_0133.
				order.setColumnName(getAsString(jsonObject, "ColumnName", true));
				order.setType(getAsString(jsonObject, "Type", true));

				orders.add(order);
			}
		}
		return orders;
	}
	
	/**
	 * Get AfterFilter information
	 * @param parentJsonObject
	 * @return
	 * @throws JsonParsingException
	 */
	private List<DataAfterFilterBean> getDataNode_afterFilters(JsonObject parentJsonObject) throws JsonParsingException {
		
		List<DataAfterFilterBean> filters = new ArrayList<DataAfterFilterBean>();

		procStep = "[JsonParser]Step-03-Setting Datasources - Filters";
		loger.debug(procStep);

		JsonArray objAfterFilters = getJsonArray(parentJsonObject, "AfterFilters", false);
		if(objAfterFilters != null){
			JsonObject jsonObject = null;
			DataAfterFilterBean filter = null;

			for(int i=0; i < objAfterFilters.size(); i++){
				jsonObject = objAfterFilters.get(i).getAsJsonObject();

				filter = new DataAfterFilterBean();
				// Type, Keyword and Operator are required here while ColumnName is optional. The
				// pre-query filters do the opposite and require ColumnName.
				filter.setType(getAsString(jsonObject, "Type", true));
				filter.setIsAnd(getAsString(jsonObject, "IsAnd", false));
				filter.setColumnName(getAsString(jsonObject, "ColumnName", false));
				filter.setKeyword(getAsString(jsonObject, "Keyword", true));
				filter.setOperator(getAsString(jsonObject, "Operator", true));
				filter.setUseUpperCase(getAsString(jsonObject, "UseUpperCase", false));
				filter.setUseAndFilter(getAsString(jsonObject, "UseAndFilter", false));
				filter.setUseOrFilter(getAsString(jsonObject, "UseOrFilter", false));
				filter.setSearchColumnOption(getAsString(jsonObject, "SearchColumnOption", false));

				filters.add(filter);
			}
		}

		return filters;
	}
	

	/**
	 * 
	 * @param parentJsonObject
	 * @return
	 * @throws JsonParsingException
	 */
	private DataTreeFieldBean getDataNode_treeFieldInfo(JsonObject parentJsonObject) throws JsonParsingException {
		DataTreeFieldBean treeFieldInfo = new DataTreeFieldBean();

		procStep = "[JsonParser]Step-03-Setting Datasources - TreeFieldInfo";
		loger.debug(procStep);

		// TreeFieldInfo is optional. Unlike the list readers, this method returns null rather than
		// an empty bean when it is absent.
		JsonObject objTreeFields = getJsonObject(parentJsonObject, "TreeFieldInfo", false);
		if(objTreeFields != null) {
			// Once the object is present, all four field names are requested as required.
			treeFieldInfo.setKeyFieldName(getAsString(objTreeFields, "Code", true));
			treeFieldInfo.setValueFieldName(getAsString(objTreeFields, "Value", true));
			treeFieldInfo.setParentFieldName(getAsString(objTreeFields, "ParentCode", true));
			treeFieldInfo.setCaptionFieldName(getAsString(objTreeFields, "Caption", true));
		}else{
			return null;
		}

		return treeFieldInfo;
	}

	/**
	 * 
	 * @return
	 * @throws iStudioException 
	 */
	private MetaDataSourcesBean getMetaDataSource() throws iStudioException {
		procStep = "[JsonParser]Step-04-Setting MetaDataSources";
		loger.debug(procStep);
		
		MetaDataSourcesBean bean = new MetaDataSourcesBean();
		try{
			JsonObject objMetaDataSources = getJsonObject(rootObject, "MetaDataSources", false);
			// Without a MetaDataSources section, the method returns null rather than an empty
			// bean, so the parsed ReportXmlBean may hold either.
			if(objMetaDataSources == null){
				return null;
			}
	
			JsonObject objTemplateMeta = getJsonObject(objMetaDataSources, "TemplateMeta", false);
			//meta template 태그는 있고 내용은 없을때 return값은 null임
			if (objTemplateMeta != null){
				MetaDataSetBean metaDataset = new MetaDataSetBean();
				
				metaDataset.setCode(getAsString(objTemplateMeta, "Code", false));
				metaDataset.setMetaCodes(getAsString(objTemplateMeta, "MetaCodes", false));
				metaDataset.setMetaName(getAsString(objTemplateMeta, "MetaName", false));
				metaDataset.setLayoutXml(getLayoutXml(objMetaDataSources, objTemplateMeta));

				// The template entry goes through the add overload with a true flag, unlike the
				// list entries below, which use the single-argument add.
				bean.add(metaDataset, true);
			}
			
			JsonArray metaDataSourceList = getJsonArray(objMetaDataSources, "MetaDataSources", false);
			//meta data sources 태그는 있고 내용은 없을때 return값은 null임
			if(metaDataSourceList != null){
				MetaDataSetBean metaDataset = null;
				JsonObject jsonObject = null;
				for(int i=0; i < metaDataSourceList.size(); i++){
					jsonObject = metaDataSourceList.get(i).getAsJsonObject();

					// Code is read before any bean is created, so the skipped entry adds nothing
					// to the result.
					String code = getAsString(jsonObject, "Code", false);
					//drillToDetailDefaultBean 임시 객체는 metaData정보에 포함시키지 않도록 예외처리
					if("BIMATRIX_DRILLTODETAIL".equals(code)){
						continue;
					}
					metaDataset = new MetaDataSetBean();
					metaDataset.setCode(code);
					metaDataset.setMetaCodes(getAsString(jsonObject, "MetaCodes", false));
					metaDataset.setMetaName(getAsString(jsonObject, "MetaName", false));
					// Each entry's layout falls back to the section-level LayoutXML when its own
					// is empty.
					metaDataset.setLayoutXml(getLayoutXml(objMetaDataSources, jsonObject));
					bean.add(metaDataset);
				}
			}
		}catch (JsonParsingException e) {
			// Only JsonParsingException is wrapped here; other runtime exceptions propagate
			// unwrapped.
			throw new iStudioException(ErrorCode.ERR_0134, this.getClass(), e);
		}

		return bean;
	}

	private ExecutionPlanBean getExecutionPlans() throws iStudioException {
		ExecutionPlanBean bean = new ExecutionPlanBean();
		try{
			procStep = "[JsonParser]Step-05-Setting ExecutionPlans";
			loger.debug(procStep);
			
			// Plans are optional. With none, an empty ExecutionPlanBean is returned.
			JsonArray objExecutionPlans = getJsonArray(rootObject, "EXECUTION_PLANS", false);
	
			if(objExecutionPlans != null){
				JsonObject objExecutionPlan = null;
				JsonArray objExecutionItems = null;
				JsonObject objExecutionItem = null;
				String connectionCode = "";
	
				for(int i=0; i < objExecutionPlans.size(); i++){
					objExecutionPlan = objExecutionPlans.get(i).getAsJsonObject();
					
					objExecutionItems = getJsonArray(objExecutionPlan, "ExecutionItems", false);
					
					if(objExecutionItems != null){
						for(int j=0; j < objExecutionItems.size(); j++){
							objExecutionItem = objExecutionItems.get(j).getAsJsonObject();
							
							// The connection code belongs to the execution item and is copied onto
							// every SQL it contains. For example, an item with CONNECTION_CODE
							// "DB1" and three SQLs yields three beans, all tagged "DB1".
							connectionCode = getAsString(objExecutionItem, "CONNECTION_CODE", false);
							getExecutionPlanSqlBeans(bean, objExecutionItem, connectionCode);
						}
					}
				}
			}
		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0135, this.getClass(), e);
		}
		return bean;
	}

	/**
	 * Flattens the SQLs of every plan and item into the one ExecutionPlanBean in document order.
	 * ID, TYPE and SQL_QUERY are requested as required for each entry.
	 */
	private void getExecutionPlanSqlBeans(ExecutionPlanBean bean, JsonObject executionItem, String connectionCode) throws JsonParsingException {
		JsonArray sqls = getJsonArray(executionItem, "SQLs", false);
		JsonObject sql = null;
		
		ExecutionPlanSqlBean sqlBean = null;
		if(sqls != null){
			for(int i=0; i<sqls.size(); i++){
				sql = sqls.get(i).getAsJsonObject();
				
				sqlBean = new ExecutionPlanSqlBean();
				sqlBean.setId(getAsString(sql, "ID", true));
				sqlBean.setType(getAsString(sql, "TYPE", true));
				// removeSql strips SQL_QUERY from these same entries and appendSql appends new
				// ones, so what is read here depends on which of those ran on rootObject first.
				sqlBean.setSql(getAsString(sql, "SQL_QUERY", true));
				sqlBean.setConnectionCode(connectionCode);
				
				bean.addSqlBean(sqlBean);
			}
		}
	}

	@Override
	public ModulesBean getModules() throws iStudioException {
		ModulesBean bean = null;
		try{
			procStep = "[JsonParser]Step-06-Setting Modules"; 
			loger.debug(procStep);
	
			JsonArray modules = getJsonArray(rootObject, "Modules", false);

			// An absent or empty Modules array returns null, not an empty ModulesBean.
			if(modules != null && modules.size() > 0){
				bean = new ModulesBean(); 
				JsonObject objModule = null;
				ModulesBean.Module module = null;
				JsonArray objModuleParams = null;
				JsonObject objModuleParam = null;
				String code = "";
				for(int i=0; i < modules.size(); i++){
					objModule = modules.get(i).getAsJsonObject();
					code = getAsString(objModule, "MODULE_CODE", true);
					
					// Only the first module with a given MODULE_CODE is read. Later duplicates are
					// skipped entirely, their params included.
					if(bean.containsKey(code) == false){
						loger.debug("ReportJsonParser.getModules() MODULE_CODE : " + code);
						module = bean.createModule(code);
						module.setName(getAsString(objModule, "Name", true));
						module.setKey(getAsString(objModule, "MODULE_KEY", true));
						module.setSubject(getAsString(objModule, "MODULE_SUBJECT", true));
						module.setSeq(getAsString(objModule, "MODULE_SEQ", true));
						
						//module param
						objModuleParams = getJsonArray(objModule, "MODULE_PARAMS", true);
						// MODULE_PARAMS is requested as required, and each param adds one Type and
						// Value pair to the module.
						if(objModuleParams != null){
							for(int j=0; j < objModuleParams.size(); j++){
								objModuleParam = objModuleParams.get(j).getAsJsonObject();
								module.createParam(getAsString(objModuleParam, "Type", true), getAsString(objModuleParam, "Value", true));
							}
						}
					}
				}
			}
		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0147, this.getClass(), e);
		}
		return bean;
	}

	@Override
	public boolean saveServerScriptText(String reportCode) throws iStudioException {
		try {
			loger.debug("ReportJsonParser.saveServerScriptText Start");
			
			// Scripts are saved one entry at a time. The first save that reports false stops the
			// loop and returns false, and the entries before it stay saved.
			JsonArray objServerScriptText = getJsonArray(rootObject, "ServerScriptText", false);

			if(objServerScriptText != null){
				JsonObject jsonObject = null;
				for(int i = 0; i < objServerScriptText.size(); i++){
					jsonObject = objServerScriptText.get(i).getAsJsonObject();

					String key = getAsString(jsonObject, "Key", true);
					String scriptText = getAsString(jsonObject, "ScriptText", true);
					boolean isEncrypted = false;
					String strEncrypted = getAsString(jsonObject, "Encrypted", false);
					if(strEncrypted == null || strEncrypted.length() <= 0) {
						strEncrypted = "false";
					}
					strEncrypted = strEncrypted.toLowerCase();
					// Same check as for data sets: only text equal to "true", ignoring case,
					// counts as encrypted.
					if("true".equals(strEncrypted)){
						isEncrypted = true;
					}

					if(BizScript.SaveScript(reportCode, key, scriptText, isEncrypted) == false){
						return false;
					}
				}
			}
		}catch (JsonParsingException e) {
			// Failures are split by exception type: JSON problems become ERR_0137,
			// InvalidateParameterException becomes ERR_0220, and anything else becomes ERR_0221.
			throw new iStudioException(ErrorCode.ERR_0137, this.getClass(), e);
		}catch (InvalidateParameterException e) {
			throw new iStudioException(ErrorCode.ERR_0220, this.getClass(), e);
		}catch (Exception e) {
			throw new iStudioException(ErrorCode.ERR_0221, this.getClass(), e);
		}
		
		loger.debug("ReportJsonParser.saveServerScriptText End");
		// With no ServerScriptText array, nothing is saved and true is returned.
		return true;
	}

	@Override
	public void appendSql(Map sqlMap) throws iStudioException {
		try {
			
			JsonObject objDatasources = getJsonObject(rootObject, "DataSources", false);
			if(objDatasources != null){
				JsonArray dataSourceList = getJsonArray(objDatasources, "Datas", false);

				if(dataSourceList != null){
					JsonObject jsonObject = null;
					String sql = "";
					String id = "";
					
					for(int i=0; i < dataSourceList.size(); i++){
						jsonObject = dataSourceList.get(i).getAsJsonObject();
						id = getAsString(jsonObject, "Id", true);
						sql = (String)sqlMap.get(id);

						// SQL is removed unconditionally and restored only when sqlMap has this
						// Id, so a data set whose Id is missing from the map ends up with no SQL
						// at all.
						jsonObject.remove("SQL");

						if(sql != null){
							jsonObject.addProperty("SQL", sql);
						}
					}
				}
			}
						
			JsonArray objExecutionPlans = getJsonArray(rootObject, "EXECUTION_PLANS", false);

			if(objExecutionPlans != null){
				JsonObject objExecutionPlan = null;
				JsonArray objExecutionItems = null;
				JsonObject objExecutionItem = null;
				JsonArray sqls = null;
				JsonObject sqlObject = null;
				
				String id = "";
				
				for(int i=0; i < objExecutionPlans.size(); i++){
					objExecutionPlan = objExecutionPlans.get(i).getAsJsonObject();
					
					objExecutionItems = getJsonArray(objExecutionPlan, "ExecutionItems", false);
					
					if(objExecutionItems != null){
						for(int j=0; j < objExecutionItems.size(); j++){
							objExecutionItem = objExecutionItems.get(j).getAsJsonObject();
							
							sqls = getJsonArray(objExecutionItem, "SQLs", false);
							// New entries are appended only when the item already has a SQLs
							// array. An item without one gets nothing, even if its ids are in the
							// map.
							if(sqls != null){
								String sql = "";
								
								// The three ids are looked up separately, so one item can gain up
								// to three entries. For example, if UPDATE_ID "U1" and DELETE_ID
								// "D1" are both in sqlMap, an UPDATE entry and then a DELETE entry
								// are appended, in that order.
								id = getAsString(objExecutionItem, "UPDATE_ID", false);
								sql = (String)sqlMap.get(id);
								if(sql != null){
									JsonObject jsonObject = new JsonObject();
									jsonObject.addProperty("ID", id);
									jsonObject.addProperty("TYPE", "UPDATE");
									jsonObject.addProperty("SQL_QUERY", sql);
									sqls.add(jsonObject);
								}
								
								id = getAsString(objExecutionItem, "INSERT_ID", false);
								sql = (String)sqlMap.get(id);
								if(sql != null){
									JsonObject jsonObject = new JsonObject();
									jsonObject.addProperty("ID", id);
									jsonObject.addProperty("TYPE", "INSERT");
									jsonObject.addProperty("SQL_QUERY", sql);
									sqls.add(jsonObject);
								}
								
								id = getAsString(objExecutionItem, "DELETE_ID", false);
								sql = (String)sqlMap.get(id);
								if(sql != null){
									JsonObject jsonObject = new JsonObject();
									jsonObject.addProperty("ID", id);
									jsonObject.addProperty("TYPE", "DELETE");
									jsonObject.addProperty("SQL_QUERY", sql);
									sqls.add(jsonObject);								
								}
							}
						}
					}
				}
			}
		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0138, this.getClass(), e);
		}
	}

	@Override
	public String getReCombineInputText() {
		// Serializes the current rootObject, so the output carries every in-place edit made by the
		// append, remove and change methods. If the second constructor was used, only the selected
		// child is serialized.
		return this.rootObject.toString();
	}

	@Override
	public void removeSql() throws iStudioException {
		try {
			// Strips SQL from every data set and SQL_QUERY from every plan SQL entry, but leaves
			// those entries and their ID and TYPE in place.
			JsonObject objDatasources = getJsonObject(rootObject, "DataSources", false);

			if(objDatasources != null){
				JsonArray dataSourceList = getJsonArray(objDatasources, "Datas", false);

				if(dataSourceList != null){
					JsonObject jsonObject = null;
					for(int i=0; i < dataSourceList.size(); i++){
						jsonObject = dataSourceList.get(i).getAsJsonObject();

						jsonObject.remove("SQL");
					}
				}
			}

			JsonArray objExecutionPlans = getJsonArray(rootObject, "EXECUTION_PLANS", false);

			if(objExecutionPlans != null){
				JsonObject objExecutionPlan = null;
				JsonArray objExecutionItems = null;
				JsonObject objExecutionItem = null;
				JsonArray sqls = null;
				JsonObject sql = null;
				
				for(int i=0; i < objExecutionPlans.size(); i++){
					objExecutionPlan = objExecutionPlans.get(i).getAsJsonObject();
					
					objExecutionItems = getJsonArray(objExecutionPlan, "ExecutionItems", false);
					
					if(objExecutionItems != null){
						for(int j=0; j<objExecutionItems.size(); j++){
							objExecutionItem = objExecutionItems.get(j).getAsJsonObject();
							
							sqls = getJsonArray(objExecutionItem, "SQLs", false);
							if(sqls != null){
								for(int n=0; n<sqls.size(); n++){
									sql = sqls.get(n).getAsJsonObject();
									sql.remove("SQL_QUERY");
								}
							}
						}
					}
				}
			}
		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0139, this.getClass(), e);
		}
	}

	@Override
	public void appendNodeLangList(List<Map> infos, String langIdx) {
		// A fresh array is built on each call and set on rootObject as Langs, replacing any
		// earlier Langs member.
		JsonArray objLangs = new JsonArray();

		Map info = null;
		JsonObject jsonObject = null;
		String desc = ""; 
		for(int i=0; i < infos.size(); i++){
			info = infos.get(i);
			
			// langIdx is appended to the column prefixes, so langIdx "2" reads COMMENTS2 and
			// TOOLTIP2, while DICT_CODE is shared across languages. Missing values become empty
			// strings.
			String code = (String)info.get("DICT_CODE") == null ? "" : (String)info.get("DICT_CODE");
			String name = (String)info.get("COMMENTS"+langIdx) == null   ? "" : (String)info.get("COMMENTS"+langIdx);
			desc = (String)info.get("TOOLTIP"+langIdx) == null   ? "" : (String)info.get("TOOLTIP"+langIdx);
			
			// Entries with no name for this language are left out, so Langs can hold fewer entries
			// than infos.
			if(name == null || name.length() <= 0) {
				continue;
			}
			jsonObject = new JsonObject();
			jsonObject.addProperty("Code", code);
			jsonObject.addProperty("Value", name);
			jsonObject.addProperty("Desc", desc);
			
			objLangs.add(jsonObject);
		}
		rootObject.add("Langs", objLangs);
	}

	@Override
	public void appendReportName(String reportName) throws iStudioException {
		try {
			// A null name is stored as an empty string rather than leaving the property out.
			if(reportName == null){
				reportName = "";
			}
			// ReportInfo is requested as required, and failures here are reported as ERR_0140.
			JsonObject objReportInfo = getJsonObject(rootObject, "ReportInfo", true);
			objReportInfo.remove("ReportName");
			
			objReportInfo.addProperty("ReportName", reportName);
		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0140, this.getClass(), e);
		}
	}

	@Override
	public Map<Integer, String> getDataMapByDsType(String dsType) throws iStudioException {
		// The keys are positions in the Datas array, not ids. With Datas [A common, B meta, C
		// common] and dsType "common", the map is {0: A, 2: C}. changeSql and changeConnectionCode
		// use these positions to find the same entries again, so Datas must not be reordered in
		// between.
		Map<Integer, String> dataMap = new HashMap<Integer, String>(); 
		try {	
			JsonObject objDatasources = getJsonObject(rootObject, "DataSources", false);
		
			if(objDatasources != null){
				JsonArray dataSourceList = getJsonArray(objDatasources, "Datas", false);

				if(dataSourceList != null){
					JsonObject jsonObject = null;
					String id = "";

					for(int i=0; i < dataSourceList.size(); i++){
						jsonObject = dataSourceList.get(i).getAsJsonObject();

						//dstype값이 비교 dstype값(common or meta)과 같은 경우만 dataMap에 담는다
						if(dsType.equals(getAsString(jsonObject, "DSType", false))){
							id = getAsString(jsonObject, "Id", false);
							dataMap.put(i, id);
						}	
					}
				}
			}

		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0141, this.getClass(), e);
		}

		return dataMap;
	}

	@Override
	public void changeSql(Map<Integer, String> commonDataMap, Map<String, MtxSqlBean> sqlMap) throws iStudioException {
		try {
			
			JsonObject objDatasources = getJsonObject(rootObject, "DataSources", false);
			if(objDatasources != null){
				JsonArray dataSourceList = getJsonArray(objDatasources, "Datas", false);

				if(dataSourceList != null){
					JsonObject jsonObject = null;
					String sql = "";
					String isEncrypted = "";
					String id = "";
					MtxSqlBean sqlBean = null;
					int index = 0;
					for(Map.Entry<Integer, String> mapEntry : commonDataMap.entrySet()){
						index = mapEntry.getKey();

						// The entry is found by its stored position and its Id is read again, so
						// sqlMap is looked up by whatever id now sits at that position.
						jsonObject = dataSourceList.get(index).getAsJsonObject();
						id = getAsString(jsonObject, "Id", true);
						sqlBean = sqlMap.get(id);

						if(sqlBean == null){
							continue;
						}
						sql = sqlBean.getSqlText();
						
						// A null SQL text is written as an empty string without encryption. A
						// non-null text is encrypted when the data set's Encrypted flag is true,
						// which keeps it in the form getDataNode decrypts.
						if(sql == null){
							sql = "";
						}else{
							isEncrypted = getAsString(jsonObject, "Encrypted", false);
							if(isEncrypted == null || isEncrypted.length() <= 0) {
								isEncrypted = "false";
							}
							isEncrypted = isEncrypted.toLowerCase();
							if("true".equals(isEncrypted)){
								sql = new Crypt().getEncrypt(sql);	
							}
						}

						// Along with the SQL, Name and ConnectionCode are replaced from the same
						// MtxSqlBean.
						jsonObject.remove("SQL");

						if(sql != null){
							jsonObject.addProperty("SQL", sql);
							jsonObject.remove("Name");
							jsonObject.addProperty("Name", sqlBean.getSqlName());
							jsonObject.remove("ConnectionCode");
							jsonObject.addProperty("ConnectionCode", sqlBean.getDbmsCode());
						}														
					}
				}
			}

		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0142, this.getClass(), e);
		}
	}
	
	@Override
	public void changeConnectionCode(Map<Integer, String> commonDataMap, Map<String, MtxSqlBean> sqlMap) throws iStudioException {
		try {
			
			JsonObject objDatasources = getJsonObject(rootObject, "DataSources", false);
			if(objDatasources != null){
				JsonArray dataSourceList = getJsonArray(objDatasources, "Datas", false);

				if(dataSourceList != null){
					JsonObject jsonObject = null;
					String id = "";
					MtxSqlBean sqlBean = null;
					int index = 0;
					for(Map.Entry<Integer, String> mapEntry : commonDataMap.entrySet()){
						index = mapEntry.getKey();

						// Uses the same positional lookup as changeSql, but leaves SQL untouched.
						jsonObject = dataSourceList.get(index).getAsJsonObject();
						id = getAsString(jsonObject, "Id", true);
						sqlBean = sqlMap.get(id);

						if(sqlBean == null){
							continue;
						}
						
						//SQL은 변경하지 않고, Name과 Connection Code만 변경한다.
						jsonObject.remove("Name");
						jsonObject.addProperty("Name", sqlBean.getSqlName());
						jsonObject.remove("ConnectionCode");
						jsonObject.addProperty("ConnectionCode", sqlBean.getDbmsCode());
						
					}
				}
			}

		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0142, this.getClass(), e);
		}
	}


	/**
	 * layout xml return procedure
	 * 
	 *           <MetaDataSource>
	 *                  <Layout>
	 *                  </layout>
	 *           </MetaDataSource>
	 *           or
	 *           <MetaDataSource>
	 *           </MetaDataSource>
	 * 
	 * <MetaDataSources>
	 *    <Layout></Layout>
	 * </MetaDataSources>
	 * 
	 * @param objMetaDataSources
	 * @param object
	 * @return
	 * @throws JsonParsingException
	 */
	private String getLayoutXml( JsonObject objMetaDataSources, JsonObject object) throws JsonParsingException {
		//1. get Layout
		String layoutXml = getAsString(object, "LayoutXML", false);
		
		// Falls back to the section-level LayoutXML when the entry's own value is null or empty.
		// The fallback may itself be empty.
		if(CommUtil.IsNullOrEmpty(layoutXml)) {
			layoutXml = getAsString(objMetaDataSources, "LayoutXML", false);
		}
		
		return layoutXml;
	}
	
	@Override
	public String getSqlByReportXml(String datasetCode) throws iStudioException {
		String sql = "";
		try {

			// dsQueryMode here is whatever the last parsing call set, or false if parsing has not
			// run on this instance.
			JsonObject objDatasources = getJsonObject(rootObject, "DataSources", dsQueryMode);
			if(objDatasources != null)
			{
				JsonArray dataSourceList = getJsonArray(objDatasources, "Datas", dsQueryMode);
				
				if(dataSourceList != null){
					DataSetBean dataset = null;
					JsonObject jsonObject = null;
					String dsCode = "";
					boolean isEncrypted = false;
					String strEncrypted = "";
					
					for(int i=0; i < dataSourceList.size(); i++){
						jsonObject = dataSourceList.get(i).getAsJsonObject();
						dsCode = getAsString(jsonObject, "Id", true);
						
						// The first data set with a matching Id wins; later ones with the same Id
						// are never read.
						if(dsCode.equals(datasetCode)){
							isEncrypted = false;
							strEncrypted = getAsString(jsonObject, "Encrypted", false);
							if(strEncrypted == null || strEncrypted.length() <= 0) {
								strEncrypted = "false";
							}
							strEncrypted = strEncrypted.toLowerCase();
							if("true".equals(strEncrypted)){
								isEncrypted = true;
							}
							loger.debug("ReportJsonParser.getSqlByReportXml() isEncrypted : " + isEncrypted);
							
							sql = getAsString(jsonObject, "SQL", false);
							// The SQL is decrypted only when the Encrypted flag is set. Here the
							// decrypt result is returned as is, without the error log that
							// getDataNode writes.
							if(sql != null && isEncrypted) {
								sql = new Crypt().getDecrypt(sql); 	
							}

							return sql;
						}
					}
				}
			}
		}catch (JsonParsingException e) {
			throw new iStudioException(ErrorCode.ERR_0146, this.getClass(), e);
		}
		
		// Reached when no data set matches or the sections are absent, and returns the empty
		// string set above.
		return sql;

	}
	
	@Override
	public void appendNodeModuleScript(String moduleScriptText) {
		// Sets or replaces the top-level ModuleScriptText member, which getReCombineInputText then
		// includes.
		rootObject.addProperty("ModuleScriptText", moduleScriptText);
	}
	
}
