/*
 * Turns a query result or loaded rows into report output. The constructor reads only column
 * metadata; rows reach memory through AppendRow, readFromIBIG or FetchTreeRows, and the last two
 * set rowsLoaded. forEachRow is the single row pump for both writers: it reads the live cursor
 * until rows are loaded and the list afterwards, applies limit, filter and page, then hands each
 * surviving array to a RowSink. Both writers pass every cell through outText, so DataSecurity and
 * number formatting apply the same way in each format. The cursor is never rewound, so an unloaded
 * result set yields its rows only once.
 */
package com.gallarel.Data;

import com.gallarel.olap.data.DataException;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.exception.warning.RecodeLimitException;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;
import com.gallarel.portal.comm.util.StringUtil;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named result table. Created over a JDBC result set it only reads the schema and streams the rows
 * when it is written (the result set is closed by its owner, not here); created without one it holds
 * rows in memory (connector rows, iBIG reply, packet rows). Column names are upper-cased labels and
 * are matched case-insensitively. While writing, rows pass the record limit, the after-filter and the
 * paging window in that order, and every non-null cell passes DataSecurity.
 * A table prepared by FetchTreeRows writes DATA in depth-first tree order plus a nested "NODES" array
 * of {"Code","Value","Caption","ParentCode","Children"}; a set output address is written as
 * "OutputAddress".
 */
public class DataTable
{
	/**
	 * Separates cells in delimited output, and also a column's name from its type code in the
	 * schema line.
	 */
	private static final String COL = "<@c@>";
	/**
	 * Ends each delimited row, before the newline.
	 */
	private static final String ROW = "<@r@>";

	private final String name;
	private final ResultSet rs;
	private final List<DataColumn> columns = new ArrayList<DataColumn>();
	private List<DataRow> rows = new ArrayList<DataRow>();
	/**
	 * Once true, forEachRow reads the in-memory list even when rs is set; AppendRow alone does not
	 * set it, so appended rows are ignored while a cursor is streamed.
	 */
	private boolean rowsLoaded;

	private String connectionCode;
	private DataSecurity dataSecurity;
	private DataAfterFilter afterFilter;
	private int limitRecordCount;
	private String outputAddress;
	private int pageIndex;
	private int pageSize;
	private String[] treeFields;
	private List<Node> treeRoots;
	/**
	 * One formatter per table, used for TIMESTAMP cells; fractions of a second are not written.
	 */
	private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// Target of packet tables (see Packet, BizExecuteDML).
	String TableName;
	int DMLType;

	DataTable(String name, ResultSet rs) throws DataException
	{
		this.name = name;
		this.rs = rs;
		if (rs == null) return;
		try
		{
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				columns.add(new DataColumn(md.getColumnLabel(i).toUpperCase(), md.getColumnLabel(i), md.getColumnType(i), i));
		}
		catch (SQLException e)
		{
			throw new DataException("DataTable(" + name + ") cannot read the result set schema", e);
		}
	}

	String getName()
	{
		return name;
	}

	public void AddColumn(DataColumn c)
	{
		columns.add(c);
	}

	public void AppendRow(DataRow r)
	{
		rows.add(r);
	}

	/** In-memory rows only; a table over a result set has none until FetchTreeRows reads them. */
	public int getRecordCount()
	{
		return rows.size();
	}

	public DataRow getRow(int idx)
	{
		return rows.get(idx);
	}

	public DataColumn getColumn(String name)
	{
		int idx = indexOf(name);
		return idx < 0 ? null : columns.get(idx);
	}

	int indexOf(String name)
	{
		// A null name matches nothing, and with duplicate names the first column wins.
		for (int i = 0; name != null && i < columns.size(); i++)
			if (name.equalsIgnoreCase(columns.get(i).Name)) return i;
		return -1;
	}

	int getColumnCount()
	{
		return columns.size();
	}

	List<DataColumn> getColumns()
	{
		return columns;
	}

	List<DataRow> getRows()
	{
		return rows;
	}

	public ResultSet getResultSet()
	{
		return rs;
	}

	/** Value of columnName in the current row of the result set, read by its JDBC type; null for NULL. */
	public Object getRecordValue(int columnType, String columnName) throws SQLException
	{
		int idx = indexOf(columnName);
		// Reads the cursor's current row without moving it, so the caller must have positioned rs.
		// The column is read at list position plus one, as the constructor laid them out.
		return rs == null || idx < 0 ? null : readValue(columnType, idx + 1);
	}

