/*
 * Holds daemon settings filled through setters and read by OlapService.execute on each request,
 * which copies most of them into ServiceVariables or the document. Fields start at Java defaults
 * (null, 0, false) except cacheUpdateFlag, which starts as "". No setter checks or converts
 * values, so null paths and zero limits pass through as given.
 */
package com.gallarel.olap.daemon;

public class ResourceInitialize
{
	/**
	 * Warning code strings; public static but not final.
	 */
	public static String WARN_CODE_101 = "-101";
	public static String WARN_CODE_102 = "-102";
	public static String WARN_CODE_103 = "-103";
	public static String WARN_CODE_104 = "-104";
	public static String WARN_CODE_105 = "-105";
	public static String WARN_CODE_901 = "-901";

	private String daemonNo;
	private String cacheRootPath;
	private String exportRootPath;
	private String contextPath;
	/**
	 * Used as the request's unique key for logging and cancel. OlapService keeps one shared
	 * instance, so every request reuses this key until it is set again.
	 */
	private String ukey;
	private String sessionInfo;
	/**
	 * Used to create LogManager and to find the default application.conf.
	 */
	private String logPath;
	private String reportPath;
	private String ibigPath;
	private String classPath;
	/**
	 * Copied to SERVICE_TIME_OUT_MIN; a daemon.timeout entry in application.conf overrides it.
	 */
	private int timeout;
	/**
	 * Copied to CONNECTION_TIME_OUT; url.connection.timeout in application.conf overrides it.
	 */
	private int connectionTimeout;

	private boolean useDBMS;
	private int columnLimitSize;
	private int recordLimitSize;

	/**
	 * When null or empty, execute derives the data service URL from contextPath instead.
	 */
	private String mStudioMafURL;

    /**
     * Assigned to the document's data source DBType on each request.
     */
    private int dbType;

	public String getDaemonNo() {
		return daemonNo;
	}

	public void setDaemonNo(String daemonNo) {
		this.daemonNo = daemonNo;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getReportPath() {
		return reportPath;
	}

	public void setReportPath(String reportPath) {
		this.reportPath = reportPath;
	}

	public String getIbigPath() {
		return ibigPath;
	}

	public void setIbigPath(String ibigPath) {
		this.ibigPath = ibigPath;
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	public String getUkey() {
		return ukey;
	}

	public void setUkey(String ukey) {
		this.ukey = ukey;
	}

	public String getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(String sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public boolean isUseDBMS() {
		return useDBMS;
	}

	public void setUseDBMS(boolean useDBMS) {
		this.useDBMS = useDBMS;
	}

	public String getCacheRootPath() {
		return cacheRootPath;
	}

	public void setCacheRootPath(String cacheRootPath) {
		this.cacheRootPath = cacheRootPath;
	}

	public String getExportRootPath() {
		return exportRootPath;
	}

	public void setExportRootPath(String exportRootPath) {
		this.exportRootPath = exportRootPath;
	}

	public int getColumnLimitSize() {
		return columnLimitSize;
	}

	public void setColumnLimitSize(int columnLimitSize) {
		this.columnLimitSize = columnLimitSize;
	}

	public int getRecordLimitSize() {
		return recordLimitSize;
	}

	public void setRecordLimitSize(int size) {
		this.recordLimitSize = size;
	}

	public void setStudioMafURL(String value)
	{
		mStudioMafURL = value;
	}

	public String getStudioMafURL()
	{
		return mStudioMafURL;
	}


	public int getDbType()
	{
		return dbType;
	}

	public void setDbType(int dbType)
	{
		this.dbType = dbType;
	}

	/**
	 * When null or empty, execute looks for conf/application.conf beside the log folder.
	 */
	private String ConfigFilePath;
	
	public String getConfigFilePath() {
		return ConfigFilePath;
	}

	public void setConfigFilePath(String configFilePath) {
		this.ConfigFilePath = configFilePath;
	}
		

	/**
	 * Set on the document as its data table file path.
	 */
	private String cacheFilePath;

	public String getCacheFilePath() {
		return cacheFilePath;
	}

	public void setCacheFilePath(String cacheFilePath) {
		this.cacheFilePath = cacheFilePath;
	}

	private String cacheUpdateFlag = "";

	public String getCacheUpdateFlag() {
		return cacheUpdateFlag;
	}

	public void setCacheUpdateFlag(String cacheUpdateFlag) {
		this.cacheUpdateFlag = cacheUpdateFlag;
	}
}
