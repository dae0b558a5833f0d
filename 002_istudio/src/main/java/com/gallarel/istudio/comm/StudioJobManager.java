/*
 * Tracks running Studio jobs by key in two static maps: one for jobs that hold JDBC or HTTP
 * resources, and one for service jobs. For a connection job, bound(key) first registers an INIT
 * placeholder; bound(key, connMap) then replaces it with the live resources and EXEC status. The
 * second call does nothing unless the first has run. Service jobs register through the
 * three-argument bound. cancel marks a job CANCEL and releases its resources, after which a worker
 * calling checkStatus gets ServiceCancelException; unbound removes the entry. Every lookup checks
 * the connection map before the service map.
 */
package com.gallarel.istudio.comm;

import com.gallarel.agent.dao.AgentLogerDAO;
import com.gallarel.common.Crypt;
import com.gallarel.common.jco.Generator;
import com.gallarel.core.Export;
import com.gallarel.istudio.bean.JobBean;
import com.gallarel.istudio.comm.exception.ServiceCancelException;
import com.gallarel.istudio.comm.exception.iStudioException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Studio 작업 키(JOB_KEY)별 실행 상태와 연결 정보를 관리한다.
 */
public class StudioJobManager {
	/**
	 * Connection-job entries. A non-null value here is what useKey tests, so a key in this map
	 * takes priority over SERVICE_MAP in unbound, cancel and checkStatus.
	 */
	private static Map<String, JobBean> DS_CONNECTION_MAP = Collections.synchronizedMap(new HashMap<String, JobBean>());
	/**
	 * Service-job entries, consulted only when the key is absent from DS_CONNECTION_MAP.
	 */
	private static Map<String, JobBean> SERVICE_MAP = Collections.synchronizedMap(new HashMap<String, JobBean>());
	
	/**
	 * JOB_KEY 바인딩
	 * 
	 * @param key
	 */
	@SuppressWarnings("static-access")
	public static synchronized void bound(String key) {
		StudioLogger loger = new StudioLogger();
		
		// A repeated bound(key) leaves the existing bean untouched, so a running job is not reset
		// to INIT.
		if(useKey(key)) {
			loger.debug(key, "StudioJobManager.bound() - the key is already in use");
			printInfo();
			return;
		}
		loger.debug(key, "StudioJobManager.bound() - [key]");
		
		// Placeholder with empty and null fields; useKey only needs a non-null value to treat the
		// key as registered.
		JobBean connMap = new JobBean("", null, null);
		connMap.setStatus(StudioEnum.STATUS_INIT);
		
		DS_CONNECTION_MAP.put(key, connMap);
	}
	
	/**
	 * JOB_KEY 바인딩
	 * 
	 * @param key
	 * @param connMap
	 * @throws iStudioException 
	 */
	@SuppressWarnings("static-access")
	public static synchronized void bound(String key, JobBean connMap) throws iStudioException {
		StudioLogger loger = new StudioLogger();
		
		// Requires an earlier bound(key); otherwise connMap is dropped without error, and cancel
		// cannot later reach its resources.
		if(!useKey(key)) {
			loger.debug(key, "StudioJobManager.bound() - can not found the key");
			printInfo();
			return;
		}
		
		if(connMap == null) {
			throw new iStudioException("JobBean is null");
		}
		
		try {
			// For db kind 32 the server session id is read now, on the job's connection, so cancel
			// can later close that session from a separate connection through setDbSessionClose.
			if(connMap.getDbKind() == 32) {
				String dbSessionId = getDbSessionID(connMap.getConn());
				connMap.setDbSessionId(dbSessionId);
			}
		} catch(Exception ex) {
			// A failure here is only logged; binding continues with whatever session id the bean
			// already holds.
			loger.error("StudioJobManager.bound() - " + ex.getMessage());
		}
		
		loger.debug(key, "StudioJobManager.bound() - [conn, pstmt] or [httpConn]");
		connMap.setStatus(StudioEnum.STATUS_EXEC);
		
		DS_CONNECTION_MAP.put(key, connMap);
	}
	
