/*
 * Fixed catalogue of error identifiers, each constant pairing a short code string with an English
 * message. Callers pick a constant and read getErrCode and getMessage to report a failure. The
 * enum has no lookup by code string, so turning a received code back into a constant means
 * scanning values(). Codes are grouped by number range: input validation, XML node parsing,
 * repository table writes, file handling, repository connection, access and licence checks, query
 * execution, META XML and module scripts.
 */
package com.gallarel.istudio.comm;

/**
 * Class Summary<BR/>
 * MATRIX-Studio Service 실행 시 사용되는 Error 정보를 정의한 클래스.
 */
public enum ErrorCode {
	
	/**
	 * The first six constants use an SD_ prefix and generic category messages, unlike the ERR_
	 * entries below; SERVICE jumps from SD_05 to SD_10.
	 */
	SAVE("SD_01", "SAVE ERROR CODE"),
	OPEN("SD_02", "OPEN ERROR CODE"),
	LICENSE("SD_03", "LICENSE ERROR CODE"),
	EXECUTE("SD_04", "EXECUTE ERROR CODE"),
	PORTLET("SD_05", "PORTLET ERROR CODE"),
	SERVICE("SD_10", "SERVICE ERROR CODE"),
	
	/**
	 * Fallback when no more specific entry fits; in this and every ERR_ entry the code string
	 * equals the constant name, so name() and getErrCode() give the same text.
	 */
	ERR_0000("ERR_0000", "Unknown Error"),
	
	/**
	 * 0110 to 0130 report a missing or malformed input value such as an action code, user id,
	 * session or request parameter.
	 */
	ERR_0110("ERR_0110", "Invalid Action Code"),
	ERR_0111("ERR_0111", "Invalid Report XML"),
	ERR_0112("ERR_0112", "Invalid User Id"),
	ERR_0113("ERR_0113", "Invalid Report Code"),
	ERR_0114("ERR_0114", "Invalid Report Name"),
	ERR_0115("ERR_0115", "Invalid Folder Code"),
	ERR_0116("ERR_0116", "Invalid META Report Codes"),
	ERR_0117("ERR_0117", "Invalid From Report Codes"),
	ERR_0118("ERR_0118", "Invalid Lang Code"),
	ERR_0119("ERR_0119", "Invalid User Code"),
	ERR_0120("ERR_0120", "Invalid Dept Code"),
	ERR_0121("ERR_0121", "Invalid Session"),
	ERR_0122("ERR_0122", "Invalid DataSet initialization"),
	ERR_0123("ERR_0123", "Invalid ReportBean initialization"),
	ERR_0124("ERR_0124", "Invalid Connection Code"),
	ERR_0125("ERR_0125", "Invalid DataSetBean initialization"),
	ERR_0126("ERR_0126", "Invalid UUID"),
	ERR_0127("ERR_0127", "Invalid META XML"),
	ERR_0128("ERR_0128", "Invalid Parameter langCodes"),
	ERR_0129("ERR_0129", "Invalid Parameter PORTLET_ID"),
	ERR_0130("ERR_0130", "Invalid Parameter GROUP_CODE"),
	
