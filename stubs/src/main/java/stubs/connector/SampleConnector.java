package stubs.connector;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import com.gallarel.collection.connection.BaseConnector;
import com.gallarel.collection.data.DataColumn;
import com.gallarel.collection.data.DataFilter;
import com.gallarel.collection.data.DataFilterDimension;
import com.gallarel.collection.data.DataFilterMeasure;
import com.gallarel.collection.data.DataOrder;
import com.gallarel.collection.data.DataParam;
import com.gallarel.collection.data.ResultColumn;
import com.gallarel.collection.data.ResultRow;
import com.gallarel.collection.data.RetrievePacket;
import com.gallarel.collection.data.RetrieveSet;
import com.gallarel.collection.writer.BaseWriter;
import com.gallarel.common.jco.Generator;

/**
 * Stand-in for an extension connector (DBMS product 53, e.g. a log-search source), a plug-in of the
 * maker that is not part of this code: the class named in MTX_DBMS.CLASS_NAME, created by
 * DataSetQueryHelper and given the RetrievePacket built by ExternalConnector. Its source is the
 * database that the connection code's MTX_DBMS row points at: each set's query runs there with its
 * :NAME parameters bound from the set's params, then the set's dimension filters (1 in, 2 not in,
 * 5 between), measure filters (1 =, 2 <>, 3 >=, 4 <, 5 <=; second condition joined by AND or OR),
 * orders (1 desc, 2 asc) and page (PageIndex from 1, PageSize rows) are applied. A set with a
 * DistinctColumnName answers that column's distinct values in order instead (a list of values). A total-count set
 * writes its count only. Column captions come from the set's columns. Every set is read before
 * anything is written, so a failure throws and writes nothing.
 */
public class SampleConnector extends BaseConnector
{
	@Override
	public void execute(BaseWriter writer, RetrievePacket packet, HttpSession session) throws Exception
	{
		List<Object[]> results = new ArrayList<Object[]>();
		for (RetrieveSet set : packet.getSets())
			results.add(read(set));

		writer.begin();
		for (int i = 0; i < results.size(); i++)
		{
			RetrieveSet set = packet.getSets().get(i);
			if (set.isTotCntQuery())
			{
				writer.writeTotalCount((String) results.get(i)[0]);
				continue;
			}
			@SuppressWarnings("unchecked")
			List<ResultColumn> cols = (List<ResultColumn>) results.get(i)[0];
			@SuppressWarnings("unchecked")
			List<ResultRow> rows = (List<ResultRow>) results.get(i)[1];
			writer.beginColumns(i, set);
			writer.writeColumns(cols);
			writer.endColums();
			writer.beginRows();
			for (int r = 0; r < rows.size(); r++)
				writer.writeRow(r, rows.get(r));
			writer.endRows();
		}
		writer.end();
	}

