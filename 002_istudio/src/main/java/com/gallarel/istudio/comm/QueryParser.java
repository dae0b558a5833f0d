/*
 * Builds the final SQL for a data set. It chooses where the query comes from: the bean's own text,
 * the MTX_SQL table, or a downloaded report definition. It then applies the data-security rewrite,
 * binds parameters through a Packet, and splits off a leading WITH clause. It may also wrap the
 * body in a subquery that adds distinct-value selection, filters, ordering and a total count.
 * Every step reads and writes the same DataSetBean, and parsing() fixes their order, leaving the
 * finished text in the bean's sql property. Standalone helpers substitute :VS_/:VN_ parameters
 * outside quoted text, list parameter names and compute relative date strings.
 */
package com.gallarel.istudio.comm;

import com.gallarel.Data.DataSecurity;
import com.gallarel.Data.Packet;
import com.gallarel.Data.QueryGenerator;
import com.gallarel.Data.SQLHelper;
import com.gallarel.olap.data.Utility;
import com.gallarel.core.DatabaseInfo;
import com.gallarel.istudio.bean.DataFilterConditionBean;
import com.gallarel.istudio.bean.DataFiltersBean;
import com.gallarel.istudio.bean.DataOrderBean;
import com.gallarel.istudio.bean.DataParamsBean;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.SqlBean;
import com.gallarel.istudio.comm.exception.SqlMapException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.util.ParserUtil;
import com.gallarel.istudio.job.report.DownloadReport;
import com.gallarel.istudio.job.report.SelectMtxSqlInfo;
import com.gallarel.portal.comm.exception.XmlParsingException;
import com.gallarel.portal.comm.util.CommUtil;
import com.gallarel.portal.comm.util.StringUtil;
import com.gallarel.util.QueryUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.jdom.JDOMException;

/**
 * Holds per-data-set state: the bean being rewritten, the report code, the session and the
 * execution type. An instance is meant for one parse of one bean, because parsing() overwrites the
 * bean's sql and sqlBean properties.
 */
public class QueryParser {
	private StudioLogger loger = new StudioLogger();
	
	private final char NLINE = '\n';
	private final char L_PAREN = '(';
	private final char R_PAREN = ')';
	
	/**
	 * Numeric tags for string and numeric parameters; nothing in the methods here reads them.
	 */
	private int PARAM_TYPE_VS = 1; // Param Type - Variable String
	private int PARAM_TYPE_VN = 2; // Param Type - Variable Numeric
	
	private String NAMEING_VS_FUNC = ":VS_FUNC"; // Param Type - Variable String (For Function)
	private String NAMEING_VN_FUNC = ":VN_FUNC"; // Param Type - Variable Numeric (For Function)
	
	/**
	 * Alias given to the wrapped user query in generated WHERE, ORDER BY and DISTINCT clauses. The
	 * four-argument constructor passes it through getColumnAlias, so for most DB types it ends up
	 * upper-cased and double-quoted.
	 */
	private String _DS_SUB_QUERY_ALIAS = StudioEnum.DS_SUB_QUERY_ALIAS; // alias
	/**
	 * Alias for the outer subquery added by getTotalCountQuery; it is normalised the same way as
	 * the sub-query alias.
	 */
	private String _DS_TOTCNT_QUERY_ALIAS = StudioEnum.DS_TOTCNT_QUERY_ALIAS; // alias
	
	private DataSetBean dataSetBean = null;
	private HttpSession session = null;
	private String reportCode = "";
	/**
	 * Stays null unless a non-empty type is passed. Null makes getRecombinationSql use the bean's
	 * own SQL, falling back to the MTX_SQL lookup only when that SQL is empty.
	 */
	private String sqlExecuteType = null; // Query Type (null - Self Sql(Default))
	
	/**
	 * Full constructor required by parsing(), which rejects a null session. The aliases are
	 * normalised here only when a bean is given, because getColumnAlias reads the bean's DB type.
	 */
	public QueryParser(DataSetBean _dataSetBean, String _reportCode, HttpSession _session, String _sqlExecuteType) {
		dataSetBean = _dataSetBean;
		reportCode = _reportCode;
		session = _session;
		if(_sqlExecuteType != null && _sqlExecuteType.length() > 0){
			sqlExecuteType = _sqlExecuteType;
		}

		if(dataSetBean != null) {
			_DS_SUB_QUERY_ALIAS = getColumnAlias(_DS_SUB_QUERY_ALIAS);
			_DS_TOTCNT_QUERY_ALIAS = getColumnAlias(_DS_TOTCNT_QUERY_ALIAS);
		}
	}
	
	/**
	 * Leaves session and sqlExecuteType null. parsing() therefore throws ERR_0121 for instances
	 * built this way, but the standalone helpers and getRecombinationSql's default branch still
	 * work.
	 */
	public QueryParser(DataSetBean _dataSetBean, String _reportCode) {
		dataSetBean = _dataSetBean;
		reportCode = _reportCode;
	}
	
	/**
	 * Defaults to true, so parsing_exec runs the DataSecurity rewrite unless
	 * useParsingSecurity(false) is called first.
	 */
	private boolean parsingSecurity = true;
	
	public void useParsingSecurity(boolean useSecurity){
		parsingSecurity = useSecurity;
	}
	
	/**
	 * Entry point. It resolves the source SQL, records it as the original SQL, and hands over to
	 * parsing_exec for security, binding and wrapping. Both a null bean and a null session are
	 * rejected before any work is done.
	 */
	public void parsing() throws iStudioException, Exception {
		String sql = "";
		try {
			if (dataSetBean == null) {
				throw new iStudioException(ErrorCode.ERR_0125, getClass(), "QueryParser.parsing() dataSetBean is nul");
			}
			if (session == null) {
				throw new iStudioException(ErrorCode.ERR_0121, getClass(), "QueryParser.parsing() session is null");
			}

			// This assignment matters only when getRecombinationSql throws: the catch blocks then
			// log the bean's current SQL rather than an empty string.
			sql = dataSetBean.getSql();
			sql = getRecombinationSql();
			// The original SQL is stored before binding and wrapping, so it keeps the parameter
			// placeholders and any procedure marker.
			dataSetBean.setOriSql(sql);
			dataSetBean.setSql(sql);
			
			parsing_exec(); 
			
		} catch (iStudioException e) {
			loger.error(sql);
			throw e;
		} catch (Exception e) {
			loger.error("QueryParser.parsing() - " + e);
			loger.error(sql);
			throw e;
		}
		
		
	}
	
