/*
 * Decides per row whether a fetched row survives the after-filters. DataTable.forEachRow calls
 * accept with the raw cell array, and accept folds each filter's verdict left to right. For each
 * cell, matches resolves the columns, splits the keyword into terms and asks test, which uses
 * compare. Filters keep no state between rows, so one instance serves every row of a table.
 */
package com.gallarel.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keyword search over fetched rows. Each filter tests its Keyword against the columns in ColumnName
 * and SearchColumnOption (comma lists; names the table lacks are ignored; none left = every column)
 * and matches when any column does. Operators as in the SQL filters: Like (also the default),
 * NotLike, StartWidth, EndWidth, In, NotIn (Keyword = comma list), Between ("low,high"), =, &lt;&gt;,
 * &gt;, &gt;=, &lt;, &lt;=; comparisons are numeric when Type starts with "N" and both sides are
 * numbers. UseUpperCase "true" ignores case; UseAndFilter / UseOrFilter "true" split the Keyword on
 * blanks into terms that must all / may any match. A filter joins the result of the ones before it
 * with AND when its IsAnd is "true", else with OR.
 */
public class DataAfterFilter
{
	/**
	 * Never null: an absent list becomes empty, and accept then keeps every row.
	 */
	private final List<DataAfterFilterBean> filters;

	public DataAfterFilter(List<DataAfterFilterBean> filters)
	{
		this.filters = filters == null ? Collections.<DataAfterFilterBean>emptyList() : filters;
	}

	boolean accept(DataTable t, Object[] values)
	{
		// Stays null until the first filter is seen; the first filter seeds it, and its own IsAnd
		// is not used.
		Boolean result = null;
		for (DataAfterFilterBean f : filters)
		{
			boolean m = matches(f, t, values);
			// Folding is strictly left to right with no precedence: filters A, B (IsAnd true) and
			// C (IsAnd false) give (A and B) or C.
			result = result == null ? m : isTrue(f.getIsAnd()) ? result && m : result || m;
		}
		return result == null || result;
	}

	private boolean matches(DataAfterFilterBean f, DataTable t, Object[] values)
	{
		List<Integer> cols = new ArrayList<Integer>();
		// Both lists are joined and deduplicated in order. ColumnName "NAME" with option
		// "name,CODE" gives the position of NAME, then CODE, because indexOf ignores case.
		for (String n : (nvl(f.getColumnName()) + "," + nvl(f.getSearchColumnOption())).split(","))
		{
			int idx = t.indexOf(n.trim());
			if (idx >= 0 && !cols.contains(idx)) cols.add(idx);
		}
		if (cols.isEmpty())
			for (int i = 0; i < t.getColumnCount(); i++) cols.add(i);

		String op = nvl(f.getOperator()).trim();
		// Negative operators are tested in their positive form and each term's result is flipped.
		// So NotLike "x" over two columns holds only when neither cell contains x.
		boolean negate = op.equalsIgnoreCase("NotLike") || op.equalsIgnoreCase("NotIn") || op.equals("<>") || op.equals("!=");
		boolean upper = isTrue(f.getUseUpperCase());
		boolean numeric = nvl(f.getType()).toUpperCase().startsWith("N");
		String keyword = nvl(f.getKeyword());
		// With neither flag there is one term, so "all" and "any" agree; when both flags are
		// "true" the AND reading wins.
		boolean all = !isTrue(f.getUseOrFilter()) || isTrue(f.getUseAndFilter());
		// Splitting trims first, and a blank keyword still gives one empty term, which Like finds
		// in every cell. Without a split flag the keyword is used untrimmed.
		String[] terms = isTrue(f.getUseAndFilter()) || isTrue(f.getUseOrFilter()) ? keyword.trim().split("\\s+") : new String[] { keyword };

		for (String term : terms)
		{
			boolean hit = false;
			for (int c : cols)
				hit |= test(op, nvl(t.cellText(values, c)), term, upper, numeric);
			if (negate) hit = !hit;
			if (all && !hit) return false;
			if (!all && hit) return true;
		}
		return all;
	}

	/** The positive form of op for one cell. */
	private static boolean test(String op, String cell, String term, boolean upper, boolean numeric)
	{
		if (upper)
		{
			cell = cell.toUpperCase();
			term = term.toUpperCase();
		}
		// The operator is matched ignoring case; an unknown or empty one falls back to contains.
		switch (op.toUpperCase())
		{
			case "STARTWIDTH": return cell.startsWith(term);
			case "ENDWIDTH": return cell.endsWith(term);
			case "IN":
			case "NOTIN":
				// The term was upper-cased before this split, so under UseUpperCase the list items
				// and the cell compare in the same case.
				for (String v : term.split(","))
					if (compare(cell, v.trim(), numeric) == 0) return true;
				return false;
			case "BETWEEN":
				// Only the first comma splits, and both bounds are inclusive: "10,20" accepts both
				// 10 and 20. A term with no comma matches nothing.
				String[] b = term.split(",", 2);
				return b.length == 2 && compare(cell, b[0].trim(), numeric) >= 0 && compare(cell, b[1].trim(), numeric) <= 0;
			case "=":
			case "<>":
			case "!=": return compare(cell, term, numeric) == 0;
			case ">": return compare(cell, term, numeric) > 0;
			case ">=": return compare(cell, term, numeric) >= 0;
			case "<": return compare(cell, term, numeric) < 0;
			case "<=": return compare(cell, term, numeric) <= 0;
			default: return cell.contains(term);
		}
	}

	private static int compare(String a, String b, boolean numeric)
	{
		if (numeric)
		{
			try
			{
				// Numeric order can differ from text order: "9" is smaller than "10" here but
				// larger under compareTo.
				return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
			}
			catch (NumberFormatException e)
			{
				// not both numbers: compare as text
			}
		}
		// Text comparison is case-sensitive unless UseUpperCase already upper-cased both sides.
		return a.compareTo(b);
	}

	private static boolean isTrue(String s)
	{
		return "true".equalsIgnoreCase(s);
	}

	private static String nvl(String s)
	{
		return s == null ? "" : s;
	}
}
