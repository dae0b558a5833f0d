/*
 * Loads one range of a table's rows from a fixed-width binary file on its own thread. The
 * constructor copies the table's schema into a new table and appends rows start to end-1. Each
 * row's byte offset is set to rowSize times its row number, and the table is added to the data
 * set, so several threads can cover disjoint ranges. run then maps the whole file read-only and
 * fills each appended row from the buffer. Failures in either step set the error flag instead of
 * throwing.
 */
package com.gallarel.olap.cache;

import com.gallarel.olap.data.DataColumn;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.DataSet;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;

public class DataTableBinaryReaderThread extends Thread
{
	private String FileName;
	private DataTable Table;
	private boolean mHasError;
	
	public boolean getHasError() { return mHasError; }
	
	public DataTableBinaryReaderThread(DataSet ds, DataTable table, String fileName, int start, int end, long rowSize)
	{
		try
		{
			mHasError = false;
			FileName = fileName;
			Table = table.CopySchema();
			// The key encodes the row range, so start 0 and end 500 give TEMP0|500 and each
			// range's table gets its own key.
			Table.Key = new StringBuilder("TEMP").append(start).append("|").append(end).toString();
			DataRow nRow;
			for(int r = start, cnt = end; r < cnt; r++)
			{
				nRow = Table.AppendRow(r);
				nRow.setPosition(rowSize * r);
			}
			ds.AddTable(Table);
		}
		catch(Exception e)
		{
			mHasError = true;
			LogManager.WriteLog("DataTableBinaryReaderThread.create()",e);
		}
	}
	
	@Override
	public void run()
	{
		FileChannel channel = null;
		MappedByteBuffer buffer = null;
		RandomAccessFile file = null;
		try
		{
			file = new RandomAccessFile(FileName,"r");
			channel = file.getChannel();
			long len = channel.size();
			buffer = channel.map(FileChannel.MapMode.READ_ONLY,0,len);
			buffer.load();
			int columnCount = Table.getColumnCount();
			DataColumn[] columns = new DataColumn[columnCount];
			for(int i = 0; i < columnCount; i++) columns[i] = Table.getColumn(i);
			
			Iterator<DataRow> rows = Table.getRows().iterator();
			DataRow drRow;
			while(rows.hasNext()) 
			{
				drRow = rows.next();
				Table.readRowsFromBinaryFile(drRow, columns, buffer, true);
			}
			channel.close(); channel = null;
			buffer.clear(); buffer = null;
			file.close(); file = null;
		}
	    catch(Exception ex)
	    { 
	    	mHasError = true;
	    	LogManager.WriteLog("DataTableBinaryReaderThread(Exception)",ex);
	    }
		finally
		{
			if(channel != null)
			{
				try 
				{
					channel.close();
				}
				catch(Exception ea) { }
				channel = null;
			}
			if(file != null)
			{
				try
				{
					file.close();
				}
				catch(Exception eb) { }
				file = null;
			}
		}
	}
}
