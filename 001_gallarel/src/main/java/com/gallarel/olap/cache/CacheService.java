/*
 * Decides per OLAP request whether to answer from files cached on disk or to run the data query
 * again. Cached files live in a folder keyed by the document's SQL hash and command hash, under
 * either the report code or a shared PUBLIC folder. The constructor builds and writes a
 * CacheConfig. ExecuteSQL and getDataTable check that config's status, expiry and record count,
 * and run the query over HTTP or through an attached data service object when the cache is missing
 * or stale. A freshly queried table is held in mReservedCacheTable until Commit passes it to a
 * low-priority CreateDataSetThread. StartThread and StopThread count running workers, so the
 * config is completed and the document disposed once the count returns to zero.
 */
package com.gallarel.olap.cache;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.connect.WebRequest;
import com.gallarel.olap.data.DataException;
import com.gallarel.olap.data.DataSet;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.IReadableFetchRow;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.data.io.TextFileHelper;
import com.gallarel.olap.exception.FieldNotFoundException;
import com.gallarel.olap.exception.FileIOException;
import com.gallarel.olap.exception.NotAvaliableException;
import com.gallarel.olap.exception.warning.ColumnLimitException;
import com.gallarel.olap.exception.warning.DataReadTimeOutException;
import com.gallarel.olap.exception.warning.RecodeLimitException;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;
import com.gallarel.olap.export.Exporter;
import com.gallarel.olap.model.Enums;
import com.gallarel.olap.model.JsonFileWriter;
import com.gallarel.olap.model.JsonWriter;
import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.service.ServiceVariables;
import com.gallarel.service.olap.ApplicationConfig;
import com.gallarel.service.olap.IDataServiceObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Serves one OlapDocument, passed to the constructor; most instance methods read that document and
 * the CacheConfig built from it.
 */
public class CacheService implements IDisposable {
	/**
	 * SQL hash of the document's data source; it names the first folder level under the report or
	 * PUBLIC folder.
	 */
	private String mSQLCacheKey;
	/**
	 * Command hash of the data source; it names the innermost cache folder and is also passed to
	 * CacheConfig as its key.
	 */
	private String mCommandCacheKey;
	private int mCacheMinutes;
	private int mCacheUpdateMinutes;
	/**
	 * Stays null when the document has no DataSource, or when NotAvaliableException interrupts
	 * createConfig; later calls dereference it without a check.
	 */
	private CacheConfig mCachConfig;
	/**
	 * A table just fetched from the source that Commit should persist; set back to null at the
	 * start of getDataTable and on paths where the result must not be stored.
	 */
	private DataTable mReservedCacheTable;
	/**
	 * Turns true only when a response was served from cache data; nothing after the constructor
	 * sets it back to false.
	 */
	private boolean mResponseUsedCacheData;
	/**
	 * When set, and the data source does not use the web route, queries are sent through this
	 * object instead of an HTTP request to the data service.
	 */
	private IDataServiceObject mDataServiceObject;

	/**
	 * createConfig reads mDocoument, so the document must be assigned before it is called.
	 */
	public CacheService(OlapDocument doc, int cacheMinutes, int cacheUpdateMinutes)
			throws FieldNotFoundException {
		mCacheMinutes = cacheMinutes;
		mCacheUpdateMinutes = cacheUpdateMinutes;
		mDocoument = doc;
		mResponseUsedCacheData = false;
		createConfig();
	}

	@Override
	public void Dispose() {
		mDocoument = null;
		mReservedCacheTable = null;
	}

	public boolean getResponseUsedCacheData() {
		return mResponseUsedCacheData;
	}

	public DataTable getReservedCacheTable() {
		return mReservedCacheTable;
	}

	public void setReservedCacheTable(DataTable table) {
		mReservedCacheTable = table;
	}

	public String getRootPath() {
		return ServiceVariables.CACHE_ROOT_PATH;
	}

	/**
	 * Set to null by Dispose, Commit or StopThread; request methods read its DataSource and
	 * session values, so they need it still assigned.
	 */
	private OlapDocument mDocoument;

	/**
	 * Builds the folder path; for example, CacheMode 0 with report R gives root/R/sqlHash/cmdHash,
	 * and any other mode gives root/PUBLIC/sqlHash/cmdHash. It then applies the expiry and update
	 * minutes, increments the access count and writes the config on each construction.
	 */
	private void createConfig() throws FieldNotFoundException {

		try {
			if (mDocoument.DataSource == null)
				return;

			mSQLCacheKey = mDocoument.DataSource.getSQLCommandHash();
			mCommandCacheKey = mDocoument.DataSource.getCommandHash();

			String path = ServiceVariables.CACHE_ROOT_PATH;
			if (mDocoument.OlapCommand.CacheMode == 0)
				path += File.separator + mDocoument.getReportCode();
			else
				
				path += File.separator + "PUBLIC";// CACHE PUBLIC

			path += File.separator + mSQLCacheKey + File.separator
					+ mCommandCacheKey;

			mCachConfig = new CacheConfig(mCommandCacheKey, path);
			mCachConfig.setCacheMinutes(mCacheMinutes, mCacheUpdateMinutes);
			mCachConfig.setReportCode(mDocoument.getReportCode());
			mCachConfig.IncrementAccessCount();
			mCachConfig.Write();
		} catch (NotAvaliableException ex) {
			// The exception is logged and swallowed, so construction still succeeds, possibly with
			// mCachConfig null.
			LogManager.WriteLog("CacheService.getConfig()", ex);
		}

	}

	public void setConfig(CacheConfig config) {
		mCachConfig = config;
	}

	public CacheConfig getConfig() {
		return mCachConfig;
	}

	/**
	 * With read true, the config is reloaded from disk first, so status or update-date changes
	 * written by other instances or worker threads become visible.
	 */
	public CacheConfig getConfig(boolean read) {
		if (read)
			mCachConfig.Read();

		return mCachConfig;
	}

	public boolean IsUpdateTime() {
		return mCachConfig.IsUpdateTime();
	}

