package com.gallarel.collection.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 디멘전 필터. operator 1 : in, 2 : not in, 5 : between.
 */
public class DataFilterDimension extends DataFilter {

	private List<String> values = new ArrayList<String>();

	public void addValue(String value) {
		values.add(value);
	}

	public List<String> getValues() {
		return values;
	}
}
