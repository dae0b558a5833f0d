/*
 * Hands out JDBC connections by DBMS code from a static, process-wide list of connection entries.
 * The list is first read from a binary cache file and is refreshed from the data service only when
 * it is empty, the code is missing, or opening the connection fails; each getConnection call
 * refreshes at most once. A successful refresh rewrites the cache file, so later loads see the
 * service's latest list. Failures are logged and reported as a null connection, except
 * RecodeLimitException, which is rethrown.
 */
package com.gallarel.olap.connect;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.data.DataException;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.exception.FieldNotFoundException;
import com.gallarel.olap.exception.warning.DataReadTimeOutException;
import com.gallarel.olap.exception.warning.RecodeLimitException;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;
import com.gallarel.olap.model.DataSourceModel;
import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.service.ServiceVariables;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;

public class ConnectionManager
{
	private static KeyValueCollection mConnectionList = null;

	public static Connection getConnection(String dbmsCode) throws RecodeLimitException
	{
		Connection conn = null;
		DBMSItem item = null;
		boolean readFromServer = false;

		try
		{
			// Any exception from reading the cache file reaches the outer catch, so the call
			// returns null without asking the service.
			if (mConnectionList == null || mConnectionList.Count() == 0)
				LoadConnectionList();

			if (mConnectionList == null || mConnectionList.Count() == 0)
			{
				readFromServer = true;
				LogManager.WriteLog("CONNECTION LIST UPDATE #1");
				UpdateConnectionList();
			}

			item = (DBMSItem) mConnectionList.get(dbmsCode);
			// readFromServer caps service refreshes at one per call: once it is set, the later
			// refresh branches are skipped.
			if (item == null && !readFromServer)
			{
				readFromServer = true;
				LogManager.WriteLog("CONNECTION LIST UPDATE #2");
				UpdateConnectionList();
				item = (DBMSItem) mConnectionList.get(dbmsCode);
			}

			if (item == null)
				throw new Exception("DBMS Connection fail [" + dbmsCode + "] not found");

			try
			{
				Class.forName(item.getDriverName());
				conn = DriverManager.getConnection(item.getConnectionString(), item.getUserId(), item.getPassword());
			} catch (Exception ex)
			{
				conn = null;
				// If the list was already refreshed in this call, the failure is not logged and
				// null is returned.
				if (!readFromServer)
				{
					LogManager.WriteLog("CONNECTION LIST UPDATE #3");
					UpdateConnectionList();
					item = (DBMSItem) mConnectionList.get(dbmsCode);
					if (item == null)
						throw new Exception("DBMS Connection fail [" + dbmsCode + "] not found");
					Class.forName(item.getDriverName());
					conn = DriverManager.getConnection(item.getConnectionString(), item.getUserId(), item.getPassword());
				}
			}

		} catch (RecodeLimitException ex)
		{
			LogManager.WriteLog("ConnectionManager.getConnection(RecodeLimitException)", ex);
			throw ex;
		} catch (Exception ex)
		{
			LogManager.WriteLog("ConnectionManager.getConnection()", ex);
			return null;
		} finally
		{
			item = null;
		}

		return conn;
	}

	/**
	 * Only the three caught exceptions are swallowed here; the declared time-out and record-limit
	 * exceptions propagate, and getConnection turns the time-outs into a null result.
	 */
	public static void UpdateConnectionList() throws RecodeLimitException, DataReadTimeOutException, ServiceTimeOutException
	{
		DataTable table = null;
		WebRequest request = null;
		try
		{
			request = new WebRequest(0);
			request.Connect(ServiceVariables.DATA_SERVICE_URL);
			String dataXML = URLEncoder.encode(getConnectionListCommand(), "UTF-8");
			String data = "cname=service.DataSetOlapService" + "&inputxml=" + dataXML + "&uKey=" + "DBMS_CONN_LIST_UPDATE";

			// The old list is replaced before Execute runs, so when Execute returns false the list
			// stays empty and every lookup misses until the next refresh.
			mConnectionList = new KeyValueCollection();
			if (request.Execute(data, "DBMS_CONN_LIST_UPDATE", null))
			{
				table = request.getTable();
				int len = table.getRecordCount();
				for (int i = 0; i < len; i++)
					mConnectionList.Add(new DBMSItem(table.getRow(i)));

				// Saved under the same file name that LoadConnectionList reads.
				table.WriteToBinaryFile(ServiceVariables.CACHE_ROOT_PATH + File.separator + "DBMS_LIST.DAT");
			}

		} catch (FieldNotFoundException ex)
		{
			LogManager.WriteLog("ConnectionManager.UpdateConnectionList(FieldNotFoundException)", ex);
		} catch (DataException ex)
		{
			LogManager.WriteLog("ConnectionManager.UpdateConnectionList(DataException)", ex);
		} catch (UnsupportedEncodingException ex)
		{
			LogManager.WriteLog("ConnectionManager.UpdateConnectionList(UnsupportedEncodingException)", ex);
		} finally
		{
			if (table != null)
			{
				table.Dispose();
				table = null;
			}
		}

	}

	/**
	 * Builds query XML selecting the code, product number, user id, password, URL and version
	 * columns that DBMSItem reads by those names.
	 */
	private static String getConnectionListCommand() throws FieldNotFoundException
	{
		OlapDocument doc = new OlapDocument();
		DataSourceModel ds = new DataSourceModel(doc);
		ds.Code = "ConnectionList";
		ds.Name = "ConnectionList";
		ds.Type = "";
		ds.ConnectionCode = "MTXRPTY";
		ds.SqlText = " SELECT  DBMS_CODE, PRODUCT_NO, DBMS_UID, DBMS_PWD, DBMS_URL, ATTRIBUTE2 FROM MTX_DBMS ";
		ds.Params = null;
		ds.UseCache = false;
		ds.UseMeta = false;

		String ret = ds.getQueryXml(true);
		ds = null;
		doc = null;

		return ret;
	}

	/**
	 * Replaces the list with the cached table's rows; a table with no records leaves the list
	 * empty, which makes getConnection refresh from the service.
	 */
	private static void LoadConnectionList() throws DataException
	{
		DataTable table = new DataTable();
		table.ReadFromBinaryFile(ServiceVariables.CACHE_ROOT_PATH + File.separator + "DBMS_LIST.DAT", null);

		mConnectionList = new KeyValueCollection();
		int len = table.getRecordCount();
		for (int i = 0; i < len; i++)
			mConnectionList.Add(new DBMSItem(table.getRow(i)));
	}

}