	/**
	 * The output-only form makes a unique key from the document hash and puts a .txt file at the
	 * cache root. Otherwise the file goes in this config's folder with the .slice extension.
	 */
	public String getSliceFilePath(boolean outputOnly) {
		String hashKey = mDocoument.getCacheHashCommand(true, false);
		if (outputOnly) {
			hashKey = Utility.getUniqueKey(hashKey);

			return ServiceVariables.CACHE_ROOT_PATH + File.separator + hashKey
					+ ".txt";
		} else {
			return mCachConfig.getConfigPath() + File.separator + hashKey
					+ ".slice";
		}
	}

	/**
	 * Tells StopThread that Commit has already run, so the last worker to finish disposes the
	 * document.
	 */
	private boolean mCalledCommit = false;

	/**
	 * Persists only a non-empty reserved table, only for CommandType other than 1 (filter, per the
	 * comments below), and only when the command key has not been canceled. Otherwise the document
	 * is disposed at once if no worker runs. If workers are still running, neither branch fires
	 * and mCalledCommit keeps its value.
	 */
	public void Commit() {
		if (mReservedCacheTable != null
				&& mReservedCacheTable.getRecordCount() > 0
				&& mDocoument.OlapCommand.CommandType != 1
				&& CacheConfigManager
						.IsCanceled(mDocoument.COMMAND_UNIQUE_KEY) == false) {

			CreateDataSetThread thread = new CreateDataSetThread(mDocoument,
					mReservedCacheTable, this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();

			mCalledCommit = true;
		} else if (IsRunning() == false) {
			if (mDocoument != null) {
				mDocoument.Dispose();
				mDocoument = null;
			}
			mCalledCommit = true;
		}
	}

	public boolean IsRunning() {

		if (RUNNING_THREAD_COUNT > 0)
			return true;
		else
			return false;
	}

	/**
	 * Raised by StartThread and lowered by StopThread; each start needs one matching stop, or
	 * IsRunning stays true and the config is never completed.
	 */
	public int RUNNING_THREAD_COUNT = 0;

	public void StartThread(String name) {
		RUNNING_THREAD_COUNT++;

		LogManager.WriteLog(
				"++++++CacheService.START THREAD (Count="
						+ RUNNING_THREAD_COUNT + ")", name);
	}

	/**
	 * When the count drops to zero, the config is marked complete and, if Commit ran earlier, the
	 * document is disposed; any exception in that step is ignored.
	 */
	public void StopThread(String name) {
		RUNNING_THREAD_COUNT--;

		LogManager.WriteLog(
				"------CacheService.END   THREAD (Count="
						+ RUNNING_THREAD_COUNT + ")", name);

		if (IsRunning() == false)
			try {
				mCachConfig.Complete();

				if (mCalledCommit && mDocoument != null) {
					mDocoument.Dispose();
					mDocoument = null;
				}
			} catch (Exception ex) {
			}
	}

	public void setDataServiceObject(IDataServiceObject dataService) {
		mDataServiceObject = dataService;
	}

	/**
	 * Writes query output to outputPath instead of returning a table. Returns true both when a
	 * request ran and when the existing cache was left in place. Returns false, with the message
	 * stored on the document, on NotAvaliableException or DataException.
	 */
	public boolean ExecuteSQL(OlapDocument doc, String outputPath)
			throws FieldNotFoundException, RecodeLimitException,
			DataReadTimeOutException {
		try {
			String dataXML = "";
			// A filter command always asks the data source for its query XML with true; other
			// commands pass the command's CacheUpdate flag.
			if (doc.OlapCommand.CommandType == 1)
				dataXML = doc.DataSource.getQueryXml(true);
			else
				dataXML = doc.DataSource.getQueryXml(doc.OlapCommand.CacheUpdate);
			
			// Hash code는 파라미터까지 반영해야 함 
			String hashKey = doc.DataSource.getCommandHash();

			LogManager.WriteLog("CacheService.ExecuteSQL(START)", "HASH_KEY="
					+ hashKey);

			// The query text is stored on the config before any early return, so every path below
			// leaves it recorded.
			mCachConfig.SQL = dataXML;

			// Export commands return true here without running any request.
			if (doc.OlapCommand.IsDataExportCommand())
				return true;

			// Cache 사용 안함 일때
			if (mCachConfig.UseCache() == false) {
				executeSQLRequest(dataXML, outputPath);
				return true;
			}

			// Filter 명령이면서 Cache 사용
			if (doc.OlapCommand.CommandType == 1) {
				boolean usageCach = false;
				
				// In hybrid mode the cache serves a filter only for a known field with CreateType
				// 0, Area 1 or 2, and Category other than 3; without hybrid mode every filter
				// qualifies.
				if( doc.OlapCommand.UseHybrid){
					OlapField filterField = (OlapField) doc.Fields
							.get(doc.OlapCommand.CommandParam);
					
					// Key 필드면서 FilterRequest Cell 이면 CACHE 사용
					if (filterField != null
							&& filterField.CreateType == 0
							&& (filterField.Area == 1 || filterField.Area == 2)
							&& filterField.Category != 3) {
						usageCach = true;
					}
				}else{
					usageCach = true;
				}

				// Cache 사용되는 Filter 조건
				if (usageCach) {

					// A data source with UseCache set always sends filters to a direct request
					// here; getDataTable has no such check.
					if (mDocoument.DataSource.UseCache) {
						usageCach = false;
					}else if (ServiceVariables.FILTER_MAX_CACHE_SIZE == 0 &&
							mCachConfig.getRecordCount() > 100000) {
						// 최대 10만 건 이상 필터에 사용하지 않는다.
						usageCach = false;
					} else if (ServiceVariables.FILTER_MAX_CACHE_SIZE < 0) {
						// 갯수 제한을 두지 않는다.
						usageCach = true;
					} else if (ServiceVariables.FILTER_MAX_CACHE_SIZE > 0
							&& mCachConfig.getRecordCount() > ServiceVariables.FILTER_MAX_CACHE_SIZE) {
						usageCach = false;
					}

				}

				if (usageCach == false) {
					executeSQLRequest(dataXML, outputPath);
					return true;
				}

			}

			// Status None starts a new query and writes the file. Ready runs the query only when
			// expired. Any other status returns true without running a request.
			if (mCachConfig.getStatus() == Enums.enCacheStatus.None)
			{
				LogManager.WriteLog("CacheService.ExecuteSQL(CacheStatus=None)",
						hashKey);
				mCachConfig.StartQuery();
				executeSQLRequest(dataXML, outputPath);
			} else if (mCachConfig.getStatus() == Enums.enCacheStatus.Ready)
			{
				LogManager.WriteLog(
						"CacheService.ExecuteSQL(CacheStatus=Ready)", hashKey);

				// Check Cache Expired
				if (mCachConfig.IsExpired()) {
					LogManager.WriteLog(
							"CacheService.ExecuteSQL(Expired delete cache)",
							hashKey);
					mCachConfig.StartQuery();
					executeSQLRequest(dataXML, outputPath);
				} else {
					LogManager.Debug("CacheService.ExecuteSQL(Used Cache)");
					// 이전 결과를 그대로 사용
				}

			}
			return true;
		} catch (NotAvaliableException ex) {
			doc.setErrorMessage(ex.getMessage());
			LogManager.WriteLog("CacheService.ExecuteSQL(NotAvaliableException)", ex);
			return false;
		} catch (DataException ex) {
			doc.setErrorMessage(ex.getMessage());
			LogManager.WriteLog("CacheService.ExecuteSQL(DataException)", ex);
			return false;
		}
	}

	/**
	 * Returns the table for the document. It comes either from the cache data file or from a fresh
	 * request, and a fresh result is kept as the reserved table so Commit can store it. It returns
	 * null when a request fails, with the message stored on the document.
	 */
	public DataTable getDataTable(OlapDocument doc, IReadableFetchRow calculator)
			throws FieldNotFoundException, RecodeLimitException,
			DataReadTimeOutException, ServiceTimeOutException {

		DataTable result = null;
		try {
			String dataXML = "";
			if (doc.OlapCommand.CommandType == 1)
				dataXML = doc.DataSource.getQueryXml(true);
			else
				dataXML = doc.DataSource.getQueryXml(doc.OlapCommand.CacheUpdate);

			String hashKey = doc.DataSource.getCommandHash();

			mReservedCacheTable = null;

			LogManager.WriteLog("CacheService.getDataTable(START)", "HASH_KEY="
					+ hashKey);

			mCachConfig.SQL = dataXML;

			// Cache 사용 안함 일때
			if (mCachConfig.UseCache() == false
					|| doc.OlapCommand.IsDataExportCommand()) {
				result = executeRequest(dataXML, calculator);
				mReservedCacheTable = null;
				return result;
			}

			// Filter 명령이면서 Cache 사용
			if (doc.OlapCommand.CommandType == 1) {
				boolean usageCach = false;

				if( doc.OlapCommand.UseHybrid){
					OlapField filterField = (OlapField) doc.Fields
							.get(doc.OlapCommand.CommandParam);
					
					// Key 필드면서 FilterRequest Cell 이면 CACHE 사용
					if (filterField != null
							&& filterField.CreateType == 0
							&& (filterField.Area == 1 || filterField.Area == 2)
							&& filterField.Category != 3) {
						usageCach = true;
					}
				}else{
					usageCach = true;
				}
				
				// Cache 사용되는 Filter 조건
				if (usageCach) {
					// Same record-count rules as in ExecuteSQL, e.g. a limit of 0 and 120000
					// cached records sends the filter to a direct request.
					if (ServiceVariables.FILTER_MAX_CACHE_SIZE == 0 &&
							mCachConfig.getRecordCount() > 100000) {
						// 최대 10만 건 이상 필터에 사용하지 않는다.
						usageCach = false;
					} else if (ServiceVariables.FILTER_MAX_CACHE_SIZE < 0) {
						// 갯수 제한을 두지 않는다.
						usageCach = true;
					} else if (ServiceVariables.FILTER_MAX_CACHE_SIZE > 0
							&& mCachConfig.getRecordCount() > ServiceVariables.FILTER_MAX_CACHE_SIZE) {
						usageCach = false;
					}
				}

				if (usageCach == false) {
					return executeRequest(dataXML, calculator);
				}
			}

			// When the lock is not obtained within the wait given by 60, the query runs directly
			// and the result is not reserved, so nothing is written while another holder has the
			// lock.
			if (mCachConfig.waitForLock(60) == false) {
				LogManager
						.WriteLog("CacheService.getDataTable(CacheStatus=DataFileLock)",
								hashKey);

				result = executeRequest(dataXML, calculator);
				mReservedCacheTable = null;
				return result;
			} else if (mCachConfig.getStatus() == Enums.enCacheStatus.None)
			{
				LogManager.WriteLog(
						"CacheService.getDataTable(CacheStatus=None)", hashKey);

				mCachConfig.StartQuery();
				result = executeRequest(dataXML, calculator);

				if (result == null)
					return null;

				// The result is reserved only for non-export commands of the owning document.
				if (mDocoument.OlapCommand.IsDataExportCommand() == false)
					mReservedCacheTable = result;

				return result;
			} else if (mCachConfig.getStatus() == Enums.enCacheStatus.Ready)
			{
				LogManager.WriteLog(
						"CacheService.getDataTable(CacheStatus=Ready)", hashKey);

				// Check Cache Expired
				if (mCachConfig.IsExpired()) {
					LogManager
							.WriteLog(
									"CacheService.getDataTable(Expired delete cache)",
									hashKey);
					mCachConfig.StartQuery();
					result = executeRequest(dataXML, calculator);

					if (result == null)
						return null;

					mReservedCacheTable = result;
					return result;
				} else {
					result = new DataTable();

					LogManager.Debug("CacheService.getDataTable(STEP1)");

					String dataPath = mCachConfig.getDataFilePath();

					// ReadFromBinaryFile yields the number of rows read, or a negative value on
					// failure; a failure starts a new query as if the cache were missing.
					int ret = result.ReadFromBinaryFile(dataPath, calculator);

					if (ret < 0) {
						mCachConfig.StartQuery();
						result = executeRequest(dataXML, calculator);

						if (result == null)
							return null;

						mReservedCacheTable = result;
						return result;
					}

					LogManager.Debug("CacheService.getDataTable(STEP2)");

					// The row count must equal the count saved in the config. For example, config
					// 1000 against 998 rows read is treated as a damaged file and the data is
					// queried again.
					if (ret == mCachConfig.getRecordCount()) {
						mResponseUsedCacheData = true;
						return result;
					} else {
						LogManager
								.WriteLog(
										"CacheService.getDataTable(This record number is incorrect.)",
										"config=" + mCachConfig.getRecordCount()
												+ ", table=" + ret);
						mCachConfig.StartQuery();
						result = executeRequest(dataXML, calculator);

						if (result == null)
							return null;

						mReservedCacheTable = result;
						return result;
					}
				}
			}
			// Reached only for a status other than None or Ready, so the result is null with no
			// error message set.
			return result;
		} catch (NotAvaliableException ex) {
			doc.setErrorMessage(ex.getMessage());
			LogManager.WriteLog("CacheService.getDataTable(DataException)", ex);
			return null;
		} catch (DataException ex) {
			doc.setErrorMessage(ex.getMessage());
			LogManager.WriteLog("CacheService.getDataTable(DataException)", ex);
			return null;
		}
	}

	/**
	 * Loads a UTF-8 text table from the document's temporary path, using read mode 1 for UseCache
	 * data sources and 0 otherwise. A non-empty message from the reader returns null. The finally
	 * block always deletes the temporary file, whether reading worked or failed.
	 */
	public DataTable ReadTableFromFile(OlapDocument doc,
			IReadableFetchRow fetcher) throws RecodeLimitException,
			ServiceTimeOutException {
		DataTable table = null;

		BufferedReader br = null;
		String msg = null;
		try {
			LogManager.WriteLog("CacheService.ReadTableFromFile(START)"
					+ doc.DataTableFileFullPath);

			File f = new File(doc.DataTableFileFullPath);
			if (f.exists() && f.isFile()) {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(doc.DataTableFileFullPath), "UTF-8"));

				table = new DataTable("DATA");

				if (doc.DataSource.UseCache)
					msg = table.ReadFromBuffer(br, 1, fetcher);
				else
					msg = table.ReadFromBuffer(br, 0, fetcher);
			}

			// A missing file leaves msg null, so execution goes on with a null table.
			if (Utility.IsNullOrEmpty(msg) == false) {
				return null;
			}

			if (mCachConfig.UseCache()) {
				try {
					String dataXML = "";
					if (doc.OlapCommand.CommandType == 1)
						dataXML = doc.DataSource.getQueryXml(true);
					else
						dataXML = doc.DataSource.getQueryXml(doc.OlapCommand.CacheUpdate);

					// With the cache enabled, the loaded table is reserved for Commit, and the
					// query text is kept on the config.
					mReservedCacheTable = table;

					mCachConfig.SQL = dataXML;
				} catch (FieldNotFoundException ex) {
					LogManager.WriteLog("CacheService.ReadTableFromFile", ex);
				}
			}

			// The config is moved into its query-started state on every path that gets this far.
			mCachConfig.StartQuery();

			return table;
		} catch (IOException e) {
			LogManager.WriteLog("CacheService.ReadTableFromFile", e);
			return null;
		} catch (DataException e) {
			LogManager.WriteLog("CacheService.ReadTableFromFile", e);
			return null;
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception ex) {
			}