	/**
	 * JOB_KEY 바인딩
	 * 
	 * @param key
	 * @param serviceMap
	 * @param serviceName
	 * @throws iStudioException 
	 */
	@SuppressWarnings("static-access")
	public static synchronized void bound(String key, JobBean serviceMap, String serviceName) throws iStudioException {
		StudioLogger loger = new StudioLogger();
		
		// An existing service entry is neither replaced nor changed. serviceMap must be non-null,
		// since setStatus is called on it.
		if(isServiceKey(key)) {
			loger.debug(key, "StudioJobManager.bound() - the key is already in use");
			return;
		}
		loger.debug(key, "StudioJobManager.bound() - [key] : " + serviceName);
		
		serviceMap.setStatus(StudioEnum.STATUS_EXEC);
		
		SERVICE_MAP.put(key, serviceMap);
	}
	
	/**
	 * JOB_KEY 바인딩 해제
	 * 
	 * @param key
	 */
	@SuppressWarnings("static-access")
	public static synchronized void unbound(String key) {
		StudioLogger loger = new StudioLogger();
		
		// Because the connection map wins, a key present in both maps loses only its connection
		// entry here; a second unbound removes the service entry.
		if(!useKey(key)) {
			if(isServiceKey(key)) {
				loger.debug(key, "StudioJobManager.unbound()");
				
				SERVICE_MAP.remove(key);
			} else {
				loger.debug(key, "StudioJobManager.unbound() - can not found the key");
				printInfo();
			}
			return;
		}
		
		loger.debug(key, "StudioJobManager.unbound()");
		
		DS_CONNECTION_MAP.remove(key);
	}
	
	/**
	 * JOB_KEY 취소 처리
	 * 
	 * @param key
	 */
	@SuppressWarnings({ "static-access", "unused" })
	public static void cancel(HttpSession session, String key) {
		StudioLogger loger = new StudioLogger();
		
		if(!useKey(key)) {
			if(isServiceKey(key)) {
				// Without a session the service branch does nothing, and the status is not set to
				// CANCEL.
				if(session != null) {
					// The Export request carries the job key, a fixed SID value and the encrypted
					// USER_CODE from the session.
					String param = "hashcode:" + key + "&SID:#009&UID:"+new Crypt().getEncrypt((String)session.getAttribute("USER_CODE"));
					Export export = new Export();
					export.setInitialize(session, param);
					export.execute(0);
					
					JobBean serviceBean = SERVICE_MAP.get(key);
					if(serviceBean != null) {
						// Setting CANCEL is what makes the worker's next checkStatus throw.
						serviceBean.setStatus(StudioEnum.STATUS_CANCEL);
					}
					
					loger.debug(key, "StudioJobManager.cancel() - exportMaf cancel (#009)");
				}
			} else {
				loger.debug(key, "StudioJobManager.cancel() - can not found the key");
				printInfo();
			}
			return;
		}
		
		loger.info(key, "StudioJobManager.cancel()");

		// The query-job record for this key is removed with log type "190" before the bean is
		// read, so it happens even if connMap turns out to be null.
		AgentLogerDAO m_Loger = new AgentLogerDAO();
		m_Loger.setLogType("190");
		m_Loger.setHashcode(key);
		m_Loger.removeQueryJob();
		
		loger.debug(key, "AgentLogerDAO.removeQueryJob()");
		
		JobBean connMap = DS_CONNECTION_MAP.get(key);
		try {
			// The entry may have been unbound between useKey and get; in that case there is
			// nothing to release.
			if(connMap == null) {
				return;
			}
			
			// Status is set before resources are closed, so a worker whose statement fails can
			// confirm the cancel through checkStatus.
			connMap.setStatus(StudioEnum.STATUS_CANCEL);
			
			loger.info(key, "StudioJobManager.cancel() - set cancel status");
			
			int dbKind = connMap.getDbKind();
			
			Connection conn = connMap.getConn();
			PreparedStatement pstmt = connMap.getPstmt();
			
			// dbKind 1, 4 는 Connection 을 닫지 않는다
			if(dbKind == 1 || dbKind == 4) {
				loger.info(key, "StudioJobManager.cancel() Connection set null");
				// For these kinds only the local variable is cleared, so the job's connection
				// stays open; its statement is still cancelled and closed below.
				conn = null;
			} else if(dbKind == 32) {
				/**** Vertica Query Cancel *******/
				setDbSessionClose(connMap.getConnCode(), connMap.getDbSessionId());
			}
			
			if(pstmt != null) {
				// Cancel and close each have their own try, so a failed cancel still lets the
				// statement close.
				try {
					loger.info(key, "StudioJobManager.cancel() PreparedStatement Start");
					
					pstmt.cancel();
					
					loger.info(key, "StudioJobManager.cancel() PreparedStatement Cancel");
				} catch(Exception ex) {
					loger.error(key, "StudioJobManager.cancel() PreparedStatement Cancel Exception : " + ex.getMessage());
				}

				try {
					pstmt.close();
					
					loger.info(key, "StudioJobManager.cancel() PreparedStatement Close");
				} catch(Exception ex) {
					loger.error(key, "StudioJobManager.cancel() PreparedStatement Close Exception : " + ex.getMessage());
				}
				pstmt = null;
			}
			if(conn != null) {
				try {
					loger.info(key, "StudioJobManager.cancel() Connection Start");
					
					// Already-closed connections are skipped rather than closed again.
					if(!conn.isClosed()) {
						conn.close();
						loger.info(key, "StudioJobManager.cancel() Connection Close");
					}
				} catch(Exception ex) {
					loger.error(key, "StudioJobManager.cancel() Connection Close Exception : " + ex.getMessage());
				}
				conn = null;
			}
			try {
				// HTTP jobs are disconnected independently of the JDBC steps above, even if those
				// failed.
				if (connMap.getHttpConn() != null) {
					connMap.getHttpConn().disconnect();
					loger.info(key, "StudioJobManager.cancel() HttpURLConnection disconnect!!");
				}
			}catch(Exception ex) {
				loger.error(key, "StudioJobManager.cancel() HttpURLConnection disconnect Exception : " + ex.getMessage());
			}
		} catch(Exception e) {
			// The outer catch means cancel never throws to its caller.
			loger.error(key, "StudioJobManager.cancel() Exception : " + e.getMessage());
		}
	}
	