	/**
	 * Rewrites the bean's SQL through DataSecurity and keeps that DataSecurity instance on the
	 * bean alongside the rewritten text.
	 */
	public void parsingSecurity(){
		DataSecurity dataSecurity = new DataSecurity();
		String sql = dataSetBean.getSql();
		sql = dataSecurity.parsingSql(sql);
		
		dataSetBean.setSql(sql);
		dataSetBean.setDataSecurity(dataSecurity);
	}
	
	
	public void checkProcedure() {
		String sql = dataSetBean.getSql();
		checkProcedure(sql);
	}
	
	/**
	 * When the procedure marker occurs anywhere in the text, the bean is flagged as a procedure
	 * and its SQL is replaced with the marker-free text. parsing_exec relies on that flag to skip
	 * the paging and count wrappers.
	 */
	public void checkProcedure(String sql){		
		// Procedure Pattern : RW110
		if(sql.indexOf(StudioEnum.PROC_RW110) >= 0) {
			dataSetBean.setProcedure(true);
			dataSetBean.setSql(replaceProcedurePattern(sql));
		}
		
	}
	
	// DBMS 설정에 [[ERASE_DQ]] 가 있으면 sql의 식별자(큰따옴표) 제거
	public String eraseDoubleQuot(String sql) throws iStudioException {
		// With no database info, or a description without the marker, the SQL is returned
		// unchanged. The marker is matched as a plain substring of the DBMS description.
		DatabaseInfo m_DbmsInfo = dataSetBean.getDbInfo();
		if (m_DbmsInfo != null){
			String dbmsDesc = m_DbmsInfo.getDbmsDesc();
			loger.debug("DatabaseInfo.getDbmsDesc(" + dataSetBean.getConnectionCode() + ") - " + dbmsDesc);
			if(dbmsDesc != null && m_DbmsInfo.getDbmsDesc().indexOf("[[ERASE_DQ]]") > -1){
				loger.debug("com.gallarel.util.QueryUtil.removeQuot() run.. ");
				sql = QueryUtil.removeQuot(sql);
				loger.debug("com.gallarel.util.QueryUtil.removeQuot() result - " + sql);
			}
		}
		return sql;
	}
	
	
	/**
	 * Query Parsing
	 * @throws Exception
	 */
	private void parsing_exec() throws iStudioException, Exception{
		loger.debug("QueryParser.parsing() start");
		
		String sql = "";
		try{
			if(parsingSecurity){
				parsingSecurity();
			}
			
			// binding
			Packet pkt = new Packet();
			pkt.setSession(session);
			
			// Packet parameters already on the bean take precedence, and the Params node is then
			// ignored entirely. Only when no packet parameters exist must the node be present;
			// otherwise ERR_0143 is thrown.
			if(dataSetBean.getPacketParams() != null){
				loger.debug("QueryParser.parsing() - Use PacketParams");
				pkt.Params = dataSetBean.getPacketParams();
			}
			else{
				loger.debug("QueryParser.parsing() - Use Params Node");
				DataParamsBean dataParams = dataSetBean.getParams();
				if(dataParams == null) throw new iStudioException(ErrorCode.ERR_0143, getClass(), "Params Node Parsing Failed");
				
				Map<String, String>  params = ParserUtil.dataParamsToMap(dataParams);
				
				for(String key:params.keySet()){
					pkt.setParam(key, params.get(key));
				}
			}
			checkProcedure();
			// Binding runs on the bean's current SQL, which by now has been through the security
			// rewrite and the procedure-marker strip.
			sql = SQLHelper.getBindingSQL(dataSetBean.getSql(), pkt);
			
			// 1. with 가 있는지 확인
			// 2. with와 body sql 분리.
			SqlBean sqlbean = getWithConstruction(sql);
			dataSetBean.setSqlBean(sqlbean);
			// LOV mode always wraps the query for distinct values. Paging mode wraps it only for
			// non-procedures, and only when paging or export is requested. When neither applies,
			// sql keeps the bound text as it is and the SqlBean split is merely stored.
			if(dataSetBean.isLOV()){ 
				// LOV Query
				loger.debug("QueryParser.parsing() - [step-05-Setting LOV Query] columnName : " + dataSetBean.getDistinctColumnName()); 
				getLOVQuery(sqlbean);
				sql = sqlbean.getCompoundSql();
			}
			else if ((!dataSetBean.isProcedure()) && (!SQLHelper.IsProcedure(sql)) && (dataSetBean.usePasing() || dataSetBean.isExportQuery())){
				// Set Data ( WHERE, ORDER )
				loger.debug("QueryParser.parsing() - [step-05-Setting Pasing Query] Pasing : " + dataSetBean.getPageSize() + "/" + dataSetBean.getPageIndex()); 
				getPagingQuery(sqlbean);
				
				if (dataSetBean.isTotalCntQuery()) {
					// Total calCnt
					loger.debug("QueryParser.parsing() - [step-06-Setting TotalCount Query]"); 
					// The count wrapper is applied after getPagingQuery because it prefixes
					// whatever that method already put in the top section.
					getTotalCountQuery(sqlbean);
				}
				
				sql = sqlbean.getCompoundSql();
			}		
			
			// sql의 identifer 제거 적용
			sql = eraseDoubleQuot(sql);
			
			dataSetBean.setSql(sql);
		} catch (iStudioException e) {
			loger.error("QueryParser.parsing() - retSql : " + sql);
			throw e;
		} catch (Exception e) {
			loger.error("QueryParser.parsing() - " + e.toString());
			loger.error("QueryParser.parsing() - retSql : " + sql);
			throw e;
		}
		
		loger.debug("QueryParser.parsing() end");
		
	}
	
	
	/**
	 * 실행 유형에 따라 실행할 Query를 가져온다.
	 *  - sql이 없는 경우 MTX_SQL Table에서 Query추출
	 *  - DsType 4 : 공통팝업조회
	 * @return sql
	 * @throws XmlParsingException
	 * @throws IOException
	 * @throws JDOMException
	 */
	public String getRecombinationSql() throws iStudioException, IOException, JDOMException, XmlParsingException, SqlMapException{
		String dataSetCode = dataSetBean.getCode();
		String sql = dataSetBean.getSql();
		
		if(sqlExecuteType != null && dataSetBean.getSqlExecuteType() != StudioEnum.EXEC_TYPE_META){
			if("4".equals(dataSetBean.getDsType())){
				// 공통팝업조회
				loger.debug("QueryParser.getRecombinationSql() : DsType - 4");
				sqlExecuteType = StudioEnum.EXEC_TYPE_DB;
				reportCode = StudioEnum.DS_SYS_COMMON_POPUP; 
			}
			
			if(sqlExecuteType.equals(StudioEnum.EXEC_TYPE_DMODE)){
				
			}else{
				
				if(reportCode == null || reportCode.length() <= 0) throw new iStudioException(ErrorCode.ERR_0113, getClass(), "QueryParser.getRecombinationSql() reportCode is null");
				
				if(sqlExecuteType.equals(StudioEnum.EXEC_TYPE_DB)){
					loger.debug("QueryParser.getRecombinationSql() : sqlExecuteType - " + StudioEnum.EXEC_TYPE_DB);
					sql = new SelectMtxSqlInfo(reportCode, dataSetCode).getSql();
					if(sql == null || sql.length() <= 0) throw new iStudioException(ErrorCode.ERR_0512, getClass(), "QueryParser.getRecombinationSql() Failed to extract Query From MTX_SQL Table");
				}else if(sqlExecuteType.equals(StudioEnum.EXEC_TYPE_REPORT)){
					loger.debug("QueryParser.getRecombinationSql() : sqlExecuteType - " + StudioEnum.EXEC_TYPE_REPORT);
					String reportXml = new DownloadReport().downloadMgtReportXml(reportCode);
					ReportParser reportParser = null;
					
					// 보고서 정의가 JSON 이면 JSON 파서, 아니면 XML 파서 사용
					if(reportXml.startsWith("{") && reportXml.endsWith("}")){
						reportParser = new ReportJsonParser(reportXml);
					}else{
						reportParser = new ReportXmlParser(reportXml);
					}
					
					sql = reportParser.getSqlByReportXml(dataSetCode);
					if(sql == null || sql.length() <= 0) throw new iStudioException(ErrorCode.ERR_0511, getClass(), "QueryParser.getRecombinationSql() Failed to extract Query From Report XML");
				}
			}
			
			
		}else{
			if(sql == null || sql.length() <= 0){
				// 공통팝업조회
				if("4".equals(dataSetBean.getDsType())) reportCode = StudioEnum.DS_SYS_COMMON_POPUP;
				sql = new SelectMtxSqlInfo(reportCode, dataSetCode).getSql();
				if(sql == null || sql.length() <= 0) throw new iStudioException(ErrorCode.ERR_0512, getClass(), "QueryParser.getRecombinationSql() Failed to extract Query From MTX_SQL Table");
			}
		}

		// Final guard for the paths that keep the bean's SQL, such as DMODE, so that an empty
		// query never leaves this method.
		if(sql == null || sql.length() <= 0) throw new iStudioException(ErrorCode.ERR_0514, getClass(), "QueryParser.getRecombinationSql() Failed to extract Query");
		return sql;
	}

