/*
 * Runs one OLAP request given as a text payload and returns a status string that points at a JSON
 * result file. The payload may hold an XML part and a SQL part, split at the last "<@a@>" marker.
 * Settings from the shared static resource, and then from an optional application.conf, are copied
 * into the static ServiceVariables before the request is deserialized. The command type picks
 * filter, export or slice; each one first tries the cache service and computes the answer itself
 * only when the cache cannot. Success returns "REFRESH<@c@>" plus the file path, and failures
 * write an error into the same file and return "ERROR<@c@>" plus the path.
 */
package com.gallarel.olap.daemon;

import com.gallarel.olap.cache.CacheService;
import com.gallarel.olap.data.DataException;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.exception.FieldNotFoundException;
import com.gallarel.olap.exception.FileIOException;
import com.gallarel.olap.exception.NotAvaliableException;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;
import com.gallarel.olap.exception.warning.WarningException;
import com.gallarel.olap.model.JsonFileWriter;
import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.service.ServiceVariables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

public class OlapService {
	public static final String SERVER_VERSION = "2.1.1.7";

	/**
	 * Static, so every call of execute shares it and reads its paths, timeouts, database type and
	 * session info from it.
	 */
	public static ResourceInitialize resource = new ResourceInitialize();

	/**
	 * Sends the string result to out; the finally block flushes and closes out even if WriteOutput
	 * throws.
	 */
	public static void execute(java.io.PrintWriter out, String inputXml) {
		try {

			WriteOutput(out, execute(inputXml));

		} finally {

			if (out != null) {
				out.flush();
				out.close();
				out = null;
			}
		}
	}

