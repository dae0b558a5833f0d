/*
 * Holds an in-memory table of DataColumn definitions and DataRow records and fills it from one of
 * three sources. The ResultSet constructor builds the columns and FetchRows then pulls the rows
 * and closes the result set. WriteToBinaryFile writes a schema file plus a fixed-width ".bin" row
 * file, and ReadFromBinaryFile reads them back. ReadFromBuffer parses a delimited text stream.
 * Each loader reports to an IReadableFetchRow: schema start and end, then every row through
 * ReadFetch, whose result 1 stops reading and, in most loops, 2 leaves the row out. mColumns,
 * mRows and the running index mReadedRow are shared by all loaders, and each load replaces or
 * resets them.
 */
package com.gallarel.olap.data;

import com.gallarel.olap.cache.CacheConfigManager;
import com.gallarel.olap.cache.DataTableBinaryReaderThread;
import com.gallarel.olap.collection.IndexCollection;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.data.io.StreamHelper;
import com.gallarel.olap.exception.warning.RecodeLimitException;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;
import com.gallarel.olap.model.JsonWriter;
import com.gallarel.olap.service.ServiceVariables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * A table whose columns live in mColumns, in add order and keyed by name, and whose rows live in
 * mRows. Column position c is also the cell position c inside every DataRow, so columns must not
 * be reordered once rows exist.
 */
@SuppressWarnings("unchecked")
public class DataTable extends KeyValueItem {

	/**
	 * Markers of the text stream format. TAB separates column definitions in the schema line. COL
	 * separates a name from its type code, and one cell from the next. ROW ends a row, EOF_SCHEMA
	 * ends the schema, EOF_DOCUMENT ends the data, and NULL_VALUE stands for a null cell. A line
	 * starting with ERROR_DELIMETER carries an error message. EOF_SCHEMA is also the end-of-schema
	 * marker in the binary schema file.
	 */
	private static final String TAB_DELIMETER = "<@t@>";
	private static final String ERROR_DELIMETER = "<@e@>";
	private static final String ROW_DELIMETER = "<@r@>";
	private static final String COL_DELIMETER = "<@c@>";
	private static final String EOF_SCHEMA = "<@end of schema@>";
	private static final String EOF_DOCUMENT = "<@eof@>";
	private static final String NULL_VALUE = "<@null@>";

	private static final int COL_DELIMETER_LEN = 5;

	/**
	 * Written as the first int of the schema file; ReadFromBinaryFile refuses any file whose first
	 * int is below 4.
	 */
	private static final int VERSION_NO = 4;

	/**
	 * Values of SourceType: the name constructor sets NONE, the ResultSet constructor RESULT_SET,
	 * ReadFromBinaryFile BINARY_FILE and ReadFromBuffer WEB_REQUEST.
	 */
	public static final int SOURCE_NONE = 0;
	public static final int SOURCE_RESULT_SET = 1;
	public static final int SOURCE_BINARY_FILE = 2;
	public static final int SOURCE_WEB_REQUEST = 3;

	/**
	 * Zero or below means no limit. Otherwise the text readers throw RecodeLimitException as soon
	 * as the kept rows exceed it; with 100 the throw comes when row 101 has just been added.
	 */
	public int LIMIT_ROWS_COUNT = 0;

	public int SourceType;
	/**
	 * Set from the first int of the schema file by ReadFromBinaryFile and carried over by
	 * CopySchema.
	 */
	public int Version;

	private KeyValueCollection mColumns;
	/**
	 * Set by the ResultSet constructor, read row by row in FetchRows and closed by close() once
	 * the fetch ends, after which FetchRows takes its replay branch.
	 */
	private ResultSet mResultSet;
	private Connection mDBConnection;
	private PreparedStatement mStatement;
	private DataRowCollection mRows;

	/**
	 * Same as the named constructor with an empty name.
	 */
	public DataTable() throws DataException {		
		this("");
	}

	/**
	 * The name is passed to KeyValueItem as both of its arguments; the table starts with no
	 * columns and no rows.
	 */
	public DataTable(String tableName) throws DataException {
		super(tableName, tableName);
		mColumns = new KeyValueCollection();
		mRows = new DataRowCollection();
		SourceType = SOURCE_NONE;
	}

	/**
	 * Only the columns are built here, from the result set metadata; no row is read until
	 * FetchRows runs. The ResultSet is kept open for that later fetch.
	 */
	public DataTable(String tableName, ResultSet rs) throws DataException {
		super(tableName, tableName);

		try {

			SourceType = SOURCE_RESULT_SET;
			mColumns = new KeyValueCollection();
			mRows = new DataRowCollection();
			mResultSet = rs;
			ResultSetMetaData rsmd = mResultSet.getMetaData();
			DataColumn column;
			int colCount = rsmd.getColumnCount();
			for (int idx = 0; idx < colCount; idx++) {
				// JDBC column numbers start at 1, so position idx maps to idx + 1. Labels are
				// upper-cased, so getColumn and HasColumn need upper-case names for these tables.
				String colName = rsmd.getColumnLabel(idx + 1);
				column = AddColumn(colName.toUpperCase(), rsmd.getColumnType(idx + 1));
				// Every numeric JDBC type gets ColumnType 4, which WriteToBinaryFile stores as a
				// flag byte plus a four-byte int.
				if (column.IsNumericType()) {
					column.ColumnType = 4;
				}
			}
			rsmd = null;			
			LogManager.WriteLog("DataTable.Execute(END)");

		} catch (SQLException ex) {
			// On any failure the result set is closed before the error is wrapped, so a half-built
			// table does not keep it open.
			close();
			LogManager.WriteLog("DataTable.Execute(Exception)", ex);
			throw new DataException("DataBase Exeucte Error", ex);
		} catch (Exception ex) {
			close();
			LogManager.WriteLog("DataTable.Execute(Exception)", ex);
			throw new DataException("DataBase Exeucte Error(#2)", ex);
		} finally {

		}
	}

