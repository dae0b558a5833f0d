/*
 * Builds a per-request logger from HTTP session attributes and writes to two sinks. One is an
 * AgentLogerDAO that records log rows and tracks the running query job. The other, created only
 * when a key is given, is a SqlLogger that writes the SQL text to a per-user file. startLog must
 * come first, then endLog on success or errorLog on failure, each of which writes the entry and
 * removes the job. The DAO keeps fields set by earlier calls, so values a later call does not set
 * carry over.
 */
package com.gallarel.istudio.comm;

import com.gallarel.agent.dao.AgentLogerDAO;

import java.net.InetAddress;

import javax.servlet.http.HttpSession;

public class StudioAgentLogger{
	StudioLogger loger		= new StudioLogger();
	HttpSession session		= null;
	AgentLogerDAO m_Loger	;
	SqlLogger sqlLogger		= null;
			
	String ukey				= null;
	String userCode			= null;
	String session_id		= null;
	boolean isDebugMode		= false;
	String ip_addr			= null;

	/**
	 * Logger 생성자
	 * 
	 * @param _session
	 *            : web.HttpSession 로그인 세션 정보
	 * @param _ukey
	 *            : Sql_ukey
	 */
	public StudioAgentLogger(HttpSession _session, String _ukey) {
		// Any failure, such as getLocalHost failing or the debug-mode attribute not being a
		// Boolean, is only logged. If it happens before the DAO is built, m_Loger stays null and
		// each logging method below returns early.
		try {
			ukey		= _ukey;
			session		= _session;
			InetAddress ip = InetAddress.getLocalHost();

			if( session != null ) {
				session_id  = (String) session.getAttribute("SESSION_ID");
				userCode    = (String) session.getAttribute("USER_CODE");
				ip_addr     = (String) session.getAttribute("IP_ADDR");
				isDebugMode = (( session.getAttribute(StudioEnum.SESSION_ATTRKEY_DEBUGMODE) == null ) ? false : (Boolean) session.getAttribute(StudioEnum.SESSION_ATTRKEY_DEBUGMODE) );

				// Falls back to the container's session id when the SESSION_ID attribute is
				// missing or empty.
				if (session_id == null || session_id.length()<=0)	session_id = session.getId();
			}
			
			m_Loger = new AgentLogerDAO();
			m_Loger.setSessionID(session_id);
			m_Loger.setService(StudioEnum.ISTUDIO_MODULE_CODE);
			m_Loger.setModule(StudioEnum.ISTUDIO_MODULE_CODE);
			
			m_Loger.setUID( userCode );
			m_Loger.setIPAddr(ip_addr);
			m_Loger.setServerIP(ip.getHostAddress());
			
			// Without a key no SqlLogger exists, and only the DAO is written.
			if (ukey != null) {
				sqlLogger = new SqlLogger(ukey, userCode, isDebugMode);
			}

		} catch (Exception ex) {
			loger.error("StudioAgentLogger - " + ex.toString());
		}
	}
	
	/**
	 * SQL 호출전 로그 기록및 SQL 실행 로그
	 * 
	 * @param connKey : 	Connection Key 
	 * @param sql : 			SQL Query
	 * @param attr1 : 			Attr1
	 * @param attr2 : 			Attr2
	 * @param attr3 : 			Attr3
	 * @param ukey	: 			Sql_ukey
	 */
	public void startLog(String connKey, String sql, String attr1,
			String attr2, String attr3, String ukey) {
			// Runs before the DAO check, so the file log is filled even when the DAO is missing.
			if(sqlLogger != null) sqlLogger.writeSqlExecLog(sql);
			if (m_Loger == null) return ;
			
			m_Loger.setLogType("190");
			m_Loger.setObject(connKey);
			m_Loger.setSql(sql);
			// Preset to Success; errorLog overwrites it with Fail.
			m_Loger.setResult("Success");
			m_Loger.setAttr1(attr1);
			m_Loger.setAttr2(attr2);
			m_Loger.setAttr3(attr3);
			// Uses the ukey parameter, which hides the field of the same name.
			m_Loger.setHashcode(ukey);
			m_Loger.setLogStartTime(System.currentTimeMillis());

			//queryJob 리스트에 add
			m_Loger.addQueryJob();
			loger.debug(ukey, "AgentLogerDAO.addQueryJob()");
	}

	/**
	 * SQL 실행 정상 로그
	 */
	public void endLog() {
			if(sqlLogger != null) sqlLogger.writeSqlExecEndLog();
			if (m_Loger == null) return ;
			
			m_Loger.setLogEndTime(System.currentTimeMillis());
			m_Loger.executeLog(false, null);

			//queryJob 리스트에서 remove
			m_Loger.removeQueryJob();
			loger.debug("AgentLogerDAO.removeQueryJob(): Execute Success");
	}

	/**
	 * SQL 실행 에러 로그
    * @param ex : Exception
	 */
	public void errorLog(Exception ex) {
			if(sqlLogger != null) sqlLogger.writeSqlExceptionLog( "ERROR - " + ex.toString());
			if (m_Loger == null) return ;
			
			m_Loger.setResult( "Fail" );
			// Replaces the attr3 value set in startLog with the exception message.
			m_Loger.setAttr3(ex.getMessage());
			m_Loger.setLogEndTime(System.currentTimeMillis());
			m_Loger.executeLog(false, null);

			//queryJob 리스트에서 remove
			m_Loger.removeQueryJob();
			loger.debug("AgentLogerDAO.removeQueryJob(): Execute Fail");
	}

	/**
	 * 로그 기록
	 * 
	 * @param logType
	 *            : MlogType
	 * @param  reportCode :  REPORT_ID
	 * @return boolean : 기록 여부
	 */
	public boolean writeLog(String logType, String reportCode) {
		if (m_Loger == null) return false;	
		
			// Sets only the log type, result, attr1 and start time, so sql, object, attr2 and
			// attr3 keep whatever an earlier call left in the DAO.
			m_Loger.setLogType(logType);
			m_Loger.setResult("Success");
			m_Loger.setAttr1(reportCode);
			m_Loger.setLogStartTime(System.currentTimeMillis());
			m_Loger.executeLog(false, null);
			// True only shows that the DAO existed; the outcome of executeLog does not affect it.
			return true;
	}

	/**
	 * 로그 기록
	 * 
	 * @return boolean : 기록 여부
	 */
	public boolean writeLog(String logType, String attr1, String attr2, String attr3) {
		if (m_Loger == null) return false;	
		
			m_Loger.setLogType(logType);
			m_Loger.setResult("Success");
			m_Loger.setAttr1(attr1);
			m_Loger.setAttr2(attr2);
			m_Loger.setAttr3(attr3);
			m_Loger.setLogStartTime(System.currentTimeMillis());
			m_Loger.executeLog(false, null);
			return true;
	}
}
