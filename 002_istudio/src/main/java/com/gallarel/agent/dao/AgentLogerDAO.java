/*
 * Records agent activity in the repository. Callers fill the instance fields with the setters,
 * then call executeLog for a usage row, or addQueryJob and later removeQueryJob to register and
 * drop a running query. Every write goes through execute, which binds the values by position on
 * either the caller's connection or one it opens and closes itself. Because the state lives in the
 * instance, one DAO describes one call.
 */
package com.gallarel.agent.dao;

import com.gallarel.common.CLoger;
import com.gallarel.common.jco.Generator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * Usage log (MTX_AGENT_LOG) and the register of running queries (MTX_QUERY_JOB, keyed by log type and
 * hashcode) in the repository. Failures are logged only.
 */
public class AgentLogerDAO
{
	/**
	 * There are sixteen placeholders, and execute binds by position, so the argument order in
	 * executeLog must follow this column list.
	 */
	private static final String INSERT_LOG = "INSERT INTO MTX_AGENT_LOG (SESSION_ID, SERVICE, MODULE, USER_CODE, IP_ADDR, SERVER_IP, LOG_TYPE, OBJECT_NAME, SQL_TEXT, RESULT, ATTR1, ATTR2, ATTR3, HASHCODE, START_TIME, END_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_JOB = "INSERT INTO MTX_QUERY_JOB (LOG_TYPE, HASHCODE, USER_CODE, OBJECT_NAME, SQL_TEXT, START_TIME) VALUES (?, ?, ?, ?, ?, ?)";
	private static final String DELETE_JOB = "DELETE FROM MTX_QUERY_JOB WHERE LOG_TYPE = ? AND HASHCODE = ?";

	private CLoger loger = new CLoger();

	/**
	 * Fields that are never set stay null.
	 */
	private String sessionID, service, module, uid, ipAddr, serverIP, logType, object, sql, result, attr1, attr2, attr3, hashcode;
	private long logStartTime, logEndTime;

	public void setSessionID(String v) { sessionID = v; }
	public void setService(String v) { service = v; }
	public void setModule(String v) { module = v; }
	public void setUID(String v) { uid = v; }
	public void setIPAddr(String v) { ipAddr = v; }
	public void setServerIP(String v) { serverIP = v; }
	public void setLogType(String v) { logType = v; }
	public void setObject(String v) { object = v; }
	public void setSql(String v) { sql = v; }
	public void setResult(String v) { result = v; }
	public void setAttr1(String v) { attr1 = v; }
	public void setAttr2(String v) { attr2 = v; }
	public void setAttr3(String v) { attr3 = v; }
	public void setHashcode(String v) { hashcode = v; }
	public void setLogStartTime(long v) { logStartTime = v; }
	public void setLogEndTime(long v) { logEndTime = v; }

	/** Writes the log record, on conn when given (left open), else on a new repository connection. */
	public void executeLog(boolean commit, Connection conn)
	{
		// Both times pass through time(), so a time left at 0 is stored as NULL.
		execute(conn, INSERT_LOG, sessionID, service, module, uid, ipAddr, serverIP, logType, object, sql, result, attr1, attr2, attr3, hashcode, time(logStartTime), time(logEndTime));
		// The commit applies only to a caller's connection. A connection opened by execute is
		// closed without an explicit commit, so whether that write persists depends on the
		// connection's auto-commit.
		if (commit && conn != null)
		{
			try { conn.commit(); } catch (Exception e) { loger.error("AgentLogerDAO.executeLog() - " + e.getMessage()); }
		}
	}

	public void addQueryJob()
	{
		// This always runs on its own repository connection, outside any caller transaction.
		execute(null, INSERT_JOB, logType, hashcode, uid, object, sql, time(logStartTime));
	}

	public void removeQueryJob()
	{
		// The row is matched by LOG_TYPE and HASHCODE, so both must still hold the values used in
		// addQueryJob.
		execute(null, DELETE_JOB, logType, hashcode);
	}

	private static Timestamp time(long ms)
	{
		// A time of 0 or less means not set.
		return ms > 0 ? new Timestamp(ms) : null;
	}

	private void execute(Connection conn, String query, Object... values)
	{
		Connection c = null;
		try
		{
			c = conn != null ? conn : new Generator().getConnectionDefault();
			try (PreparedStatement ps = c.prepareStatement(query))
			{
				for (int i = 0; i < values.length; i++)
					ps.setObject(i + 1, values[i]);
				ps.executeUpdate();
			}
		}
		catch (Exception e)
		{
			loger.error("AgentLogerDAO - " + e.getMessage());
		}
		finally
		{
			// Only a connection that execute opened itself is closed; a caller's connection stays
			// open.
			if (conn == null && c != null)
				try { c.close(); } catch (Exception e) { }
		}
	}
}