	@Override
	public void Dispose() {
		// Releases the columns, every row and the JDBC resources; every exception is swallowed, so
		// Dispose never throws.
		try {
			if (mColumns != null) {
				mColumns.Dispose();
				mColumns = null;
			}
			if (mRows != null) {
				for (DataRow drRow : mRows) {
					drRow.Dispose();
				}
				mRows.clear();
				mColumns = null;
			}
			// After this, date and time columns cannot be formatted by getRecordValue, so the
			// table must not be fetched again.
			dateFormat = null;
			close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Each resource is closed in its own try block, so a failure on the result set still lets the
	 * statement and connection close, and each field is nulled only after its own close succeeds.
	 */
	private void close() {
		try {
			try {
				if (mResultSet != null) {
					mResultSet.close();
					mResultSet = null;
				}
			} catch (Exception e) {
			}

			try {
				if (mStatement != null) {
					mStatement.close();
					mStatement = null;
				}
			} catch (Exception e) {
			}

			try {
				if (mDBConnection != null) {
					mDBConnection.close();
					mDBConnection = null;
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds an empty table with the same column names, types and order and the same Version, but
	 * no rows. The source column's IndexList count is passed as the index size, or 0 when it has
	 * no list. The lock on mColumns keeps the columns from being read while another thread that
	 * also locks it changes them.
	 */
	public DataTable CopySchema() throws DataException {
		DataTable table = new DataTable(Key);
		DataColumn col;
		int len;

		synchronized (mColumns) {
			len = mColumns.Count();
			for (int i = 0; i < len; i++) {
				col = (DataColumn) mColumns.get(i);
				if (col.IndexList != null && col.IndexList.Count() > 0)
					table.AddColumn(col.Key, col.ColumnType, col.IndexList.Count());
				else
					table.AddColumn(col.Key, col.ColumnType, 0);
			}
		}
		table.Version = this.Version;

		return table;
	}

	/**
	 * Running row index shared by the loaders; each one resets it, mostly to -1, so that the first
	 * row read gets index 0.
	 */
	private int mReadedRow = 0;

	/**
	 * Path of the ".bin" row file. ReadFromBinaryFile sets it before its existence checks, and
	 * ReadRowsFromBinaryFile and the reader threads open it.
	 */
	private String mDataFileName;

	public String getDataFileName() {
		return mDataFileName;
	}

	/**
	 * Turns DATE, TIME and TIMESTAMP values into text in getRecordValue. One instance is shared by
	 * all calls on this table, and SimpleDateFormat is not thread-safe.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The new column's ordinal is the current count, so columns are numbered 0, 1, 2 in add order;
	 * the third column added gets 2.
	 */
	public DataColumn AddColumn(String colName, int colType) {
		DataColumn col = new DataColumn(colName, colType, mColumns.Count());
		mColumns.Add(col);
		return col;
	}

	public DataColumn AddColumn(String colName, int colType, int indexSize) {
		DataColumn col = new DataColumn(colName, colType, mColumns.Count(),
				indexSize);
		mColumns.Add(col);
		return col;
	}

	/**
	 * Replaces the collection without disposing the old columns, so any row still held keeps cells
	 * for the old layout.
	 */
	public void ClearColumns() {
		mColumns = new KeyValueCollection();
	}

	/**
	 * Replaces the collection without disposing the old rows; ReadFromBinaryFile uses this on the
	 * per-thread tables after taking their rows.
	 */
	public void ClearRows() {
		mRows = new DataRowCollection();
	}

	/**
	 * The row's index is the size before the add, which matches its position only while no row has
	 * been removed.
	 */
	public DataRow AppendRow() {
		DataRow drRow = new DataRow(this, mRows.size());
		mRows.add(drRow);
		return drRow;
	}

	/**
	 * The caller picks the row index, and it need not match the row's position in mRows.
	 */
	public DataRow AppendRow(int idx) {
		DataRow drRow = new DataRow(this, idx);
		mRows.add(drRow);
		return drRow;
	}

	public DataRow getRow(int idx) {
		return mRows.get(idx);
	}

	/**
	 * Returns null when the slot holds a null row; otherwise the row looks up the cell by column
	 * name.
	 */
	public Object getData(int row, String columnName) {
		DataRow drRow = mRows.get(row);
		if (drRow != null) {
			return drRow.getObject(columnName);
		} else {
			return null;
		}
	}


	public void RemoveRow(int idx) {
		mRows.remove(idx);
	}

	public int getRecordCount() {
		return mRows.size();
	}

	public DataRowCollection getRows() {
		return mRows;
	}

	/**
	 * Returns -1 instead of 0 after Dispose has dropped the columns, so callers can tell a
	 * disposed table from an empty one.
	 */
	public int getColumnCount() {
		if (mColumns == null)
			return -1;
		return mColumns.Count();
	}

	public KeyValueCollection getColumns() {
		return mColumns;
	}

	public DataColumn getColumn(int idx) {
		return (DataColumn) mColumns.get(idx);
	}

	public DataColumn getColumn(String colName) {
		KeyValueItem item = mColumns.get(colName);
		if (item == null) {
			return null;
		} else {
			return (DataColumn) item;
		}
	}

	public boolean HasColumn(String colName) {
		if (mColumns == null)
			return false;
		// Returns false rather than failing once Dispose has dropped the columns.
		return mColumns.ContainsKey(colName);
	}

	// ////////////////////////////////////////////////////
	// Fetch
	// ///////////////////////////////////////////////////
	public void FetchRows(IReadableFetchRow reader) throws DataException,
			IOException {
		// Runs in one of two modes. With an open result set it reads every remaining row, turns
		// each cell into a DataRow value and passes the row to reader. Without one it replays the
		// rows already in mRows through reader, which does nothing when reader is null. Every
		// failure comes out as a DataException "Fetch Rows fail", whose cause may itself be a
		// DataException from the inner catch.
		try {
			DataRow newRow;
			Object colValue;
			DataColumn col;
			int colCount;
			int c;

			// Starting at -1 makes the first fetched row index 0.
			mReadedRow = -1;
			if (mResultSet != null) {
				try {
					LogManager.WriteLog("DataTable.FetchRows(START)",
							"RESULT SET READ");
					colCount = mColumns.Count();
					while (mResultSet.next()) {
						mReadedRow++;

						newRow = new DataRow(this, mReadedRow);
						for (c = 0; c < colCount; c++) {
							col = (DataColumn) mColumns.get(c);
							// getRecordValue takes the 1-based JDBC column number; the column's
							// MetaDataType picks which getter it uses.
							colValue = getRecordValue(col.MetaDataType, c + 1);
							// A null, whether a SQL NULL or a failed read, marks the column
							// HasNullText, and WriteToBinaryFile saves that flag in the schema.
							if (colValue == null) {
								newRow.setNullData(c);
								col.HasNullText = true;
							} else {
								// Numeric columns store the converted number; every other type is
								// stored as its string form, so booleans and other objects become
								// text.
								if (col.IsNumericType()) {
									newRow.setData(c,
											DataRowValue
													.getNumberDataRowValue(colValue));
								} else {
									newRow.AddString(c, "" + colValue);
								}
							}
						}
						newRow.setLoaded(true);

						if (reader != null) {
							// A result of 1 stops before the row is kept, 2 drops this row, and
							// any other value keeps it.
							int fetch = reader.ReadFetch(this, mReadedRow, newRow);
							if (fetch == 1)
								break;
							if (fetch != 2) {
								mRows.add(newRow);
							}
						} else {
							mRows.add(newRow);
						}
						// The check runs at rows 0, 50000, 100000 and so on. A cancel returns at
						// once without calling ReadRowsEnd, but the finally block still closes the
						// result set.
						if ((mReadedRow % 50000) == 0) {
							if (reader != null && CacheConfigManager.IsCanceled(reader.getCancelKey())) {								
								return;
							}

							LogManager.Debug("DataTable.FetchRows(DBMS)="
									+ mReadedRow);

						}
					}
					LogManager.WriteLog("DataTable.FetchRows(END)",
							"RESULT SET READ:" + mRows.size());
					if (reader != null) {
						reader.ReadRowsEnd(this);
					}
				} catch (SQLException e) {
					throw new DataException("SQLException "
							+ e.getMessage(), e);
				} catch (Exception e) {
					throw new DataException("Exception "
							+ e.getMessage(), e);
				} finally {
					close();
				}
			} else {
				LogManager.WriteLog("DataTable.FetchRows(START)",
						"FILE READ Rows=" + mRows.size());
				// The replay counts only the rows that reader did not skip. With rows A, B and C
				// where B returns 2, A is passed as 0, B as 1 and C again as 1.
				mReadedRow = 0;
				for (DataRow drRow : mRows) {
					if (reader != null) {
						int fetch = reader.ReadFetch(this, mReadedRow, drRow);
						if (fetch == 1)
							break;
						if (fetch == 2)
							continue;
						if ((mReadedRow % 50000) == 0) {
							if (CacheConfigManager.IsCanceled(reader.getCancelKey())) {
								return;
							}
							LogManager.Debug("DataTable.FetchRows(THREAD FETCH ROWS)="
									+ mReadedRow);
						}
					}
					mReadedRow++;
				}

				LogManager.WriteLog("DataTable.FetchRows(END)",
						"FILE READ Rows=" + mRows.size());
			}			
		} catch (Exception e) {
			throw new DataException("Fetch Rows fail", e);
		} finally {
		}
	}

	/**
	 * Reads a column value of the current result set row by its JDBC type;
	 * returns null when the value cannot be read.
	 */
	private Object getRecordValue(int dataType, int columnId) {
		Object value = null;
		try {
			// The numeric types, including the codes 101 and 100, come back as whatever object the
			// driver returns, and FetchRows converts them with DataRowValue.
			switch (dataType) {
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.BIGINT:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.REAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.DOUBLE:
			case 101:// types.BINARY_DOUBLE
			case 100:// types.BINARY_FLOAT
				value = mResultSet.getObject(columnId);
				break;
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
				value = mResultSet.getString(columnId);
				break;
			case java.sql.Types.DATE:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
				// Date and time values become text such as "yyyy-MM-dd HH:mm:ss". A SQL NULL
				// timestamp makes format throw, and the catch below turns that into null.
				value = dateFormat.format(mResultSet.getTimestamp(columnId));
				break;
			case java.sql.Types.BOOLEAN:
				value = mResultSet.getObject(columnId);
				break;
			// The CLOB is copied through its character stream in 1024-character chunks. A null
			// stream leaves the value null, and a SQL NULL CLOB fails on getCharacterStream and
			// ends as null through the catch.
			case java.sql.Types.CLOB:
				StringBuffer sb = null;
				Clob clob = null;
				Reader reader = null;
				int length = 0;
				char[] temp = new char[1024];
				try {
					sb = new StringBuffer();
					clob = mResultSet.getClob(columnId);
					reader = clob.getCharacterStream();
					if (reader != null) {
						while ((length = reader.read(temp)) > 0) {
							sb.append(temp, 0, length);
						}
						value = sb.toString();
					}
					sb = null;
				} finally {
					if (reader != null)
						reader.close();
					if (clob != null)
						clob = null;
					reader = null;
				}
				break;
			default:
				value = mResultSet.getObject(columnId);
				break;
			}
		} catch (SQLException e) {
			// Every read failure returns null, so FetchRows stores it as a null cell exactly like
			// a SQL NULL.
			value = null;
		} catch (IOException e) {
			value = null;
		} catch (Exception e) {
			value = null;
		} finally {
		}
		return value;
	}

	public boolean HasPrimaryKeyColumn() {
		// True as soon as any column has KeyType 3, and false for a table with no columns.
		Iterator<KeyValueItem> col = mColumns.getIterator();
		while (col.hasNext()) {
			DataColumn column = (DataColumn) col.next();
			if (column.KeyType == 3) {
				return true;
			}
		}
		return false;
	}

	// ////////////////////////////////////////////////////
	// write Data
	// ///////////////////////////////////////////////////

	public void WriteToBinaryFile(String fileName) throws DataException {
		// Writes two files. fileName holds the schema: an int version, then for each column its
		// name, a type byte, a null-flag byte and an int count followed by that many index
		// strings, then the EOF_SCHEMA marker and an int row count. fileName + ".bin" holds one
		// fixed-width record per row. Any exception is logged and not rethrown, so the method
		// returns normally even when a file was left incomplete.
		FileChannel channel = null;
		ByteBuffer byteBuffer = null;
		RandomAccessFile file = null;

		try {
			LogManager.WriteLog("DataTable.WriteToBinaryFile(START)", fileName);

			FileSystemHelper.CreateFolder(fileName, true);

			// The old schema file is removed before "rw" opens it, so a shorter new file leaves no
			// bytes from the old one at its end.
			FileSystemHelper.RemoveFile(fileName);

			file = new RandomAccessFile(fileName, "rw");
			channel = file.getChannel();
			byteBuffer = ByteBuffer.allocateDirect(1024);

			StreamHelper.writeBuffer(channel, byteBuffer, VERSION_NO);

			DataColumn col;
			int intNull = 0;
			double dblNull = 0;

			int len = getColumnCount();
			for (int c = 0; c < len; c++) {
				col = getColumn(c);
				StreamHelper.writeBufferTextLimitByte(channel, byteBuffer,
						col.Key);
				StreamHelper.writeBuffer(channel, byteBuffer,
						(byte) col.ColumnType);
				if (col.HasNullText) {
					StreamHelper.writeBuffer(channel, byteBuffer, (byte) 1);
				} else {
					StreamHelper.writeBuffer(channel, byteBuffer, (byte) 0);
				}
				// Only non-numeric columns with an IndexList write their strings, in list order.
				// The reader re-adds them with AppendKeyString at positions 0, 1, 2 in that same
				// order.
				if (!col.IsNumericType() && col.IndexList != null) {
					StreamHelper.writeBuffer(channel, byteBuffer,
							col.IndexList.Count());
					int idxLen = col.IndexList.Count();
					for (int idx = 0; idx < idxLen; idx++) {
						StreamHelper.writeBuffer(channel, byteBuffer,
								col.IndexList.getString(idx));
					}
				} else {
					// Numeric columns, and text columns without a list, write a count of 0, so the
					// reader adds no index strings for them.
					StreamHelper.writeBuffer(channel, byteBuffer, 0);
				}
			}
			StreamHelper.writeBufferTextLimitByte(channel, byteBuffer,
					EOF_SCHEMA);
			// The row count comes right after the marker; the reader takes it as the next int once
			// it has seen EOF_SCHEMA.
			StreamHelper.writeBuffer(channel, byteBuffer, mRows.size());
			StreamHelper.writeBufferCommit(channel, byteBuffer);
			if (channel != null) {
				channel.close();
				channel = null;
			}
			if (file != null) {
				file.close();
			}
			// ///////////////////////////////////////////////
			FileSystemHelper.RemoveFile(fileName + ".bin");

			file = new RandomAccessFile(fileName + ".bin", "rw");
			channel = file.getChannel();
			byteBuffer = ByteBuffer.allocateDirect(1024);

			int len1 = getColumnCount();
			// Every record has the same width. A row of an int, a double and a text column takes 5
			// + 9 + 4 = 18 bytes, the same rowSize that ReadFromBinaryFile adds up.
			for (DataRow row : mRows) {
				for (int c = 0; c < len1; c++) {
					col = getColumn(c);
					switch (col.ColumnType) {
					case 4:
						// A null cell still writes a zero after its 0 flag byte, so record width
						// never depends on nulls and a row's start can be computed.
						if (row.getIsNull(c)) {
							StreamHelper.writeBuffer(channel, byteBuffer,
									(byte) 0);
							StreamHelper.writeBuffer(channel, byteBuffer,
									intNull);
						} else {
							StreamHelper.writeBuffer(channel, byteBuffer,
									(byte) 1);
							StreamHelper.writeBuffer(channel, byteBuffer,
									row.getInteger(c));
						}
						break;
					case 8:
						if (row.getIsNull(c)) {
							StreamHelper.writeBuffer(channel, byteBuffer,
									(byte) 0);
							StreamHelper.writeBuffer(channel, byteBuffer,
									dblNull);
						} else {
							StreamHelper.writeBuffer(channel, byteBuffer,
									(byte) 1);
							StreamHelper.writeBuffer(channel, byteBuffer,
									row.getDouble(c));
						}
						break;
					// Any type other than 4 and 8 stores only the row's string index as an int,
					// with no null flag.
					default:
						StreamHelper.writeBuffer(channel, byteBuffer,
								row.getIndex(c));
						break;
					}
				}
			}
			StreamHelper.writeBufferCommit(channel, byteBuffer);
			if (channel != null) {
				channel.close();
				channel = null;
			}
			if (file != null) {
				file.close();
				file = null;
			}
			byteBuffer = null;
			LogManager.WriteLog("DataTable.WriteToBinaryFile(END)", fileName);
		} catch (Exception ex) {
			LogManager.WriteLog("DataTable.WriteToBinaryFile()", ex);
		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (Exception ex) {
				}
				channel = null;
			}
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
				}
				file = null;
			}
			byteBuffer = null;
		}
	}

	// ////////////////////////////////////////////////////
	// read Data
	// ///////////////////////////////////////////////////
	public int ReadFromBinaryFile(String fileName, IReadableFetchRow fetcher)
			throws DataException {
		// Loads the schema file and then the rows of fileName + ".bin". It returns the row count
		// from the header, or -1 for a missing file, a version below 4, a failed reader thread, a
		// cancel or any exception. The returned count is the header count even when fetcher
		// stopped early or skipped rows. With a fetcher the calls run ReadSchemaStart,
		// ReadColumnFilter for each index string, ReadSchemaEnd, then ReadFetch for each row;
		// ReadRowsEnd is called only on the threaded path.
		FileChannel channel = null;
		ByteBuffer buffer = null;
		FileInputStream file = null;
		DataColumn col;
		Date dtStart = new Date();
		int recordCount = 0;
		DataTable table = null;
		DataRow row = null;
		Iterator<DataRow> rows = null;
		int rowSize = 0;

		try {
			SourceType = SOURCE_BINARY_FILE;

			LogManager.Debug("DataTable.ReadFromBinaryFile(START)", fileName);
			mReadedRow = 0;
			mRows = new DataRowCollection(100000);
			mColumns = new KeyValueCollection();
			// Set before the existence checks because ReadRowsFromBinaryFile and the reader
			// threads read this field rather than a parameter.
			mDataFileName = fileName + ".bin";

			File f = new File(fileName);
			if (!f.exists()) {
				LogManager.WriteLog("DataTable.ReadFromBinaryFile(FILE NOT FOUND)", fileName);
				return -1;
			}

			f = new File(mDataFileName);
			if (!f.exists()) {
				LogManager.WriteLog("DataTable.ReadFromBinaryFile(FILE NOT FOUND)", mDataFileName);
				return -1;
			}

			LogManager.WriteLog("DataTable.ReadFromBinaryFile(READ INDEX START)");

			file = new FileInputStream(fileName);
			channel = file.getChannel();
			long len1 = channel.size();

			boolean readSchemaEnd = false;
			// java byteOder : Big endian
			int type = 0;
			int idxCount = 0;
			int idxOfArray = 0;
			byte byteVal = 0;
			String name = null;
			String text = "";

			// The whole schema file is read into one heap buffer sized to the file, and the (int)
			// cast bounds that size.
			buffer = ByteBuffer.allocate((int) channel.size());
			channel.read(buffer);
			buffer.position(0);

			Version = buffer.getInt();
			if (Version < 4) {
				LogManager.WriteLog("UnSupport Data file Version : Version=" + Version);
				return -1;
			}
			if (fetcher != null) {
				fetcher.ReadSchemaStart(this);
			}
			// Each pass reads one column entry: name, type byte, null-flag byte, int index count,
			// then the index strings. The marker sets readSchemaEnd, and the next pass reads the
			// row count and leaves the loop.
			while (buffer.position() < len1) {
				if (readSchemaEnd) {
					recordCount = buffer.getInt();
					break;
				}
				name = StreamHelper.ReadLimitString(buffer);
				if (EOF_SCHEMA.equals(name)) {
					readSchemaEnd = true;
					continue;
				}

				type = buffer.get();
				byteVal = buffer.get();
				idxCount = buffer.getInt();

				col = AddColumn(name, type, idxCount);
				if (byteVal == 1) {
					col.HasNullText = true;
				} else {
					col.HasNullText = false;
				}
				// rowSize adds each column's record width: 5 for type 4, 9 for type 8 and 4
				// otherwise. Two text columns and one type 8 column give 4 + 4 + 9 = 17.
				switch (col.ColumnType) {
				case 4:
					rowSize += 5;
					break;
				case 8:
					rowSize += 9;
					break;
				default:
					rowSize += 4;
					break;
				}

				// The filter for the first string, position 0, is asked with an empty text instead
				// of that string. Every later string is asked with its own text, and without a
				// fetcher false is passed.
				if (idxCount > 0) {
					col.IndexList = new IndexCollection(false, idxCount);
					idxOfArray = 0;
					while (idxCount > 0) {
						text = StreamHelper.ReadString(buffer);
						if (fetcher != null) {
							if (idxOfArray == 0) {
								col.AppendKeyString(idxOfArray, text, fetcher.ReadColumnFilter(col, ""));
							} else {
								col.AppendKeyString(idxOfArray, text, fetcher.ReadColumnFilter(col, text));
							}
						} else {
							col.AppendKeyString(idxOfArray, text, false); //noIndexing
						}

						idxOfArray++;
						idxCount--;
					}
				}
			}

			if (buffer != null) {
				buffer.clear();
				buffer = null;
			}
			if (channel != null) {
				channel.close();
				channel = null;
			}
			if (file != null) {
				file.close();
				file = null;
			}
			LogManager.WriteLog("DataTable.ReadFromBinaryFile(READ INDEX COMPLETED VERSION:"
					+ Version + ") rows=" + recordCount);

			if (fetcher != null) {
				// A result of 5 ends the load with the schema only: mRows stays empty, but the
				// header row count is still returned.
				if (fetcher.ReadSchemaEnd(this) == 5) {
					LogManager.WriteLog("DataTable.ReadFromBinaryFile(ReadSchemaEnd=Complete)");
					return recordCount;
				}
			}

			// Above 10000 rows the file is split into four contiguous ranges, and the last one
			// takes the remainder. With 10003 rows each range is 2500 rows long: 0 to 2500, 2500
			// to 5000, 5000 to 7500 and 7500 to 10003.
			if (recordCount > 10000) {
				int cntOfThread = 4;
				int readRowsOfThread = recordCount / cntOfThread;
				int start = 0;
				int end = 0;
				LogManager.Debug("DataTable.ReadFromBinaryFile(READ ROWS THREADS START) rows="+ recordCount);
				DataSet ds = new DataSet();
				Vector<DataTableBinaryReaderThread> threadList = new Vector<DataTableBinaryReaderThread>();
				DataTableBinaryReaderThread thread;
				for (int i = 0; i < cntOfThread; i++) {
					start = i * readRowsOfThread;
					end = 0;
					if (i == cntOfThread - 1) {
						end = recordCount;
					} else {
						end = (i + 1) * readRowsOfThread;
					}					
					thread = new DataTableBinaryReaderThread(ds, this, mDataFileName, start, end, rowSize);
					threadList.addElement(thread);
					thread.setPriority(Thread.MAX_PRIORITY);
					thread.start();
				}

				// All threads are joined before any error flag is read, so a failure in one thread
				// is seen only after all of them finish, and it makes the whole load return -1.
				for (DataTableBinaryReaderThread t : threadList) {
					t.join();
				}

				boolean hasError = false;
				for (DataTableBinaryReaderThread t : threadList) {
					if (t.getHasError()) {
						hasError = true;
						break;
					}
				}
				threadList.clear();
				threadList = null;

				if (hasError) {
					return -1;
				}

				LogManager.Debug("DataTable.ReadFromBinaryFile(READ ROWS THREAD COMPLETED)");
				mReadedRow = 0;
				// Rows are gathered from the tables of ds in table order and moved into this
				// table; setDataTable points each one back at this table.
				mRows = new DataRowCollection(recordCount + 1);

				int max = ds.getTableCount();
				fetchTables:
				for (int i = 0; i < max; i++) {
					table = ds.getTable(i);
					if (fetcher != null) {
						rows = table.getRows().iterator();
						
						while (rows.hasNext()) {
							row = rows.next();
							row.setDataTable(this); // set new table
							// A result of 1 leaves every table through the label. A result of 2
							// drops the row without advancing mReadedRow. The cancel check runs
							// after the increment, so it first fires at 50000 rather than at 0.
							int fetch = fetcher.ReadFetch(this, mReadedRow, row);
							if (fetch == 1)
								break fetchTables;
							if (fetch == 2)
								continue;
							mRows.addElement(row);
							mReadedRow++;
							if ((mReadedRow % 50000) == 0) {
								if (CacheConfigManager.IsCanceled(fetcher.getCancelKey())) {
									return -1;
								}
								LogManager.Debug(
										"DataTable.ReadRowsFromBinaryFile(FETCH ROWS)="
												+ mReadedRow);
							}
						}
					} else {
						rows = table.getRows().iterator();
						while (rows.hasNext()) {
							row = rows.next();
							row.setDataTable(this); // set new table
							mRows.addElement(row);
							mReadedRow++;
						}
					}
					// The staging table drops its collections so that it no longer holds the rows
					// now owned by this table.
					table.ClearColumns();
					table.ClearRows();
					table = null;
				}
				
				ds.ClearTables();
				ds = null;
				if (fetcher != null){
					fetcher.ReadRowsEnd(this);
				}
				LogManager.Debug("DataTable.ReadFromBinaryFile(ROWS FETCH COMPLETED) rows="+ mRows.size());
			} else {
				// Up to 10000 rows are read on this thread, and every row is loaded into mRows
				// before the fetcher sees any. A result of 2 has no effect here, and 1 only ends
				// the callback loop. The cancel check runs at index 0 as well, because the index
				// is advanced before it.
				if (!ReadRowsFromBinaryFile(rowSize, recordCount)) {
					return -1;
				}
				if (fetcher != null) {
					mReadedRow = -1;
					rows = mRows.iterator();
					while (rows.hasNext()) {
						row = rows.next();
						mReadedRow++;
						int fetch = fetcher.ReadFetch(this, mReadedRow, row);
						if (fetch == 1)
							break;
						if ((mReadedRow % 50000) == 0) {
							if (CacheConfigManager.IsCanceled(
									fetcher.getCancelKey())) {
								return -1;
							}
							LogManager.Debug(
									"DataTable.ReadRowsFromBinaryFile(FETCH ROWS)="
											+ mReadedRow);
						}
					}
				}
			}
			col = null;
			dtStart = null;
			table = null;
			row = null;
			rows = null;

			return recordCount;
		} catch (Exception ex) {
			LogManager.WriteLog("DataTable.ReadFromBinaryFile()", ex);
			return -1;
		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (Exception ex) {
				}
				channel = null;
			}
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
				}
				file = null;
			}
			if (buffer != null) {
				buffer.clear();
				buffer = null;
			}

			// Runs on every exit, including the early returns, and logs the elapsed time with the
			// final row count.
			LogManager.WriteTimeLog(dtStart, "DataTable.LoadFromFile:"
					+ Utility.ToFormatString(mRows.size(), "{0:N0}"));
		}
	}