	/**
	 * True only when "VN_" appears after the first character of the upper-cased, trimmed name. For
	 * example ":vn_amt" gives index 1 and returns true, while "VN_AMT" gives index 0 and returns
	 * false.
	 */
	public boolean isNumeric(String paramName){
		paramName = paramName.toUpperCase();
		paramName = paramName.trim();
		if (paramName.indexOf("VN_") > 0) return true;
		return false;
	}
	
	/**
	 * Same rule as isNumeric but for "VS_": ":VS_NAME" matches, while a name that begins directly
	 * with "VS_" does not.
	 */
	public boolean isString(String paramName){
		paramName = paramName.toUpperCase();
		paramName = paramName.trim();
		
		if (paramName.indexOf("VS_") > 0) return true;
		return false;
	}
	
	/**
	 * Multi Parameter인 경우 분리해서 반환
	 * @param params
	 * @return String Arr
	 */
	public String[] splitParams(String params){
		String[] paramArr = params.split("\\|" );
		
		for(int i=0; i < paramArr.length; i++){
    		String paramName = paramArr[i].trim();
    		
			if(paramName.length() > 0){
				if(")".equals(paramName.substring(paramName.length() - 1))) paramName = paramName.substring(0, paramName.length() - 1);
				paramArr[i] = paramName; 
			}
    	}
    	return paramArr;
	}
	
	/**
	 * Doubles each single quote so that the value can sit inside a SQL string literal: O'K becomes
	 * O''K. Null becomes an empty string.
	 */
	public static String replaceSQ(String value){
		if(value == null) return "";
		return value.replaceAll("'", "''");
	}
	
