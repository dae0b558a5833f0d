/*
 * Scans sql once and drops double quotes outside literals and comments, so SELECT "A" FROM T WHERE
 * B = '"x"' keeps only the quotes inside '"x"'.
 */
package com.gallarel.util;

public class QueryUtil
{
	/**
	 * Removes the identifier quotes (") of sql; '...' literals and comments are copied as they are.
	 */
	public static String removeQuot(String sql)
	{
		if (sql == null) return null;
		StringBuilder sb = new StringBuilder(sql.length());
		int i = 0;
		while (i < sql.length())
		{
			int end = i + 1;
			if (sql.charAt(i) == '\'')
			{
				end = sql.indexOf('\'', i + 1) + 1; // '' inside a literal reads as two literals
				// An unterminated literal or comment runs to the end of sql and is copied whole.
				if (end == 0) end = sql.length();
			}
			else if (sql.startsWith("--", i))
			{
				end = sql.indexOf('\n', i) + 1;
				if (end == 0) end = sql.length();
			}
			else if (sql.startsWith("/*", i))
			{
				end = sql.indexOf("*/", i + 2) + 2;
				if (end == 1) end = sql.length();
			}
			else if (sql.charAt(i) == '"')
			{
				i++;
				continue;
			}
			sb.append(sql, i, end);
			i = end;
		}
		return sb.toString();
	}
}