	/**
	 * 0131 to 0147 cover failures while reading or editing nodes of the report XML; the numbering
	 * skips 0148 to 0150.
	 */
	ERR_0131("ERR_0131", "Root Node Parsing Failed"),
	ERR_0132("ERR_0132", "ReportInfo Node Parsing Failed"),
	ERR_0133("ERR_0133", "DataSources Node Parsing Failed"),
	ERR_0134("ERR_0134", "MetaDataSources Node Parsing Failed"),
	ERR_0135("ERR_0135", "EXECUTION_PLAN Node Parsing Failed"),
	ERR_0136("ERR_0136", "MetaDataSources LayoutXML Node Parsing Failed"),
	ERR_0137("ERR_0137", "ServerScriptText Node Parsing Failed"),
	ERR_0138("ERR_0138", "Failed to append SQL Node"),
	ERR_0139("ERR_0139", "Failed to remove SQL Node"),
	ERR_0140("ERR_0140", "Failed to append ReportInfo Node - ReportName Attribute"),
	ERR_0141("ERR_0141", "Failed to get Data Node ID by DsType Attribute"),
	ERR_0142("ERR_0142", "Failed to change SQL Node (CommonDataSource)"),
	ERR_0143("ERR_0143", "Params Node Parsing Failed"),
	ERR_0144("ERR_0144", "Data Node Parsing Failed (Single Data Node)"),
	ERR_0145("ERR_0145", "Query XML Parsing Failed"),
	ERR_0146("ERR_0146", "Failed to get SQL Node by Code"),
	ERR_0147("ERR_0147", "Modules Node Parsing Failed"),
	/**
	 * 0151 to 0160 name the repository table whose select, insert or delete failed; 0153 and 0154
	 * list several tables in one message built by string concatenation.
	 */
	ERR_0151("ERR_0151", "MTX_REPORT TABLE Data Save Fail"),
	ERR_0152("ERR_0152", "MTX_AUTHORITY TABLE Data Save Fail"),
	ERR_0153("ERR_0153", "Datasource TABLE Data Delete Fail " + "(MTX_SQL, MTX_SQL_COLUMN, MTX_SQL_PARAM, MTX_SQL_REPORT, MTX_META_USE_REPORT"),
	ERR_0154("ERR_0154", "Datasource TABLE Data Insert Fail " + "(MTX_SQL, MTX_SQL_COLUMN, MTX_SQL_PARAM, MTX_SQL_REPORT, MTX_META_USE_REPORT"),
	ERR_0155("ERR_0155", "MTX_LANG_DICT_LINK TABLE Data Delete Fail"),
	ERR_0156("ERR_0156", "MTX_LANG_DICT_LINK TABLE Data Insert Fail"),
	ERR_0157("ERR_0157", "MTX_META_USE_REPORT TABLE Data Insert Fail"),
	ERR_0158("ERR_0158", "MTX_REPORT TABLE Data SELECT Fail"),
	ERR_0159("ERR_0159", "MTX_MODULE_USE_REPORT TABLE Data Delete Fail"),
	ERR_0160("ERR_0160", "MTX_MODULE_USE_REPORT TABLE Data Insert Fail"),
	
	/**
	 * 0171 to 0174 are further node parsing failures kept in their own range.
	 */
	ERR_0171("ERR_0171", "ReportCode Node Parsing Failed"),
	ERR_0172("ERR_0172", "SQLText Node Parsing Failed"),
	ERR_0173("ERR_0173", "MetaItemInfo Node Parsing Failed"),
	ERR_0174("ERR_0174", "DATA_SOURCE Node or Document Node Parsing Failed"),
	
	/**
	 * 0201 to 0221 cover temporary, report and server script files: saving, deleting, locating,
	 * finding an empty file, reading and closing streams.
	 */
	ERR_0201("ERR_0201", "Failed to save Temporary File"),
	ERR_0202("ERR_0202", "Failed to save Report File"),
	ERR_0203("ERR_0203", "Failed to delete Temporary File"),
	ERR_0204("ERR_0204", "Failed to save ServerScript File"),
	ERR_0205("ERR_0205", "Failed to delete All ServerScript File"),
	ERR_0210("ERR_0210", "Could not find File (MATRIX Admin 6.0)"),
	ERR_0211("ERR_0211", "File is empty (MATRIX Admin 6.0)"),
	ERR_0212("ERR_0212", "Failed to read File (MATRIX Admin 6.0)"),
	ERR_0213("ERR_0213", "Could not find File (Report)"),
	ERR_0214("ERR_0214", "File is empty (Report)"),
	ERR_0215("ERR_0215", "Failed to read File (Report)"),
	ERR_0216("ERR_0216", "Failed to close stream"),
	ERR_0220("ERR_0220", "Failed to get ServerScript save information"),
	ERR_0221("ERR_0221", "Failed to save ServerScript"),
	
