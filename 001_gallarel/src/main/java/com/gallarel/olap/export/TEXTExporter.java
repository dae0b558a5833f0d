/*
 * Exports an OLAP document's table data as CSV or plain text lines into a temporary file, then
 * moves that file to the requested path. OnBeginSave opens the file and hands this exporter to the
 * cache service as the row reader. ReadSchemaEnd then selects and orders the fields and writes the
 * header, and ReadFetch writes one line per row using that field list and calculator. OnEndSave
 * renames the finished file, and Dispose and ProcessError clean up after failures.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.cache.CacheConfigManager;
import com.gallarel.olap.cache.CacheService;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.data.DataColumn;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.IReadableFetchRow;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.exception.FieldNotFoundException;
import com.gallarel.olap.exception.warning.RecodeLimitException;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;
import com.gallarel.olap.model.CubeCalculator;
import com.gallarel.olap.model.HierarchyGroupChild;
import com.gallarel.olap.model.OlapField;
import com.gallarel.service.olap.ApplicationConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class TEXTExporter extends Exporter implements IReadableFetchRow 
{
	private FileOutputStream outStream = null;
	private PrintWriter printWriter = null;
	private String mFilePath;
	private String mTempFilePath;
	/**
	 * Both delimiters are public and not set here, so the caller must assign them before saving; a
	 * null one is printed as the text "null".
	 */
	public String ROW_DELIMETER;
	public String COL_DELIMETER;
	private CubeCalculator mCalculator;
	/**
	 * Read from the csv_export_option setting, default 0; the value 1 trims leading and trailing
	 * whitespace from values and captions before they are written.
	 */
	private int CSV_EXPORT_OPTION = 0;
	
	public enExportType ExportType;
	private boolean mCanceled;

	/**
	 * Ordered OlapField list built in ReadSchemaEnd; its order fixes the column order of the
	 * header and of every data line.
	 */
	private KeyValueCollection mExportFiles;
	
	public TEXTExporter(String filePath) 
	{
		mFilePath = filePath;

		// Output goes to the original path plus a unique suffix, so an existing file at mFilePath
		// is untouched until OnEndSave replaces it.
		mTempFilePath = filePath + Utility.getUniqueKey("");
		mCanceled = false;

		CSV_EXPORT_OPTION = ApplicationConfig.getConfigInt("csv_export_option", 0);
		
		LogManager.WriteLog("TEXTExporter[CSV_EXPORT_OPTION=" + CSV_EXPORT_OPTION + "]");
	}

	@Override
	public void Dispose() 
	{
		// Closing the PrintWriter also closes the wrapped stream, so the second close is harmless;
		// close failures are ignored so cleanup always finishes.
		if (printWriter != null) {
			try {
				printWriter.close();
			} catch (Exception e) {
			}
			printWriter = null;
		}

		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException e) {
			}
			outStream = null;
		}
		mExportFiles = null;
	}

	private void Write(String content) throws UnsupportedEncodingException, IOException 
	{
		// PrintWriter.print never throws IOException; a failed write only sets its error flag,
		// which OnEndSave checks with checkError.
		printWriter.print(content);
	}

	@Override
	protected boolean IsCalculateStyle() 
	{
		return false;
	}

	@Override
	protected void OnBeginSave() throws FileNotFoundException, IOException, FieldNotFoundException,
			RecodeLimitException, Exception 
	{
		try {
			outStream = new FileOutputStream(mTempFilePath);

			// The BOM bytes go straight to the raw stream before the writer exists, so they lead
			// the file, only for CSV.
			if (this.ExportType == enExportType.CSV)
			{
				LogManager.WriteLog("CSV BOM 문자열 출력 TEXTExporter");
				byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
				outStream.write(bom);
			}

			printWriter = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));
			
			CacheService cache = Document.getCacheService();
			// With this exporter as reader, the schema and row callbacks below run during this
			// call; errors recorded on the document are rethrown, and any failure closes the file
			// first.
			cache.getDataTable(Document, this);
			if (Document.HasError()) {
				throw new Exception(Document.getErrorMessage());
			}
		} catch (Exception ex) {
			Dispose();
			throw ex;
		}

	}

	@Override
	protected void OnCalculateEnd() throws FileNotFoundException, IOException 
	{

	}

	@Override
	protected void OnEndSave() throws FileNotFoundException, IOException {
		LogManager.WriteLog("TEXTExporter.OnEndSave(START)");
		try {
			// Flushing first lets checkError report failures from earlier writes before the file
			// is renamed into place.
			printWriter.flush();
			if (printWriter.checkError()) {
				throw new IOException("Error writing export file " + mTempFilePath);
			}
			printWriter.close();
			printWriter = null;
			
			outStream.flush();
			outStream.close();
			outStream = null;

			File temp = new File(mTempFilePath);
			File toFile = new File(mFilePath);

			// An existing target is deleted before the rename; a failed rename raises an
			// IOException.
			if (toFile.exists()) {
				toFile.delete();
			}

			if (temp.exists()) {
				if (!temp.renameTo(toFile)) {
					throw new IOException("Cannot rename " + temp.getName() + " to " + toFile.getName());
				}
			}
			Document.setSliceFileName(toFile.getName());

			temp = null;
			toFile = null;

		} catch (FileNotFoundException e) {
			Dispose();
			throw e;
		} catch (IOException e) {
			Dispose();
			throw e;
		}
		LogManager.WriteLog("TEXTExporter.OnEndSave(END)");
	}

	@Override
	public void ProcessError() {
		File f = null;
		try {
			// Removes both the temporary and the final file so a failed save leaves neither;
			// delete failures are ignored.
			f = new File(mTempFilePath);
			if (f.exists()) {
				f.delete();
			}
			f = new File(mFilePath);
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception e) {
		}

		f = null;
	}

	@Override
	protected void OnBeginRow(int row) throws UnsupportedEncodingException, IOException 
	{

	}

	@Override
	protected void OnEndRow(int row) throws UnsupportedEncodingException, IOException 
	{

	}

	@Override
	protected void OnBeginCell(ExportCellInfo cell, int row) throws UnsupportedEncodingException, IOException 
	{
	}

	@Override
	protected void OnEndCell(ExportCellInfo cell, int row) throws UnsupportedEncodingException, IOException 
	{

	}

	@Override
	public int ReadFetch(DataTable table, int fetchCount, DataRow fetchRow) throws ServiceTimeOutException 
	{
		// Returns 1 to stop when canceled; every other outcome, including a null or filtered row,
		// returns 2.
		if (mCanceled) {
			return 1;
		}

		if (fetchRow == null) {
			return 2;
		}
		
		if (this.HasFilter && mCalculator.CheckRowFiltered(fetchRow, null,null))
		{
			return 2;
		}
		
		// The time limit and the shared cancel flag keyed by COMMAND_UNIQUE_KEY are checked only
		// when fetchCount is a multiple of 1000 (0, 1000, 2000...).
		if (fetchCount % 1000 == 0) {
			Document.IsExpiredServiceTime();
			if (CacheConfigManager.IsCanceled(Document.COMMAND_UNIQUE_KEY)) {
				Document.setErrorMessage("Canceled..");
				return 1;
			}
		}

		try {
			OlapField field;
			int cnt = this.mExportFiles.Count();
			String temp;
			for (int c = 0; c < cnt; c++) 
			{
				field = (OlapField) mExportFiles.get(c);
				if (c > 0) {
					Write(COL_DELIMETER);
				}
				
				// A null value writes nothing, leaving that cell empty between its delimiters.
				temp = fetchRow.getString(field.Key);
				
				//csv 발행 옵션 반영.
				if(CSV_EXPORT_OPTION==1) //trim 공백제거		
				{
					if(temp!=null)
					{
						temp = temp.trim();	
					}					
				}
				
				if(temp!=null)
				{
					if (this.ExportType == enExportType.CSV)
					{
						// Values holding a comma, line break or double quote are quoted with inner
						// quotes doubled: a"b,c becomes "a""b,c". TEXT output writes values
						// unchanged.
						if (temp.indexOf(",") >= 0 || temp.indexOf("\n") >= 0	|| temp.indexOf("\r") >= 0 || temp.indexOf("\"")>=0) 
						{
							// 콤마, 줄바꿈, 큰따옴표가 들어있는 경우는 큰따옴표(")로 묶어서 표시한다.
							Write("\"" + temp.replaceAll("\"", "\"\"") + "\"");
						} else {
							Write(temp);
						}	
					}
					else
					{
						Write(temp);
					}
				}
			}
			Write(ROW_DELIMETER);
		} catch (UnsupportedEncodingException e) {
			LogManager.WriteLog("TEXTExporter.ReadFetch", e);
		} catch (IOException e) {
			LogManager.WriteLog("TEXTExporter.ReadFetch", e);
		}

		return 2;
	}

	@Override
	public void ReadSchemaStart(DataTable table) 
	{

	}

	@Override
	public int ReadSchemaEnd(DataTable table) 
	{
		try {
			// The calculator and filter flag built here are what ReadFetch uses to drop filtered
			// rows.
			this.mCalculator = new CubeCalculator(Document);
			HasFilter = this.Document.getCheckHasFilter();
			mCalculator.ReadSchemaEnd(table);
			
			KeyValueCollection columns = table.getColumns();
			OlapField field;
			mExportFiles = new KeyValueCollection();
			
			KeyValueCollection cols = new KeyValueCollection();
			KeyValueCollection rows = new KeyValueCollection();
			KeyValueCollection datas = new KeyValueCollection();
			KeyValueCollection others = new KeyValueCollection();
			
			HierarchyGroupChild hChild = null;
			OlapField innerField = null;
			int len,i1,c,cnt;
			
			cnt = Document.Fields.Count();
			for (c = 0; c < cnt; c++) {
				field = (OlapField) Document.Fields.get(c);

				// Fields with CreateType 1, 2 or 4, or SummaryType 9, are never exported.
				if (field.CreateType == 1
						|| field.CreateType == 2
						|| field.CreateType == 4
						|| field.SummaryType == 9) {
					continue;
				}

				// For a CreateType 3 field, each hierarchy child found in both Document.Fields and
				// the table columns is bucketed by Area, ahead of the field itself.
				if (field.CreateType == 3) {
					if (field.HierarchyGroupInfo != null
							&& field.HierarchyGroupInfo.Childrens != null) {
						len = field.HierarchyGroupInfo.Childrens.size();
						for (i1 = 0; i1 < len; i1++) {
							hChild = field.HierarchyGroupInfo.Childrens
									.get(i1);
							if (Document.Fields.ContainsKey(hChild.FieldKey)) {
								innerField = (OlapField) this.Document.Fields
										.get(hChild.FieldKey);
								if (columns.ContainsKey(innerField.Key)) {
									switch (innerField.Area) {
									case 2:
										cols.Add(innerField);
										break;
									case 1:
										rows.Add(innerField);
										break;
									case 4:
										datas.Add(innerField);
										break;
									case 0:
									case 3:
										others.Add(innerField);
										break;
									default:
										break;
									}
								}
							}
						}
					}
				}
				
				// A field is bucketed only if the table has its key as a column: Area 1 to rows, 2
				// to cols, 4 to datas, 0 and 3 to others; other areas are dropped.
				if (columns.ContainsKey(field.Key)) {
					switch (field.Area) {
					case 2:
						cols.Add(field);
						break;
					case 1:
						rows.Add(field);
						break;
					case 4:
						datas.Add(field);
						break;
					case 0:
					case 3:
						others.Add(field);
						break;
					default:
						break;
					}
				}
			}
			
			
			// Output order is rows, cols, datas, others, keeping Document.Fields order within each
			// group.
			cnt = rows.Count();
			for (c = 0; c < cnt; c++) 
			{
				this.mExportFiles.Add(rows.get(c));
			}
			cnt = cols.Count();
			for (c = 0; c < cnt; c++) 
			{
				this.mExportFiles.Add(cols.get(c));
			}
			cnt = datas.Count();
			for (c = 0; c < cnt; c++) 
			{
				this.mExportFiles.Add(datas.get(c));
			}
			cnt = others.Count();
			for (c = 0; c < cnt; c++) 
			{
				this.mExportFiles.Add(others.get(c));
			}
			
			cnt = this.mExportFiles.Count();
			String temp;
			for (c = 0; c < cnt; c++) 
			{
				field = (OlapField) mExportFiles.get(c);
				
				if (c > 0) {
					Write(COL_DELIMETER);
				}
				
				// Appending "" turns a null Caption into the text "null".
				temp = field.Caption+"";
				
				//csv 발행 옵션 반영.
				if(CSV_EXPORT_OPTION==1) //trim 공백제거		
				{					
					if(temp!=null)
					{
						temp = temp.trim();	
					}					
				}
				
				// CSV captions get the same quoting as data values; TEXT output writes the caption
				// without the trim applied above.
				if (this.ExportType == enExportType.CSV)
				{
					if (temp.indexOf(",") >= 0 || temp.indexOf("\r") >= 0 || temp.indexOf("\n")>= 0 || temp.indexOf("\"")>=0) {
						// 콤마, 줄바꿈, 큰따옴표가 들어있는 경우는 큰따옴표(")로 묶어서 표시한다.
						Write("\"" + temp.replaceAll("\"", "\"\"") + "\"");
					} else {
						Write(temp);
					}
				}
				else
				{
					Write(field.Caption + "");
				}
				
			}
			Write(ROW_DELIMETER);
			
			cols = null;
			rows = null;
			datas = null;
			others = null;
			
		} catch (UnsupportedEncodingException e) {
			LogManager.WriteLog("TEXTExporter.ReadSchemaEnd", e);
		} catch (IOException e) {
			LogManager.WriteLog("TEXTExporter.ReadSchemaEnd", e);
		}

		// The header line is in place before the first fetch; write errors are only logged and 0
		// is still returned.
		return 0;
	}

	@Override
	public void ReadRowsEnd(DataTable table) 
	{

	}

	@Override
	public boolean ReadColumnFilter(DataColumn column, String compValue) 
	{
		return false;
	}

	@Override
	public boolean HasColumnFilter() 
	{
		return false;
	}

	@Override
	public String getCancelKey() 
	{
		return Document.COMMAND_UNIQUE_KEY;
	}

	/**
	 * The flag makes the next ReadFetch call return 1.
	 */
	public void Cancel() 
	{
		mCanceled = true;
	}

}