	/**
	 * The result stays "" when a failure happens before the writer exists, for example when
	 * DeSerialize fails, because every catch sets ret only if writer is not null.
	 */
	public static String execute(String inputXml) {
		String ret = "";
		OlapDocument olapDocument = null;
		JsonFileWriter writer = null;
		CacheService cache = null;

		Date DT_SERVER_START_TIME = new Date();

		String EXECUTE_KEY = resource.getUkey();

		try {
			String sql = "";
			String xml = "";

			try {
				// Example: "q<@a@>select 1" gives idx 1, so sql is "select 1" and xml is "q". When
				// the marker is missing or at index 0, xml stays "" and the check below uses the
				// whole input as xml with an empty sql.
				int idx = inputXml.lastIndexOf("<@a@>");
				if (idx > 0) {
					sql = inputXml.substring(idx + "<@a@>".length());
					xml = inputXml.substring(0, idx);
				}
			} catch (Exception e) {
			}

			if (xml.length() <= 0) {
				xml = inputXml;
			}

			// These are written on every call, before readApplicationConfig runs, so
			// application.conf entries overwrite the connection timeout, service timeout and data
			// service URL set here.
			ServiceVariables.CACHE_ROOT_PATH = resource.getCacheRootPath();
			ServiceVariables.EXPORT_ROOT_PATH = resource.getExportRootPath();

			if (resource.getStudioMafURL() != null && resource.getStudioMafURL().length() > 0) {
				ServiceVariables.DATA_SERVICE_URL = resource.getStudioMafURL();
			} else {
				ServiceVariables.DATA_SERVICE_URL = resource.getContextPath() + "/servlet/Studio.maf";
			}

			ServiceVariables.IBIG_SERVICE_URL = resource.getIbigPath();
			ServiceVariables.SERVICE_TIME_OUT_MIN = resource.getTimeout();
			ServiceVariables.CONNECTION_TIME_OUT = resource.getConnectionTimeout();
			ServiceVariables.LOG_ROOT_PATH = resource.getLogPath();
			ServiceVariables.USE_DBMS_CONNECTION = resource.isUseDBMS();
			ServiceVariables.COLUMN_LIMIT_SIZE = resource.getColumnLimitSize();
			ServiceVariables.RECORD_LIMIT_SIZE = resource.getRecordLimitSize();
			ServiceVariables.CONFIG_FILE_PATH = resource.getConfigFilePath();

			// The logger is set up before the config file is read, so a failed read can still be
			// logged.
			LogManager.Create(1, ServiceVariables.LOG_ROOT_PATH);
			LogManager.setLogKey(EXECUTE_KEY);
			LogManager.WriteLog("+ OLAP SERVER VERSION   : " + SERVER_VERSION);

			try {
				String appconfigPath = ServiceVariables.CONFIG_FILE_PATH;

				// Without a configured path, the file is looked for beside the log folder; for
				// example, log path /srv/olap/log gives /srv/olap/conf/application.conf.
				if (Utility.IsNullOrEmpty(appconfigPath)) {
					File logPath = new File(ServiceVariables.LOG_ROOT_PATH);
					File confPath = logPath.getParentFile();
					appconfigPath = confPath.getAbsolutePath() + File.separator + "conf" + File.separator + "application.conf";
				}

				readApplicationConfig(appconfigPath);
			} catch (Exception ex) {
				LogManager.WriteLog("Application.conf read fail", ex);
			}

			olapDocument = new OlapDocument();
			olapDocument.COMMAND_UNIQUE_KEY = EXECUTE_KEY;

			if (!olapDocument.DeSerialize(xml, sql))
				throw new Exception(olapDocument.getErrorMessage());

			olapDocument.DataSource.DBType = resource.getDbType();
			olapDocument.DataTableFileFullPath = resource.getCacheFilePath();

			if (resource.getSessionInfo() != null) {
				// Entries are split by "<@a@>" and key from value by "<@v@>";
				// "dept<@v@>sales<@a@>lang" adds ("dept","sales") and ("lang",""). A failing entry
				// is skipped without stopping the others.
				String[] infos = resource.getSessionInfo().split("<@a@>");
				for (int i = 0; i < infos.length; i++) {
					String[] sesstionAttri = infos[i].split("<@v@>");

					try {
						String key = sesstionAttri[0];
						String value = "";
						if (sesstionAttri.length >= 2) {
							value = sesstionAttri[1];
						}
						olapDocument.AddWASSessionValue(key, value);
					} catch (Exception e) {
					}
				}
			}

			// The cache is created before the writer because the writer's output file is the
			// cache's slice file path.
			cache = olapDocument.CreateCacheService();

			writer = new JsonFileWriter(cache.getSliceFilePath(true));
			writer.OlapOutputType = olapDocument.OlapCommand.OlapOutputType;

			// 1: field value filter, 2: export, otherwise: cube slice
			if (olapDocument.OlapCommand.CommandType == 1) {
				// A false result means the cache could not supply the answer, so it is computed
				// from the document instead.
				if (!cache.WriteCubeFilterData(olapDocument, writer)) {
					cache.ExecuteFilter(olapDocument, writer);
					if (olapDocument.HasError())
						throw new Exception(olapDocument.getErrorMessage());
				}
			} else if (olapDocument.OlapCommand.CommandType == 2) {
				if (!cache.WriteCubeExportData(olapDocument, writer)) {
					if (!olapDocument.ReadData())
						throw new Exception(olapDocument.getErrorMessage());
					if (!olapDocument.Export(writer))
						throw new Exception(olapDocument.getErrorMessage());
				}
			} else {
				if (!cache.WriteCubeSliceData(olapDocument, writer)) {
					if (!olapDocument.ReadData())
						throw new Exception(olapDocument.getErrorMessage());

					olapDocument.WriteToResponse(writer);
					// Closed here so the file is complete before WriteCubeSliceFile uses its path;
					// the later Close runs for every branch.
					writer.Close();


					olapDocument.WriteCubeSliceFile(writer.getFilePath());
				}
			}

			writer.Close();
			cache.Commit();

			// The success string is set before waiting on the cache, so a timeout during the wait
			// replaces it with an error string.
			ret = retRefresh(writer.getFilePath());

			// Polls every 100 ms; the loop ends only when IsRunning turns false or
			// IsExpiredServiceTime throws.
			while (cache.IsRunning()) {
				Thread.sleep(100);

				olapDocument.IsExpiredServiceTime();
			}

			cache.getConfig().Complete();

		} catch (ServiceTimeOutException e) {

			LogManager.WriteLog("OlapServiceServlet.doGet(ServiceTimeOutException)", e);

			// On timeout, a cache service is taken from the document and the running command is
			// cancelled by its unique key.
			if (olapDocument != null) {
				try {
					cache = olapDocument.CreateCacheService();
				} catch (FieldNotFoundException e1) {
				}

				try {
					cache.executeCancel(olapDocument.COMMAND_UNIQUE_KEY);
				} catch (DataException e1) {
				}
			}

			if (writer != null) {
				// The error goes into the same result file, so the caller reads both outcomes from
				// one path.
				writer.WriteError("Service TimeOut:" + e.getMessage());

				ret = retError(writer.getFilePath());
			}
		} catch (FileIOException e) {
			LogManager.WriteLog("OlapServiceServlet.doGet(FileIOException)", e);

			if (writer != null) {

				writer.WriteError("IO exception:" + e.getMessage());

				ret = retError(writer.getFilePath());
			}
		} catch (FieldNotFoundException e) {
			LogManager.WriteLog("OlapServiceServlet.doGet(FieldNotFoundException)", e);
			if (writer != null) {
				writer.WriteError("Field Not Found:" + e.getMessage());
				ret = retError(writer.getFilePath());
			}
		} catch (NotAvaliableException e) {
			LogManager.WriteLog("OlapServiceServlet.doGet(NotAvaliableException)", e);
			if (writer != null) {
				writer.WriteError("Not Avaliable:" + e.getMessage());
				ret = retError(writer.getFilePath());
			}
		} catch (WarningException e) {
			LogManager.WriteLog("OlapServiceServlet.doGet(WarningException)", e);
			if (writer != null) {
				writer.WriteError(e.getErrCode(), e.getMessage());
				ret = retError(writer.getFilePath());
			}
		} catch (Exception e) {
			LogManager.WriteLog("OlapServiceServlet.doGet()", e);
			if (writer != null) {

				// An exception with no message still leaves a readable error text in the file.
				if (Utility.IsNullOrEmpty(e.getMessage())) {
					writer.WriteError("i-OLAP Calculate error");
				} else {
					writer.WriteError(e.getMessage());
				}

				ret = retError(writer.getFilePath());
			}
		} finally {

			// Runs on success and on every error: the document is disposed, and the total time is
			// logged and committed.
			if (olapDocument != null) {

				olapDocument.Dispose();
				olapDocument = null;
			}

			LogManager.WriteTimeLog(DT_SERVER_START_TIME, "++++++++++++(SERVICE TOTAL TIME)++++++++++++");
			LogManager.Commit();

			cache = null;
			writer = null;
		}

		return ret;
	}

