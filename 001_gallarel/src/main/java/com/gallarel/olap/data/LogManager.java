/*
 * A process-wide logger built on one static instance, created by Create or lazily by checkInstance
 * on the first write. Each entry gets a timestamp, a tag and a key, then goes to standard output
 * (output type 0) or is appended to iOLAP.log in LogFolder (output type 1). LogMode is a bit mask:
 * 1 enables ordinary entries, 4 performance entries and 8 debug entries, while errors are not
 * gated by it. setLogMode, setLogKey, setDebug and DebugPrint use the instance directly, so Create
 * or a WriteLog call must come first.
 */
package com.gallarel.olap.data;

import com.gallarel.olap.service.ServiceVariables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * 日志记录器
 * 
 *
 */
public class LogManager {
	private String LogFolder = "";
	/**
	 * The default 31 sets bits 1, 2, 4, 8 and 16, so ordinary, performance and debug entries are
	 * all on.
	 */
	public int LogMode = 31;
	/**
	 * Number of rotated backups kept for each file prefix; 0 or less keeps them all.
	 */
	public int MaxLogFileCount = 10;
	/**
	 * Size limit in megabytes before a log file is rotated; 0 or less turns rotation off.
	 */
	public int MaxFileSize = 30;

	/**
	 * 0 prints to the console and 1 appends to files; FWriteLog drops entries for any other value.
	 */
	private int LogOutputType = 0;

	/**
	 * When non-empty, this replaces the type tag on each line and skips the mode checks inside
	 * FWriteLog.
	 */
	public String LogKey = "";

	private static LogManager mLogManager;
	private static int mUniqueIdx = 10000;

	/**
	 * Returns values from 10001 to 100000. At 99999 the counter is not yet over the limit, so it
	 * returns 100000, and the next call resets it and returns 10001.
	 */
	public static int getUniqueKey() {
		if (mUniqueIdx > 99999) {
			mUniqueIdx = 10000;
		}
		mUniqueIdx++;
		return mUniqueIdx;
	}

	/**
	 * When false, FWriteLog returns before formatting anything, which silences all output.
	 */
	public static boolean Enable = true;

	/**
	 * The config file is read only when the instance is first created with output type 1, after
	 * mLogManager is assigned, because readConfig writes into it. Later calls still overwrite the
	 * output type and folder.
	 */
	public static LogManager Create(int outputType, String path) {
		if (mLogManager == null) {
			mLogManager = new LogManager();
			if (outputType == 1) {
				readConfig(path);
			}
		}
		mLogManager.LogOutputType = outputType;
		mLogManager.LogFolder = path;
		return mLogManager;
	}

