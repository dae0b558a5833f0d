package com.gallarel.collection.data;

/**
 * 정렬. orderType 1 : desc, 2 : asc.
 */
public class DataOrder {

	private String name;
	private int orderType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}
}
