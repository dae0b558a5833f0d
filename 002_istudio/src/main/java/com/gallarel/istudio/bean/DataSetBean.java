/*
 * Describes one data set request: its SQL and an original copy of it, named parameters, output
 * columns, filters, sort orders, post-query filters, paging, output type, tree layout and security
 * settings. It extends ConnectionBean, so getEncryptSql and isExtentionConnector first call
 * getDatabaseInfoByMaf, which loads and caches the connection info and sets the inherited dbType.
 * The constructor creates empty parameter, column, filter, after-filter and order containers, so
 * the add methods and list readers work before any setter runs.
 */
package com.gallarel.istudio.bean;

import com.gallarel.Data.DataAfterFilter;
import com.gallarel.Data.DataAfterFilterBean;
import com.gallarel.Data.DataSecurity;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * DataSet을 위한 Data Beans<br><br>
 * <pre>
 * com.gallarel.istudio.bean
 *   |_ DataSetBean.java
 * </pre>
 */
public class DataSetBean extends ConnectionBean {
	
	private String code				;
	private String name				;
	private String type				;
	private String useMeta			;
	/**
	 * useCache starts as "false", so useCache() has text to compare before setUseCache is called.
	 */
	private String useCache			= "false";
	private String distinctColumnName	;
	private boolean encrypted = false;
	
	private String     dsType    ;
	/**
	 * getSql returns sql as given, while getEncryptSql may re-encode it for the target database.
	 */
	private String     sql       ;

	private DataParamsBean params;
	private List<DataColumnBean> columnList;
	private boolean totalCntQuery = false;
	private String oriSql;          //totalcntquery를 위해 변조되기전의 sql보관
	private SqlBean sqlBean;

    //SP를 위한 프로퍼티	
    private boolean procedure = false; //storedprocedure여부
	
	/**
	 * Paging stays off while either value is 0, the default; see usePasing.
	 */
	private int pageSize = 0;
	private int pageIndex = 0;
	
	
	/**
	 * Filters are kept in insertion order, and each entry holds its own list of conditions.
	 */
	private List<DataFiltersBean> filterList;
    
	private List<DataOrderBean> orderList;
	
	private List<DataAfterFilterBean> afterFilterList;
	
	//결과를 파일로 받기를 원할때 outtype을 설정한다 (csv, xml)
	private String outType;
	
	//tree 구조용 데이터
	private DataTreeFieldBean treeFieldInfo;

	//보안 체크
	private DataSecurity dataSecurity = null;
	
	private boolean isExportQuery = false;
	private String metaLayout = null;
	//sql executetype(query/view/procedure/function) 정의
	private String sqlExecuteType = null;
	private int sourceType = 3;
	private String outputAddress = "";
	private KeyValueCollection packetParams = null;
   	public DataSetBean() {
		params = new DataParamsBean();
		columnList = new ArrayList<DataColumnBean>();
		filterList = new ArrayList<DataFiltersBean>();
		afterFilterList = new ArrayList<DataAfterFilterBean>();
		orderList = new ArrayList<DataOrderBean>();
	}
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getDsType() {
		return dsType;
	}
	public void setDsType(String dsType) {
		this.dsType = dsType;
	}
	public String getUseMeta() {
		return useMeta;
	}
	
	public void setUseMeta(String useMeta) {
		this.useMeta = useMeta;
	}
	
	public String getUseCache() {
		return useCache;
	}
	
	/**
	 * True only when the text equals "true" in any case, such as "TRUE" or "True"; "yes" or "1"
	 * give false.
	 */
	public boolean useCache() {
		if("TRUE".equals(this.getUseCache().toUpperCase()) ) return true; 
		else return false;
	}
	
	public void setUseCache(String useCache) {
		this.useCache = useCache;
	}
	
	
	public String getSql() {
		return sql;
	}

	/**
	 * Returns the SQL unchanged when the connection info cannot be loaded, and throws when the
	 * connection code is empty. The SQL is re-encoded only when the info has charset flag "1" and
	 * database charset US7ASCII. It is turned into bytes in the client charset, which falls back
	 * to EUC_KR when that is empty or the text "null". Those bytes are then read back as
	 * ISO8859_1, so each byte becomes one char; for example, a two-byte EUC_KR character becomes
	 * two chars.
	 */
	public String getEncryptSql() throws iStudioException {
		if(!this.getDatabaseInfoByMaf()) return sql;
		boolean isAscii = false;
		String edCode =  null;
		if("1".equals(dbmsInfo.getCharsetFlag())) {
			String chartset = dbmsInfo.getCharset();
			if("US7ASCII".equals(chartset)) {
				isAscii = true;
				edCode = dbmsInfo.getClientCharset();
				if(Util.isEmpty(edCode) || "null".equals(edCode)) {
					edCode = "EUC_KR";
				}
			}
		}
		
		if(isAscii) {
			cloger.debug("DataSetBean.getEncryptSql() isAscii ("+edCode+") : "+isAscii);
			try {
				String temp_sql = new String(sql.getBytes(edCode),"ISO8859_1");
				return temp_sql;
			} catch (UnsupportedEncodingException e) {
				// An unknown client charset name is reported as an iStudioException with ERR_0504.
				throw new iStudioException(ErrorCode.ERR_0504,this.getClass(),e);
			}
		}else {
			cloger.debug("DataSetBean.getEncryptSql() isAscii : "+isAscii);
			return sql;
		}
	}
	
