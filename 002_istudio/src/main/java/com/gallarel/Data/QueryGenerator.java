/*
 * Keeps values that are inserted into SQL without quotes down to plain numbers, turning anything
 * else into the literal NULL.
 */
package com.gallarel.Data;

import java.util.regex.Pattern;

/**
 * SQL value checks for values put into SQL text without quotes (numeric parameters).
 */
public class QueryGenerator
{
	/**
	 * The sign, the fraction and the exponent are optional: "-1.5e3", ".5" and "1." match, while
	 * "1e" and "0x1" do not.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");

	/** The callers pass null; no table is needed for the value checks. */
	public QueryGenerator(DataTable table)
	{
	}

	/** Sets nothing: every value is checked against the plain number form; the callers pass null. */
	public void InitSQLInjectionFilters(String[] allowed)
	{
	}

	/**
	 * The trimmed value when it is a plain number, "" for an empty value, otherwise NULL, so nothing
	 * but a number reaches the SQL text.
	 */
	public String getSQLInjectionFilterValue(String value)
	{
		String v = value == null ? "" : value.trim();
		if (v.length() == 0) return "";
		return NUMBER.matcher(v).matches() ? v : "NULL";
	}
}