	/**
	 * 스트링 파라미터를 값으로 치환하며, %파라미터% 형식인 경우 % 를 구분하여 처리한다.
	 * @param line 
	 * @param paramName
	 * @param valArr - 멀티 파라미터의 경우를 위해 권장
	 */
	public String getStringParams_bak(String line, String paramName, List<String> valArr){
		String prefix = "";
		String postfix = "";
		int sPos = 0;
		int ePos = 0;
		StringBuffer str = null;
		
		while (true){
			str = new StringBuffer();
			int pos = line.indexOf(paramName, ePos);
			if(pos < 0) break;
		
			prefix = "";
			postfix = "";
			sPos = pos;
			ePos = pos + paramName.length();
			
			if(pos > 0){
				if("%".equals(line.substring(pos - 1, pos))) {
					prefix = "%";
					sPos--;
				}					
			}
			
			if(line.length() >= ePos + 1){
				if("%".equals(line.substring(ePos, ePos + 1))) {
					postfix = "%";
					ePos++;
				}
			}
			
			//멀티 파라미터를 위해 추가
			if(valArr != null){
				for(int i=0; i < valArr.size(); i++){
					if(i > 0){str.append(", ");}
					str.append("'")
					   .append(prefix)
					   .append(replaceSQ(valArr.get(i)))
					   .append(postfix)
					   .append("'");

				}
			}
			
			if(str.length() <= 0){
				str.append("'")
				   .append(prefix)
				   .append(postfix)
				   .append("'");
			}
			
			line = line.substring(0, sPos) + str + line.substring(ePos);
			// Resuming the search after the inserted text keeps a value that contains the
			// parameter name from being matched again.
			ePos = sPos + str.length();
			
			str = null;
		}
		
		return line;
	}
	
	// 따옴표 밖에 있는 ':' 의 위치 목록을 반환
	public Vector<Integer> getParamsByLine(String line){	
		Vector<Integer> posList = new Vector<Integer>();
		line = line.replace("::","");
		char[] arrChars = line.toCharArray();
		boolean bStartSingleQuot = false;
		boolean bStartDoubleQuot = false;
		
		for (int p=0; p<arrChars.length; p++){
			char c = arrChars[p];
			switch (c){
				// Escape Single Quot
				case '\'': {
					bStartSingleQuot = !bStartSingleQuot; 
					break;
				}
				// Escape Double Quot
				case '"': {
					bStartDoubleQuot = !bStartDoubleQuot; 
					break;
				}
				case ':': {
					if(!bStartSingleQuot && !bStartDoubleQuot){
						posList.add(p);
					}
				}
			}
		}
		return posList;
	}
	
	/**
	 * Quote-aware string substitution. Each ':' position found outside quotes is checked for an
	 * exact occurrence of paramName starting there, and matches are replaced with single-quoted,
	 * escaped values. For example "a LIKE %:VS_N%" with ["O'K"] becomes "a LIKE '%O''K%'", and
	 * ["A","B"] gives "'A', 'B'".
	 */
	public String getStringParams(String line, String paramName, List<String> valArr){
		Vector<Integer> posList = getParamsByLine(line);
		String prefix = "";
		String postfix = "";
		int sPos = 0;
		int ePos = 0;
		StringBuffer str = null;
		// Positions are processed from last to first, so that replacing a later occurrence never
		// shifts the offsets of earlier ones.
		for(int j=posList.size()-1; j >= 0; j--){
			str = new StringBuffer();
			sPos = posList.get(j);
			ePos = sPos + paramName.length();
			
			if(line.length() < ePos) continue;
			if(!paramName.equals(line.substring(sPos, ePos))) continue;
			
			prefix = "";
			postfix = "";
			
			if(sPos> 0){
				if("%".equals(line.substring(sPos - 1, sPos))) {
					prefix = "%";
					sPos--;
				}					
			}
			
			if(line.length() >= ePos + 1){
				if("%".equals(line.substring(ePos, ePos + 1))) {
					postfix = "%";
					ePos++;
				}
			}
			
			//멀티 파라미터를 위해 추가
			if(valArr != null){
				for(int z=0; z < valArr.size(); z++){
					if(z > 0){str.append(", ");}
					str.append("'")
					   .append(prefix)
					   .append(replaceSQ(valArr.get(z)))
					   .append(postfix)
					   .append("'");
				}
			}
			
			// A null or empty value list still yields a literal, '' or '%%', so the SQL stays well
			// formed.
			if(str.length() <= 0){
				str.append("'")
				   .append(prefix)
				   .append(postfix)
				   .append("'");
			}
			
			line = line.substring(0, sPos) + str + line.substring(ePos);
			str = null;
		}

		return line;
	}
	
	/**
	 * Numeric substitution. Each value is run through the QueryGenerator SQL-injection filter and
	 * inserted without quotes, comma-joined. For example [10, 20] replaces ":VN_ID" with "10, 20".
	 * An empty list replaces the name with nothing.
	 */
	public String getNumericParams(String line, String paramName, List<String> valArr) {
		Vector<Integer> posList = getParamsByLine(line);	
		int sPos = 0;
		int ePos = 0;
		String str = "";
		String val = "";
		
		for(int j=posList.size()-1; j >= 0; j--){
			str = "";
			sPos = posList.get(j);
			ePos = sPos + paramName.length();
			
			if(line.length() < ePos) continue;
			if(!paramName.equals(line.substring(sPos, ePos))) continue;
			
			for(int i=0; i < valArr.size(); i++){
				if(i > 0){str += ", ";}
				val = valArr.get(i);
				QueryGenerator queryHelper = new QueryGenerator(null);
				queryHelper.InitSQLInjectionFilters(null);
				val = queryHelper.getSQLInjectionFilterValue(val);
				str += val;
			}
			
			line = line.substring(0, sPos) + str + line.substring(ePos);
		}
		
		return line;
	}
	
	// 컬럼 별칭을 대문자로 바꾸고, 일부 DB 유형을 제외하면 큰따옴표로 감싼다.
	private String getColumnAlias(String colName){
		if(dataSetBean == null) return colName;
		
		int dbType = dataSetBean.getDbType();
		String col_alias = colName.toUpperCase();
		if(dbType != 50 && dbType != 14 && dbType != 15 && dbType != 55){
			col_alias = "\"" + col_alias + "\"";
		}
		return col_alias;
	}
	
