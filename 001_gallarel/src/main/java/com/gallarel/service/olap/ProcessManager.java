package com.gallarel.service.olap;

import com.gallarel.olap.data.LogManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

/**
 * Static registry of running daemons keyed by execute key. Its size is what limits concurrency.
 */
public class ProcessManager {
	private static TreeMap<String, OlapProcess> mProcesses = null;

	/**
	 * An unknown key only writes a log entry.
	 */
	public static synchronized void Kill(String key) {
		if (mProcesses == null) mProcesses = new TreeMap<String, OlapProcess>();
		LogManager.WriteLog("ProcessManager.Kill.Start(" + key + ")");
		if (mProcesses.containsKey(key)) {
			OlapProcess process = mProcesses.get(key);
			if (process != null) {
				process.Kill();
				LogManager.WriteLog("ProcessManager.Kill.Execute(" + key + ")");
			}
			mProcesses.remove(key);
		}
	}

	/** Kills every registered daemon (Olap.maf/kill); returns how many there were. */
	public static synchronized int KillAll() {
		if (mProcesses == null) return 0;
		String[] keys = mProcesses.keySet().toArray(new String[0]);
		for (String key : keys) Kill(key);
		return keys.length;
	}

	/**
	 * Polls once a second while daemon.instance.mcnt (default 5) processes are registered. After
	 * daemon.freejob.waittime minutes (default 10) it times out. Cache updates run in the
	 * background and return null. The check and the registration hold the class lock, which the
	 * wait gives up, so a finishing daemon can remove itself meanwhile.
	 */
	public static String Create(OlapProcess process) throws DaemonWaitingTimeoutException, IOException, DaemonException {
		synchronized (ProcessManager.class) {
			if (mProcesses == null) mProcesses = new TreeMap<String, OlapProcess>();
			int maxInstanceCount = ApplicationConfig.getConfigInt("daemon.instance.mcnt", 5);
			int waitMinutes = ApplicationConfig.getConfigInt("daemon.freejob.waittime", 10);
			if (maxInstanceCount <= mProcesses.size()) {
				Calendar cl = Calendar.getInstance();
				cl.setTime(new Date());
				cl.add(Calendar.MINUTE, waitMinutes);
				Date now = new Date();
				while (maxInstanceCount <= mProcesses.size()) {
					now = new Date();
					if (now.compareTo(cl.getTime()) > 0) {
						throw new DaemonWaitingTimeoutException(
								"time out exception " + waitMinutes + " minutes");
					}
					try {
						ProcessManager.class.wait(1000);
					} catch (InterruptedException e) { }
				}
			}

			// Registered before launch so it counts toward the limit. OlapProcess.Create removes it
			// when finished.
			AddProcess(process);
		}
		if (process.IsCacheUpdateCommand) {
			process.RunThread();
			return null;
		} else {
			return process.Create(true);
		}
	}

	public static synchronized void AddProcess(OlapProcess process) {
		if (mProcesses == null) mProcesses = new TreeMap<String, OlapProcess>();
		// An existing entry with the same key is replaced.
		mProcesses.put(process.getExecuteKey(), process);
	}

	public static synchronized void RemoveProcess(String key) {
		if (mProcesses == null) return;
		if (mProcesses.containsKey(key)) mProcesses.remove(key);
	}

	public static void RemoveProcess(OlapProcess process) {
		if (process != null) RemoveProcess(process.getExecuteKey());
	}
}
