/*
 * Holds the cell array of one row and resolves column names through its table's indexOf, so rows
 * and the after-filter share one name lookup.
 */
package com.gallarel.Data;

import com.gallarel.olap.data.Utility;

import java.util.Arrays;

/**
 * One in-memory row of a {@link DataTable}; cells are kept by column position.
 */
public class DataRow
{
	private final DataTable table;
	Object[] values;
	// Row state of packet rows (olap.data.DataRowState: N, U, D).
	String RowState;

	/** A new row for t; it becomes part of t only through AppendRow. */
	public DataRow(DataTable t)
	{
		this.table = t;
		this.values = new Object[t.getColumnCount()];
	}

	/**
	 * Keeps the given array itself, so later changes to that array show in the row.
	 */
	DataRow(DataTable t, Object[] values)
	{
		this.table = t;
		this.values = values;
	}

	/** Sets the cell of column name; names the table does not know are ignored. */
	public void addColumn(String name, Object value)
	{
		int idx = table.indexOf(name);
		if (idx < 0) return;
		// Widens a row built before the table gained columns. A row made with two columns, after
		// the table adds a third, grows its array to three when that third column is set.
		if (idx >= values.length) values = Arrays.copyOf(values, table.getColumnCount());
		values[idx] = value;
	}

	/** Cell value, null for NULL or an unknown column. */
	public Object getData(String name)
	{
		int idx = table.indexOf(name);
		return idx < 0 || idx >= values.length ? null : values[idx];
	}

	/** Cell as a number; NaN for NULL or text that is not a number. */
	public double getDouble(String name)
	{
		return Utility.ConvertToDouble(getData(name), Double.NaN, true);
	}
}