			// delete temp file
			FileSystemHelper.RemoveFile(doc.DataTableFileFullPath);
		}
	}

	/**
	 * Chooses one of three routes. With UseCache, the raw XML goes to the web service URL. With a
	 * data service object, that object is called with the timeout and record limit. Otherwise form
	 * fields go to the data service URL. A row limit of 0 means no limit. Any failure deletes the
	 * partial output file before rethrowing; unexpected exceptions become DataException.
	 */
	private void executeSQLRequest(String dataXML, String outputPath)
			throws DataException, RecodeLimitException,
			DataReadTimeOutException {
		WebRequest request = null;

		try {
			java.util.Date start = new java.util.Date();

			if (mDocoument.DataSource.UseCache) {
				// i-BIG SERVICE (WEB)
				request = new WebRequest(1);
				request.Connect(ServiceVariables.IBIG_SERVICE_URL);
				request.LIMIT_ROWS_COUNT = mDocoument
						.getUserRecordLimitCommand() ? ServiceVariables.RECORD_LIMIT_SIZE
						: 0;// 0 =nolimit
				String data = dataXML;
				LogManager.WriteLog("Execute SQL(START):i-BIG:" + dataXML);
				if (request.DownloadWebContent(data,
						mDocoument.COMMAND_UNIQUE_KEY, outputPath) == false) {
					if (request.HasError())
						throw new DataException(request.getErrorMessage());
					else
						throw new DataException("Request fail");
				}

				// Only the two HTTP routes record the query start time on the config; the direct
				// service call does not.
				mCachConfig.setQueryTime(start);
			} else if (mDataServiceObject != null) {
				// IBigData Service Direct Call : SOFTWARE > process level
				LogManager.Debug("IDataServiceObject.ExecuteDataQuery(Data) : XML="
						+ dataXML + ", PATH=" + outputPath);

				if (mDocoument.getUserRecordLimitCommand()) {
					mDataServiceObject
							.ExecuteDataQuery(dataXML,
									mDocoument.COMMAND_UNIQUE_KEY, outputPath,
									ServiceVariables.SERVICE_TIME_OUT_MIN,
									ServiceVariables.RECORD_LIMIT_SIZE);
				} else {
					mDataServiceObject
							.ExecuteDataQuery(dataXML,
									mDocoument.COMMAND_UNIQUE_KEY, outputPath,
									ServiceVariables.SERVICE_TIME_OUT_MIN, 0);
				}

			} else {
				// i-BIG SERVICE (PROCESS)
				request = new WebRequest(0);
				request.Connect(ServiceVariables.DATA_SERVICE_URL);
				request.LIMIT_ROWS_COUNT = mDocoument
						.getUserRecordLimitCommand() ? ServiceVariables.RECORD_LIMIT_SIZE
						: 0;// 0 =nolimit

				LogManager.Debug("StudioMafRequest=" + dataXML);

				// The XML and session values go into a form-encoded body, so each is URL-encoded
				// with UTF-8 to keep characters such as & and = from splitting fields.
				dataXML = URLEncoder.encode(dataXML, "UTF-8");

				// service.DataSetOlapService 실행
				String data = "cname=service.DataSetOlapService" + "&inputxml="
						+ dataXML + "&uKey="
						+ mDocoument.COMMAND_UNIQUE_KEY + "&sessionId="
						+ URLEncoder.encode(mDocoument.getWASSessionValue("SESSION_ID"), "UTF-8")
						+ "&ipAddr=" + URLEncoder.encode(mDocoument.getWASSessionValue("IP_ADDR"), "UTF-8")
						+ "&userCode=" + URLEncoder.encode(mDocoument.getUserCode(), "UTF-8")
						+ "&debugMode=" + URLEncoder.encode(mDocoument.getWASSessionValue("DEBUG_MODE"), "UTF-8");

				if (request.DownloadWebContent(data,
						mDocoument.COMMAND_UNIQUE_KEY, outputPath) == false) {
					if (request.HasError())
						throw new DataException(request.getErrorMessage());
					else
						throw new DataException("Request fail");
				}

				mCachConfig.setQueryTime(start);
			}
		} catch (DataException ex) {
			FileSystemHelper.RemoveFile(outputPath);
			throw ex;
		} catch (RecodeLimitException ex) {
			FileSystemHelper.RemoveFile(outputPath);
			throw ex;
		} catch (DataReadTimeOutException ex) {
			FileSystemHelper.RemoveFile(outputPath);
			throw ex;
		} catch (Exception ex) {
			FileSystemHelper.RemoveFile(outputPath);
			
			LogManager.WriteLog("CacheService.executeSQLRequest(Exception)", ex);
			throw new DataException("Request fail", ex);
		} finally {
			request = null;
		}
	}

	/**
	 * Uses the same three routes as executeSQLRequest but returns a DataTable. The HTTP routes
	 * build the table from the response stream through the calculator. The direct service route
	 * writes to a uniquely named .data file and loads it back.
	 */
	public DataTable executeRequest(String dataXML,
			IReadableFetchRow calculator) throws DataException,
			RecodeLimitException, DataReadTimeOutException,
			ServiceTimeOutException {
		WebRequest request = null;

		try {
			java.util.Date start = new java.util.Date();

			if (mDocoument.DataSource.UseCache) {
				// i-BIG SERVICE (WEB)
				request = new WebRequest(1);
				request.Connect(ServiceVariables.IBIG_SERVICE_URL);
				request.LIMIT_ROWS_COUNT = mDocoument
						.getUserRecordLimitCommand() ? ServiceVariables.RECORD_LIMIT_SIZE
						: 0;// 0 =nolimit
				String data = dataXML;

				LogManager.WriteLog("Execute SQL(START):i-BIG:" + dataXML);
				if (request.Execute(data, mDocoument.COMMAND_UNIQUE_KEY,
						calculator)) {
					mCachConfig.setQueryTime(start);
					return request.getTable();
				} else {

					if (request.HasError())
						throw new DataException(request.getErrorMessage());
					else
						throw new DataException("Request fail");
				}
			} else if (mDataServiceObject != null) {
				// IBigData Service Direct Call : SOFTWARE > process level
				String outputFilePath = ApplicationConfig.getCacheTableOutPath()
						+ File.separator + Utility.getUniqueKey("T_") + ".data";
				
				LogManager.Debug("IDataServiceObject.ExecuteDataQuery(Update) : XML="
						+ dataXML + ", PATH=" + outputFilePath);
				if (mDocoument.getUserRecordLimitCommand()) {
					mDataServiceObject
							.ExecuteDataQuery(dataXML,
									mDocoument.COMMAND_UNIQUE_KEY,
									outputFilePath,
									ServiceVariables.SERVICE_TIME_OUT_MIN,
									ServiceVariables.RECORD_LIMIT_SIZE);
				} else {
					mDataServiceObject
							.ExecuteDataQuery(dataXML,
									mDocoument.COMMAND_UNIQUE_KEY,
									outputFilePath,
									ServiceVariables.SERVICE_TIME_OUT_MIN, 0);
				}

				mDocoument.DataTableFileFullPath = outputFilePath;
				// ReadTableFromFile also reserves the table and starts the config query, and
				// deletes the file itself; the RemoveFile call below repeats that deletion.
				DataTable table = ReadTableFromFile(mDocoument, calculator);

				// delete Cache File
				FileSystemHelper.RemoveFile(outputFilePath);

				return table;
			} else {
				// i-BIG SERVICE (PROCESS)
				request = new WebRequest(0);
				request.Connect(ServiceVariables.DATA_SERVICE_URL);
				request.LIMIT_ROWS_COUNT = mDocoument
						.getUserRecordLimitCommand() ? ServiceVariables.RECORD_LIMIT_SIZE
						: 0;// 0 =nolimit
				
				LogManager.Debug("StudioMafRequest=" + dataXML);

				// The encoded copy goes only into the request body; the unencoded dataXML is left
				// for the caller's own use.
				String dataXML2 = URLEncoder.encode(dataXML, "UTF-8");

				// service.DataSetOlapService 실행
				String data = "cname=service.DataSetOlapService" + "&inputxml="
						+ dataXML2 + "&uKey="
						+ mDocoument.COMMAND_UNIQUE_KEY + "&sessionId="
						+ URLEncoder.encode(mDocoument.getWASSessionValue("SESSION_ID"), "UTF-8")
						+ "&ipAddr=" + URLEncoder.encode(mDocoument.getWASSessionValue("IP_ADDR"), "UTF-8")
						+ "&userCode=" + URLEncoder.encode(mDocoument.getUserCode(), "UTF-8")
						+ "&debugMode=" + URLEncoder.encode(mDocoument.getWASSessionValue("DEBUG_MODE"), "UTF-8");

				if (request.Execute(data, mDocoument.COMMAND_UNIQUE_KEY,
						calculator)) {
					mCachConfig.setQueryTime(start);
					return request.getTable();
				} else {
					if (request.HasError())
						throw new DataException(request.getErrorMessage());
					else
						throw new DataException("Request fail");

				}
			}

		} catch (UnsupportedEncodingException ex) {
			LogManager.WriteLog("CacheService.executeRequest(Exception)", ex);
			throw new DataException("Request fail", ex);
		} finally {
			request = null;
		}
	}

	/**
	 * Always goes through the data service URL with action=cancel for the given unique key, and
	 * does not wait for a reply; any failure becomes DataException.
	 */
	public void executeCancel(String key) throws DataException {
		WebRequest request = null;

		try {
			LogManager
					.WriteLog("CacheService.executeCancel()-----------------------------");

			// i-BIG SERVICE (PROCESS)
			request = new WebRequest(0);
			request.Connect(ServiceVariables.DATA_SERVICE_URL);

			String data = "cname=service.DataSetOlapService" + "&action=cancel"
					+ "&uKey=" + key
					+ "&sessionId="
					+ URLEncoder.encode(mDocoument.getWASSessionValue("SESSION_ID"), "UTF-8")
					+ "&ipAddr="
					+ URLEncoder.encode(mDocoument.getWASSessionValue("IP_ADDR"), "UTF-8") + "&userCode="
					+ URLEncoder.encode(mDocoument.getUserCode(), "UTF-8");

			request.ExecuteNoWait(data, "");

		} catch (Exception ex) {
			LogManager.WriteLog("CacheService.executeCancel(Exception)", ex);
			throw new DataException("Request fail", ex);
		} finally {
			request = null;
		}
	}

	/**
	 * Deletes entries directly inside the folder. When bDeleteCubes is false it keeps config.dat,
	 * SQL.txt and files ending in .slice, .zip, .xlsx or .sliceTEMP; names in notDeleteFiles are
	 * kept in every case. For example, with cubes kept, a.slice stays and a.data is deleted unless
	 * it is listed.
	 */
	public static void removeCacheFiles(String folderName,
			String[] notDeleteFiles, boolean bDeleteCubes) {
		File f1 = null;
		File tmpF = null;
		boolean toDelete = false;
		String fileName = null;

		f1 = new File(folderName);
		if (f1.isDirectory()) {
			File[] list = f1.listFiles();
			if (list != null) {
				int len = list.length;
				for (int i = 0; i < len; i++) {
					tmpF = list[i];
					fileName = tmpF.getName();

					if (fileName != null) {
						toDelete = true;
						if (!bDeleteCubes) {
							// CUbe 삭제 안함
							if (fileName.equals("config.dat")
									|| fileName.equals("SQL.txt")
									|| fileName.endsWith(".slice")
									|| fileName.endsWith(".zip")
									|| fileName.endsWith(".xlsx")
									|| fileName.endsWith(".sliceTEMP"))
								toDelete = false;
						}
						if (toDelete) {
							int x = 0;
							// notDeleteFiles is read for every entry still marked for deletion, so
							// it must not be null.
							for (x = 0; x < notDeleteFiles.length; x++) {
								if (fileName.equals(notDeleteFiles[x])) {
									toDelete = false;
									break;
								}
							}
						}
						if (toDelete) {
							LogManager.Debug("CacheService.removeCacheFiles()",
									fileName);
							tmpF.delete();
						}
					}

				}
			}
		}
	}

	/**
	 * Treats two caches as equal when the paths are equal. Otherwise both the data file and its
	 * .bin companion must have equal hashes. A missing old file or any exception gives false.
	 */
	public static boolean compareCacheFiles(String oldFileName,
			String newFileName) {
		File fileA, fileB;
		String hashA, hashB;
		try {
			fileA = new File(oldFileName);
			fileB = new File(newFileName);

			if (Utility.StringEquals(oldFileName, newFileName)) {
				return true;
			} else if (fileA.exists() == false) {
				fileA = null;
				fileB = null;

				LogManager.WriteLog("CacheService.compareCacheFiles(STEP 1)",
						"FALSE");
				return false;
			} else {
				// Check data file
				hashA = Utility.getFileHash(fileA.getAbsolutePath());
				hashB = Utility.getFileHash(fileB.getAbsolutePath());

				if (Utility.StringEquals(hashA, hashB) == false) {

					LogManager.WriteLog("CacheService.compareCacheFiles(STEP 2)",
							"FALSE");
					return false;
				}

				// Check binary data file
				hashA = Utility.getFileHash(fileA.getAbsolutePath() + ".bin");
				hashB = Utility.getFileHash(fileB.getAbsolutePath() + ".bin");

				if (Utility.StringEquals(hashA, hashB) == false) {

					LogManager.WriteLog("CacheService.compareCacheFiles(STEP 3)",
							"FALSE");
					return false;
				}

				LogManager
						.WriteLog("CacheService.compareCacheFiles(RETURN=TRUE)",
								"TRUE");
				return true;
			}
		} catch (Exception ex) {
			LogManager.WriteLog("CacheService.compareCacheFiles(Exception)",
					ex);
			return false;
		}
	}

	/**
	 * Streams a previously exported file for this document when the cache is usable. Returns false
	 * so the caller produces the export itself when the cache is off, expired or missing the file.
	 * Any exception is logged, stored as the document's error and reported as false.
	 */
	public boolean WriteCubeExportData(OlapDocument doc, JsonWriter writer)
			throws NotAvaliableException, FieldNotFoundException,
			FileIOException {

		String hashKey;
		CacheConfig cfg;
		File f = null;
		String cacheFilePath;

		try {
			hashKey = "";
			cfg = getConfig(true);
			cfg.setCacheMinutes(doc.getExpiredMinutes(),
					doc.getUpdateMinutes());

			if (cfg.UseCache() == false) {
				LogManager.WriteLog(
						"CacheService.WriteCubeExportData(UseCache=false)",
						cfg.getConfigPath());
				return false;
			}

			// Expiry and update checks apply only to non-export commands; an expired cache has its
			// whole folder removed before returning false.
			if (doc.OlapCommand.IsDataExportCommand() == false) {
				if (cfg.IsExpired()) {
					LogManager
							.WriteLog(
									"CacheService.WriteCubeExportData(IsExpired=true)",
									cfg.getConfigPath());
					removeExpiredFiles(cfg);
					return false;
				} else if (cfg.IsUpdateTime()) {
					// 스케줄과 관계 없이 캐쉬를 최신화 하기위해 데이터 export를 할때 동기로
					// 캐쉬를 업데이트 한다
					UpdateDataSetThread thread = new UpdateDataSetThread(doc,
							this, doc.DataSource.getQueryXml(false));
					thread.run();
					thread = null;
				}
			}

			String extention = doc.OlapCommand.getExportFileExtention();

			// The file name is the document hash without slice options plus the export extension,
			// e.g. hash.xlsx inside the config folder.
			hashKey = doc.getCacheHashCommand(false, false) + "."
					+ extention;

			cacheFilePath = cfg.getConfigPath() + File.separator + hashKey;
			f = new File(cacheFilePath);
			if (f.exists() && f.isFile()) {

				Exporter.WriteResponse(doc, writer, cacheFilePath);
				mResponseUsedCacheData = true;

				LogManager.WriteLog(
						"CacheService.WriteCubeExportData(USING CACHE FILE)",
						cacheFilePath);
			} else {
				return false;
			}

			return true;
		} catch (Exception ex) {
			LogManager.WriteLog("CacheService.WriteCubeExportData(Exception)",
					ex);
			doc.setErrorMessage(ex.getMessage());
			return false;
		} finally {
			f = null;

			LogManager.WriteLog("CacheService.WriteCubeExportData(END)", "");
		}
	}

	/**
	 * Cache 만료된 Cache 폴더 관련 파일 삭제
	 * 
	 * @param cfg
	 */
	private void removeExpiredFiles(CacheConfig cfg) {
		try {

			// Removes the entire data source folder, so every cached file under it goes, not only
			// this command's; a null or blank path is skipped.
			String folderPath = cfg.getDataSourcePath();

			LogManager.WriteLog("++ CACHE Expired Remove Folder:", folderPath);

			if (Utility.IsNullOrEmpty(folderPath, true) == false)
				FileSystemHelper.RemoveFolder(folderPath,
						"CacheService.removeExpiredFiles");

		} catch (Exception ex) {
			LogManager.WriteLog("CacheService.removeExpiredFiles", ex);

		}
	}

	/**
	 * Sends a cached zipped slice for the document, together with the cache's last update date.
	 * Returns false so the caller recomputes when the cache is cleared, disabled, expired or
	 * absent.
	 */
	public boolean WriteCubeSliceData(OlapDocument doc, JsonWriter writer)
			throws NotAvaliableException, FieldNotFoundException {
		String hashKey;
		CacheConfig cfg;
		File f = null;
		String cacheFilePath;

		try {
			hashKey = doc.getCacheHashCommand(true, false) + ".slice";

			cfg = getConfig(true);
			cfg.setCacheMinutes(doc.getExpiredMinutes(),
					doc.getUpdateMinutes());

			cacheFilePath = cfg.getConfigPath() + File.separator + hashKey;

			// CommandType 3 is turned back into 0, the cached files and update date are cleared,
			// the box style is dropped, and false is returned so the caller rebuilds the slice.
			if( doc.OlapCommand.CommandType == 3 ){
					
				LogManager.WriteLog(
						"CacheService.WriteCubeSliceData(RefreshBeforeClear)", hashKey);
				
				doc.OlapCommand.CommandType = 0;
				
				removeExpiredFiles(cfg);
				
				cfg.setUpdateDate(null);
				
				Exporter.DeleteBoxStyle();

				return false;
			}else if (cfg.UseCache() == false) {
				LogManager.WriteLog(
						"CacheService.WriteCubeSliceData(UseCache=False)",
						hashKey);
				return false;
			} else if (cfg.IsExpired()) {
				LogManager.WriteLog(
						"CacheService.WriteCubeSliceData(Cache Expired)",
						hashKey);
				removeExpiredFiles(cfg);
				return false;
			} else if (cfg.IsUpdateTime()
					&& ((doc.OlapCommand.UsePaging == true && doc.OlapCommand
							.getCurrentPage() == 0) || doc.OlapCommand.UsePaging == false)) {
				UpdateDataSetThread thread = new UpdateDataSetThread(doc,
						this, doc.DataSource.getQueryXml(false));
				thread.run();
				thread = null;
			}

			f = new File(cacheFilePath + ".zip");
			// A zero-length zip counts as missing, so an empty or interrupted write is never sent.
			if (f.exists() && f.isFile() && f.length() > 0) {
				LogManager.WriteLog("CacheService.WriteCubeSliceData(READ CACHE_START)",
						f.getName());
				if (JsonFileWriter.WriteToResponse(writer, cacheFilePath
						+ ".zip", Utility.getFormatDate(cfg.getUpdateDate(),
						"yyyy-MM-dd HH:mm:ss"), doc.OlapCommand.OlapOutputType == 1) == false)
					return false;

				mResponseUsedCacheData = true;
				LogManager.WriteLog("CacheService.WriteCubeSliceData(READ CACHE_OK)",
						f.getName());
			} else
				return false;

			return true;
		} catch (Exception ex) {
			LogManager
					.WriteLog("CacheService.WriteCubeSliceData(Exception)", ex);
			doc.setErrorMessage(ex.getMessage());
			return false;
		} finally {
			f = null;
		}
	}

	/**
	 * Sends a zipped filter list cached by ExecuteFilter. Returns false when the field is unknown,
	 * the cache is off or expired, or the zip cannot be read.
	 */
	public boolean WriteCubeFilterData(OlapDocument doc, JsonWriter writer) throws FieldNotFoundException {

		try {

			if (doc.Fields.ContainsKey(doc.OlapCommand.CommandParam) == false)
				return false;

			// Must build the same name as ExecuteFilter, from the hash, field, FILTER and keyword,
			// or cached lists are never found.
			String hashKey = Utility.getCommandHash(
					"FT",
					doc.getCacheHashCommand(false, true)
							+ doc.OlapCommand.CommandParam + "FILTER"
							+ doc.OlapCommand.FilterKeyWord)
					+ "_FILTER_.zip";

			CacheConfig cfg = getConfig(true);
			cfg.setCacheMinutes(doc.getExpiredMinutes(),
					doc.getUpdateMinutes());

			String cacheFilePath = cfg.getConfigPath() + File.separator
					+ hashKey;

			LogManager.WriteLog("CacheService.WriteCubeFilterData(START)"
					+ cacheFilePath);

			boolean useCache = cfg.UseCache();
			if (useCache == false)
				return false;
			else if (cfg.IsExpired()) {
				removeExpiredFiles(cfg);
				return false;
			} else if (cfg.IsUpdateTime()) {
				UpdateDataSetThread thread;
				thread = new UpdateDataSetThread(doc, this, doc.DataSource.getQueryXml(false));
				thread.run();
				thread = null;
			}

			if (TextFileHelper.WriteAllTextFromZipFile(writer, cacheFilePath) == false)
				return false;

			LogManager.WriteLog("CacheService.WriteCubeFilterData(READ CACHE_OK)");
			return true;// CacheFile read OK!
		} catch (Exception ex) {
			LogManager.WriteLog(
					"CacheService.WriteCubeFilterData(Exception)", ex);
			doc.setErrorMessage(ex.getMessage());
			return false;
		}
	}

	/**
	 * Writes the filter values for the requested field to the response. When the cache is enabled
	 * it mirrors the same text into a TMP file. Once the document has no error, that file is
	 * zipped to the name WriteCubeFilterData reads, with entry filter.txt.
	 */
	public void ExecuteFilter(OlapDocument doc, JsonWriter writer)
			throws FieldNotFoundException, ColumnLimitException,
			RecodeLimitException, DataReadTimeOutException,
			ServiceTimeOutException {

		String hashKey = Utility.getCommandHash(
				"FT",
				doc.getCacheHashCommand(false, true)
						+ doc.OlapCommand.CommandParam + "FILTER"
						+ doc.OlapCommand.FilterKeyWord)
				+ "_FILTER_.zip";

		String cacheFilePath = mCachConfig.getConfigPath() + File.separator
				+ hashKey;

		OlapField targetField;

		KeyValueCollection items;
		Iterator<KeyValueItem> entity;

		JsonFileWriter cacheWriter = null;

		boolean useCache = mCachConfig.UseCache();
		String data = null;
		// The labeled block lets hierarchy-group fields write their own output and skip the
		// generic value list.
		readData: if (doc.ReadData())// Filter DataValue Read!
		{
			LogManager.Debug("FILTER_RESULT_WRITE_START");

			targetField = (OlapField) doc.Fields.get(doc.OlapCommand.CommandParam);
			if (targetField != null && targetField.CreateType == 3 && targetField.HierarchyGroupInfo != null) {
				if (doc.OlapCommand.OlapOutputType == 1) {
					DataSet ds = new DataSet();
					ds.AddTable(doc.DataTable);
					ds.WriteDataSetXML(writer);

					if (useCache) {
						cacheWriter = new JsonFileWriter(cacheFilePath + "TMP");
						ds.WriteDataSetXML(cacheWriter);
					}
				} else {
					targetField.HierarchyGroupInfo.WriteToJson(doc, writer);

					if (useCache) {
						cacheWriter = new JsonFileWriter(cacheFilePath + "TMP");
						targetField.HierarchyGroupInfo.WriteToJson(doc,
								cacheWriter);
					}
				}

				LogManager.Debug("FILTER_RESULT_WRITE_END");

				break readData;
			}

			items = doc.FilterResultList;

			// Only a non-empty list gets a cache writer, so empty results are never cached.
			if (useCache && items != null && items.Count() > 0) {
				cacheWriter = new JsonFileWriter(cacheFilePath + "TMP");
			}

			if (doc.OlapCommand.OlapOutputType != 1) {

				writer.Write("{");
				writer.WriteAttribute("Type", "Filter");

				writer.Write(", \"Items\":[");
				if (cacheWriter != null) {
					cacheWriter.Write("{");
					cacheWriter.WriteAttribute("Type", "Filter");

					cacheWriter.Write(", \"Items\":[");
				}

				boolean bFirst = true;

				entity = items.getAscendingIterator();

				KeyValueItem item = null;
				while (entity.hasNext()) {
					item = entity.next();

					// A comma goes before every value after the first, e.g. values a and b plus a
					// null give [a,b,null].
					if (!bFirst) {
						writer.Write(",");
						if (cacheWriter != null) {
							cacheWriter.Write(",");
						}
					}

					data = JsonWriter.getJsonText(item.Key);

					writer.Write(data);
					if (cacheWriter != null) {
						cacheWriter.Write(data);
					}

					if (bFirst) {
						bFirst = false;
					}

				}

				// A null value found during filtering is added last as a JSON null.
				if (doc.FilterResultHasNull) {
					if (!bFirst) {
						writer.Write(",");
						if (cacheWriter != null) {
							cacheWriter.Write(",");
						}
					}

					data = "null";

					writer.Write(data);
					if (cacheWriter != null) {
						cacheWriter.Write(data);
					}

				}

				writer.Write("]");

				writer.Write("}");

				if (cacheWriter != null) {
					cacheWriter.Write("]");
					cacheWriter.Write("}");
				}
			} else
				FilterXMLWrite(doc, writer, items, cacheWriter);

			LogManager.Debug("FILTER_RESULT_WRITE_END");
		}

		if (cacheWriter != null) {
			// The TMP file is closed and zipped only when the document has no error, so a failed
			// run never replaces an existing cached zip.
			if (doc.HasError() == false) {
				cacheWriter.Close();
				cacheWriter = null;

				File source = new File(cacheFilePath + "TMP");
				File dest = new File(cacheFilePath);

				// Any older zip is deleted first so the new archive replaces it.
				if (dest.exists()) {
					dest.delete();
				}

				// ZIP FILE
				FileSystemHelper.ZipFile( cacheFilePath + "TMP", cacheFilePath, "filter.txt");
				
				if( source.exists()){
					source.delete();
				}

				source = null;
				dest = null;
			}
		}
	}

	/**
	 * XML form of the filter list, used when OlapOutputType is 1. Each value is escaped into its
	 * own Value element and a null becomes an empty Value element, e.g. a and null give
	 * <Value>a</Value> then <Value/>. Every fragment is mirrored to the cache writer when one
	 * exists.
	 */
	private void FilterXMLWrite(OlapDocument doc, JsonWriter writer,
			KeyValueCollection items, JsonFileWriter cacheWriter) {
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Filter>";

		writer.Write(text);

		if (cacheWriter != null)
			cacheWriter.Write(text);

		Iterator<KeyValueItem> entity = items.getAscendingIterator();

		KeyValueItem item = null;
		while (entity.hasNext()) {
			item = entity.next();

			text = "\r\n<Value>" + Utility.getXmlNodeValueEscape(item.Key)
					+ "</Value>";

			writer.Write(text);

			if (cacheWriter != null)
				cacheWriter.Write(text);
		}

		if (doc.FilterResultHasNull) {
			writer.Write("\r\n<Value/>");
			if (cacheWriter != null)
				cacheWriter.Write("\r\n<Value/>");
		}
		writer.Write("\r\n</Filter>");

		if (cacheWriter != null)
			cacheWriter.Write("\r\n</Filter>");
	}
}
