/*
 * Each instance serves one command. setInitialize parses it and, unless it is a cancel, runs
 * execute(0) on a new thread; getExportPath joins that thread. The static RUNNING map is shared by
 * all instances, so a cancel instance finds the Statement that the export instance registered
 * under the same hashcode. execute streams the result set into a streaming workbook using the
 * columns from getFields, writes the file and removes its registration in every case.
 */
package com.gallarel.core;

import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.olap.data.LogManager;
import com.gallarel.portal.comm.util.CommUtil;
import com.gallarel.portal.comm.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Template export (the "MAF" export of ExportMafService), run in this application. The command is
 * "key:value&amp;key:value …": Connection (data-source code), sqlText, UID and template (Crypt-encrypted:
 * the SQL, the user, the template XML), hashcode (job key), fname (file name); SID #012 runs the SQL
 * as a procedure call, SID #009 cancels the running export of hashcode. setInitialize starts an
 * export on a thread of its own and getExportPath waits for it, so that the caller can register
 * the job for a cancel in between; a cancel runs in execute.
 * The template XML's Fields/Field give the sheet's columns: Name (query column) and Caption (header,
 * default Name); without a Field every query column is written. Its other content is not used here.
 * The workbook (one sheet: header row, then the rows; numbers as numbers) is written to
 * &lt;WORK_TEMP or UPLOAD&gt;/&lt;uuid&gt;_&lt;fname&gt; below the report path, which getExportPath gives.
 */
public class Export
{
	/** Statements of the running exports by job key, for the cancel. */
	private static final Map<String, Statement> RUNNING = new ConcurrentHashMap<String, Statement>();

	/**
	 * Filled by setInitialize before the thread starts; start() makes the entries visible to the
	 * export thread.
	 */
	private final Map<String, String> command = new HashMap<String, String>();
	/**
	 * Written by the export thread and read after join(), which orders the write before the read.
	 */
	private String exportPath;
	private String errorMessage = "";
	private Thread job;

	public void setInitialize(HttpSession session, String command)
	{
		for (String item : command.split("&"))
		{
			// Items split at the first ':', so "fname:a:b.xlsx" gives fname "a:b.xlsx". Items with
			// no ':' or a leading ':' are dropped, a repeated key keeps the last value, and a
			// value cannot contain '&'.
			int idx = item.indexOf(':');
			if (idx > 0) this.command.put(item.substring(0, idx), item.substring(idx + 1));
		}
		// A cancel starts no thread: job stays null, getExportPath returns null at once, and
		// execute must be called directly to run the cancel.
		if (!"#009".equals(this.command.get("SID")))
		{
			job = new Thread(new Runnable()
			{
				public void run()
				{
					execute(0);
				}
			}, "Export-" + this.command.get("hashcode"));
			job.start();
		}
	}

