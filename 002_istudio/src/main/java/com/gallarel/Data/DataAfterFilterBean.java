/*
 * Holds one after-filter's settings as raw strings, with no parsing or defaults. DataAfterFilter
 * reads them through the getters, treats a null field as empty, and counts a flag as set only when
 * it equals "true" ignoring case.
 */
package com.gallarel.Data;

/**
 * One &lt;AfterFilters&gt;&lt;Filter&gt; entry of a data source; all values are kept as the report gives them.
 */
public class DataAfterFilterBean
{
	/**
	 * Only its first letter is read: a value starting with N, in any case, makes comparisons
	 * numeric.
	 */
	private String type;
	private String isAnd;
	private String columnName;
	/**
	 * Holds one value, or a blank-separated term list when a split flag is set, a comma list for
	 * In and NotIn, or "low,high" for Between.
	 */
	private String keyword;
	private String operator;
	private String useUpperCase;
	private String useAndFilter;
	private String useOrFilter;
	private String searchColumnOption;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public String getIsAnd() { return isAnd; }
	public void setIsAnd(String isAnd) { this.isAnd = isAnd; }

	public String getColumnName() { return columnName; }
	public void setColumnName(String columnName) { this.columnName = columnName; }

	public String getKeyword() { return keyword; }
	public void setKeyword(String keyword) { this.keyword = keyword; }

	public String getOperator() { return operator; }
	public void setOperator(String operator) { this.operator = operator; }

	public String getUseUpperCase() { return useUpperCase; }
	public void setUseUpperCase(String useUpperCase) { this.useUpperCase = useUpperCase; }

	public String getUseAndFilter() { return useAndFilter; }
	public void setUseAndFilter(String useAndFilter) { this.useAndFilter = useAndFilter; }

	public String getUseOrFilter() { return useOrFilter; }
	public void setUseOrFilter(String useOrFilter) { this.useOrFilter = useOrFilter; }

	public String getSearchColumnOption() { return searchColumnOption; }
	public void setSearchColumnOption(String searchColumnOption) { this.searchColumnOption = searchColumnOption; }
}
