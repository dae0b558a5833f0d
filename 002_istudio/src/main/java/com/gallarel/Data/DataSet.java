/*
 * Collects the tables a run produces and writes them in order. CreateTable makes or replaces a
 * DataTable, and WriteStreamJson or WriteStreamDelimeter hands each table the writer, so rows are
 * read only at writing time. A table streaming from a result set can be written only while that
 * set is open.
 */
package com.gallarel.Data;

import com.gallarel.olap.data.DataException;
import com.gallarel.olap.exception.warning.RecodeLimitException;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Named tables in creation order, written to a writer as JSON (format A, the document that
 * job.extention.JsonWriter writes) or as delimited text for the OLAP engine (format B). A DataSet with
 * no table writes nothing, so a reply already written by a connector writer stays the only one.
 */
public class DataSet
{
	private final List<DataTable> tables = new ArrayList<DataTable>();

	public DataSet()
	{
	}

	/** The request and response are not kept: output always goes to the writer given to WriteStream*. */
	public DataSet(HttpServletRequest req, HttpServletResponse res)
	{
	}

	/** A table over rs (null: an empty in-memory table); a table of the same name is replaced in place. */
	public DataTable CreateTable(String name, ResultSet rs) throws DataException
	{
		// Built first, so a schema failure throws before any existing table is replaced.
		DataTable table = new DataTable(name, rs);
		for (int i = 0; i < tables.size(); i++)
		{
			// Table names compare exactly here, unlike column names. A replaced table keeps its
			// slot and so its place in the output.
			if (tables.get(i).getName().equals(name))
			{
				tables.set(i, table);
				return table;
			}
		}
		tables.add(table);
		return table;
	}

	/** Drops the tables; their result sets belong to the caller and are not touched. */
	public void ClearTables()
	{
		tables.clear();
	}

	public DataTable getTable(int idx)
	{
		return idx >= 0 && idx < tables.size() ? tables.get(idx) : null;
	}

	/** {"items": {"T1": {...}, "T2": {...}}} */
	public void WriteStreamJson(PrintWriter w) throws SQLException, RecodeLimitException
	{
		if (tables.isEmpty()) return;
		w.println("{\"items\": {");
		for (int i = 0; i < tables.size(); i++)
		{
			// The separator goes only between members, so the object stays valid for any table
			// count.
			if (i > 0) w.print(", ");
			tables.get(i).writeJson(w);
		}
		w.print("}}");
	}

	/** The first table only: the OLAP data source has one SQL. */
	public void WriteStreamDelimeter(PrintWriter w) throws SQLException, RecodeLimitException
	{
		if (!tables.isEmpty()) tables.get(0).writeDelimited(w);
	}

	List<DataTable> getTables()
	{
		// Returns the live list: changes made through it change what is written.
		return tables;
	}
}
