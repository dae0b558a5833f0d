/*
 * Loads a key=value configuration file into a shared static collection with lowercased keys,
 * publishes selected values into ServiceVariables, and derives the report, cache, export and
 * table-out folders. getConfigString and getConfigInt trigger ReadConfig on first use, and
 * ReadConfig parses again whenever the file's modification time differs from the last one seen.
 * getConfigListToJson and UpdateConfigList work on any given path: the first lists entries as JSON
 * minus a fixed set of keys, and the second rewrites chosen values through a backup and a temp
 * file. ClearCacheTableOutPath prunes old files from the table-out folder.
 */
package com.gallarel.service.olap;

import com.gallarel.common.XMatrix;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.model.JsonWriter;
import com.gallarel.olap.service.ServiceVariables;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class ApplicationConfig {
	/**
	 * Parsed configuration with lowercased keys, shared by every getter; null until the first
	 * lookup or parse.
	 */
	private static KeyValueCollection mConfigurations = null;
	/**
	 * Modification time of the config file at the last parse; it starts at 0, so the first
	 * ReadConfig on an existing file sees a change and parses.
	 */
	private static long mConfigFileModifyDate;
	/**
	 * Value of cache.folder from the last parse; null or empty means the default folder under the
	 * OLAP report root.
	 */
	private static String mCacheRootPath = null;

	public static String getOlapReportRoot() {
		return XMatrix.PATH_REPORTPATH + File.separator + "[OLAP_CACHE_DATA]";
	}
	public static String getCacheRootPath() {
		if (Utility.IsNullOrEmpty(mCacheRootPath))
			return getOlapReportRoot() + File.separator + "olap_cache_data";
		return mCacheRootPath;
	}
	public static String getExportRootPath() {
		return getOlapReportRoot() + File.separator + "EXPORT";
	}
	public static String getCacheTableOutPath() {
		return getOlapReportRoot() + File.separator + "TABLE_OUT";
	}
	/**
	 * Resolves to WEB-INF/classes/matrix/application.conf under whatever getWebInfPath returns.
	 */
	public static String getApplicationConfigFilePath() {
		String webInfo = getWebInfPath();
		
		return webInfo + File.separator + "classes" + File.separator + "matrix"  + File.separator + "application.conf";
	}

	/**
	 * Tries candidate WEB-INF folders in order and returns the first existing directory: the
	 * context path plus WEB-INF, then the decoded path of a URI built from its URL-encoded form,
	 * then the parent of the classpath root, then that root's URI form. If none exists it returns
	 * the URI path of the plain candidate, and if anything throws it logs and returns the plain
	 * string.
	 */
	public static String getWebInfPath() {
		try {
			String path = XMatrix.PATH_CONTEXTPATH + File.separator + "WEB-INF";
			File dir = new File(path);
			if (dir.exists() && dir.isDirectory())
				return path;
			URI uri = new URI(URLEncoder.encode(path, "UTF-8"));
			dir = new File(uri.getPath());
			if (dir.exists() && dir.isDirectory())
				return uri.getPath();
			path = new OlapService().getClass().getResource("/").getPath();
			dir = new File(path);
			if (dir.exists() && dir.isDirectory()) {
				String pathP = dir.getParent();
				dir = new File(pathP);
				if (dir.exists() && dir.isDirectory())
					return pathP;
			}
			uri = new URI(URLEncoder.encode(path, "UTF-8"));
			dir = new File(uri.getPath());
			if (dir.exists() && dir.isDirectory())
				return dir.getParent();

			return new URI(XMatrix.PATH_CONTEXTPATH + File.separator + "WEB-INF").getPath();
		} catch (Exception ex) {
			LogManager.WriteLog("getWebInfPath", ex);
		}
		return XMatrix.PATH_CONTEXTPATH + File.separator + "WEB-INF";
	}
	/**
	 * Parses only when update is true, nothing is loaded yet, or the file's modification time
	 * changed; a missing file leaves current settings untouched. The log root is set once
	 * beforehand, from the logger path or a logs folder beside the config, and errors are logged,
	 * not thrown.
	 */
	public static void ReadConfig(boolean update) {
		BufferedReader br = null;
		try {
			if (Utility.IsNullOrEmpty(ServiceVariables.LOG_ROOT_PATH)) {
				if (!Utility.IsNullOrEmpty(XMatrix.PATH_LOGERPATH))
					ServiceVariables.LOG_ROOT_PATH = XMatrix.PATH_LOGERPATH + File.separator + "logs";
				else 
					ServiceVariables.LOG_ROOT_PATH = getWebInfPath() + File.separator + "classes" + File.separator + "matrix" + File.separator + "logs";
				LogManager.Create(1, ServiceVariables.LOG_ROOT_PATH);
			}
			if (Utility.IsNullOrEmpty(ServiceVariables.CONFIG_FILE_PATH))
				ServiceVariables.CONFIG_FILE_PATH = getApplicationConfigFilePath();
			File f = new File(ServiceVariables.CONFIG_FILE_PATH);
			if (f.exists()) {
				if (mConfigFileModifyDate != f.lastModified())
					update = true;
				// A getter may have pre-set an empty collection, but the timestamp check above
				// still forces the first parse.
				if (!update && mConfigurations != null)
					return;
				mConfigFileModifyDate = f.lastModified();
				String[] kvArray;
				KeyValueCollection config = new KeyValueCollection();
				String encoding = "UTF-8";
				br = new BufferedReader(new InputStreamReader(new FileInputStream(f.getAbsolutePath()), encoding)); 
				String rawLine = null;
				while ((rawLine = br.readLine()) != null) {
					String line = rawLine.trim();
					if (Utility.IsNullOrEmpty(line) || line.startsWith("#"))
						continue;

					// Only the first "=" splits, so "a=b=c" keeps "b=c". "key=" keeps an empty
					// value, which reads as a missing key.
					kvArray = line.split("=", 2);
					if (kvArray.length >= 2) {
						// Keys are lowercased here, so lookups through getConfigString and
						// getConfigInt must pass lowercase keys.
						String key = kvArray[0].trim().toLowerCase();
						String value = kvArray[1].trim();
						config.Add(key, value);
					} 
				}
				// The new collection replaces the old only after the whole file is read, so a
				// failure mid-read keeps the previous settings.
				mConfigurations = config;
				// library.path defaults to WEB-INF/lib when the file does not set it.
				if (!mConfigurations.ContainsKey("library.path")) {
					mConfigurations.Add("library.path", getWebInfPath() + File.separator + "lib");
				}
				ServiceVariables.DATA_SERVICE_URL = getConfigString("studio.url", "");
				ServiceVariables.IBIG_SERVICE_URL = getConfigString("ibig.path", "");
				// An empty cache.folder yields "", which makes getCacheRootPath fall back to the
				// default folder.
				mCacheRootPath = getConfigString("cache.folder", "");
				ServiceVariables.CACHE_ROOT_PATH = getCacheRootPath();
				ServiceVariables.EXPORT_ROOT_PATH = getExportRootPath();
				// Defaults apply when a key is missing or empty; for example, an absent
				// daemon.timeout gives 30 minutes.
				ServiceVariables.SERVICE_TIME_OUT_MIN = getConfigInt("daemon.timeout", 30); // min.
				ServiceVariables.CONNECTION_TIME_OUT = getConfigInt("url.connection.timeout", 0);
				ServiceVariables.CONNECTION_READ_TIME_OUT = getConfigInt("url.read.timeout", 0);
				ServiceVariables.USE_DBMS_CONNECTION = false;
				ServiceVariables.COLUMN_LIMIT_SIZE = getConfigInt("column.limit", 16000);
				ServiceVariables.RECORD_LIMIT_SIZE = getConfigInt("record.limit", 100000);
				ServiceVariables.FILTER_MAX_CACHE_SIZE = getConfigInt("filter.maxcachesize", 0);
				ServiceVariables.FILTER_LIMIT_ROWS = getConfigInt("filter.limitrows", 10000);
LogManager.WriteLog("+++++++++++++++++++", ServiceVariables.FILTER_LIMIT_ROWS + "");
			} 
		} catch (Exception e) {
			LogManager.WriteLog("ApplicationConfig.Read", e);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
	}
	/**
	 * Builds {"items":[[key,value],...],"status":0} from the file's uncommented lines, keeping
	 * keys in their written case and skipping a fixed set of keys compared case-insensitively. A
	 * missing file or any error yields {"status":100,"message":...} instead.
	 */
	public static String getConfigListToJson(String path) {
		BufferedReader br = null;
		StringBuffer buffer;
		try {
			File f = new File(path);
			if (f.exists() && f.isFile()) {
				String encoding = "UTF-8";
				br = new BufferedReader(new InputStreamReader(new FileInputStream(path), encoding)); 
				String rawLine = null;
				boolean isFirst = true;
				buffer = new StringBuffer();
				buffer.append("{\"items\":[");
				while ((rawLine = br.readLine()) != null) {
					String line = rawLine.trim();
					if (Utility.IsNullOrEmpty(line) || line.startsWith("#"))
						continue;
					// The key is the text before the first "=" and the value is everything after
					// it, so "a=b=c" lists key a with value "b=c".
					String key = line.substring(0, line.indexOf("=")).trim();
					if ("application.secret".equals(key.toLowerCase()) ||
						"application.name".equals(key.toLowerCase()) ||
						"application.mode".equals(key.toLowerCase()) ||
						"daemon.java".equals(key.toLowerCase()) ||
						"daemon.jar".equals(key.toLowerCase()) ||
						"attachments.path".equals(key.toLowerCase()) ||
						"date.format".equals(key.toLowerCase()) ||
						"http.port".equals(key.toLowerCase()) ||
						"daemon.bit.mode".equals(key.toLowerCase()) ||
						"daemon.port.prefix".equals(key.toLowerCase()) ||
						"use.dbms".equals(key.toLowerCase()))
						continue;
					String value = line.substring(line.indexOf("=")+1).trim();
					// A comma goes before every item except the first.
					if (!isFirst)
						buffer.append(",");
					isFirst = false;
					buffer.append("[" + JsonWriter.getJsonText(key) + "," + JsonWriter.getJsonText(value) + "]");
				}
				buffer.append("],\"status\":0}");
				return buffer.toString();
			} else
				throw new IOException("File not found (" + path + ")");
		} catch (Exception e) {
			LogManager.WriteLog("ApplicationConfig.getConfigListToJson", e);
			return "{\"status\":100,\"message\":" + JsonWriter.getJsonText(e.getMessage()) + "}";
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
	}
	/**
	 * Copies the file to a backup with a yyyyMMddHHmmss suffix and writes each line into
	 * path.TEMP, replacing the values of keys found in options. It then deletes the original and
	 * renames the temp file over it. Blank and comment lines are copied unchanged, and errors
	 * reach the caller.
	 */
	public static void UpdateConfigList(String path, KeyValueCollection options) throws Exception {
		BufferedReader br = null;
		BufferedWriter bw = null;
		String backPath;
		try {

			backPath = path + "_" + Utility.getFormatDate(null, "yyyyMMddHHmmss");
			FileSystemHelper.CopyFile(path, backPath);

			String tempPath = path + ".TEMP";
			File f = new File(tempPath);
			// The temp file is opened in append mode, so a leftover one must be removed first or
			// its old lines would remain.
			if (f.exists())
				f.delete();

			String encoding = "UTF-8";
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path), encoding)); 
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempPath, true), encoding));
			String rawLine = null;
			while ((rawLine = br.readLine()) != null) {
				String line = rawLine.trim();
				if (Utility.IsNullOrEmpty(line)) {
					bw.write(rawLine);
					bw.newLine();
					continue;
				}
				if (line.startsWith("#")) {
					bw.write(rawLine);
					bw.newLine();
					continue;
				}
				String key = line.substring(0, line.indexOf("=")).trim();
				// options must hold lowercase keys; a matched line is rebuilt as key=value, so
				// "Port = 80" with port mapped to 90 becomes "Port=90".
				if (options.ContainsKey(key.toLowerCase())) {
					bw.write(key + "=" + options.get(key.toLowerCase()).Value);
				} else {
					bw.write(rawLine);
				}
				bw.newLine();
			}
			bw.flush();
			// The writer is flushed and closed before the rename so all lines are on disk.
			bw.close();
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

			// The original is deleted first because renameTo can fail on some platforms when the
			// target exists.
			f = new File(path);
			if (f.exists())
				f.delete();
			f = new File(tempPath);
			f.renameTo(new File(path));
		} catch(IOException ex) {
			throw ex;
		} catch(Exception ex) {
			throw ex;
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		
	}
	/**
	 * Looks up a lowercase key, loading the file on first use; a missing or empty value returns
	 * defaultValue.
	 */
	public static String getConfigString(String key, String defaultValue) {
		// The empty collection is set before ReadConfig, so when the file does not exist later
		// calls do not try again and just return defaults.
		if (mConfigurations == null) {
			mConfigurations = new KeyValueCollection();
			ReadConfig(false);
		}
		if (mConfigurations == null)
			return defaultValue;
		if (mConfigurations.ContainsKey(key)) {
			String value = mConfigurations.get(key).Value;
			if (Utility.IsNullOrEmpty(value))
				return defaultValue;
			return value;
		}
		return defaultValue;
	}
	/**
	 * Same lookup as getConfigString, with the value converted by Utility.ToInteger and
	 * defaultValue as its fallback.
	 */
	public static int getConfigInt(String key, int defaultValue) {
		if (mConfigurations == null) {
			mConfigurations = new KeyValueCollection();
			ReadConfig(false);
		}
		if (mConfigurations == null)
			return defaultValue;
		if (mConfigurations.ContainsKey(key)) {
			String value = mConfigurations.get(key).Value;
			if (Utility.IsNullOrEmpty(value))
				return defaultValue;
			return Utility.ToInteger(value, defaultValue);
		}
		return defaultValue;
	}
	/**
	 * Deletes regular files in the table-out folder last modified more than twice daemon.timeout
	 * minutes ago. Subfolders are skipped, and errors are swallowed both per file and overall.
	 */
	public static void ClearCacheTableOutPath() {
		try {
			File f;
		    File tblOut_dir = new File(getCacheTableOutPath());
			if (tblOut_dir.isDirectory()) {
				File[] files = tblOut_dir.listFiles();
				Calendar cl;
				Date fileDate;
				Date diffDate;

				f = null;
				cl = Calendar.getInstance();
				cl.setTime(new Date());
				// Example: at 12:00 with the default daemon.timeout of 30, the cutoff is 11:00 and
				// files modified before it are deleted.
				cl.add(Calendar.MINUTE, getConfigInt("daemon.timeout", 30) * -2);
				diffDate = cl.getTime();
	
                for (int i = files.length-1; i >=0; i--) {
					try {
						f = files[i];
						if (!f.isFile()) {
							f = null;
							continue;
						}
						fileDate = new Date(f.lastModified());
						if (fileDate.compareTo(diffDate) < 0) {
							f.delete();
						}
                    } catch (Exception e) {
                    } finally {
                    	f = null;
                    }
                }
			}
	    } catch (Exception e) {
        }
    }
	
}
