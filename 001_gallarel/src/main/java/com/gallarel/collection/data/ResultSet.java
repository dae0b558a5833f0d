package com.gallarel.collection.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 커넥터가 돌려주는 결과 (컬럼과 행).
 */
public class ResultSet {

	private List<ResultColumn> columns = new ArrayList<ResultColumn>();
	private List<ResultRow> rows = new ArrayList<ResultRow>();

	public List<ResultColumn> getColumns() {
		return columns;
	}

	public List<ResultRow> getRows() {
		return rows;
	}
}
