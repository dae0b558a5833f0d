package com.gallarel.collection.data;

/**
 * 필터 공통 (filterType 1 : 디멘전, 2 : 메저).
 */
public abstract class DataFilter {

	private String name;
	private int filterType;
	private int operator;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}
}
