/*
 * Holds the studio's shared constant values and four pairs of option accessors. Each getter reads
 * PortalMap by a private key, and each setter writes through StudioUtil.setStudioOptionInfo along
 * with the user's code. Every public field is static but not final, so any code can reassign it at
 * runtime and all readers then see the new value.
 */
package com.gallarel.istudio.comm;

import com.gallarel.istudio.comm.util.StudioUtil;
import com.gallarel.portal.comm.PortalMap;

/**
 * 스튜디오 Enum 값들을 관리한다.
 */
public class StudioEnum {
	// 서비스 버전 정보
	public static String STUDIO_MAF_VERSION				= "3.0.20200617";
	public static String QUERY_LOG_KEY					= "QLOG";
	
	/**
	 * 분석스튜디오 프로젝트 코드
	 */
	public static String ISTUDIO_MODULE_CODE			= "SD";
	/**
	 * ISTUDIO_MODULE_CODE is also passed by StudioAgentLogger as both the service and the module
	 * of each log row.
	 */
	public static String ISTUDIO_VIEWER_CODE			= "SV";
	
	/**
	 * 스튜디오 기본확장자
	 */
	public static String ISTUDIO_EXTENSION				= "mtsd";		// Studio File Extension
	/**
	 * The dashboard code is the studio module code plus a suffix; the extension values carry no
	 * leading dot.
	 */
	public static String ISTUDIO_DASHBOARD_CODE			= "SD_DS";
	public static String META_VIEWER_CODE				= "MV";
	public static String META_VIEW_EXTENSION			= "mtv";		// Meta View Extension

	/**
	 * 인텔리큐브 프로젝트 코드
	 */	
	public static String IMGT_MODULE_CODE				= "A0";
	
	/**
	 * Result codes: negative for failure, zero for success.
	 */
	public static int FAIL			 	                = -1;
	public static int SUCCESS			                = 0;
	
	/**
	 * Content mode
	 */
	public static String VIEW_MODE                      = "view";
	public static String DESIGN_MODE                    = "design";
	public static String METAVIEW_MODE                  = "metaView";
	public static String MGT_MODE                       = "mgt";

	/**
	 * STATUS_NULL is the literal text null, not a Java null reference.
	 */
	public static String STATUS_INIT	 				= "init";
	public static String STATUS_EXEC					= "exec";
	public static String STATUS_CANCEL					= "cancel";
	public static String STATUS_NULL                    = "null";
	public static String STATUS_SUCCESS                 = "success";
	

	public static String OPEN_MODE_REPORT               = "report";
	public static String OPEN_MODE_SAVEAS               = "saveAs";
	public static String OPEN_MODE_TEMPLATE             = "template";
	public static String EXEC_TYPE_DB					= "DB";
	public static String EXEC_TYPE_REPORT               = "REPORT";
	public static String EXEC_TYPE_DMODE                = "DMODE";
	public static String EXEC_TYPE_META                 = "META";

	public static String MGT_FOLDER_NAME                = "ADM_REPORTS";
	/**
	 * StudioAgentLogger reads this session attribute to decide whether SqlLogger writes files; a
	 * missing attribute means debug mode is off.
	 */
	public static String SESSION_ATTRKEY_DEBUGMODE      = "IS_DEBUG_MODE";
	public static String PARAM_STRING			        	= "string";
	public static String PARAM_NUMERIC			        	= "numeric";

	public static String IBIG_CONNECTION_KEY            = "IBIG_SVC";
	public static String SPLUNK_CONNECTION_KEY          = "SPLUNK_SVC";
	
    public static String DS_OUT_TYPE_DATATABLE          =  "DT";
    public static String DS_OUT_TYPE_TABLENODES         =  "TS";
    public static String DS_SUB_QUERY_ALIAS             =  "MHC"; 
    public static String DS_TOTCNT_QUERY_ALIAS          =  "TOT"; 
    
    public static String DS_SYS_COMMON_POPUP            =  "@SYS_COMMON_POPUP@";

    /**
     * Filter data types are digit strings, not ints: 0 for string and 1 for number.
     */
    public static String DS_FILTER_DATA_TYPE_STRING        =  "0";
    public static String DS_FILTER_DATA_TYPE_NUMBER        =  "1";    

