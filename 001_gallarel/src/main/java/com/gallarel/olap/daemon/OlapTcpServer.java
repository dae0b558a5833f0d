/*
 * Keeps per-connection state for a socket client (socket, reader, writer, logger) with helpers to
 * close them, log heap figures and parse a request into a SocketBean. A request is a fixed
 * sequence of fields, each ended by its marker, in the order ukey, sinfo, contPath, dbType,
 * cacheFilePath, cacheUpdateFlag; everything after the last marker is the XML. The socket and
 * streams are package fields set outside this class, and destroyService closes only those that are
 * non-null.
 */
package com.gallarel.olap.daemon;

import com.gallarel.olap.data.LogManager;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.NumberFormat;

public class OlapTcpServer {

	/**
	 * Fields of one parsed request. parsingStr overwrites every field, so the initial values last
	 * only on a bean built directly.
	 */
	public class SocketBean {
		String uKey = "R00001";
		String sessionInfo = "userID<@v@>0/SjUttL60GBUP47mW/2/g==<@a@>";
		String contextPath = "http://127.0.0.1/matrix";

		int dbType = -1;
		String cacheFilePath = "";
		String cacheUpdateFlag = "";
		String xml = "";

		public String getuKey() {
			return uKey;
		}

		public void setuKey(String uKey) {
			this.uKey = uKey;
		}

		public String getSessionInfo() {
			return sessionInfo;
		}

		public void setSessionInfo(String sessionInfo) {
			this.sessionInfo = sessionInfo;
		}

		public String getContextPath() {
			return contextPath;
		}

		public void setContextPath(String contextPath) {
			this.contextPath = contextPath;
		}

		public int getDbType() {
			return dbType;
		}

		public void setDbType(int dbType) {
			this.dbType = dbType;
		}

		/**
		 * A null or non-numeric string sets dbType to -1.
		 */
		public void setDbType(String dbType) {
			int val = -1;
			try {
				val = Integer.parseInt(dbType);
			} catch (Exception e) {
			}

			this.dbType = val;
		}

		public String getXml() {
			return xml;
		}

		public void setXml(String xml) {
			this.xml = xml;
		}

		public String getCacheFilePath() {
			return cacheFilePath;
		}

		public void setCacheFilePath(String cacheFilePath) {
			this.cacheFilePath = cacheFilePath;
		}

		public String getCacheUpdateFlag() {
			return cacheUpdateFlag;
		}

		public void setCacheUpdateFlag(String cacheUpdateFlag) {
			this.cacheUpdateFlag = cacheUpdateFlag;
		}
	}

	public OlapTcpServer(DLogger log) {
		this.log = log;
		// Captured at construction, so logs name the thread that created the object, not the one
		// calling destroyService.
		threadName = "[" + Thread.currentThread().getName() + "]";
	}

	/**
	 * Closes the reader, then the writer, then the socket. The first exception silently skips
	 * whatever remains.
	 */
	public void destroyService() {
		log.info(threadName + " destroyService() call ");

		try {
			if (in != null) {
				in.close();
			}

			if (out != null) {
				out.flush();
				out.close();
			}

			if (socket != null) {
				socket.close();
			}
		} catch (Exception ignore) {
		}

	}

	public void checkMemory() {
		Runtime runtime = Runtime.getRuntime();
		NumberFormat format = NumberFormat.getInstance();

		long maxMemory = runtime.maxMemory();
		long allocatedMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		log.info("free memory: " + format.format(freeMemory / 1024));
		log.info("allocated memory: " + format.format(allocatedMemory / 1024));
		log.info("max memory: " + format.format(maxMemory / 1024));
		// Heap still obtainable, in KB: max 1024 MB, allocated 256 MB and free 100 MB give 868 MB.
		log.info("total free memory: " + format.format((freeMemory + (maxMemory - allocatedMemory)) / 1024));
	}

	public SocketBean parsingStr(StringBuffer buffer) {
		SocketBean bean = new SocketBean();
		String delimiter = "";
		String temp = "";
		int fr_idx = 0;
		int to_idx = 0;

		fr_idx = to_idx;
		delimiter = "<@ukey@>";
		to_idx = buffer.indexOf(delimiter);
		temp = buffer.substring(fr_idx, to_idx);
		bean.setuKey(temp.trim());
		LogManager.WriteLog("parsingStr.setuKey=" + temp.trim());

		fr_idx = to_idx + delimiter.length();
		delimiter = "<@sinfo@>";
		to_idx = buffer.indexOf(delimiter);
		temp = buffer.substring(fr_idx, to_idx);
		bean.setSessionInfo(temp.trim());

		fr_idx = to_idx + delimiter.length();
		delimiter = "<@contPath@>";
		to_idx = buffer.indexOf(delimiter);
		temp = buffer.substring(fr_idx, to_idx);
		bean.setContextPath(temp.trim());
		LogManager.WriteLog("parsingStr.contPath=" + temp.trim());

		fr_idx = to_idx + delimiter.length();
		delimiter = "<@dbType@>";
		to_idx = buffer.indexOf(delimiter);
		temp = buffer.substring(fr_idx, to_idx);
		bean.setDbType(temp.trim());

		fr_idx = to_idx + delimiter.length();
		delimiter = "<@cacheFilePath@>";
		to_idx = buffer.indexOf(delimiter);
		temp = buffer.substring(fr_idx, to_idx);
		bean.setCacheFilePath(temp.trim());
		LogManager.WriteLog("parsingStr.setCacheFilePath=" + temp.trim());

		fr_idx = to_idx + delimiter.length();
		delimiter = "<@cacheUpdateFlag@>";
		to_idx = buffer.indexOf(delimiter);
		temp = buffer.substring(fr_idx, to_idx);
		bean.setCacheUpdateFlag(temp.trim());

		fr_idx = to_idx + delimiter.length();
		// Everything after the last marker, including any further markers, becomes the XML.
		temp = buffer.substring(fr_idx);
		bean.setXml(temp.trim());

		return bean;
	}

	String threadName;
	Socket socket;
	BufferedReader in;
	PrintWriter out;
	DLogger log;

	String newline = System.getProperty("line.separator");
}
