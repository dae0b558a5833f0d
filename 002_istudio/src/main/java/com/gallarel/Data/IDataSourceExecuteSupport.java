/*
 * Runs a report's data sources for a servlet request. The returned DataSet must be written before
 * Close, since its tables may stream from the open result sets.
 */
package com.gallarel.Data;

import com.gallarel.olap.data.DataException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Data source host entry: runs the data sources of an XML or JSON report; the returned tables keep
 * their result sets open until Close().
 */
public interface IDataSourceExecuteSupport
{
	DataSet ExecuteDataSet(String inputXml, String cancelKey, HttpServletRequest request, HttpServletResponse response) throws DataException;

	String ExecuteExport(String inputXml, String cancelKey, HttpServletRequest request, HttpServletResponse response) throws DataException;

	void Close();
}
