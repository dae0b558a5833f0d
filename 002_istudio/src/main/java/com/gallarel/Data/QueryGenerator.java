package com.gallarel.Data;

import java.util.regex.Pattern;

/**
 * SQL value checks for values put into SQL text without quotes (numeric parameters).
 */
public class QueryGenerator
{
	private static final String NUMBER = "[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?";

	private Pattern[] filters;

	/** The callers pass null; no table is needed for the value checks. */
	public QueryGenerator(DataTable table)
	{
		InitSQLInjectionFilters(null);
	}

	/** Forms (regular expressions) a value may take to pass unchanged; null = a plain number only. */
	public void InitSQLInjectionFilters(String[] allowed)
	{
		String[] forms = allowed == null ? new String[] { NUMBER } : allowed;
		filters = new Pattern[forms.length];
		for (int i = 0; i < forms.length; i++)
			filters[i] = Pattern.compile(forms[i]);
	}

	/**
	 * The trimmed value when it has an allowed form, "" for an empty value, otherwise NULL, so nothing
	 * but an allowed form reaches the SQL text.
	 */
	public String getSQLInjectionFilterValue(String value)
	{
		String v = value == null ? "" : value.trim();
		if (v.length() == 0) return "";
		for (Pattern p : filters)
			if (p.matcher(v).matches()) return v;
		return "NULL";
	}
}
