/*
 * Holds the display settings of one data set column as plain strings, one field for each JSON key
 * noted beside it.
 */
package com.gallarel.istudio.bean;

/**
 * <pre>
 * 데이터셋 컬럼 정보
 * com.gallarel.istudio.bean
 *   |_ DataColumnBean.java
 * </pre>
 */
public class DataColumnBean {		
	private String Name			;	//    "Name": "NAME",	
	private String Caption		;	//    "Caption": "ttt",	
	private String DataType		;	//    "DataType": "string",	
	/**
	 * Width is kept as text, as in the JSON sample "0", so a caller that needs a number must parse
	 * it itself.
	 */
	private String Width		;	//    "Width": "0",	
	/**
	 * ColumnWidthType and Format are likewise stored as the raw source strings, such as "1", and
	 * nothing here limits their values.
	 */
	private String ColumnWidthType	;	//	"ColumnWidthType": "1",
	private String Format		;	//    "Format": "1"	
	
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getCaption() {
		return Caption;
	}
	public void setCaption(String caption) {
		Caption = caption;
	}
	public String getDataType() {
		return DataType;
	}
	public void setDataType(String dataType) {
		DataType = dataType;
	}
	public String getWidth() {
		return Width;
	}
	public void setWidth(String width) {
		Width = width;
	}
	public String getColumnWidthType() {
		return ColumnWidthType;
	}
	public void setColumnWidthType(String columnWidthType) {
		ColumnWidthType = columnWidthType;
	}
	
	public String getFormat() {
		return Format;
	}
	public void setFormat(String format) {
		Format = format;
	}
}
