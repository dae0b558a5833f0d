package com.gallarel.collection.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 데이터셋 하나의 조회 조건.
 */
public class RetrieveSet {

	private String name;
	private String connectionCode;
	private String sql;
	private String distinctColumnName;
	private boolean totCntQuery;
	private int pageSize;
	private int pageIndex;
	private List<DataParam> params = new ArrayList<DataParam>();
	private List<DataColumn> columns = new ArrayList<DataColumn>();
	private List<DataFilter> filters = new ArrayList<DataFilter>();
	private List<DataOrder> orders = new ArrayList<DataOrder>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConnectionCode() {
		return connectionCode;
	}

	public void setConnectionCode(String connectionCode) {
		this.connectionCode = connectionCode;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getDistinctColumnName() {
		return distinctColumnName;
	}

	public void setDistinctColumnName(String distinctColumnName) {
		this.distinctColumnName = distinctColumnName;
	}

	public boolean isTotCntQuery() {
		return totCntQuery;
	}

	public void setTotCntQuery(boolean totCntQuery) {
		this.totCntQuery = totCntQuery;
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

	public void addParam(DataParam param) {
		params.add(param);
	}

	public List<DataParam> getParams() {
		return params;
	}

	public void addColumn(DataColumn column) {
		columns.add(column);
	}

	public List<DataColumn> getColumns() {
		return columns;
	}

	public void addFilter(DataFilter filter) {
		filters.add(filter);
	}

	public List<DataFilter> getFilters() {
		return filters;
	}

	public void addOrder(DataOrder order) {
		orders.add(order);
	}

	public List<DataOrder> getOrders() {
		return orders;
	}
}
