package com.gallarel.collection.data;

/**
 * 커넥터가 돌려주는 결과 컬럼. dataType 은 java.sql.Types.
 */
public class ResultColumn {

	private String name;
	private String caption;
	private int dataType;

	public ResultColumn(String name, String caption, int dataType) {
		this.name = name;
		this.caption = caption;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public int getDataType() {
		return dataType;
	}
}
