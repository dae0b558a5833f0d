/*
 * Stateless wrapper over LogManager that prefixes every message with "[Studio]" and, where given,
 * the job key or class name. info writes through WriteLog and debug through LogManager.Debug. The
 * error overloads either pass 2 and "Studio" as separate arguments or hand the Throwable over with
 * the prefix as its label.
 */
package com.gallarel.istudio.comm;

import com.gallarel.olap.data.LogManager;

public final class StudioLogger {
	public void info(String msg) {
		LogManager.WriteLog("[Studio]" + msg);
	}
	
	public void info(String key, String msg) {
		LogManager.WriteLog("[Studio][" + key + "]" + msg);
	}
	
	public void debug(String msg) {
		LogManager.Debug("[Studio]" + msg);
	}
	
	public void debug(String key, String msg) {
		LogManager.Debug("[Studio][" + key + "]" + msg);
	}
	
	public void error(String msg) {
		LogManager.WriteLog(2, "Studio", msg);
	}
	
	public void error(String key, String msg) {
		LogManager.WriteLog(2, "Studio", "[" + key + "]" + msg);
	}
	
	/**
	 * The Throwable overloads put the prefix in the label argument, not in a message string.
	 */
	public void error(Throwable ex) {
		LogManager.WriteLog("Studio", ex);
	}
	
	public void error(String key, Throwable ex) {
		LogManager.WriteLog("[Studio][" + key + "]", ex);
	}
	
	public void error(Class<?> c, String msg) {
		LogManager.WriteLog(2, "Studio", "[" + c.getName() + "]" + msg);
	}
	
	public void error(String key, Class<?> c, String msg) {
		LogManager.WriteLog(2, "Studio", "[" + key + "][" + c.getName() + "]" + msg);
	}
	
	public void error(Class<?> c, Throwable ex) {
		LogManager.WriteLog("[Studio][" + c.getName() + "]", ex);
	}
	
	public void error(String key, Class<?> c, Throwable ex) {
		LogManager.WriteLog("[Studio][" + key + "][" + c.getName() + "]", ex);
	}
	
}