	// WITH 구문이 있는 경우 WITH 부분과 본문을 분리한다.
	private SqlBean getWithConstruction(String query) throws iStudioException, IOException{
		if(Utility.IsNullOrEmpty(query)) throw new iStudioException(ErrorCode.ERR_0514, getClass(), "QueryParser.getWithConstruction() - Query is empty");
		
		query = query.trim();
		SqlBean sqlBean = new SqlBean();
		
		if(query.substring(0, 4).toUpperCase().indexOf("WITH") == 0){
			sqlBean.setUseWith(true);
			// The parenthesis balance is checked first, so that lastIndexOfWith can rely on every
			// '(' having a matching ')'.
			if(!isBalanced(query)) throw new iStudioException(ErrorCode.ERR_0501, getClass(), "Parentheses isBalanced() - false");
			
			int lastIndex_with = lastIndexOfWith(query, 0) + 1;
			sqlBean.appendWith(query.substring(0, lastIndex_with));
			sqlBean.appendWith(NLINE);
			sqlBean.appendBody(query.substring(lastIndex_with));
		}
		else{
			sqlBean.appendBody(query);
		}
		
		return sqlBean;
	}
	
	/**
	 * Walks every "ORDER BY" position in the upper-cased query but returns the still-empty buffer.
	 */
	public StringBuffer removeOrderby(String query) throws IOException{
		StringBuffer sql = new StringBuffer();
		StringReader reader = new StringReader(query);
		new BufferedReader(reader);
		boolean removeFlag = false;
		int idx = -1;
		
		do{
			idx = query.toUpperCase().indexOf("ORDER BY", idx + 1);
		}while(idx >= 0);
		
		return sql;
	}
	
	/**
	 * Wraps the query so that it returns the sorted distinct values of one column. The top opens
	 * "SELECT DISTINCT alias.col FROM (". The footer closes the subquery, adds "WHERE 1=1"
	 * followed by any filter conditions, and ends with "ORDER BY 1". The "1=1" lets each filter be
	 * appended with a leading AND.
	 */
	private void getLOVQuery(SqlBean sqlBean) throws iStudioException, IOException{
		String distColName = dataSetBean.getDistinctColumnName();
		distColName = getColumnAlias(distColName);
		loger.debug("QueryParser.getColumnAlias() : " + distColName);
		
		List<DataFiltersBean> dataFilters = dataSetBean.getFilterList();
		
		sqlBean.getTop().append("SELECT DISTINCT ").append(_DS_SUB_QUERY_ALIAS).append(".").append(distColName).append(" FROM ( ").append(NLINE);
		
		StringBuilder footer = sqlBean.getFooter();
		footer.append(" ) ").append(_DS_SUB_QUERY_ALIAS).append(NLINE);
		footer.append("WHERE 1=1 ").append(NLINE);
		if(dataFilters != null){
			footer.append(getFilterQuery(dataFilters));
		}
		footer.append("ORDER BY 1 ").append(NLINE);
	}
	
	/**
	 * Wraps the query as "SELECT * FROM ( ... ) alias WHERE 1=1" only when at least one filter or
	 * order exists; otherwise the SqlBean is left untouched.
	 */
	private void getPagingQuery(SqlBean sqlBean) throws iStudioException, IOException{
		List<DataFiltersBean> dataFilters = dataSetBean.getFilterList();
		List<DataOrderBean> dataOrders = dataSetBean.getOrderList();
		
		if((dataFilters != null && dataFilters.size() >= 1) || (dataOrders != null && dataOrders.size() >= 1)){
			loger.debug("QueryParser.getPagingQuery() start");
			
			sqlBean.getTop().append("SELECT * FROM ( ").append(NLINE);
			
			StringBuilder footer = sqlBean.getFooter();
			footer.append(" ) ").append(_DS_SUB_QUERY_ALIAS).append(NLINE);
			footer.append("WHERE 1=1 ").append(NLINE);
			if(dataFilters != null){
				footer.append(getFilterQuery(dataFilters));
			}
			
			// ORDER BY is left out when a total count is requested, because getTotalCountQuery
			// then wraps this subquery in a COUNT(*).
			if(!dataSetBean.isTotalCntQuery() && dataOrders != null){
				footer.append(getOrderByQuery(dataOrders)).append(NLINE);
			}
			
			loger.debug("QueryParser.getPagingQuery() end");
		}
	}
	
	/**
	 * Replaces the top with a "SELECT COUNT(*) AS TOT_CNT FROM (" prefix followed by the previous
	 * top, and closes it in the footer with the count alias. After paging has wrapped the query,
	 * the count covers the filtered rows. When paging added nothing, the count wraps the body
	 * directly.
	 */
	public void getTotalCountQuery(SqlBean sqlBean) throws IOException, iStudioException{
		String tot_colName = "TOT_CNT";
		tot_colName = getColumnAlias(tot_colName);
		
		String tempTop = sqlBean.getTop().toString();
		sqlBean.getTop().setLength(0);
		sqlBean.getTop().append("SELECT COUNT(*) AS ").append(tot_colName).append(" FROM ( ").append(NLINE).append(tempTop);
		
		sqlBean.getFooter().append(" ) ").append(_DS_TOTCNT_QUERY_ALIAS).append(NLINE);
	}
	
	// 파라미터 앞에 '@' 또는 '@%' 가 있는지 확인
	private boolean checkAtMark(String line, int pos){
		if(pos <= 0) return false;
		
		return "@".equals(line.substring(pos - 1, pos)) || (pos > 2 && "@%".equals(line.substring(pos - 2, pos)));
	}
	
	// 파라미터 앞의 '@' 를 제거
	private String delAtMark(String line, int pos){
		if(pos <= 0) return line;
		
		String newLine = "";
		if(pos > 2 && "@%".equals(line.substring(pos - 2, pos))){
			newLine = line.substring(0, pos - 2) + line.substring(pos - 1);
		}
		else{
			newLine = line.substring(0, pos - 1) + line.substring(pos);
		}
		return newLine;
	}
	
	/**
	 * Counts only '(' and ')', ignoring quotes, so parentheses inside string literals also count.
	 * The result is false as soon as a ')' has no opener, or when openers are left over at the
	 * end.
	 */
	private boolean isBalanced(String s){
		Stack<Character> stack = new Stack<Character>();
		
		for(int i=0; i < s.length(); i++){
			if(s.charAt(i) == '('){
				stack.push('(');
			}
			else if(s.charAt(i) == ')'){
				if(stack.isEmpty()) return false;
				if(stack.pop() != '(') return false;
			}
		}
		return stack.isEmpty();
	}
	