	/**
	 * JOB_KEY 상태 확인
	 * 
	 * @param key
	 * @throws ServiceCancelException
	 */
	public static void checkStatus(String key) throws ServiceCancelException {
		StudioLogger loger = new StudioLogger();
		
		// Only CANCEL throws; an unknown key returns normally after logging, so a job that has
		// already been unbound is not treated as cancelled.
		if(!useKey(key)) {
			if(isServiceKey(key)) {
				loger.debug(key, "StudioJobManager.checkStatus() : " + getServiceStatus(key));
				if(getServiceStatus(key) == StudioEnum.STATUS_CANCEL) {
					throw new ServiceCancelException(ErrorCode.ERR_0506, StudioJobManager.class, "Service Execute Cancel");
				}
			} else {
				loger.debug(key, "StudioJobManager.checkStatus() - can not found the key");
				printInfo();
			}
			
			return;
		}
		
		loger.debug(key, "StudioJobManager.checkStatus() : " + getStatus(key));
		if(getStatus(key) == StudioEnum.STATUS_CANCEL) {
			throw new ServiceCancelException(ErrorCode.ERR_0506, StudioJobManager.class, "Service Execute Cancel");
		}
	}
	
	public static String getStatus(String key) {
		StudioLogger loger = new StudioLogger();
		
		if(!useKey(key)) {
			loger.debug(key, "StudioJobManager.getStatus() - can not found the key");
			printInfo();
			
			return StudioEnum.STATUS_NULL;
		}
		
		JobBean bean = DS_CONNECTION_MAP.get(key);
		// The bean can still be null if it was removed after useKey checked it.
		return bean == null ? StudioEnum.STATUS_NULL : bean.getStatus();
	}
	
	public static String getServiceStatus(String key) {
		StudioLogger loger = new StudioLogger();
		
		if(!isServiceKey(key)) {
			loger.debug(key, "StudioJobManager.getStatus() - can not found the key");
			return StudioEnum.STATUS_NULL;
		}
		
		JobBean bean = SERVICE_MAP.get(key);
		return bean == null ? StudioEnum.STATUS_NULL : bean.getStatus();
	}
	
	public static boolean useKey(String key) {
		// Any non-null entry counts, whatever its status, including CANCEL.
		if(DS_CONNECTION_MAP.get(key) == null) {
			return false;
		}
		
		return true;
	}
	
