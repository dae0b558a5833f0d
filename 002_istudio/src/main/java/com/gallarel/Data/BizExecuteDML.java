/*
 * Writes the changed rows of every table in a data set through JDBC. Run groups tables by
 * connection code and opens each connection once with auto-commit off. save splits a table's
 * columns into key, insert and update lists, and prepares each of its three statements only when
 * the first row needing it appears. bind fills row values in statement order, and its returned
 * index lets the WHERE keys follow the SET values.
 */
package com.gallarel.Data;

import com.gallarel.common.jco.Generator;
import com.gallarel.olap.data.DataException;
import com.gallarel.olap.data.DataRowState;
import com.gallarel.olap.data.DataType;
import com.gallarel.olap.data.KeyType;
import com.gallarel.olap.data.SaveMode;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves the rows of a packet DataSet (see Packet): per row state N = INSERT, U = UPDATE, D = DELETE,
 * keyed on the KeyType 3 columns; other rows are left alone. Column SaveMode 1 = insert only, 2 =
 * update only; DataType 0 number, 1 text, 2 yyyyMMdd text (today when empty), 3 the database's
 * CURRENT_TIMESTAMP, 4 the session USER_CODE, 5 CLOB. Table DMLType 1 sends each statement as a
 * JDBC batch, 2 inserts an updated row that matches nothing. All tables are saved in one
 * transaction per connection code, committed after the last table and rolled back on any error.
 */
public class BizExecuteDML
{
	/**
	 * The session's USER_CODE is both passed to the connection lookup and bound into UserCode
	 * columns; it is null when there is no packet or session. A null connection code is treated as
	 * "", so such tables share one connection.
	 */
	public void Run(DataSet ds, Packet p) throws Exception
	{
		if (ds == null) throw new DataException("BizExecuteDML.Run() - no data set");
		Object user = p == null || p.getSession() == null ? null : p.getSession().getAttribute("USER_CODE");
		String userCode = user == null ? null : user.toString();
		Map<String, Connection> conns = new LinkedHashMap<String, Connection>();
		try
		{
			for (DataTable t : ds.getTables())
			{
				String code = t.getConnectionCode() == null ? "" : t.getConnectionCode();
				Connection conn = conns.get(code);
				if (conn == null)
				{
					conn = new Generator().getConnection(code, userCode);
					conn.setAutoCommit(false);
					conns.put(code, conn);
				}
				save(conn, t, userCode);
			}
			for (Connection c : conns.values())
				c.commit();
		}
		catch (Exception e)
		{
			for (Connection c : conns.values())
			{
				// Rollback failures are ignored so that e, the first error, is rethrown.
				// Connections are then closed in finally on both paths.
				try { c.rollback(); } catch (SQLException ignore) { /* keep the first error */ }
			}
			throw e;
		}
		finally
		{
			for (Connection c : conns.values())
			{
				try { c.close(); } catch (SQLException ignore) { /* already failed or closed */ }
			}
		}
	}

	private void save(Connection conn, DataTable t, String userCode) throws SQLException, DataException
	{
		// Example: an ID key, a plain NAME and an InsertOnly CREATED give INSERT (ID, NAME,
		// CREATED), SET NAME and WHERE ID. Key columns never appear in SET.
		List<DataColumn> keys = new ArrayList<DataColumn>();
		List<DataColumn> inserts = new ArrayList<DataColumn>();
		List<DataColumn> updates = new ArrayList<DataColumn>();
		for (DataColumn c : t.getColumns())
		{
			if (c.KeyType == KeyType.Primary) keys.add(c);
			if (c.SaveMode != SaveMode.UpdateOnly) inserts.add(c);
			if (c.KeyType != KeyType.Primary && c.SaveMode != SaveMode.InsertOnly) updates.add(c);
		}
		boolean batch = t.DMLType == com.gallarel.olap.data.DMLType.Batch;
		boolean merge = t.DMLType == com.gallarel.olap.data.DMLType.Merge;
		// Statements are prepared lazily, so a table without key columns can still insert. where
		// throws only when an updated or deleted row arrives.
		PreparedStatement ins = null, upd = null, del = null;
		try
		{
			for (DataRow r : t.getRows())
			{
				if (DataRowState.Added.equals(r.RowState))
				{
					if (ins == null) ins = conn.prepareStatement(insertSql(t.TableName, inserts));
					bind(ins, 1, inserts, r, userCode, false);
					run(ins, batch);
				}
				else if (DataRowState.Updated.equals(r.RowState))
				{
					if (upd == null) upd = conn.prepareStatement(updateSql(t.TableName, updates, keys));
					// The SET values take indexes 1 to n, and the inner call's returned n + 1
					// starts the keys. For SET NAME = ? WHERE ID = ?, NAME is bound at 1 and ID at
					// 2.
					bind(upd, bind(upd, 1, updates, r, userCode, false), keys, r, userCode, true);
					// An update count of 0 means no row matched. In batch mode run returns -1, so
					// this insert only happens unbatched, and it is executed at once.
					if (run(upd, batch) == 0 && merge)
					{
						if (ins == null) ins = conn.prepareStatement(insertSql(t.TableName, inserts));
						bind(ins, 1, inserts, r, userCode, false);
						run(ins, false);
					}
				}
				else if (DataRowState.Deleted.equals(r.RowState))
				{
					if (del == null) del = conn.prepareStatement("DELETE FROM " + t.TableName + where(keys));
					bind(del, 1, keys, r, userCode, true);
					run(del, batch);
				}
			}
			// Queued batches run after all rows: inserts first, then updates, then deletes,
			// whatever order the rows had.
			if (batch)
			{
				for (PreparedStatement ps : new PreparedStatement[] { ins, upd, del })
					if (ps != null) ps.executeBatch();
			}
		}
		finally
		{
			for (PreparedStatement ps : new PreparedStatement[] { ins, upd, del })
			{
				if (ps != null) ps.close();
			}
		}
	}