	/** {count} for a count set, else {columns, rows}. */
	private Object[] read(RetrieveSet set) throws Exception
	{
		List<Object> args = new ArrayList<Object>();
		String base = bind(set.getSql(), set.getParams(), args);
		try (Connection con = new Generator().getConnection(set.getConnectionCode()))
		{
			Map<String, String> names = new HashMap<String, String>();
			try (PreparedStatement ps = con.prepareStatement("SELECT * FROM (" + base + ") S WHERE 1 = 0"))
			{
				set(ps, args);
				ResultSetMetaData md = ps.executeQuery().getMetaData();
				for (int c = 1; c <= md.getColumnCount(); c++)
					names.put(md.getColumnLabel(c).toUpperCase(), "S.\"" + md.getColumnLabel(c).replace("\"", "\"\"") + "\"");
			}

			StringBuilder where = new StringBuilder();
			for (DataFilter f : set.getFilters())
				where.append(" AND ").append(condition(f, column(names, f.getName()), args));
			StringBuilder order = new StringBuilder();
			for (DataOrder o : set.getOrders())
				order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column(names, o.getName())).append(o.getOrderType() == 1 ? " DESC" : " ASC");
			String distinct = set.getDistinctColumnName();
			boolean lov = distinct != null && distinct.length() > 0;
			String sql = "SELECT " + (set.isTotCntQuery() ? "COUNT(*)" : lov ? "DISTINCT " + column(names, distinct) : "*") + " FROM (" + base
				+ ") S WHERE 1 = 1" + where + (set.isTotCntQuery() ? "" : lov ? " ORDER BY 1" : order);

			try (PreparedStatement ps = con.prepareStatement(sql))
			{
				set(ps, args);
				ResultSet rs = ps.executeQuery();
				if (set.isTotCntQuery())
				{
					rs.next();
					return new Object[] { rs.getString(1) };
				}
				ResultSetMetaData md = rs.getMetaData();
				List<ResultColumn> cols = new ArrayList<ResultColumn>();
				for (int c = 1; c <= md.getColumnCount(); c++)
				{
					String name = md.getColumnLabel(c).toUpperCase();
					String caption = name;
					for (DataColumn dc : set.getColumns())
						if (name.equalsIgnoreCase(dc.getName()) && dc.getCaption() != null)
							caption = dc.getCaption();
					cols.add(new ResultColumn(name, caption, type(md.getColumnType(c))));
				}
				int first = 0, size = 0;
				if (set.getPageSize() > 0 && set.getPageIndex() > 0)
				{
					size = set.getPageSize();
					first = (set.getPageIndex() - 1) * size;
				}
				List<ResultRow> rows = new ArrayList<ResultRow>();
				for (int r = 0; rs.next(); r++)
				{
					if (r < first || (size > 0 && r >= first + size))
						continue;
					ResultRow row = new ResultRow();
					for (int c = 1; c <= cols.size(); c++)
						row.put(cols.get(c - 1).getName(), rs.getString(c));
					rows.add(row);
				}
				return new Object[] { cols, rows };
			}
		}
	}

	/** Replaces each :NAME outside quotes by one ? per value of the param NAME. */
	private static String bind(String sql, List<DataParam> params, List<Object> args)
	{
		Map<String, DataParam> byName = new HashMap<String, DataParam>();
		for (DataParam p : params)
			byName.put(p.getName().toUpperCase(), p);
		StringBuilder out = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++)
		{
			char ch = sql.charAt(i);
			if (ch == '\'')
				quoted = !quoted;
			int end = i + 1;
			while (!quoted && ch == ':' && end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'))
				end++;
			DataParam p = end > i + 1 && (i == 0 || sql.charAt(i - 1) != ':') ? byName.get(sql.substring(i + 1, end).toUpperCase()) : null;
			if (p == null)
			{
				out.append(ch);
				continue;
			}
			for (int v = 0; v < Math.max(1, p.getValues().size()); v++)
			{
				out.append(v == 0 ? "?" : ", ?");
				args.add(value(p.getDataType() == Types.INTEGER, p.getValues().isEmpty() ? null : p.getValues().get(v)));
			}
			i = end - 1;
		}
		return out.toString();
	}

	private static String condition(DataFilter f, String col, List<Object> args)
	{
		if (f instanceof DataFilterMeasure)
		{
			DataFilterMeasure m = (DataFilterMeasure) f;
			String c = col + measureOp(m.getOperator()) + "?";
			args.add(value(true, m.getValue()));
			if (m.getValue2() != null)
			{
				c = "(" + c + (m.isAnd() ? " AND " : " OR ") + col + measureOp(m.getOperator2()) + "?)";
				args.add(value(true, m.getValue2()));
			}
			return c;
		}
		List<String> values = ((DataFilterDimension) f).getValues();
		String text = "CAST(" + col + " AS VARCHAR(4000))";
		if (f.getOperator() == 5)
		{
			args.add(values.get(0));
			args.add(values.get(1));
			return text + " BETWEEN ? AND ?";
		}
		StringBuilder in = new StringBuilder();
		for (String v : values)
		{
			in.append(in.length() == 0 ? "?" : ", ?");
			args.add(v);
		}
		return text + (f.getOperator() == 2 ? " NOT IN (" : " IN (") + in + ")";
	}

	private static String measureOp(int op)
	{
		switch (op)
		{
			case 2: return " <> ";
			case 3: return " >= ";
			case 4: return " < ";
			case 5: return " <= ";
			default: return " = ";
		}
	}

	private static String column(Map<String, String> names, String name) throws Exception
	{
		String col = name == null ? null : names.get(name.toUpperCase());
		if (col == null)
			throw new Exception("SampleConnector - unknown column: " + name);
		return col;
	}

	private static Object value(boolean numeric, String v)
	{
		return numeric && v != null ? new BigDecimal(v.trim()) : v;
	}

	private static void set(PreparedStatement ps, List<Object> args) throws Exception
	{
		for (int i = 0; i < args.size(); i++)
			ps.setObject(i + 1, args.get(i));
	}

	private static int type(int sqlType)
	{
		switch (sqlType)
		{
			case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
				return Types.INTEGER;
			case Types.NUMERIC: case Types.DECIMAL: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
				return Types.DOUBLE;
			case Types.DATE: case Types.TIMESTAMP:
				return Types.DATE;
			default:
				return Types.VARCHAR;
		}
	}
}
