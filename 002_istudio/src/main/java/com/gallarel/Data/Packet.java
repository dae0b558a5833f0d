/*
 * Carries one data call's inputs from the request to the SQL and save code. The request
 * constructor takes the session and the job key, and setParam fills Params under ":NAME" keys that
 * SQLHelper.getBindingSQL later splits with values(). parsePacket turns posted Packet XML into a
 * fresh DataSet, which getDataSet returns. getCancelKey makes up a key once when the request gave
 * none.
 */
package com.gallarel.Data;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.DataException;

import java.io.StringReader;
import java.sql.Types;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Request context of a data call: SQL parameters (Params, items keyed ":NAME" whose Value holds the
 * values joined by ","), the session, the job key and the rows posted for saving.
 * <p>
 * Packet XML, in the form of olap.data.DataSet.WriteDataSetXML with the olap.data save codes:
 * <pre>
 * &lt;Packet&gt;
 *   &lt;DataTable Name="SCHEMA.TABLE" ConnectionCode="DS01" DMLType="0|1 batch|2 merge"&gt;
 *     &lt;Columns&gt;&lt;Column Name="ID" KeyType="3 = primary key" DataType="0..5" SaveMode="0 all|1 insert only|2 update only"/&gt;&lt;/Columns&gt;
 *     &lt;Rows&gt;&lt;Row RowState="N|U|D" ID="1" .../&gt;&lt;/Rows&gt;
 *   &lt;/DataTable&gt;
 * &lt;/Packet&gt;
 * </pre>
 * A column attribute missing from a Row means NULL.
 */
public class Packet
{
	/**
	 * Keys set through setParam always start with ":"; SQLHelper.getBindingSQL adds the ":" itself
	 * to entries put in directly.
	 */
	public KeyValueCollection Params = new KeyValueCollection();

	private HttpSession session;
	private String cancelKey;
	private DataSet dataSet;

	public Packet()
	{
	}

	/** Takes the session and the job key (request parameter "ukey") from the request. */
	public Packet(HttpServletRequest req, HttpServletResponse res)
	{
		// getSession() without an argument creates a session when the request has none, so a
		// Packet built here always holds one.
		this.session = req.getSession();
		this.cancelKey = req.getParameter("ukey");
	}

	public HttpSession getSession()
	{
		return session;
	}

	public void setSession(HttpSession session)
	{
		this.session = session;
	}

	/** Adds or replaces a parameter; name may come with or without its leading ":". */
	public void setParam(String name, String value)
	{
		String key = name.startsWith(":") ? name : ":" + name;
		// Removing first makes a repeated name replace the old value instead of adding a second
		// entry; a null value is stored as "", which binds as no value.
		Params.RemoveKey(key);
		Params.Add(key, value == null ? "" : value);
	}

	/** The job key; a new unique one when none was given. */
	public String getCancelKey()
	{
		// Generated once and kept in the field, so later calls return the same key for the same
		// job.
		if (cancelKey == null || cancelKey.length() == 0) cancelKey = UUID.randomUUID().toString();
		return cancelKey;
	}

	/** Reads the posted rows (see the class comment) into getDataSet(). */
	@SuppressWarnings("unchecked")
	public void parsePacket(String xml) throws DataException
	{
		Document doc;
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// A packet that contains a DOCTYPE declaration is rejected by the parser and surfaces
			// as DataException.
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = builder.build(new StringReader(xml));
		}
		catch (JDOMException | java.io.IOException e)
		{
			throw new DataException("Packet.parsePacket() - " + e.getMessage(), e);
		}
		// Each successful call replaces the previous DataSet; a parse failure throws before this
		// line and leaves the old one in place.
		dataSet = new DataSet();
		for (Element te : (List<Element>) doc.getRootElement().getChildren("DataTable"))
		{
			DataTable table = dataSet.CreateTable(te.getAttributeValue("Name"), null);
			table.TableName = te.getAttributeValue("Name");
			table.setConnectionCode(te.getAttributeValue("ConnectionCode"));
			// A missing or non-numeric DMLType, KeyType, DataType or SaveMode becomes 0 through
			// toInt.
			table.DMLType = toInt(te.getAttributeValue("DMLType"));
			Element cols = te.getChild("Columns");
			if (cols != null)
			{
				for (Element ce : (List<Element>) cols.getChildren("Column"))
				{
					int dataType = toInt(ce.getAttributeValue("DataType"));
					// The SQL type comes from DataType: 0 gives NUMERIC, 5 gives CLOB and any
					// other value gives VARCHAR. The ordinal is one past the current column count,
					// so the third Column gets 3.
					DataColumn col = new DataColumn(ce.getAttributeValue("Name"), null,
							dataType == 0 ? Types.NUMERIC : dataType == 5 ? Types.CLOB : Types.VARCHAR, table.getColumnCount() + 1);
					col.KeyType = toInt(ce.getAttributeValue("KeyType"));
					col.DataType = dataType;
					col.SaveMode = toInt(ce.getAttributeValue("SaveMode"));
					table.AddColumn(col);
				}
			}
			Element rows = te.getChild("Rows");
			// A table without Rows keeps its columns and has no rows.
			if (rows == null) continue;
			for (Element re : (List<Element>) rows.getChildren("Row"))
			{
				DataRow row = new DataRow(table);
				row.RowState = re.getAttributeValue("RowState");
				// Values are read by declared column name, so Row attributes not listed under
				// Columns are ignored and a missing one gives null.
				for (DataColumn c : table.getColumns())
					row.addColumn(c.Name, re.getAttributeValue(c.Name));
				table.AppendRow(row);
			}
		}
	}

	public DataSet getDataSet()
	{
		return dataSet;
	}

	/** Values of a parameter item: Value split on ",". */
	static String[] values(KeyValueItem item)
	{
		// A limit of -1 keeps empty trailing parts: "a,,b," gives ["a","","b",""]. A comma inside
		// a single value always splits it into two.
		return item.Value == null ? new String[0] : item.Value.split(",", -1);
	}

	private static int toInt(String s)
	{
		try
		{
			// Surrounding spaces are allowed; " 2 " gives 2, while null, empty or non-numeric text
			// such as "x" gives 0.
			return s == null ? 0 : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
