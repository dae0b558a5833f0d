package com.gallarel.Data;

/**
 * Column-level security of a report SQL. The rule markup is not defined anywhere in this code, so
 * the SQL runs unchanged and every value passes unchanged.
 */
public class DataSecurity
{
	/** The SQL to execute. */
	public String parsingSql(String sql)
	{
		return sql;
	}

	/** The value shown for columnName. */
	public String getValue(String columnName, String value)
	{
		return value;
	}
}