	// pos 부터 첫 번째 괄호 묶음이 닫힐 때까지의 문자열을 반환
	private String getBalancedStr(String s, int pos){
		String retStr = "";
		boolean pushStart = false;
		Stack<Character> stack = new Stack<Character>();
		
		for(int i=pos; i < s.length(); i++){
			char c = s.charAt(i);
			if(c == '('){
				stack.push('(');
				pushStart = true;
			}
			else if(c == ')'){
				if(stack.isEmpty() || stack.pop() != '(') return retStr;
			}
			
			retStr += c;
			if(pushStart && stack.isEmpty()) break;
		}
		return retStr;
	}
	
	// WITH 구문의 마지막 닫는 괄호 위치를 반환 (',' 로 이어지는 WITH 절은 재귀로 처리)
	private int lastIndexOfWith(String str, int startIdx){
		int retIdx = -1;
		Stack<Integer> stack = new Stack<Integer>();
		int tIndex = -1;
		
		for(int i=startIdx; i < str.length(); i++){
			if(str.charAt(i) == '('){
				stack.push(i);
				if(tIndex == -1) tIndex = i;
			}
			else if(str.charAt(i) == ')'){
				if(stack.isEmpty()) return -1;
				
				Integer s = stack.pop();
				if(tIndex == s.intValue()){
					retIdx = i;
					break;
				}
			}
		}
		
		String sql2 = str.substring(retIdx + 1).trim();
		if(",".equals(sql2.substring(0, 1))){
			retIdx = lastIndexOfWith(str, retIdx + 1);
		}
		return retIdx;
	}
	
	/**
	 * Produces one AND-prefixed condition per filter, each on the subquery alias column.
	 * Non-dimension filters join their conditions with AND when isAnd is "true" in any case, and
	 * with OR otherwise. For example two conditions with isAnd "false" give " AND ( alias.C = 'x'
	 * OR alias.C = 'y' ) ".
	 */
	private StringBuilder getFilterQuery(List<DataFiltersBean> filtersList) throws iStudioException{
		StringBuilder retSql = new StringBuilder();
		
		for(int idx=0; idx < filtersList.size(); idx++){
			DataFiltersBean filtersBean = filtersList.get(idx);
			String columnName = getColumnAlias(filtersBean.getColumnName());
			columnName = _DS_SUB_QUERY_ALIAS + "." + columnName;
			
			if(filtersBean.isDimensionCondition()){
				retSql.append(getDimensionCondition(columnName, filtersBean));
				retSql.append(NLINE);
			}
			else{
				String subCond = " OR ";
				if("true".equals(filtersBean.getIsAnd().toLowerCase())) subCond = " AND ";
				
				retSql.append(" AND ( ").append(NLINE);
				List<DataFilterConditionBean> filter_condition = filtersBean.getFilterCondition();
				for(int i=0; i < filter_condition.size(); i++){
					DataFilterConditionBean cond = filter_condition.get(i);
					if(i != 0) retSql.append(subCond);
					retSql.append(columnName).append(" ").append(cond.getOperator()).append(" ").append(cond.getValueWithQuote());
					retSql.append(NLINE);
				}
				
				// An empty condition value also adds "IS NULL" to the group, joined with the same
				// AND/OR as the other conditions.
				if(hasNullFilters(filter_condition)){
					retSql.append(subCond).append(columnName).append(" IS NULL ");
				}
				retSql.append(" ) ");
			}
		}
		
		if(retSql.length() > 0) retSql.append(NLINE);
		return retSql;
	}
	
	/**
	 * True when any condition has an empty value; callers treat that as a request to match NULL as
	 * well.
	 */
	private boolean hasNullFilters(List<DataFilterConditionBean> filter_condition){
		for(int i=0; i < filter_condition.size(); i++){
			String v = filter_condition.get(i).getValue();
			if(v.length() <= 0) return true;
		}
		return false;
	}
	
	/**
	 * Builds one dimension condition from the filter's operator. When an empty value is present,
	 * "(" is opened here and closed by the branch's NULL clause. NOT IN adds "AND col IS NOT
	 * NULL"; every other operator adds "OR col IS NULL". BETWEEN uses only the first two
	 * conditions. An unknown operator throws ERR_0502.
	 */
	private StringBuilder getDimensionCondition(String columnName, DataFiltersBean filtersBean) throws iStudioException{
		List<DataFilterConditionBean> filter_condition = filtersBean.getFilterCondition();
		boolean hasNull = hasNullFilters(filter_condition);
		
		StringBuilder cond = new StringBuilder();
		cond.append(" AND " + (hasNull ? "(" : ""));
		
		if(filtersBean.getOperator().equals(StudioEnum.DS_DIMENSION_OPERATOR_IN)){
			cond.append(getConditionIn(columnName, " IN ", filter_condition));
			if(hasNull) cond.append(" OR ").append(columnName).append(" IS NULL ) ");
		}
		else if(filtersBean.getOperator().equals(StudioEnum.DS_DIMENSION_OPERATOR_NOTIN)){
			cond.append(getConditionIn(columnName, " NOT IN ", filter_condition));
			if(hasNull) cond.append(" AND ").append(columnName).append(" IS NOT NULL ) ");
		}
		else if(filtersBean.getOperator().equals(StudioEnum.DS_DIMENSION_OPERATOR_BETWEEN)){
			cond.append(columnName);
			cond.append(" BETWEEN ").append(filter_condition.get(0).getValueWithQuote());
			cond.append(" AND ").append(filter_condition.get(1).getValueWithQuote());
			if(hasNull) cond.append(" OR ").append(columnName).append(" IS NULL ) ");
		}
		else if(filtersBean.getOperator().equals(StudioEnum.DS_DIMENSION_OPERATOR_LIKE)){
			cond.append(getConditionLike(columnName, filter_condition, true, true, true));
			if(hasNull) cond.append(" OR ").append(columnName).append(" IS NULL ) ");
		}
		else if(filtersBean.getOperator().equals(StudioEnum.DS_DIMENSION_OPERATOR_NOTLIKE)){
			cond.append(getConditionLike(columnName, filter_condition, false, true, true));
			if(hasNull) cond.append(" OR ").append(columnName).append(" IS NULL ) ");
		}
		else if(filtersBean.getOperator().equals(StudioEnum.DS_DIMENSION_OPERATOR_STARTWIDTH)){
			// The STARTWIDTH branch places '%' only before the value, and the ENDWIDTH branch only
			// after it.
			cond.append(getConditionLike(columnName, filter_condition, true, true, false));
			if(hasNull) cond.append(" OR ").append(columnName).append(" IS NULL ) ");
		}
		else if(filtersBean.getOperator().equals(StudioEnum.DS_DIMENSION_OPERATOR_ENDWIDTH)){
			cond.append(getConditionLike(columnName, filter_condition, true, false, true));
			if(hasNull) cond.append(" OR ").append(columnName).append(" IS NULL ) ");
		}
		else{
			throw new iStudioException(ErrorCode.ERR_0502, getClass(), "QueryParser.getDimensionCondition() - operator : " + filtersBean.getOperator());
		}
		
		return cond;
	}
	