	private Object readValue(int type, int col) throws SQLException
	{
		switch (type)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
				return rs.getString(col);
			case Types.DATE:
				java.sql.Date d = rs.getDate(col);
				// Dates and times become text here, so the filter and both writers see the same
				// strings.
				return d == null ? null : d.toString();
			case Types.TIME:
				java.sql.Time t = rs.getTime(col);
				return t == null ? null : t.toString();
			case Types.TIMESTAMP:
				Timestamp ts = rs.getTimestamp(col);
				return ts == null ? null : timestampFormat.format(ts);
			case Types.CLOB:
			case Types.NCLOB:
				Clob clob = rs.getClob(col);
				// The whole CLOB is read into one String; JDBC positions start at 1.
				return clob == null ? null : clob.getSubString(1, (int) clob.length());
			default:
				// Other types keep the driver's object; cellText later renders it with toString,
				// or with toPlainString for BigDecimal.
				return rs.getObject(col);
		}
	}

	public void setConnectionCode(String connectionCode)
	{
		this.connectionCode = connectionCode;
	}

	String getConnectionCode()
	{
		return connectionCode;
	}

	public void setDataSecurity(DataSecurity dataSecurity)
	{
		this.dataSecurity = dataSecurity;
	}

	public DataSecurity getDataSecurity()
	{
		return dataSecurity;
	}

	public void setAfterFilter(DataAfterFilter afterFilter)
	{
		this.afterFilter = afterFilter;
	}

	/** 0 = no limit; otherwise reading row n+1 throws RecodeLimitException. */
	public void setLimitRecordCount(int limitRecordCount)
	{
		this.limitRecordCount = limitRecordCount;
	}

	public void setOutputAddress(String outputAddress)
	{
		this.outputAddress = outputAddress;
	}

	/** pageIndex is 1-based; rows before the page are skipped and pageSize rows are written. */
	public void setPagingInfo(int pageIndex, int pageSize)
	{
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	/**
	 * Reads the iBIG reply (the olap reader's format and type mapping) into memory. Throws on an error
	 * reply or a missing schema, since the caller ignores the returned text.
	 */
	public String readFromIBIG(BufferedReader reader) throws DataException
	{
		com.gallarel.olap.data.DataTable src = new com.gallarel.olap.data.DataTable(name);
		String msg;
		try
		{
			msg = src.ReadFromBuffer(reader, 1, null);
		}
		catch (RecodeLimitException | ServiceTimeOutException e)
		{
			throw new DataException(e.getMessage(), e);
		}
		// Any text the reader returns is thrown, so on success the returned text is null or empty.
		if (!Utility.IsNullOrEmpty(msg)) throw new DataException(msg);

		// Existing columns and rows are replaced, not merged. The row list is a new object, so a
		// list taken earlier from getRows no longer reflects the table.
		columns.clear();
		rows = new ArrayList<DataRow>();
		int cnt = src.getColumnCount();
		for (int c = 0; c < cnt; c++)
		{
			com.gallarel.olap.data.DataColumn col = src.getColumn(c);
			// Keys are used as given, not upper-cased, which lookups tolerate since they ignore
			// case. Numeric columns are recorded as Types.DOUBLE, and others keep the reader's
			// MetaDataType.
			columns.add(new DataColumn(col.Key, col.Key, col.IsNumericType() ? Types.DOUBLE : col.MetaDataType, c + 1));
		}
		for (int r = 0; r < src.getRecordCount(); r++)
		{
			Object[] v = new Object[cnt];
			for (int c = 0; c < cnt; c++)
				v[c] = src.getRow(r).getObject(c);
			rows.add(new DataRow(this, v));
		}
		rowsLoaded = true;
		return msg;
	}

	/**
	 * Reads all rows now and orders them as a tree: a row whose parent code is empty or unknown is a
	 * root; rows caught in a parent cycle become roots where the cycle is first met.
	 */
	public void FetchTreeRows(String keyField, String valueField, String captionField, String parentField) throws SQLException
	{
		// Reads whatever remains on the cursor; on an in-memory table it does nothing, and the
		// current list is ordered.
		loadRows();
		treeFields = new String[] { keyField, valueField, captionField, parentField };
		int k = indexOf(keyField);
		int p = indexOf(parentField);
		Map<String, Node> byKey = new LinkedHashMap<String, Node>();
		List<Node> nodes = new ArrayList<Node>();
		for (DataRow r : rows)
		{
			Node n = new Node(r);
			nodes.add(n);
			// Keys compare as text through String.valueOf, so an Integer 5 key and a "5" parent
			// match. With a duplicate key the first row keeps it, and children attach to that row.
			byKey.putIfAbsent(String.valueOf(k < 0 ? null : r.values[k]), n);
		}
		List<Node> roots = new ArrayList<Node>();
		for (Node n : nodes)
		{
			Node parent = p < 0 || n.row.values[p] == null ? null : byKey.get(String.valueOf(n.row.values[p]));
			// A row naming itself as parent becomes a root, so visit cannot loop on it.
			if (parent == null || parent == n) roots.add(n);
			else parent.children.add(n);
		}
		List<DataRow> ordered = new ArrayList<DataRow>();
		Set<Node> seen = new HashSet<Node>();
		treeRoots = new ArrayList<Node>();
		for (Node n : roots)
			visit(n, ordered, seen, treeRoots);
		// Rows still unseen here sit in a parent cycle; each is visited in row order and becomes a
		// root. With A under B and B under A, A becomes a root and B its child.
		for (Node n : nodes)
			if (!seen.contains(n)) visit(n, ordered, seen, treeRoots);
		// The table's rows become this depth-first order, which is the order DATA writes.
		rows = ordered;
	}

	private static void visit(Node n, List<DataRow> ordered, Set<Node> seen, List<Node> into)
	{
		if (!seen.add(n)) return;
		into.add(n);
		ordered.add(n.row);
		// Children are rebuilt from only the nodes this call visits, so a child already visited,
		// such as the start of a cycle, is left out. Every row then appears once in NODES.
		List<Node> kids = new ArrayList<Node>(n.children);
		n.children.clear();
		for (Node c : kids)
			visit(c, ordered, seen, n.children);
	}

	private void loadRows() throws SQLException
	{
		// Runs once: a second call, or a table without a cursor, changes nothing.
		if (rs == null || rowsLoaded) return;
		while (rs.next())
			rows.add(new DataRow(this, readRow()));
		rowsLoaded = true;
	}

	private Object[] readRow() throws SQLException
	{
		Object[] v = new Object[columns.size()];
		for (int c = 0; c < v.length; c++)
			v[c] = readValue(columns.get(c).ColumnType, c + 1);
		return v;
	}

	/** Text of cell idx before DataSecurity; null for NULL. */
	String cellText(Object[] v, int idx)
	{
		// Out-of-range positions read as NULL, so a short row array from AppendRow writes nulls
		// for the later columns.
		Object o = idx < 0 || idx >= v.length ? null : v[idx];
		if (o == null) return null;
		// toPlainString avoids exponent notation: new BigDecimal("1E+3") is written as 1000, not
		// 1E+3.
		return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
	}

	/** Text of cell idx as written: after DataSecurity, null for NULL. */
	private String outText(Object[] v, int idx)
	{
		String text = cellText(v, idx);
		// Security gets the column's upper-cased name as its key; NULL cells never reach it.
		if (text != null && dataSecurity != null && idx >= 0) text = dataSecurity.getValue(columns.get(idx).Name, text);
		return text;
	}

	private interface RowSink
	{
		void write(Object[] values, boolean first);
	}

	private void forEachRow(RowSink sink) throws SQLException, RecodeLimitException
	{
		// Paging applies only when both values are positive, and skip and take count rows that
		// passed the filter. Page 3 of size 20 skips 40 accepted rows and writes the next 20.
		boolean paging = pageIndex > 0 && pageSize > 0;
		long skip = paging ? (long) (pageIndex - 1) * pageSize : 0;
		long take = paging ? pageSize : Long.MAX_VALUE;
		int read = 0;
		int mem = 0;
		boolean first = true;
		// Reading stops once the page is full, so rows after it are never read and cannot trip the
		// record limit.
		while (take > 0)
		{
			Object[] v;
			if (rs != null && !rowsLoaded)
			{
				if (!rs.next()) break;
				v = readRow();
			}
			else
			{
				if (mem >= rows.size()) break;
				v = rows.get(mem++).values;
			}
			// The limit counts every row read, including rows the filter drops or paging skips.
			// Rows already written stay in the writer when this throws.
			if (limitRecordCount > 0 && ++read > limitRecordCount)
				throw new RecodeLimitException("Maximum number of records exceeded [" + limitRecordCount + "]");
			// Filtering comes before paging, so pages are cut from the filtered rows.
			if (afterFilter != null && !afterFilter.accept(this, v)) continue;
			if (skip > 0)
			{
				skip--;
				continue;
			}
			sink.write(v, first);
			// first tracks the first row actually written, so the writers put commas only between
			// rows.
			first = false;
			take--;
		}
	}

	/** Format A member: "NAME": {"SCHEMA": [...], "DATA": [...]}. */
	void writeJson(PrintWriter w) throws SQLException, RecodeLimitException
	{
		// The table name passes through quote, so it is escaped like a cell.
		w.print(quote(name) + ": {\"SCHEMA\": [");
		for (int i = 0; i < columns.size(); i++)
		{
			if (i > 0) w.print(",");
			w.print("{\"Name\":" + quote(columns.get(i).Name) + ", \"DataType\":" + quote(columns.get(i).getTypeLetter()) + "}");
		}
		w.print("], \"DATA\": [");
		forEachRow(new RowSink()
		{
			public void write(Object[] v, boolean first)
			{
				if (!first) w.print(",");
				w.print("[");
				for (int c = 0; c < columns.size(); c++)
				{
					if (c > 0) w.print(",");
					w.print(quote(outText(v, c)));
				}
				w.print("]");
			}
		});
		w.print("]");
		// Only a table prepared by FetchTreeRows has tree roots, and its DATA already follows tree
		// order.
		if (treeRoots != null)
		{
			w.print(", \"NODES\": ");
			writeNodes(w, treeRoots);
		}
		if (!Utility.IsNullOrEmpty(outputAddress)) w.print(", \"OutputAddress\": " + quote(outputAddress));
		w.print("}");
	}

	private void writeNodes(PrintWriter w, List<Node> nodes)
	{
		String[] labels = { "Code", "Value", "Caption", "ParentCode" };
		w.print("[");
		for (int n = 0; n < nodes.size(); n++)
		{
			if (n > 0) w.print(",");
			w.print("{");
			for (int f = 0; f < labels.length; f++)
			{
				// A tree field the table lacks gives null text, which is written as an empty
				// string. The trailing ", " is always followed by Children, so no comma dangles.
				w.print(quote(labels[f]) + ":" + quote(outText(nodes.get(n).row.values, indexOf(treeFields[f]))) + ", ");
			}
			w.print("\"Children\": ");
			writeNodes(w, nodes.get(n).children);
			w.print("}");
		}
		w.print("]");
	}

	/** Format B, read by olap.data.DataTable.readFromStudioMAF; numeric columns are declared DOUBLE (8). */
	void writeDelimited(PrintWriter w) throws SQLException, RecodeLimitException
	{
		for (int i = 0; i < columns.size(); i++)
		{
			DataColumn c = columns.get(i);
			if (i > 0) w.print("<@t@>");
			// Columns are separated by "<@t@>", and within each column COL joins the name to its
			// type code.
			w.print(c.Name + COL + (c.isNumeric() ? Types.DOUBLE : c.ColumnType));
		}
		w.print("<@end of schema@>\n");
		forEachRow(new RowSink()
		{
			public void write(Object[] v, boolean first)
			{
				for (int c = 0; c < columns.size(); c++)
				{
					if (c > 0) w.print(COL);
					String text = outText(v, c);
					// NULL gets its own marker, so it stays distinct from an empty string.
					w.print(text == null ? "<@null@>" : text);
				}
				w.print(ROW + "\n");
			}
		});
		// Written even when no row passed, so the reader always finds the end marker.
		w.print("<@eof@>");
	}

	/** JSON string literal, escaped by the portal StringUtil; null gives "". */
	static String quote(String s)
	{
		return '"' + StringUtil.replaceJsLen(s) + '"';
	}

	private static final class Node
	{
		final DataRow row;
		final List<Node> children = new ArrayList<Node>();

		Node(DataRow row)
		{
			this.row = row;
		}
	}
}