	public static boolean isServiceKey(String key) {
		if(SERVICE_MAP.get(key) == null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * JOB_KEY 정보 출력
	 */
	@SuppressWarnings("static-access")
	public static void printInfo() {
		StudioLogger loger = new StudioLogger();
		
		try {
			Iterator<String> iter = DS_CONNECTION_MAP.keySet().iterator();
			
			loger.debug("StudioJobManager start =========================");
			
			// The counter starts at 1, so three keys are listed as [1], [2] and [3].
			int i = 0;
			while(iter.hasNext()) {
				String key = iter.next();
				loger.debug("[" + (++i) + "] key : " + key + " / status : " + getStatus(key));
			}
			
			loger.debug("========================= StudioJobManager end");
		} catch(Exception e) {
			loger.debug("StudioJobManager.printInfo() Exception : " + e.getMessage());
		}
	}
	
	
	/**
	 * @description Vertica DBMS Session-ID 반환
	 * @param conn
	 * @return
	 */
	private static String getDbSessionID(Connection conn) {
		StudioLogger loger = new StudioLogger();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = null;
		String id = null;
		try {
			// Reads the session id of conn itself from the first column of the first row; the
			// result is null if there is no row or an error occurs.
			sql = "SELECT SESSION_ID FROM CURRENT_SESSION ";
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			if (rs.next()) {
				id = rs.getString(1);
			}
			rs.close();
			stmt.close();
			
			loger.debug(" Vertica  getDbSessionID call dbsessionid : " + id);
		} catch(Exception error) {
			loger.debug("Error : "+error.getMessage());
			return null;
		} finally {
			try {if(rs != null) rs.close();}catch(Exception e) {}
			try {if(stmt != null) stmt.close();}catch(Exception e) {}
		}
		return id;
	}
	
	
	/**
	 * Opens its own connection through Generator using connKey rather than the job's connection.
	 * It counts matching sessions, closes the target only if it still exists, and then logs the id
	 * of this helper connection's session.
	 */
	private static void setDbSessionClose(String connKey, String sessionID) {
		StudioLogger loger = new StudioLogger();
		Connection conn = null;
		
		loger.debug("Vertica  setDbSessionClose call sessionid : " + sessionID);
		Statement stmt = null;
		ResultSet rs = null;
		String sql = null;
		int cnt = 0;
		
		try {
			Generator gen = new Generator();
			conn = gen.getConnection(connKey);
			
			// The existence check skips CLOSE_SESSION for a session that has already ended; for
			// example, a count of 0 goes straight to the final logging query.
			sql = "SELECT COUNT(*) FROM SESSIONS WHERE SESSION_ID = ? ";
			
			loger.info("SQL : "+sql);
			PreparedStatement countStmt = conn.prepareStatement(sql);
			countStmt.setString(1, sessionID);
			// stmt always points at the statement opened most recently, so the finally block
			// closes whichever one is still open.
			stmt = countStmt;
			
			rs = countStmt.executeQuery();
			if (rs.next()) {
				loger.debug("Close target Session =  " + sessionID);
				cnt = rs.getInt(1);
				loger.debug("Vertica  Close target Session  Exists  Count : " + cnt);
			}
			rs.close();
			stmt.close();
			
			if (cnt > 0) {
				sql = "SELECT CLOSE_SESSION(?) ";
				loger.info("Vertica SQL : " + sql);
				PreparedStatement closeStmt = conn.prepareStatement(sql);
				closeStmt.setString(1, sessionID);
				stmt = closeStmt;
				
				rs = closeStmt.executeQuery();
				if (rs.next()) {
					loger.debug("Vertica  WebqueryDAO.setDbSessionClose   Session Close OK sessionid = "+sessionID);
				}
				rs.close();
				stmt.close();
			}
			
			// Diagnostic only: logs the session of the helper connection, not the job's session.
			sql = "SELECT SESSION_ID FROM CURRENT_SESSION ";
			loger.info("Vertica  SQL : " + sql);
			stmt = conn.createStatement();
			
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				String sessionid = rs.getString(1);
				loger.debug("Vertica current Session ! " + sessionid);
			}
			rs.close();
			stmt.close();
		} catch(Exception error) {
			// Errors are logged at debug level and swallowed, so cancel goes on to the statement
			// and connection steps.
			loger.debug("Error : "+error.getMessage());
		} finally {
			try { if(rs != null) rs.close(); }catch(Exception e) {}
			try { if(stmt != null) stmt.close(); }catch(Exception e) {}
			// The helper connection is closed on every path.
			try { if(conn != null) conn.close(); }catch(Exception e) {}
			
			loger.debug("Vertica setDbSessionClose Complete !!" );
		}
	}
	
}
