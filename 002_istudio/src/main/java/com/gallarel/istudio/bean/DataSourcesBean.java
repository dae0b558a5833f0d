/*
 * Groups the data sets of one source code in an ordered list; add appends to it and get reads it
 * by zero-based index.
 */
package com.gallarel.istudio.bean;

import java.util.ArrayList;
import java.util.List;

public class DataSourcesBean {

	String code;
	List<DataSetBean> dataSetList = new ArrayList<DataSetBean>();
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public List<DataSetBean> getDataSetList() {
		return dataSetList;
	}
	
	public void setDataSetList(List<DataSetBean> dataSetList) {
		this.dataSetList = dataSetList;
	}
	
	public void add(DataSetBean dataset) {
		dataSetList.add(dataset);
	}
	
	public DataSetBean get(int idx) {
		return dataSetList.get(idx);
	}
	
	/**
	 * Returns -1 when the list was set to null, so callers can tell that apart from an empty list,
	 * which gives 0.
	 */
	public int listSize() {
		if(this.dataSetList == null) return -1;
		else return this.dataSetList.size();
	}
}