	/*
	 * Data File From Binary...
	 */
	public boolean ReadRowsFromBinaryFile(int rowSize, int recordCount) throws DataException {
		// Memory-maps the whole ".bin" file read-only and decodes recordCount records one after
		// another from offset 0. The columns and mDataFileName must already have been set by
		// ReadFromBinaryFile. Rows are numbered from 0, and on any exception the error is logged
		// and false is returned with mRows holding whatever was read.
		FileChannel channel = null;
		MappedByteBuffer buffer = null;
		RandomAccessFile file = null;

		try {
			
			LogManager.WriteLog("DataTable.ReadRowsFromBinaryFile(START)");
			file = new RandomAccessFile(mDataFileName, "r");
			channel = file.getChannel();
			long len = channel.size();
			buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, len);
			// load asks the operating system to bring the mapped file into memory before the
			// sequential decode.
			buffer.load();

			mRows = new DataRowCollection(recordCount);
			int cnt = getColumnCount();
			// A plain array of the columns keeps the per-row loop from looking each column up in
			// the collection.
			DataColumn[] columns = new DataColumn[cnt];
			int i = 0;
			for (i = 0; i < cnt; i++) {
				columns[i] = getColumn(i);
			}

			mReadedRow = -1;
			for (i = 0; i < recordCount; i++) {
				DataRow drRow = new DataRow(this, mReadedRow + 1);
				if (readRowsFromBinaryFile(drRow, columns, buffer, false)) {
					mRows.addElement(drRow);
					mReadedRow++;
				}
			}
			buffer.clear();
			buffer = null;
			channel.close();
			channel = null;
			file.close();
			file = null;

			LogManager.WriteLog("DataTable.ReadRowsFromBinaryFile(END)", "Rows=" + (mReadedRow + 1));

			return true;

		} catch (Exception ex) {
			LogManager.WriteLog("DataTable.ReadRowsFromBinaryFile(Exception)", ex);
			return false;
		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (Exception ex) {
				}
				channel = null;
			}
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
				}
				file = null;
			}
		}
	}

	public boolean readRowsFromBinaryFile(DataRow drRow, DataColumn[] columns,
			MappedByteBuffer buffer, boolean movePosition) {
		// Decodes one record into drRow from the buffer's current position and advances the
		// position by the record's width. A row already loaded returns at once without moving the
		// buffer. With movePosition the buffer first jumps to drRow.getPosition(), which is read
		// as a byte offset cast to int.
		if (drRow.getLoaded()) {
			return true;
		}
		boolean result = true;
		if (movePosition) {
			long rowPos = drRow.getPosition();
			((java.nio.Buffer) buffer).position((int) rowPos);
		}
		DataColumn col;
		int intKey;
		int cnt = columns.length;
		for (int i = 0; i < cnt; i++) {
			col = columns[i];
			switch (col.ColumnType) {
			case 4:
				// Flag byte 1 means a value follows. Otherwise the zero placeholder is still read,
				// so the next column starts at the right byte.
				if (buffer.get() == 1) {
					drRow.setData(i, buffer.getInt());
				} else {
					buffer.getInt();
					drRow.setNullData(i);
				}
				break;
			case 8:
				if (buffer.get() == 1) {
					drRow.setData(i, buffer.getDouble());
				} else {
					buffer.getDouble();
					drRow.setNullData(i);
				}
				break;
			default:
				// Text columns hold only an int key into the column's index strings.
				intKey = buffer.getInt();
				drRow.setStringIndex(i, intKey);
				break;
			}
		}
		drRow.setLoaded(true);
		return result;
	}

	// ////////////////////////////////////////////////////
	// read Text
	// ///////////////////////////////////////////////////
	
	public String ReadFromBuffer(BufferedReader reader, int webRequestType, IReadableFetchRow fetcher) throws RecodeLimitException, ServiceTimeOutException {
		// Type 1 is parsed by readFromIBIG and every other value by readFromStudioMAF. Both return
		// an empty string on success and otherwise an error or status message.
		SourceType = SOURCE_WEB_REQUEST;
		if (webRequestType == 1) {
			return readFromIBIG(reader, fetcher);
		} else {// TEXT_OF_STUDIO_MAF
			return readFromStudioMAF(reader, fetcher);
		}
	}

	/**
	 * Parses a text stream whose first line must carry the whole schema, ended by EOF_SCHEMA; that
	 * line leaves the schema phase whether or not it ends with the marker. Later lines are
	 * gathered into strBuff, joined with line breaks, until a line ends with ROW_DELIMETER, and
	 * then the gathered text is split into cells. Cancel, timeout and a remote error return a
	 * message, the row limit throws, and ReadRowsEnd runs on every exit.
	 */
	private String readFromIBIG(BufferedReader reader, IReadableFetchRow fetcher) throws RecodeLimitException, ServiceTimeOutException {
		mColumns = new KeyValueCollection();
		mRows = new DataRowCollection(100000);
		int columnSize = 0;
		int pos = 0;
		int end = 0;
		int idx = 0;
		int lastpos = 0;
		String cellValue = "";
		String[] columnNames = null;
		boolean[] numberColumns = null;

		boolean bFindedEOF = false;

		Date readStartTime = new Date();

		try {
			String inputText = null;
			StringBuffer strBuff = new StringBuffer(2048);
			String[] columns;
			String[] cols;
			Boolean readSchema = false;
			mReadedRow = -1;
			while ((inputText = reader.readLine()) != null) {
				if (strBuff.length() > 0) {
					strBuff.append("\n");
				}
				strBuff.append(inputText);
				if (!readSchema) {
					if (inputText.endsWith(EOF_SCHEMA)) {
						if (fetcher != null) {
							fetcher.ReadSchemaStart(this);
						}

						inputText = strBuff.substring(0, strBuff.length() - EOF_SCHEMA.length());
						strBuff.setLength(0);
						LogManager.Debug("DataTable.readFromIBIG(SCHEMA_INFO)", inputText);
						columns = (inputText).split(TAB_DELIMETER);
						int i = 0;
						int len = columns.length;
						for (i = 0; i < len; i++) {
							// The first empty definition ends the column list; every definition
							// after it is ignored.
							if (Utility.IsNullOrEmpty(columns[i]))
								break;
							cols = columns[i].split(COL_DELIMETER);
							// Definitions with fewer than two parts are skipped. An unreadable
							// type code falls back to 200, which maps to VARCHAR.
							if (cols.length >= 2) {

								int type = 200;
								try {
									type = Integer.parseInt(cols[1]);
								} catch (Exception e) {
									type = 200;
								}

								int javaColumnType = java.sql.Types.VARCHAR;

								// Codes 2, 3, 5, 16, 101 and 129 become DOUBLE, and every other
								// code stays VARCHAR.
								switch (type) {
									case 2:
									case 3:
									case 16:
									case 129:
										javaColumnType = java.sql.Types.DOUBLE;
										break;
									case 5:
									case 101:
										javaColumnType = java.sql.Types.DOUBLE;
										break;
									case 11:
									case 135:
									case 200:
									case 201:
										javaColumnType = java.sql.Types.VARCHAR;
										break;
								}
								String colName = cols[0].toUpperCase();

								// Leading bytes of zero or below are dropped from the first column
								// name until a letter or digit starts, so bytes {0, -1, 65, 66}
								// become {65, 66} and a name that starts with a non-ASCII letter is
								// kept. A name whose first byte is positive is kept as it is.
								if (i == 0) {// Control Character("?") From iBIG
									byte bytes[] = StreamHelper.toByteArray(colName);

									int cntofminusBytes = 0;
									if (bytes.length > 0) {
										int i2=0;
										int len2 = bytes.length;
										for(i2=0;i2<len2; i2++){
											if (bytes[i2] <= 0 && !Character.isLetterOrDigit(new String(bytes, i2, len2 - i2, "UTF-8").codePointAt(0))) {
												cntofminusBytes++;
											} else {
												break;
											}
										}
										byte nByte[] = new byte[bytes.length- cntofminusBytes];
										int destidx = 0;
										for (i2 = cntofminusBytes; i2 < bytes.length; i2++) {
											nByte[destidx] = bytes[i2];
											destidx++;
										}
										colName = StreamHelper.byteArraytoString(nByte);
									}
								}

								AddColumn(colName, javaColumnType);
							}
						}
						// numberColumns caches each column's numeric flag by position, so cell
						// parsing avoids a lookup per cell.
						columnSize = mColumns.Count();
						columnNames = new String[columnSize];
						numberColumns = new boolean[columnSize];
						for (i = 0; i < columnSize; i++) {
							columnNames[i] = ((DataColumn) mColumns.get(i)).Key;
							numberColumns[i] = ((DataColumn) mColumns.get(i)).IsNumericType();
						}
						columns = null;
						cols = null;
					}
					readSchema = true;
					if (fetcher != null) {
						fetcher.ReadSchemaEnd(this);
					}
					continue;
				}

				// Fetch Rows...
				if (inputText.endsWith(EOF_DOCUMENT)) {
					// The buffered text minus the marker becomes the last row. An empty remainder
					// ends the read, and otherwise ROW_DELIMETER is appended so the row branch
					// below parses it.
					bFindedEOF = true;
					inputText = strBuff.toString();
					strBuff.setLength(0);
					inputText = inputText.substring(0, inputText.length() - EOF_DOCUMENT.length());
					if (inputText.length() == 0) {
						break;
					}
					inputText += ROW_DELIMETER; // db 값에 엔터가 들어 있을 경우...
				}
				boolean baddedColumns = false;
				// A cell that contains line breaks spans several lines. The lines "a<@c@>b" and
				// "c<@r@>" give the row text "a<@c@>b\nc<@r@>" with the cells "a" and "b\nc".
				if (inputText.endsWith(ROW_DELIMETER)) {
					if (!bFindedEOF) {
						inputText = strBuff.toString();
						strBuff.setLength(0);
					}
					pos = 0;
					DataRow newRow = new DataRow(this, mReadedRow + 1);
					idx = 0;
					lastpos = 0;
					// Cells are the texts between COL delimiters. The loop stops once there are as
					// many cells as columns, and any extra cells are ignored. With three columns,
					// "1<@c@>x<@c@>y<@r@>" gives "1" and "x" here, and the tail step below gives
					// "y".
					while ((end = inputText.indexOf(COL_DELIMETER, pos)) >= 0) {
						cellValue = inputText.substring(pos, end);
						// A NULL_VALUE cell becomes null data in numeric columns and a null string
						// in text columns.
						if (cellValue.equals(NULL_VALUE)) {
							if (numberColumns[idx]) {
								newRow.setNullData(idx);
							} else {
								newRow.setNullString(idx);
							}
						} else {
							if (numberColumns[idx]) {
								newRow.setData(idx, DataRowValue.getNumberDataRowValue(cellValue));
							} else {
								newRow.AddString(idx,"" + cellValue);
							}
						}
						baddedColumns = true;
						pos = end + COL_DELIMETER_LEN;
						lastpos = pos;

						idx++;
						if (columnSize <= idx) {
							break;
						}
					}

					// The last cell runs from lastpos to the end minus the five-character row
					// marker. Columns after it in a short row are never set.
					if (columnSize > idx) {
						cellValue = inputText.substring(lastpos, inputText.length() - COL_DELIMETER_LEN);
						if (cellValue.equals(NULL_VALUE)) {
							if (numberColumns[idx]) {
								newRow.setNullData(idx);
							} else {
								newRow.setNullString(idx);
							}
						} else {
							if (numberColumns[idx]) {
								newRow.setData(idx, DataRowValue.getNumberDataRowValue(cellValue));
							} else {
								newRow.AddString(idx, ""+cellValue);
							}
						}
						baddedColumns = true;
					}
					if (baddedColumns) {
						newRow.setLoaded(true);
						mReadedRow++;
						if (fetcher != null) {
							// A result of 1 stops reading the stream and still returns success,
							// and 2 drops the row. Unlike the binary paths, mReadedRow has already
							// advanced for a dropped row.
							int fetch = fetcher.ReadFetch(this, mReadedRow, newRow);
							if (fetch == 1)
								break;
							if (fetch != 2) {
								mRows.add(newRow);
							}
						} else {
							mRows.add(newRow);
						}

						// Only kept rows count. With a limit of 3, the throw comes right after the
						// fourth kept row has been added to mRows.
						if (LIMIT_ROWS_COUNT > 0 && LIMIT_ROWS_COUNT < mRows.size()) {
							throw new RecodeLimitException("Maximum number of records exceeded ["+LIMIT_ROWS_COUNT+"]");
						}
						// The checkpoints are at rows 0, 50000 and so on. The timeout is the start
						// time plus SERVICE_TIME_OUT_MIN minutes, checked only at these points,
						// and both cancel and timeout return a message instead of throwing.
						if ((mReadedRow % 50000) == 0) {
							if (fetcher != null && CacheConfigManager.IsCanceled(fetcher.getCancelKey())) {
								return "Canceled..";
							}
							if (ServiceVariables.SERVICE_TIME_OUT_MIN > 0) {
								Calendar cl = Calendar.getInstance();
								cl.setTime(readStartTime);
								cl.add(Calendar.MINUTE, ServiceVariables.SERVICE_TIME_OUT_MIN);
								Date now = new Date();
								if (now.compareTo(cl.getTime()) > 0) {
									return "Service Time out ["+ServiceVariables.SERVICE_TIME_OUT_MIN+" minutes]";
								}

							}
							LogManager.Debug("DataTable.readFromIBIG("
									+ mReadedRow + ")");
						}
					}
				}
				// inputText may by now be the whole gathered row, so the error marker is caught
				// only at the start of that text; the rest of it is returned as the message.
				if (inputText.startsWith(ERROR_DELIMETER)) {
					return inputText.substring(ERROR_DELIMETER.length());
				}

			} // End While

			// A stream that ended before any schema line, or with no usable column, returns an
			// error carrying whatever text was left unparsed.
			if (!readSchema || mColumns.Count() == 0) {
				return "Read From iBIG Error:" + strBuff.toString();
			}

			return "";
		} catch (FileNotFoundException e) {
			return "Read From iBIG Error:" + e.getMessage();
		} catch (IOException e) {
			return "Read From iBIG Error(2):" + e.getMessage();
		} finally {
			if (fetcher != null) {
				fetcher.ReadRowsEnd(this);
			}
			LogManager.WriteTimeLog(readStartTime, "DataTable.LoadFromIBIG:"
					+ Utility.ToFormatString(mRows.size(), "{0:N0}"));
		}
	}

	/**
	 * Follows the same line, row and checkpoint rules as readFromIBIG, with these differences.
	 * Definitions are trimmed. Type codes must parse as integers, and a bad code throws
	 * NumberFormatException out of the method because only IOExceptions are caught. Names keep
	 * their case, and the checkpoint skips row 0.
	 */
	private String readFromStudioMAF(BufferedReader reader, IReadableFetchRow fetcher) throws RecodeLimitException, ServiceTimeOutException {
		mColumns = new KeyValueCollection();
		mRows = new DataRowCollection(100000);
		int columnSize = 0;
		int pos = 0;
		int end = 0;
		int idx = 0;
		int lastpos = 0;
		String cellValue = "";
		String[] columnNames = null;
		boolean[] numberColumns = null;

		boolean bFindedEOF = false;

		Date readStartTime = new Date();

		try {
			String inputText = null;
			StringBuffer strBuff = new StringBuffer(2048);
			String[] columns;
			String[] cols;
			DataColumn column;
			Boolean readSchema = false;
			mReadedRow = -1;
			while ((inputText = reader.readLine()) != null) {
				if (strBuff.length() > 0) {
					strBuff.append("\n");
				}
				strBuff.append(inputText);
				if (readSchema==false) {
					if (inputText.endsWith(EOF_SCHEMA)) {
						if (fetcher != null) {
							fetcher.ReadSchemaStart(this);
						}

						inputText = strBuff.substring(0, strBuff.length() - EOF_SCHEMA.length());
						strBuff.setLength(0);
						LogManager.Debug(
								"DataTable.readFromStudioMAF(SCHEMA_INFO)",
								inputText);
						columns = inputText.split(TAB_DELIMETER);
						int i = 0;
						int len = columns.length;
						for (i = 0; i < len; i++) {
							if (Utility.IsNullOrEmpty(columns[i])) {
								break;
							}
							columns[i] = columns[i].trim();
							cols = columns[i].split(COL_DELIMETER);
							if (cols.length >= 2) {
								int columnType = Integer.parseInt(cols[1]);
								// Codes 4 and 8 both become type 8, and 12 stays 12. Any other
								// code is kept as given, except that numeric codes are set to 4,
								// as in the ResultSet constructor.
								switch (columnType) {
								case 4:
									AddColumn(cols[0], 8);
									break;
								case 8:
									AddColumn(cols[0], 8);
									break;
								case 12:
									AddColumn(cols[0], 12);
									break;
								default:
									column = AddColumn(cols[0], columnType);
									if (column.IsNumericType()) {
										column.ColumnType = 4;
									}
									break;
								}
							}
						}
						columnSize = mColumns.Count();
						columnNames = new String[columnSize];
						numberColumns = new boolean[columnSize];
						for (i = 0; i < columnSize; i++) {
							columnNames[i] = ((DataColumn) mColumns.get(i)).Key;
							numberColumns[i] = ((DataColumn) mColumns.get(i)).IsNumericType();
						}
						columns = null;
						cols = null;
						column = null;
					}
					readSchema = true;
					if (fetcher != null) {
						fetcher.ReadSchemaEnd(this);
					}
					continue;
				}
				if (inputText.endsWith(EOF_DOCUMENT)) {
					bFindedEOF = true;
					inputText = strBuff.toString();
					strBuff.setLength(0);
					inputText = inputText.substring(0, inputText.length()
							- EOF_DOCUMENT.length());
					if (inputText.length() == 0) {
						break;
					}
					inputText += ROW_DELIMETER; // db 값에 엔터가 들어 있을 경우...
				}

				boolean baddedColumns = false;

				if (inputText.endsWith(ROW_DELIMETER)) {
					if (!bFindedEOF) {
						inputText = strBuff.toString();
						strBuff.setLength(0);
					}
					pos = 0;
					DataRow newRow = new DataRow(this, mReadedRow + 1);
					idx = 0;
					lastpos = 0;
					// Cells split exactly as in readFromIBIG: the cells between COL delimiters
					// come first, then the tail, which loses its five-character row marker.
					while ((end = inputText.indexOf(COL_DELIMETER, pos)) >= 0) {
						cellValue = inputText.substring(pos, end);
						if (cellValue.equals(NULL_VALUE)) {
							if (numberColumns[idx]) {
								newRow.setNullData(idx);
							} else {
								newRow.setNullString(idx);
							}
						} else {
							if (numberColumns[idx]) {
								newRow.setData(
										idx,
										DataRowValue.getNumberDataRowValue(cellValue));
							} else {
								newRow.AddString(idx,"" + cellValue);
							}
						}
						baddedColumns = true;
						pos = end + COL_DELIMETER_LEN;
						lastpos = pos;

						idx++;
						if (columnSize <= idx) {
							break;
						}
					}

					if (columnSize > idx) {
						cellValue = inputText.substring(lastpos, inputText
								.length() - COL_DELIMETER_LEN);
						if (cellValue.equals(NULL_VALUE)) {
							if (numberColumns[idx]) {
								newRow.setNullData(idx);
							} else {
								newRow.setNullString(idx);
							}
						} else {
							if (numberColumns[idx]) {
								newRow.setData(
										idx,
										DataRowValue
												.getNumberDataRowValue(cellValue));
							} else {
								newRow.AddString(idx,""+cellValue);
							}
						}
						baddedColumns = true;
					}
					if (baddedColumns) {
						newRow.setLoaded(true);
						mReadedRow++;
						if (fetcher != null) {
							int fetch = fetcher.ReadFetch(this, mReadedRow, newRow);
							if (fetch == 1)
								break;
							if (fetch != 2) {
								mRows.add(newRow);
							}
						} else {
							mRows.add(newRow);
						}
						if (LIMIT_ROWS_COUNT > 0 && LIMIT_ROWS_COUNT < mRows.size()) {
							throw new RecodeLimitException("Maximum number of records exceeded ["+LIMIT_ROWS_COUNT+"]");
						}
						// Unlike readFromIBIG, the first checkpoint comes at row 50000, not at row
						// 0.
						if ((mReadedRow > 0) && (mReadedRow % 50000 == 0)) {
							if (fetcher != null && CacheConfigManager.IsCanceled(fetcher.getCancelKey())) {
								return "Canceled..";
							}
							if (ServiceVariables.SERVICE_TIME_OUT_MIN > 0) {
								Calendar cl = Calendar.getInstance();
								cl.setTime(readStartTime);
								cl.add(Calendar.MINUTE, ServiceVariables.SERVICE_TIME_OUT_MIN);
								Date now = new Date();
								if (now.compareTo(cl.getTime()) > 0) {
									return "Service Time out [" + ServiceVariables.SERVICE_TIME_OUT_MIN + " minutes]";
								}
							}
							LogManager.Debug("DataTable.readFromStudioMAF(" + mReadedRow + ")");
						}
					}
				}
				if (inputText.startsWith(ERROR_DELIMETER)) {
					return inputText.substring(ERROR_DELIMETER.length());
				}

			} // End While

			// A stream with no schema line or no usable column returns an error carrying the
			// leftover buffered text.
			if (!readSchema || mColumns.Count() == 0) {
				return "Read From studio.maf Error:" + strBuff.toString();
			}
            return "";
		} catch (FileNotFoundException e) {
			return "Read From studio.maf Error:" + e.getMessage();
		} catch (IOException e) {
			return "Read From studio.maf Error:" + e.getMessage();
		} finally {
			if (fetcher != null) {
				fetcher.ReadRowsEnd(this);
			}
			LogManager.WriteTimeLog(readStartTime, "DataTable.LoadFromStudio:" + Utility.ToFormatString(mRows.size(), "{0:N0}"));
		}
	}

	/**
	 * Writes an XML-like DataTable element: a Columns list typed Double for numeric columns and
	 * String otherwise, then one Row element per row. Each Row has one attribute per column, named
	 * by the column key. Cell text is XML-escaped, and "(null)" is passed to getString as its
	 * second argument.
	 */
	public void WriteDataSetXML(JsonWriter writer) {

		writer.Write("\n<DataTable>");
		writer.Write("\n<Columns>");
		DataColumn col;
		int len = mColumns.Count();
		for (int i = 0; i < len; i++) {
			col = (DataColumn) mColumns.get(i);
			if (col.IsNumericType()) {
				writer.Write("\n<Column Name=\"" + col.Key
						+ "\" Type=\"Double\" /> ");
			} else {
				writer.Write("\n<Column Name=\"" + col.Key
						+ "\" Type=\"String\" /> ");
			}
		}

		writer.Write("\n</Columns>");
		writer.Write("\n<Rows>");
		DataRow row;
		int r, maxr = mRows.size();
		for (r = 0; r < maxr; r++) {
			row = mRows.get(r);
			writer.Write("\n<Row ");
			int len1 = mColumns.Count();
			for (int i = 0; i < len1; i++) {
				col = (DataColumn) mColumns.get(i);
				writer.Write(" "
						+ col.Key
						+ "=\""
						+ Utility.getXmlEscape(row.getString(col, "(null)"))
						+ "\"");
			}
			writer.Write(" />");
		}
		writer.Write("\n</Rows>");
		writer.Write("\n</DataTable>");
	}
}