	/** The produced file, relative to the report path, once the export has ended; null on failure. */
	public String getExportPath()
	{
		try
		{
			// Blocks until the export ends. If interrupted, the flag is restored and exportPath is
			// returned as it stands, possibly null.
			if (job != null) job.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return exportPath;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	/** Runs the command: the export, or with SID #009 the cancel of the job. */
	public void execute(int mode)
	{
		String key = command.get("hashcode");
		if ("#009".equals(command.get("SID")))
		{
			// A cancel without a hashcode, or with no export running under it, does nothing.
			Statement st = key == null ? null : RUNNING.get(key);
			try
			{
				// Cancels the export's Statement. If the driver aborts the query, the export
				// thread leaves through its catch with errorMessage set.
				if (st != null) st.cancel();
			}
			catch (Exception e)
			{
				errorMessage = e.toString();
			}
			return;
		}

		Crypt crypt = new Crypt();
		String sql = crypt.getDecrypt(command.get("sqlText"));
		boolean procedure = "#012".equals(command.get("SID"));
		String folder = XMatrix.getRepOption("WORK_TEMP", "UPLOAD");
		// The UUID prefix keeps exports with the same fname apart, for example
		// UPLOAD/<uuid>_sales.xlsx.
		String path = folder + "/" + CommUtil.generateUUID() + "_" + command.get("fname");
		File file = null;
		// Resources close before the catch and finally run, so the Statement is already closed
		// when RUNNING drops it.
		try (Connection conn = new Generator().getConnection(command.get("Connection"), crypt.getDecrypt(command.get("UID")));
			Statement st = procedure ? conn.prepareCall(sql) : conn.createStatement();
			SXSSFWorkbook wb = new SXSSFWorkbook(100))
		{
			// Registered before execution, so a cancel can reach a query that is still running.
			if (key != null) RUNNING.put(key, st);
			// A false result means the first result is an update count rather than rows, which
			// fails the export.
			if (!(procedure ? ((PreparedStatement) st).execute() : st.execute(sql))) throw new Exception("the query gave no result set");
			ResultSet rs = st.getResultSet();

			List<String[]> fields = getFields(crypt.getDecrypt(command.get("template")), rs.getMetaData());
			Sheet sheet = wb.createSheet();
			Row row = sheet.createRow(0);
			for (int c = 0; c < fields.size(); c++) row.createCell(c).setCellValue(fields.get(c)[1]);
			// Data rows start at 1, under the header row.
			for (int r = 1; rs.next(); r++)
			{
				row = sheet.createRow(r);
				for (int c = 0; c < fields.size(); c++)
				{
					// Values are read by column label, so a Field Name missing from the result
					// makes getObject throw and fails the whole export.
					Object value = rs.getObject(fields.get(c)[0]);
					// Numbers become numeric cells as double, other values their toString text;
					// null leaves the cell empty.
					if (value instanceof Number) row.createCell(c).setCellValue(((Number) value).doubleValue());
					else if (value != null) row.createCell(c).setCellValue(value.toString());
				}
			}
			file = FileUtil.getRepositoryFile(path);
			// Creates the target folder the first time it is needed.
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file))
			{
				wb.write(out);
			}
			// dispose deletes the streaming workbook's temporary row files.
			wb.dispose();
			// Set only after the file is fully written, so a failed export leaves exportPath null.
			exportPath = path;
		}
		catch (Exception e)
		{
			LogManager.WriteLog("Export.execute() " + key, e);
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			// file is set only once writing is about to start, so a partial file is removed;
			// earlier failures have nothing to delete.
			if (file != null) file.delete();
		}
		finally
		{
			// The registration is always dropped, so a later cancel for the same key finds
			// nothing.
			if (key != null) RUNNING.remove(key);
		}
	}

	/** {column, caption} of each Field of the template, or of every column when it has none. */
	private static List<String[]> getFields(String templateXml, ResultSetMetaData md) throws Exception
	{
		// A null template XML fails the export before any sheet is built.
		if (templateXml == null) throw new Exception("template is invalid");
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = builder.build(new ByteArrayInputStream(templateXml.getBytes(StandardCharsets.UTF_8))).getRootElement();
		List<String[]> fields = new ArrayList<String[]>();
		Element fieldsEle = root.getChild("Fields");
		// A missing Fields element is handled like an empty one.
		for (Object o : fieldsEle == null ? new ArrayList<Object>() : fieldsEle.getChildren("Field"))
		{
			String name = ((Element) o).getAttributeValue("Name");
			String caption = ((Element) o).getAttributeValue("Caption");
			fields.add(new String[] { name, caption == null ? name : caption });
		}
		if (fields.isEmpty())
			for (int c = 1; c <= md.getColumnCount(); c++)
				fields.add(new String[] { md.getColumnLabel(c), md.getColumnLabel(c) });
		// Reached only when the template lists no fields and the result has no columns.
		if (fields.isEmpty()) throw new Exception("the query has no columns");
		return fields;
	}
}