	/**
	 * 0301 to 0307 follow the repository database connection and transaction lifecycle, from
	 * connect through commit or rollback to disconnect.
	 */
	ERR_0301("ERR_0301", "MATRIX Repository DB Connection Fail"),
	ERR_0302("ERR_0302", "MATRIX Repository DB Begin Transaction Fail"),
	ERR_0303("ERR_0303", "MATRIX Repository DB Commit Fail"),
	ERR_0304("ERR_0304", "MATRIX Repository DB RollBack Fail"),
	ERR_0305("ERR_0305", "MATRIX Repository DB DisConnect Fail"),
	ERR_0306("ERR_0306", "Failed to get DB Information"),
	ERR_0307("ERR_0307", "Failed to DB Connection"),
	
	/**
	 * 0401 to 0404 are access denials, and 0410 to 0413 are licence expiry and licence check
	 * failures for the viewer and the designer.
	 */
	ERR_0401("ERR_0401", "Read access was not granted"),
	ERR_0402("ERR_0402", "Write access was not granted"),
	ERR_0403("ERR_0403", "Read access was not granted"),
	ERR_0404("ERR_0404", "Read or Write access was not granted"),
	ERR_0410("ERR_0410", "i-CANVAS 6.0 Viewer License has expired"),
	ERR_0411("ERR_0411", "i-CANVAS 6.0 Designer License has expired"),
	ERR_0412("ERR_0412", "i-CANVAS 6.0 Viewer License Check Fail"),
	ERR_0413("ERR_0413", "i-CANVAS 6.0 Designer License Check Fail"),
	
	/**
	 * 0501 to 0514 arise while building or running queries: filter syntax, encodings, procedures,
	 * paging and result tables.
	 */
	ERR_0501("ERR_0501", "Parentheses Not Balanced"),
	ERR_0502("ERR_0502", "Invalid Filter Operator"),
	ERR_0503("ERR_0503", "Procedure is not supported by i-BIG"),
	ERR_0504("ERR_0504", "Unsupported Encoding Charset Name"),
	ERR_0505("ERR_0505", "Failed to execute Query"),
	ERR_0506("ERR_0506", "Service Execute Cancel"),
	ERR_0507("ERR_0507", "Failed to create DataTable"),
	ERR_0508("ERR_0508", "Invalid Result DataTable"),
	ERR_0509("ERR_0509", "Procedure is not supported by Current version of Repository"),
	ERR_0510("ERR_0510", "Failed to execute Procedure"),
	ERR_0511("ERR_0511", "Failed to extract Query From Report XML"),
	ERR_0512("ERR_0512", "Failed to extract Query From MTX_SQL Table"),
	ERR_0513("ERR_0513", "Paging is not supported by Procedure Call"),
	ERR_0514("ERR_0514", "Failed to extract Query"),
	
	/**
	 * Single-entry range for META XML execution.
	 */
	ERR_0601("ERR_0601", "Failed to META XML Execute"),
	
	/**
	 * The semicolon ends the constant list, so new constants must be added before it.
	 */
	ERR_0701("ERR_0701", "Failed to get ModuleScript");
	
	
	/**
	 * Assigned once in the constructor; the enum has no setter, so each constant keeps its pair
	 * for the life of the program.
	 */
	private String errCode;
	private String message;
	
	/**
	 * Function Summary<BR/>
	 * Enum 클래스 생성자
	 * 
	 * @param errCode 오류 코드
	 * @param message 오류에 대한 상세 메시지
	 */
	private ErrorCode(String errCode, String message) {
		
    this.errCode = errCode;
    this.message = message;
  }

	/**
	 * Function Summary<BR/>
	 * 에러 코드를 반환하는 함수
	 * 
	 * @return String 에러 코드
	 */
  public String getErrCode() {
  	
      // Returns the code string given to the constructor, for example "ERR_0505" for ERR_0505.
      return errCode;
  }
  
  /**
   * Function Summary<BR/>
   * 에러 코드에 해당하는 메시지를 반환하는 함수
   * 
   * @return String 에러 메시지
   */
  public String getMessage() {
  	
      // Returns the English message, for example "Failed to execute Query" for ERR_0505.
      return message;
  }
}