	// IN 목록을 1000개 단위로 나누어 OR 로 연결한다.
	private String getConditionIn(String columnName, String conditionStr, List<DataFilterConditionBean> filter_condition){
		String cond = columnName;
		int conditionSize = filter_condition.size();
		int subListCount = conditionSize / 1000;
		subListCount += (conditionSize % 1000 > 0) ? 1 : 0;
		
		for(int i=0; i < subListCount; i++){
			List<DataFilterConditionBean> subList;
			if(i == subListCount - 1){
				subList = filter_condition.subList(i * 1000, i * 1000 + (conditionSize - i * 1000));
			}
			else{
				subList = filter_condition.subList(i * 1000, i * 1000 + 1000);
			}
			
			if(i != 0) cond += " OR " + columnName;
			cond += conditionStr + " (";
			for(int j=0; j < subList.size(); j++){
				if(j != 0) cond += ", ";
				cond += subList.get(j).getValueWithQuote();
			}
			cond += ") ";
		}
		List<DataFilterConditionBean> subList = null;
		return cond;
	}
	
	/**
	 * Positive LIKE terms are joined with OR and NOT LIKE terms with AND, so a row must avoid
	 * every pattern. Each value is escaped with replaceSQ and wrapped in '%' according to the two
	 * flags. A null value becomes an empty pattern. An empty list gives an empty builder.
	 */
	private StringBuilder getConditionLike(String colName, List<DataFilterConditionBean> filter_condition, boolean isLike, boolean isStartWith, boolean isEndWith){
		StringBuilder cond = new StringBuilder();
		
		if(filter_condition.size() > 0){
			cond.append(" (");
			for(int i=0; i < filter_condition.size(); i++){
				String val = StringUtil.initStr(filter_condition.get(i).getValue(), "");
				if(i != 0) cond.append(isLike ? " OR " : " AND ");
				cond.append(colName);
				cond.append(isLike ? " LIKE " : " NOT LIKE ");
				cond.append(" '");
				cond.append(isStartWith ? "%" : "");
				cond.append(replaceSQ(val));
				cond.append(isEndWith ? "%" : "");
				cond.append("' ");
				cond.append(NLINE);
			}
			cond.append(") ");
		}
		return cond;
	}
	
	/**
	 * Each column is normalised with getColumnAlias and qualified with the subquery alias. Any
	 * sort type other than DS_SORT_DESC becomes ASC. An empty list gives an empty builder.
	 */
	private StringBuilder getOrderByQuery(List<DataOrderBean> orderBeanList){
		StringBuilder cond = new StringBuilder();
		String colName = "";
		
		if(orderBeanList.size() > 0){
			cond.append("ORDER BY ");
			for(int i=0; i < orderBeanList.size(); i++){
				DataOrderBean order = orderBeanList.get(i);
				if(i != 0) cond.append(", ");
				
				colName = order.getColumnName();
				colName = getColumnAlias(colName);
				cond.append(_DS_SUB_QUERY_ALIAS).append(".").append(colName);
				
				if(order.getType().equals(StudioEnum.DS_SORT_DESC)){
					cond.append(" DESC");
				}
				else{
					cond.append(" ASC");
				}
			}
		}
		return cond;
	}
	
	/**
	 * 파라미터명 앞뒤의 % 와 앞의 ':' 를 제거한 원래 이름을 반환
	 * @param paramName
	 * @return
	 */
	public String getOriginalParamName(String paramName){
		String retStr = paramName;		
		if("%".equals(retStr.substring(0, 1))) {
			retStr = retStr.substring(1);
		}
		if("%".equals(retStr.substring(retStr.length() - 1))) {
			retStr = retStr.substring(0, retStr.length() - 1);
		}
		
		if(retStr.indexOf(":") == 0) {
			retStr = retStr.substring(1);
		}
		
		return retStr;
	}
	
