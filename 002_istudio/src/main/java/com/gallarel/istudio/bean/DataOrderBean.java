/*
 * Holds one sort entry for a data set: the column to order by and its type, both as unchecked
 * strings.
 */
package com.gallarel.istudio.bean;

public class DataOrderBean {
	private String Type 		;
	private String ColumnName   ;
	
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public String getColumnName() {
		return ColumnName;
	}
	public void setColumnName(String columnName) {
		ColumnName = columnName;
	}
}