    /**
     * Dimension operators are words, while the measure operators below are comparison symbols,
     * with <> meaning not equal.
     */
    public static String DS_DIMENSION_OPERATOR_IN             =  "In";    
    public static String DS_DIMENSION_OPERATOR_NOTIN          =  "NotIn";    
    public static String DS_DIMENSION_OPERATOR_LIKE         =  "Like";    
    public static String DS_DIMENSION_OPERATOR_NOTLIKE        =  "NotLike";   
	public static String DS_DIMENSION_OPERATOR_BETWEEN        =  "Between";    
    public static String DS_DIMENSION_OPERATOR_STARTWIDTH     =  "StartWidth";    
    public static String DS_DIMENSION_OPERATOR_ENDWIDTH     =  "EndWidth";    

    
    public static String DS_MEASURE_OPERATOR_EQUAL        =  "=";    
    public static String DS_MEASURE_OPERATOR_GREATER_THAN       =  ">";    
    public static String DS_MEASURE_OPERATOR_GREATER_THEN_OR_EQUAL_TO     =  ">=";    
    public static String DS_MEASURE_OPERATOR_LESS_THAN    =  "<";
    public static String DS_MEASURE_OPERATOR_LESS_THAN_OR_EQUAL_TO     =  "<=";    
    public static String DS_MEASURE_OPERATOR_NOT     =  "<>";    

    
    /**
     * Sort codes are strings: 1 for descending and 2 for ascending.
     */
    public static String DS_SORT_DESC                   =  "1";    
    public static String DS_SORT_ASC                    =  "2";   
    
    /**
     * Export types are digit strings from 0 to 7.
     */
    public static String EXPORT_TYPE_CSV                =  "0";
    public static String EXPORT_TYPE_TEXT               =  "1";
    public static String EXPORT_TYPE_EXCEL              =  "2";
    public static String EXPORT_TYPE_HML                =  "3";
    public static String EXPORT_TYPE_PPT                =  "4";
    public static String EXPORT_TYPE_DOC                =  "5";
    public static String EXPORT_TYPE_PNG                =  "6";
    public static String EXPORT_TYPE_PDF                =  "7";    
    
    public static int DEAMON_EXEC_TIMEOUT               =  5000;   
    /**
     * Standard JVM heap options: a 256 MB minimum and a 2000 MB maximum.
     */
    public static String DEAMON_MIN_HEAP_SIZE           =  "-Xms256m";
    public static String DEAMON_MAX_HEAP_SIZE           =  "-Xmx2000m";
    public static int JOB_POOL_MAX_WAIT_TIME            =  60000;

    public static int SOCKET_CONNECTION_TIMEOUT         =  60000;
    public static int SOCKET_RESPONSE_TIMEOUT           =  60000;
    
    public static String OLAP_JAR_FILE_NM               =  "olap.jar";
    
    public static String PROC_RW110                     =  "{@#110@}";
    

    /**
     * Source types: 0 none, 1 meta, 3 query; no constant here uses 2.
     */
    public static int SOURCE_TYPE_META                  = 1;
    public static int SOURCE_TYPE_QUERY                 = 3;
    public static int SOURCE_TYPE_NONE                  = 0;
    
    // PortalMap key 값 상수
    private static String STUDIO_RUN_VER_KEY			= "STUDIO_ACTIVE_VER";
    /**
     * These PortalMap keys are private, so callers reach them only through the getter and setter
     * pairs below.
     */
    private static String STUDIO_SKIN_VER_KEY			= "STUDIO_SKIN_VER";
    private static String STUDIO_ADM_SKIN_VER_KEY		= "STUDIO_ADM_SKIN_VER";
    private static String STUDIO_META_SERVICE_TYPE_KEY	= "STUDIO_META_SERVICE_TYPE";
    
    /**
     * Reads the current value from PortalMap on every call; nothing is cached in this class.
     */
    public static String getRunVersion() {
    	return PortalMap.getValue(STUDIO_RUN_VER_KEY);
    }
    /**
     * Writes through StudioUtil rather than PortalMap, tagging the change with the acting user's
     * code.
     */
    public static void setRunVersion(String val, String userCode) {
    	StudioUtil.setStudioOptionInfo(STUDIO_RUN_VER_KEY, val, userCode);
    }
    
    /**
     * The skin name, admin skin name and meta service type pairs follow the same read and write
     * pattern as the run version.
     */
    public static String getSkinName() {
    	return PortalMap.getValue(STUDIO_SKIN_VER_KEY);
    }
    public static void setSkinName(String val, String userCode) {
    	StudioUtil.setStudioOptionInfo(STUDIO_SKIN_VER_KEY, val, userCode);
    }

    public static String getAdmSkinName() {
    	return PortalMap.getValue(STUDIO_ADM_SKIN_VER_KEY);
    }
    public static void setAdmSkinName(String val, String userCode) {
    	StudioUtil.setStudioOptionInfo(STUDIO_ADM_SKIN_VER_KEY, val, userCode);
    }

    public static String getMetaServiceType() {
    	return PortalMap.getValue(STUDIO_META_SERVICE_TYPE_KEY);
    }
    public static void setMetaServiceType(String val, String userCode) {
    	StudioUtil.setStudioOptionInfo(STUDIO_META_SERVICE_TYPE_KEY, val, userCode);
    }

}
