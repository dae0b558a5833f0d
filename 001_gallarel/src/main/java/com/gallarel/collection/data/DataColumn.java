package com.gallarel.collection.data;

/**
 * 조회 요청 컬럼. dataType 은 java.sql.Types.
 */
public class DataColumn {

	private String name;
	private String caption;
	private int dataType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
}
