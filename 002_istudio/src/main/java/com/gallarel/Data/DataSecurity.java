/*
 * Passes the SQL and each cell through unchanged; DataTable calls getValue for every non-null cell
 * it writes.
 */
package com.gallarel.Data;

/**
 * Column-level security of a report SQL: the SQL runs unchanged and every value passes unchanged.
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
