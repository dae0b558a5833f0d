/*
 * Grid counterpart, taking a JSON report and a Packet; write the returned tables before calling
 * Close.
 */
package com.gallarel.Data;

import com.gallarel.olap.data.DataException;

/**
 * Grid host entry: runs the data sources of a JSON report; the returned tables keep their result
 * sets open until Close().
 */
public interface IGridExecuteSupport
{
	DataSet ExecuteDataSet(String inputJson, Packet packet) throws DataException;

	void Close();
}