	public DataParamsBean getParams() {
		return params;
	}
	public void setParams(DataParamsBean params) {
		this.params = params;
	}
	
	/**
	 * setSql does not touch oriSql, so the two values are set independently.
	 */
	public void setSql(String sql) {
		this.sql = sql;		
	}
	public List<DataColumnBean> getColumnList() {
		return columnList;
	}
	public void setColumnList(List<DataColumnBean> columnList) {
		this.columnList = columnList;
	}
	public void addColumn(DataColumnBean column) {
		columnList.add(column);
	}
	
	public List<DataFiltersBean> getFilterList() {
		return filterList;
	}
	
	public void setFilterList(List<DataFiltersBean> filterList) {
		this.filterList = filterList;
	}
	
	public List<DataOrderBean> getOrderList() {
		return orderList;
	}
	public void setOrderList(List<DataOrderBean> orderList) {
		this.orderList = orderList;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public int getPageIndex() {
		return pageIndex;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	/**
	 * Paging applies only when both page size and page index are above 0. For example, size 20
	 * with index 1 gives true, but size 20 with index 0 gives false.
	 */
	public boolean usePasing() {
		if(this.pageSize>0 && this.pageIndex > 0) return true; 
		else return false;
	}
	
	public String getOutType() {
		return outType;
	}
	public void setOutType(String outType) {
		this.outType = outType;
	}
	
	public DataTreeFieldBean getTreeFieldInfo() {
		return treeFieldInfo;
	}
	public void setTreeFieldInfo(DataTreeFieldBean treeFieldInfo) {
		this.treeFieldInfo = treeFieldInfo;
	}
	
	
	/**
	 * The data set is treated as a distinct-value list when a distinct column name is set and
	 * non-empty.
	 */
	public boolean isLOV() {
		if(this.distinctColumnName != null && this.distinctColumnName.length()>0) return true;
		else return false;		
	}
	public String getDistinctColumnName() {
		return distinctColumnName;
	}
	public void setDistinctColumnName(String distinctColumnName) {
		this.distinctColumnName = distinctColumnName;
	}
	
	public String getOriSql() {
		return oriSql;
	}
	
	public void setOriSql(String oriSql) {
		this.oriSql = oriSql;
	}
	public SqlBean getSqlBean() {
		return sqlBean;
	}
	public void setSqlBean(SqlBean sqlBean) {
		this.sqlBean = sqlBean;
	}
	public DataSecurity getDataSecurity() {
		return dataSecurity;
	}
	public void setDataSecurity(DataSecurity dataSecurity) {
		this.dataSecurity = dataSecurity;
	}
	
	public boolean isTotalCntQuery() {
		return totalCntQuery;
	}
	public void setTotalCntQuery(boolean totalCntQuery) {
		this.totalCntQuery = totalCntQuery;
	}
	public boolean isProcedure() {
		return procedure;
	}
	public void setProcedure(boolean procedure) {
		this.procedure = procedure;
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	/**
	 * @param afterFilterList the afterFilterList to set
	 */
	public void setAfterFilterList(List<DataAfterFilterBean> afterFilterList) {
		this.afterFilterList = afterFilterList;
	}
	/**
	 * Returns false for a null list as well as an empty one, so callers can skip building the
	 * filter.
	 */
	public boolean useAfterFilter() {
		if(afterFilterList != null && afterFilterList.size() > 0) return true;
		else return false;
	}
	/**
	 * Builds a new DataAfterFilter from the current list on every call.
	 */
	public DataAfterFilter getDataAfterFilterListBean() {
		return new DataAfterFilter(this.afterFilterList);
	}
	
	/**
	 * @return the isExportQuery
	 */
	public boolean isExportQuery() {
		return isExportQuery;
	}
	/**
	 * @param isExportQuery the isExportQuery to set
	 */
	public void setExportQuery(boolean isExportQuery) {
		this.isExportQuery = isExportQuery;
	}
	
	/**
	 * ExtendConnector 여부
	 * DB 접속 정보의 productNo가 53이면 true
	 * @return ExtendConnector 여부
	 * @throws iStudioException
	 */
	public boolean isExtentionConnector() throws iStudioException {
		// Loads the connection info first, so an empty connection code throws and a failed lookup
		// gives false before the product number is read.
		if(!this.getDatabaseInfoByMaf()) 
			return false;
		
		if(this.dbmsInfo != null && this.dbmsInfo.getProductNo() == 53)
			return true;
		else
			return false;
	}
	/**
	 * @return the metaLayout
	 */
	public String getMetaLayout() {
		return metaLayout;
	}
	/**
	 * @param metaLayout the metaLayout to set
	 */
	public void setMetaLayout(String metaLayout) {
		this.metaLayout = metaLayout;
	}
	
	public String getSqlExecuteType() {
		return sqlExecuteType;
	}
	public void setSqlExecuteType(String sqlExecuteType) {
		this.sqlExecuteType = sqlExecuteType;
	}
	public int getSourceType() {
		return sourceType;
	}
	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}
	public String getOutputAddress() {
		return outputAddress;
	}
	public void setOutputAddress(String outputAddress) {
		this.outputAddress = outputAddress;
	}
	public KeyValueCollection getPacketParams() {
		return packetParams;
	}
	public void setPacketParams(KeyValueCollection packetParams) {
		this.packetParams = packetParams;
	}
	
	

}