	/** Executes (or queues) the bound statement; the update count, -1 when queued. */
	private static int run(PreparedStatement ps, boolean batch) throws SQLException
	{
		if (batch)
		{
			ps.addBatch();
			return -1;
		}
		return ps.executeUpdate();
	}

	private static String insertSql(String table, List<DataColumn> cols) throws DataException
	{
		if (cols.isEmpty()) throw new DataException("BizExecuteDML - no column to insert into " + table);
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (DataColumn c : cols)
		{
			if (names.length() > 0)
			{
				names.append(", ");
				values.append(", ");
			}
			names.append(c.Name);
			// A DateTimeNow column gets CURRENT_TIMESTAMP in the SQL and no placeholder, which is
			// why bind skips it without advancing the index.
			values.append(c.DataType == DataType.DateTimeNow ? "CURRENT_TIMESTAMP" : "?");
		}
		return "INSERT INTO " + table + " (" + names + ") VALUES (" + values + ")";
	}

	private static String updateSql(String table, List<DataColumn> cols, List<DataColumn> keys) throws DataException
	{
		if (cols.isEmpty()) throw new DataException("BizExecuteDML - no column to update in " + table);
		StringBuilder set = new StringBuilder();
		for (DataColumn c : cols)
		{
			if (set.length() > 0) set.append(", ");
			set.append(c.Name).append(c.DataType == DataType.DateTimeNow ? " = CURRENT_TIMESTAMP" : " = ?");
		}
		return "UPDATE " + table + " SET " + set + where(keys);
	}

	private static String where(List<DataColumn> keys) throws DataException
	{
		if (keys.isEmpty()) throw new DataException("BizExecuteDML - no primary key column (KeyType 3)");
		StringBuilder w = new StringBuilder(" WHERE ");
		for (int i = 0; i < keys.size(); i++)
			w.append(i > 0 ? " AND " : "").append(keys.get(i).Name).append(" = ?");
		return w.toString();
	}

	/**
	 * Binds the row's values of cols from index idx; asValue binds every column as its value (WHERE
	 * keys). Returns the next free index.
	 */
	private static int bind(PreparedStatement ps, int idx, List<DataColumn> cols, DataRow r, String userCode, boolean asValue)
			throws SQLException
	{
		for (DataColumn c : cols)
		{
			Object o = r.getData(c.Name);
			String v = o == null ? null : o.toString();
			// In WHERE every key has a placeholder, so asValue turns every non-numeric key into a
			// plain string. A DateTimeNow key is bound, an empty DateTime8 key is not replaced by
			// the current date, and a UserCode key uses the row's own value.
			int type = asValue && c.DataType != DataType.Numeric ? DataType.String : c.DataType;
			switch (type)
			{
				case DataType.DateTimeNow:
					continue;
				case DataType.Numeric:
					// Blank or null becomes SQL NULL. Other text must parse as BigDecimal after
					// trimming; otherwise NumberFormatException reaches Run and everything is
					// rolled back.
					if (v == null || v.trim().length() == 0) ps.setNull(idx, Types.NUMERIC);
					else ps.setBigDecimal(idx, new BigDecimal(v.trim()));
					break;
				case DataType.DateTime8:
					// An empty or null value is replaced by the current date as eight yyyyMMdd
					// digits.
					ps.setString(idx, v == null || v.length() == 0 ? new SimpleDateFormat("yyyyMMdd").format(new Date()) : v);
					break;
				case DataType.UserCode:
					// The row's value is ignored and the session user code is bound, which may be
					// null.
					ps.setString(idx, userCode);
					break;
				case DataType.CLOB:
					if (v == null) ps.setNull(idx, Types.VARCHAR);
					else ps.setCharacterStream(idx, new StringReader(v), v.length());
					break;
				default:
					if (v == null) ps.setNull(idx, Types.VARCHAR);
					else ps.setString(idx, v);
			}
			idx++;
		}
		return idx;
	}
}
