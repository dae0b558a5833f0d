/*
 * Implements the BaseWriter callbacks without producing any output. The begin, end and close
 * callbacks have empty bodies, and every write method returns false without reading its argument,
 * so a caller driving the usual begin, columns, rows and end sequence gets no data and a false
 * result from each write.
 */
package com.gallarel.istudio.job.extention;

import com.gallarel.collection.data.ResultColumn;
import com.gallarel.collection.data.ResultRow;
import com.gallarel.collection.data.ResultSet;
import com.gallarel.collection.data.RetrieveSet;
import com.gallarel.collection.writer.BaseWriter;

import java.util.List;

public class XmlWriter extends BaseWriter
{

	@Override
	public void begin()
	{
	}

	@Override
	public void beginColumns(int p_iCount, RetrieveSet p_oRetrieveSet)
	{
	}

	@Override
	public void beginRows()
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public void end()
	{
	}

	@Override
	public void endColums()
	{
	}

	@Override
	public void endRows()
	{
	}

	/**
	 * Returns false for any result set, null included, because the argument is never read; the
	 * Object, column, row and total-count variants below behave the same way.
	 */
	@Override
	public boolean write(ResultSet p_oResultSet)
	{
		return false;
	}

	@Override
	public boolean write(Object p_oData)
	{
		return false;
	}

	@Override
	public boolean writeColumns(List<ResultColumn> p_oColumns)
	{
		return false;
	}

	/**
	 * All three error overloads return false and record nothing, so a message or exception passed
	 * here leaves no trace in this writer.
	 */
	@Override
	public boolean writeError(String p_sMessage)
	{
		return false;
	}

	@Override
	public boolean writeError(Exception p_oException)
	{
		return false;
	}

	@Override
	public boolean writeError(String p_sErrCode, Exception p_oException)
	{
		return false;
	}

	@Override
	public boolean writeRow(int p_iCount, ResultRow p_oRow)
	{
		return false;
	}

	@Override
	public boolean writeRows(List<ResultRow> p_oRows)
	{
		return false;
	}

	@Override
	public boolean writeTotalCount(String p_sTotalCount)
	{
		return false;
	}
	
}
