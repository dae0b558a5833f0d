/*
 * Carries the settings for exporting data set results to a file: the file format and path, column
 * and row separators, column list, multi-header layout, and a main, top and bottom data set, each
 * with its own code. Extending ConnectionBean lets it resolve database info from a connection
 * code. The code strings and the DataSetBean objects are stored separately, so setting one never
 * fills in the other.
 */
package com.gallarel.istudio.bean;

import com.gallarel.istudio.comm.StudioEnum;

import java.util.List;

/**
 * XML, CSV 을 생성하기 위한 Data Beans<br><br>
 * <pre>
 * com.gallarel.istudio.bean
 *   |_ ExportXmlControlBean.java
 * </pre>
 */
public class ExportXmlControlBean  extends ConnectionBean{ 
	private String fileFormat;
	private String filePath;
	private String type;
	private String name;
	private String dsCode;
	/**
	 * count is kept as text and is converted only when read through getCount.
	 */
	private String count;
	private String topDsCode;
	private String bottomDsCode;
	private String useCache = "false";
	private List<DataColumnBean> columnList;
	private MultiHeaderBean multiHeaderList;
	
	private DataSetBean dataSet;
	private DataSetBean topDataSet;
	private DataSetBean bottomDataSet;
	
	/**
	 * Starts as StudioEnum.EXEC_TYPE_DB, and the setter accepts any string without checking it.
	 */
	private String sqlExecuteType = StudioEnum.EXEC_TYPE_DB;
	private String colSeparator;
	private String rowSeparator;
	
	/**
	 * count를 정수로 반환, 변환할 수 없으면 0
	 * @return count
	 */
	public int getCount() {
		// Returns 0 when count is null or not an integer, because the parse exception is
		// swallowed. For example, "25" gives 25, while "25 rows" and null give 0.
		int retCount = 0;
		try{
			retCount = Integer.parseInt(count);
		}catch (Exception e){
		}
		return retCount;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public MultiHeaderBean getMultiHeaderList() {
		return multiHeaderList;
	}
	public void setMultiHeaderList(MultiHeaderBean multiHeaderList) {
		this.multiHeaderList = multiHeaderList;
	}
	public List<DataColumnBean> getColumnList() {
		return columnList;
	}
	public void setColumnList(List<DataColumnBean> columnList) {
		this.columnList = columnList;
	}
	public String getDsCode() {
		return dsCode;
	}
	public void setDsCode(String dsCode) {
		this.dsCode = dsCode;
	}
	
	
	
	public String getTopDsCode() {
		return topDsCode;
	}
	public void setTopDsCode(String topDsCode) {
		this.topDsCode = topDsCode;
	}
	public String getBottomDsCode() {
		return bottomDsCode;
	}
	public void setBottomDsCode(String bottomDsCode) {
		this.bottomDsCode = bottomDsCode;
	}
	public DataSetBean getDataSet() {
		return dataSet;
	}
	public void setDataSet(DataSetBean dataSet) {
		this.dataSet = dataSet;
	}
	
	
	
	public DataSetBean getTopDataSet() {
		return topDataSet;
	}
	public void setTopDataSet(DataSetBean topDataSet) {
		this.topDataSet = topDataSet;
	}
	public DataSetBean getBottomDataSet() {
		return bottomDataSet;
	}
	public void setBottomDataSet(DataSetBean bottomDataSet) {
		this.bottomDataSet = bottomDataSet;
	}
	public String getUseCache() {
		return useCache;
	}
	public void setUseCache(String useCache) {
		this.useCache = useCache;
	}
	public boolean useCache() {
		// Matches "true" in any case: "True" gives true, while "yes" or "" gives false. The field
		// defaults to "false".
		if("TRUE".equals(this.getUseCache().toUpperCase()) ) return true; 
		else return false;
	}
	public String getFileFormat() {
		return fileFormat;
	}
	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getSqlExecuteType() {
		return sqlExecuteType;
	}
	public void setSqlExecuteType(String sqlExecuteType) {
		this.sqlExecuteType = sqlExecuteType;
	}
	/**
	 * Separators are stored as given, with no default, so they stay null until set.
	 */
	public String getColSeparator() {
		return colSeparator;
	}
	public void setColSeparator(String colSeparator) {
		this.colSeparator = colSeparator;
	}
	public String getRowSeparator() {
		return rowSeparator;
	}
	public void setRowSeparator(String rowSeparator) {
		this.rowSeparator = rowSeparator;
	}
	
	
}