	/**
	 * 현재일자 계산 FORMULA 
	 * @param func
	 * @return
	 */
	public String calculateDateText(String func){
		String ret = "";
		int y = 0, m = 0, d = 0;

    	String tmp = func;
    	// DateText(년, 월, 일[, format[, 기준일자]])
    	tmp.replace("DateText","");
    	tmp = tmp.substring(tmp.indexOf("(")+1);
    	tmp = tmp.substring(0, tmp.lastIndexOf(")"));
   
    	String[] arr = tmp.split(",");
    	
    	try{
    		if(arr.length < 3) throw new Exception("parsing error : " + func);
    		String calY = arr[0].trim();
	    	String calM = arr[1].trim();
	    	String calD = arr[2].trim();
	    	
	    	String format = "yyyy-MM-dd";
	    	String baseData = "";
	    	
	    	if(arr.length >= 4){
	    		format = arr[3].replaceAll("\"","").replaceAll("'","").trim();
	    	}
	    	
	    	if(arr.length >= 5){
	    		baseData = arr[4].replaceAll("\"","").replaceAll("'","").trim();
	    	}
	    	
	    	Date date = null;
	    	// The same pattern is used both to parse the base date and to format the result; the
	    	// default is yyyy-MM-dd.
	    	SimpleDateFormat sdf = new SimpleDateFormat(format);
	    	
	    	if(baseData.length() > 0){
	    		date = sdf.parse(baseData);
	    	}
	    	else{
	    		date = new Date();
	    	}
	    	
	    	Calendar cal = new GregorianCalendar(Locale.KOREA);
	    	cal.setTime(date);
	    	
	    	// 일
	    	if("First".equals(calD)){					// 이번달 첫날구함
	    		d = cal.getMinimum(Calendar.DAY_OF_MONTH);
	    	}
	    	else if("Last".equals(calD)){				// 이번달 마지막날구함
	    		// "Last" takes the last day of the base date's month, worked out before any month
	    		// or year offset is applied.
	    		d = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	    	}
	    	else{
	    		cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(calD));
	    		d = cal.get(Calendar.DAY_OF_MONTH);
	    	}
	    	
	    	// 월
	    	if("First".equals(calM)){					// 이번해 첫달구함
	    		m = Calendar.JANUARY;
	    	}
	    	else if("Last".equals(calM)){				// 이번해 마지막달구함
	    		m = Calendar.DECEMBER;
	    	}
	    	else{
	    		cal.add(Calendar.MONTH, Integer.parseInt(calM));
	    		m = cal.get(Calendar.MONTH);
	    	}
	    	
	    	// 년
	    	if("First".equals(calY)){					// 첫해
	    		y = 1900;
	    	}
	    	else if("Last".equals(calY)){				// 마지막해
	    		y = 2999;
	    	}
	    	else{
	    		cal.add(Calendar.YEAR, Integer.parseInt(calY));
	    		y = cal.get(Calendar.YEAR);
	    	}
	    	
	    	// The date is rebuilt from the three computed parts, so a fixed "First"/"Last" value
	    	// overrides whatever offset arithmetic produced for that part.
	    	cal.set(y,m,d);
	    	Date retDate = cal.getTime();
	    	ret = sdf.format(retDate);
	    	
    	}catch(Exception ex){
    		loger.error("QueryParser.calculateDateText() Exception - " + ex.toString());
    	}

    	return ret;
	}
	
	// 따옴표 밖의 ':' 로 시작하는 파라미터 이름을 중복 없이 반환
	public List<String> getQueryParameters(String sql) {
		List<String> result = new ArrayList<String>();

        try {
        	if(CommUtil.IsNullOrEmpty(sql)) return result;

			String text = sql.replace("::","");
			char[] arrChars = text.toCharArray();
			int len = arrChars.length;

			boolean bStartSingleQuot = false;
			boolean bStartDoubleQuot = false;			
			boolean bStartFlag = false;
			
			text="";			
			for (int i=0; i<len; i++){
				char c = arrChars[i];
				switch (c){
					// Escape Single Quot
				    case '\'': {
				    	bStartSingleQuot = !bStartSingleQuot;
				        break;
				    }
				    // Escape Double Quot
				    case '"': {
				    	bStartDoubleQuot = !bStartDoubleQuot;				    	
				    	break;
				    }
				    case ':': {
				    	if(!bStartSingleQuot && !bStartDoubleQuot){
				    		if (bStartFlag && text.length() > 0) result.add(text);
				    		text = ":";
				    		bStartFlag = true;
				    	}
				        break;
				    }
				    default: {
				    	if(!bStartFlag) break;				    	
				    	if (c == '.' || c == '_' || c == '$' || Character.isLetterOrDigit(c)) text += c;
				        else {
				        	if (text.length() > 0) result.add(text);
				        	
				        	text = "";	
				        	bStartFlag = false;
				        }
				        break;
				    }
				}
			}
			// A token running to the end of the text is added only when it has at least one
			// character after the ':'.
			if (!CommUtil.IsNullOrEmpty(text) && text.startsWith(":") && text.length() >= 2) result.add(text);
			
			// Passing the list through a HashSet removes duplicates but does not keep the order of
			// first appearance.
			List<String> uniqueItems = new ArrayList<>(new HashSet<>(result));
			
			return uniqueItems;
        } catch (Exception e) {
        	return result;	
        }
    }

	/**
	 * Removes every occurrence of the procedure marker; null becomes an empty string.
	 */
	public String replaceProcedurePattern(String sql){
		if(sql == null) return "";
		
		return sql.replace(StudioEnum.PROC_RW110, "");
	}
	
	/**
	 * Exercises the WITH split and count wrapping on a two-CTE query. With a null bean, aliases
	 * are used unquoted.
	 */
	public static void main_bak(String[] args) {
		String sql = "with AA AS (\r\n select * from mtx_user\r\n)\r\n\r\n\r\n\r\n          , BB AS (\r\n select * from mtx_user\r\n)\r\n\r\nselect a.*\r\nfrom AA a\r\nleft outer join BB b on a.user_code = b.user_code";
		QueryParser parser = new QueryParser(null, null, null, null);
		try {
			SqlBean sqlbean = parser.getWithConstruction(sql);
			parser.getTotalCountQuery(sqlbean);
			sql = sqlbean.getCompoundSql();
			System.out.println(sql);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Shows that quote-aware substitution replaces only the unquoted :VS_USER_CODE with 'TEST'.
	 * The single- and double-quoted copies are left alone, and the trailing :VS_USER is too short
	 * to match the longer name.
	 */
	public static void main(String[] args) {
		String line = "select USER_CODE, USER_NAME, ':VS_USER_CODE' AA, \":VS_USER_CODE\" BB where user_coe = :VS_USER_CODE and AAA = 'bbb' and AAA = :VS_USER";
		List<String> values = new ArrayList<String>();
		values.add("TEST");
		
		QueryParser parser = new QueryParser(null, null, null, null);
		String retLine = parser.getStringParams(line, ":VS_USER_CODE", values);
		System.out.println("befLine : " + line);
		System.out.println("retLine : " + retLine);
	}
}