	static String retRefresh(String path) {
		return "REFRESH<@c@>" + path;
	}

	static String retError(String path) {
		return "ERROR<@c@>" + path;
	}

	/**
	 * Writes the whole result, then flushes and closes out; execute's finally then flushes and
	 * closes it again.
	 */
	static void WriteOutput(PrintWriter out, String output) {

		out.write(output);

		out.flush();
		out.close();

		out = null;
	}

	/**
	 * Reads UTF-8 key=value lines, skipping blank lines and lines starting with "#". Keys are
	 * lower-cased and matched by prefix, so "Daemon.Timeout.Min=10" sets the service timeout. Any
	 * failure, including a missing file, is logged and not rethrown, and settings already applied
	 * stay in place.
	 */
	public static void readApplicationConfig(String path) {
		BufferedReader br = null;

		try {

			final String fullPath = path;
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fullPath), "UTF-8"));

			LogManager.WriteLog("OlapService.readApplicationConfig()", fullPath);

			String s = null;
			while ((s = br.readLine()) != null) {
				s = s.trim();

				if (Utility.IsNullOrEmpty(s))
					continue;
				if (s.startsWith("#"))
					continue;

				// Only the first "=" splits, so a value may hold "=".
				String[] arrvalue = s.split("=", 2);

				// A line without "=" gives one part and is ignored.
				if (arrvalue.length < 2)
					continue;

				arrvalue[0] = arrvalue[0].toLowerCase();

				if (arrvalue[0].startsWith("filter.maxcachesize")) {

					ServiceVariables.FILTER_MAX_CACHE_SIZE = Utility.ToInteger(arrvalue[1], 0);

				} else if (arrvalue[0].startsWith("filter.limitrows")) {

					ServiceVariables.FILTER_LIMIT_ROWS = Utility.ToInteger(arrvalue[1], 10000);

				} else if (arrvalue[0].startsWith("url.connection.timeout")) {

					ServiceVariables.CONNECTION_TIME_OUT = Utility.ToInteger(arrvalue[1], 0);

				} else if (arrvalue[0].startsWith("url.read.timeout")) {

					ServiceVariables.CONNECTION_READ_TIME_OUT = Utility.ToInteger(arrvalue[1], 0);

				} else if (arrvalue[0].startsWith("daemon.timeout")) {

					ServiceVariables.SERVICE_TIME_OUT_MIN = Utility.ToInteger(arrvalue[1], 30);

				} else if (arrvalue[0].startsWith("studio.url")) {

					if (arrvalue[1].startsWith("http://") || arrvalue[1].startsWith("https://")) {
						ServiceVariables.DATA_SERVICE_URL = arrvalue[1].trim();
					}
				}
			}

		} catch (Exception e) {
			LogManager.WriteLog("OlapService.readApplicationConfig()", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