	/**
	 * Uses ServiceVariables.CONFIG_FILE_PATH, or else conf/application.conf beside the parent of
	 * LOG_ROOT_PATH. A missing file or any read error leaves the defaults in place.
	 */
	private static void readConfig(String path) {
		BufferedReader br = null;
		try {
			String fullPath = ServiceVariables.CONFIG_FILE_PATH;
			if (Utility.IsNullOrEmpty(fullPath)) {
				File logPath = new File(ServiceVariables.LOG_ROOT_PATH);
				File confPath = logPath.getParentFile();

				fullPath = confPath.getAbsolutePath() + File.separator + "conf" + File.separator + "application.conf";
			}
			if (new File(fullPath).exists()) {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(fullPath), "UTF-8"));
				String s = null;

				while (true) {
					s = br.readLine();
					if (s == null) {
						break;
					} else {
						s = s.trim();
						if (s.startsWith("#") || Utility.IsNullOrEmpty(s)) {
							continue;
						}
						// Only lines that split into exactly two parts are used. Keys are
						// lowercased but not trimmed, so "log.maxcount=5" sets the count to 5,
						// while "log.mode = 9" matches no key.
						String[] lines = s.split("=");
						if (lines.length == 2) {
							if ("log.mode".equals(lines[0].toLowerCase())) {
								setLogMode(Utility.ToInteger(lines[1], 1));
							} else if ("log.maxcount".equals(lines[0].toLowerCase())) {
								mLogManager.MaxLogFileCount = Utility.ToInteger(lines[1], 10);
							} else if ("log.maxfilesize".equals(lines[0].toLowerCase())) {
								mLogManager.MaxFileSize = Utility.ToInteger(lines[1], 10);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void setLogMode(int mode) {
		mLogManager.LogMode = mode;
	}

	public static int getLogMode() {
		return mLogManager.LogMode;
	}

	/**
	 * ORs in bit 8 whatever the argument is, so it only ever turns debug entries on.
	 */
	public static void setDebug(boolean mode) {
		mLogManager.LogMode = mLogManager.LogMode | 8;
	}

	/**
	 * A null key is ignored; an empty string clears the key, because FWriteLog tests for an empty
	 * value.
	 */
	public static void setLogKey(String key) {
		if (key != null) {
			mLogManager.LogKey = key;
		}
	}

	/**
	 * Falls back to a file logger under LOG_ROOT_PATH, so writes made before any Create call go to
	 * files.
	 */
	private static void checkInstance() {
		if (mLogManager == null) {
			Create(1, ServiceVariables.LOG_ROOT_PATH);
		}
	}

	public static void WriteLog(String key, Throwable ex) {
		checkInstance();
		mLogManager.FWriteLog(LogEntity.Error, key, "", ex);
	}

	public static void WriteLog(Throwable ex) {
		checkInstance();
		mLogManager.FWriteLog(LogEntity.Error, "", "", ex);
	}

	public static void WriteLog(String log) {
		checkInstance();
		if ((mLogManager.LogMode & 1) == 1)
			mLogManager.FWriteLog(LogEntity.Log, log, "", null);
	}

	public static void WriteLog(String key, String log) {
		checkInstance();
		if ((mLogManager.LogMode & 1) == 1)
			mLogManager.FWriteLog(LogEntity.Log, key, log, null);
	}

	public static void WriteLog(int logType, String key, String log) {
		checkInstance();
		if ((mLogManager.LogMode & 1) == 1)
			mLogManager.FWriteLog(logType, key, log, null);
	}

	/**
	 * For 125,250 ms elapsed: 2 minutes leave 5,250 ms, which is 5 seconds and 250 ms, giving
	 * "2:5.250". Milliseconds are not zero-padded, so 7 ms prints as "2:5.7". The elapsed text
	 * becomes the key, and the message gets memory usage appended.
	 */
	public static void WriteTimeLog(Date from, String log) {
		checkInstance();
		try {
			long millseconds = new Date().getTime() - from.getTime();
			long minutes = millseconds / 1000 / 60;
			millseconds = millseconds - (minutes * 1000 * 60);
			long seconds = millseconds / 1000;
			millseconds = millseconds - (seconds * 1000);

			String logContent = minutes + ":" + seconds + "." + millseconds;
			log = log + "\r\n\t\t\t\t" + getMemoryUsage();

			mLogManager.FWriteLog(LogEntity.Performance, logContent, log, null);
		} catch (Exception e) {
		}
	}

	public static void Debug(String key, String log) {
		checkInstance();
		if ((mLogManager.LogMode & 8) == 8)
			mLogManager.FWriteLog(LogEntity.DEBUG, key, log, null);
	}

	public static void Debug(String log) {
		checkInstance();
		if ((mLogManager.LogMode & 8) == 8)
			mLogManager.FWriteLog(LogEntity.DEBUG, log, "", null);
	}

	/**
	 * Dividing by 1048576 turns bytes into whole megabytes and truncates, so 1.9 MB shows as 1.
	 */
	private static String getMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();
		NumberFormat format = NumberFormat.getInstance();
		long free, total, max;
		free = runtime.freeMemory();
		total = runtime.totalMemory();
		max = runtime.maxMemory();
		return "Total Memory : " + format.format(total / 1048576) + "(MB), Free Memory : " + format.format(free / 1048576) + "(MB), Max Memory : "
				+ format.format(max / 1048576) + "(MB)";

	}

	/**
	 * Written as an ordinary entry, so without a LogKey it needs bit 1 of LogMode.
	 */
	public static void DebugPrint() {
		mLogManager.FWriteLog(LogEntity.Log, "Memory Usage", getMemoryUsage(), null);
	}

	public static void DebugPrint(String context) {
		mLogManager.FWriteLog(LogEntity.Log, context, getMemoryUsage(), null);
	}

	public void RemoveOldLogFiles() {

	}

	/**
	 * Carries a formatted line, its type code and an optional throwable to the file writer.
	 */
	private class LogEntity {

		public LogEntity(int logtype, String log) {
			LogType = logtype;
			LogContent = log;
		}

		public LogEntity(int logtype, String log, Throwable ex) {
			LogType = logtype;
			LogContent = log;
			ThrowEx = ex;
		}

		public int LogType = 0;
		public String LogContent = "";
		public Throwable ThrowEx;

		public String getLogContent() {
			if (LogContent == null) {
				return "";
			}
			return LogContent;
		}

		public final static int Log = 1;
		public final static int Performance = 9;
		public final static int DEBUG = 0;
		public final static int Error = 2;
	}

	/**
	 * Appends the entry to iOLAP.log in UTF-8 and creates the folder if needed. An error with a
	 * throwable is also written, with its stack trace, to iOLAP_Exception.log. I/O failures are
	 * swallowed.
	 */
	private void writeLogToFile(LogEntity entity) {
		try {

			String path = "";
			String folderPath = mLogManager.LogFolder;
			File f = new File(folderPath);
			if (!f.exists()) {
				f.mkdirs();
			}
			path = folderPath + File.separator + "iOLAP.log";

			PrintWriter writer = null;
			try {
				writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8"));

				writer.println(entity.getLogContent());
				if (entity.LogType == LogEntity.Error && entity.ThrowEx != null) {
					entity.ThrowEx.printStackTrace(writer);
				}
				// The file is closed before checkFileSize so the entry is flushed and the file can
				// be renamed during rotation.
				writer.close();
				writer = null;
				checkFileSize(path, "iOLAP");

				if (entity.LogType == LogEntity.Error && entity.ThrowEx != null) {
					path = folderPath + File.separator + "iOLAP_Exception.log";
					writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8"));
					writer.println(entity.getLogContent());
					entity.ThrowEx.printStackTrace(writer);
					writer.close();
					writer = null;
					checkFileSize(path, "iOLAP_Exception");
				}

			}
			catch (IOException e) {
			} finally {
				if (writer != null) {
					writer.close();
					writer = null;
				}
			}
		} catch (Exception ec) {

		}
	}

	/**
	 * When the file passes MaxFileSize megabytes (30 gives 31,457,280 bytes), it is renamed to
	 * prefix_yyyyMMddHHmmss.log, with (1), (2) and so on added if that name already exists. The
	 * next write then starts a new live file.
	 */
	private static void checkFileSize(String path, String fileNameHeader) {
		try {
			if (mLogManager.MaxFileSize <= 0)
				return;

			File logFile = new File(path);
			if (logFile.exists() && logFile.isFile() && logFile.length() > (1048576 * mLogManager.MaxFileSize)) {
				File logFolder = logFile.getParentFile();
				String backFileName = logFolder.getAbsolutePath() + File.separator + fileNameHeader + "_"
						+ Utility.ToFormatString(new Date(), "yyyyMMddHHmmss");
				String backLogPath = backFileName + ".log";
				int index = 1;
				while (new File(backLogPath).exists()) {
					backLogPath = backFileName + "(" + index + ").log";
					index++;
				}
				logFile.renameTo(new File(backLogPath));

				if (mLogManager.MaxLogFileCount > 0) {

					File[] fList = logFolder.listFiles();
					File f = null;

					ArrayList<String> logFiles = new ArrayList<String>();
					int len = fList.length;
					for (int i = 0; i < len; i++) {
						f = fList[i];
						// Only backups named prefix_ followed by a digit count, so the live log
						// and files of other prefixes such as iOLAP_Exception are skipped.
						String name = f.getName();
						if (name.startsWith(fileNameHeader + "_") && name.length() > fileNameHeader.length() + 1
								&& Character.isDigit(name.charAt(fileNameHeader.length() + 1))) {
							// Each entry is stored as "lastModified|name", so the string sort puts
							// the oldest first while the timestamps have the same number of
							// digits.
							logFiles.add(f.lastModified() + "|" + f.getName());
						}
					}
					if (logFiles.size() > mLogManager.MaxLogFileCount) {
						Collections.sort(logFiles);
						// Deletes the oldest backups until MaxLogFileCount remain; for example, 12
						// backups with a limit of 10 loses the 2 oldest.
						while (logFiles.size() > mLogManager.MaxLogFileCount) {
							String fileName = logFiles.get(0).substring(logFiles.get(0).indexOf("|") + 1);
							new File(logFolder.getAbsolutePath() + File.separator + fileName).delete();
							logFiles.remove(0);
						}
					}
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a line of the form "[timestamp][tag][key]log". With a LogKey set, the tag is that
	 * key, plus <Performance> for performance entries, and no mode bits are checked.
	 */
	private void FWriteLog(int logType, String key, String log, Throwable ex) {
		if (!Enable) {
			return;
		}
		StringBuffer sbText = new StringBuffer();
		if (!Utility.IsNullOrEmpty(mLogManager.LogKey)) {
			sbText.append("[" + Utility.getFormatDate(null, "yyyy-MM-dd HH:mm:ss SSS") + "]");
			sbText.append("[" + mLogManager.LogKey + "]");
			if (logType == LogEntity.Performance) {
				sbText.append("<Performance>");
			}
		} else {
			sbText.append("[" + Utility.getFormatDate(null, "yyyy-MM-dd HH:mm:ss SSS") + "]");
			switch (logType) {
			case LogEntity.DEBUG:
				if ((mLogManager.LogMode & 8) != 8)
					return;
				sbText.append("[DBG]");
				break;
			case LogEntity.Log:
				if ((mLogManager.LogMode & 1) != 1)
					return;
				sbText.append("[LOG]");
				break;
			case LogEntity.Error:
				sbText.append("[EXC]");
				break;
			case LogEntity.Performance:
				if ((mLogManager.LogMode & 4) != 4)
					return;
				sbText.append("[PER]");
				break;
			default:
				sbText.append("[ITS:" + logType + "]");
			}
		}

		// A null key prints as [null], and a null log prints as null.
		sbText.append("[" + key + "]");
		sbText.append(log);

		if (mLogManager.LogOutputType == 0) {
			// On the console, the stack trace goes to standard error through printStackTrace.
			System.out.println(new LogEntity(logType, sbText.toString()).getLogContent());
			if (ex != null) {
				ex.printStackTrace();
			}
		} else if (mLogManager.LogOutputType == 1)// 写入日志文件
		{
			if (ex != null) {
				writeLogToFile(new LogEntity(logType, sbText.toString(), ex));
			} else {
				writeLogToFile(new LogEntity(logType, sbText.toString()));
			}
		}
		sbText = null;

	}

	public static void Commit() {

	}
}
