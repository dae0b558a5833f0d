/*
 * Holds process-wide settings as public static fields, which other classes read and write
 * directly; LogViewService uses them for paths and the version file.
 */
package com.gallarel.olap.service;

public class ServiceVariables {
    public static String DATA_SERVICE_URL;
    public static String IBIG_SERVICE_URL;
    public static String LOG_ROOT_PATH;
    public static String CACHE_ROOT_PATH;
    public static String EXPORT_ROOT_PATH;
    public static int SERVICE_TIME_OUT_MIN;
    public static int CONNECTION_TIME_OUT;
    public static int CONNECTION_READ_TIME_OUT;
    public static boolean USE_DBMS_CONNECTION;
    /**
     * Fields without an initializer start as null, 0 or false until they are assigned.
     */
    public static int COLUMN_LIMIT_SIZE = 16380;
    public static int RECORD_LIMIT_SIZE = 0;
    public static int FILTER_MAX_CACHE_SIZE = 0;
    public static int FILTER_LIMIT_ROWS = 10000;
    public static String CONFIG_FILE_PATH;
}
