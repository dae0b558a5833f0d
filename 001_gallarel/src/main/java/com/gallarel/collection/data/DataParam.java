package com.gallarel.collection.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 조회 파라미터. dataType 은 java.sql.Types.
 */
public class DataParam {

	private String name;
	private int dataType;
	private List<String> values = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void addAllValue(Collection<String> values) {
		if (values != null)
			this.values.addAll(values);
	}

	public List<String> getValues() {
		return values;
	}
}
