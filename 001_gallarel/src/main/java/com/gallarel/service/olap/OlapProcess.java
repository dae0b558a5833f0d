/*
 * Launches an external Java daemon as a child process, sends it one tagged request on standard
 * input and reads its standard output back as the result. Create builds the request from the
 * public fields and the command line from ApplicationConfig, then starts the process in
 * library.path. It can start helper threads that wait on the process and log its error stream, and
 * it reads output until end of stream or an autokill condition. Callers must set SessionInfo,
 * ContextPath, DBType, TableOutFilePath, IsCacheUpdateCommand and InputXML before Create, because
 * they are read only while building the request. Every run removes itself from ProcessManager on
 * exit.
 */
package com.gallarel.service.olap;

import com.gallarel.olap.data.InvalidateParameterException;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.service.ServiceVariables;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class OlapProcess {
	public String JobCode;
	private String mExecuteKey;
	public String SessionInfo;
	public String ContextPath;
	public int DBType;
	public OlapProcess(String executeKey) {
		this.mExecuteKey = executeKey;
		// For example, the UUID with dashes removed and uppercased gives "J" plus 32 hex
		// characters, 33 in total; it is passed to the daemon as a positional argument.
		JobCode = "J" + UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
	}
	public String getExecuteKey() {
		return mExecuteKey;
	}

	public boolean IsCacheUpdateCommand = false;
	public String InputXML;
	public String TableOutFilePath;

	public Process DemonProcess = null;
	private OutputStreamWriter writer = null;
	private BufferedReader outReader = null;
	private BufferedReader errReader = null;

	/**
	 * Runs Create on a new thread without capturing the result, and drops any exception;
	 * ProcessManager uses this for cache updates, where the caller does not wait.
	 */
	public void RunThread() {
		new Thread() {
			public void run() {
				try {
					Create(false);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Shared by the output loop and the error-reader thread: once it is set, both readers stop and
	 * a later read failure is no longer reported.
	 */
	private boolean mAutoKilled = false;
	
	public String Create(boolean captureResult) throws IOException, DaemonException {
		String runResult = "";

		try {
			LogManager.WriteLog("***************** DEMON PROCESS START (background="+(!captureResult)+") *****************");

		    // Each value is followed by its own closing tag in a fixed order, ending with <@EOF@>,
		    // so reordering these appends changes the message the daemon receives.
		    StringBuffer sendData = new StringBuffer();
		    sendData.append(mExecuteKey);   
		    sendData.append("<@ukey@>");
		    sendData.append(SessionInfo);
		    sendData.append("<@sinfo@>");
			sendData.append(ContextPath);
			sendData.append("<@contPath@>");
			sendData.append(Integer.toString(DBType));
			sendData.append("<@dbType@>");
			sendData.append(TableOutFilePath);
			sendData.append("<@cacheFilePath@>");
			sendData.append(Boolean.toString(IsCacheUpdateCommand));
			sendData.append("<@cacheUpdateFlag@>");
			sendData.append(InputXML);
			sendData.append("<@EOF@>");
			
			String[] rExec;
			String bitMode = ApplicationConfig.getConfigString("daemon.bit.mode", "");
			// The two argument lists differ only in that daemon.bit.mode, when set, is inserted
			// right after -server; the arguments after the jar are positional.
			if (!Utility.IsNullOrEmpty(bitMode)) {
				rExec = new String[] {  ApplicationConfig.getConfigString("daemon.java", "java"),
						"-jar",
						"-server",
						bitMode,
						"-Dfile.encoding=UTF8",
						ApplicationConfig.getConfigString("daemon.xms", "-Xms3G"),
						ApplicationConfig.getConfigString("daemon.xmx", "-Xmx5G"),
						ApplicationConfig.getConfigString("daemon.jar", "runnable-olap.jar"),
						Integer.toString(ApplicationConfig.getConfigInt("daemon.timeout", 30)),
						JobCode,	
						ServiceVariables.LOG_ROOT_PATH,
						ApplicationConfig.getOlapReportRoot(),
						ApplicationConfig.getConfigString("ibig.path", ""),
						Boolean.toString(false),
						Integer.toString(ApplicationConfig.getConfigInt("column.limit", 10000)),
						Integer.toString(ApplicationConfig.getConfigInt("record.limit", 1000000)),
		  			    ServiceVariables.CONFIG_FILE_PATH,
		  			    ApplicationConfig.getConfigString("studio.url", "")
						};						
			} else {		
				rExec = new String[] {  ApplicationConfig.getConfigString("daemon.java", "java"),
						"-jar",
						"-server",
						"-Dfile.encoding=UTF8",
						ApplicationConfig.getConfigString("daemon.xms", "-Xms3G"),
						ApplicationConfig.getConfigString("daemon.xmx", "-Xmx5G"),
						ApplicationConfig.getConfigString("daemon.jar", "runnable-olap.jar"),
						Integer.toString(ApplicationConfig.getConfigInt("daemon.timeout", 30)),
						JobCode,	
						ServiceVariables.LOG_ROOT_PATH,
						ApplicationConfig.getOlapReportRoot(),
						ApplicationConfig.getConfigString("ibig.path", ""),
						Boolean.toString(false),
						Integer.toString(ApplicationConfig.getConfigInt("column.limit", 10000)),
						Integer.toString(ApplicationConfig.getConfigInt("record.limit", 1000000)),
		  			    ServiceVariables.CONFIG_FILE_PATH,
		  			    ApplicationConfig.getConfigString("studio.url", "")
						};						
				
			}
		    
			String runstr = "";
			// Joins the arguments with a leading space each, only for the log line below.
			for (int i = 0; i < rExec.length; i++) runstr += " " + rExec[i];
			
			String cmdPath = ApplicationConfig.getConfigString("library.path", "");
			File dir = new File(cmdPath);		
			// Checked before the process starts, so nothing is launched when the working directory
			// is absent.
			if(!dir.exists()) {
				throw new InvalidateParameterException("library.path is not avaliable [" + cmdPath + "]");
			}
				    
			LogManager.WriteLog(" %%OLAP_DAEMON_PROCESS_INFO%% " + cmdPath + " " + runstr);
		    DemonProcess = Runtime.getRuntime().exec(
			         rExec, null, dir); 
			
			writer = new OutputStreamWriter(DemonProcess.getOutputStream(), "UTF-8");
			outReader = new BufferedReader(new InputStreamReader(DemonProcess.getInputStream(), "UTF-8"));
			mAutoKilled = false;
			
			// Waits for the daemon process in the background
			if ("n".equals(ApplicationConfig.getConfigString("process.ignore.waitfor", "n").toLowerCase())) {
				new Thread() {
					@Override
					public void run() {				
						try {
							DemonProcess.waitFor();
						} catch (InterruptedException e) {

						}				
					}
				}.start();				
			}
			
			//자동 KILL
			String killType = ApplicationConfig.getConfigString("process.autokill", "n").toLowerCase();
			LogManager.WriteLog("process.autokill=" + killType);
			
			// Logs the daemon's error stream unless process.ignore.error is set
			if ("n".equals(ApplicationConfig.getConfigString("process.ignore.error", "n").toLowerCase())) {			
				// Standard error is drained on its own thread so a full error pipe cannot stall
				// the daemon while this thread blocks on standard output.
				errReader = new BufferedReader(new InputStreamReader(DemonProcess.getErrorStream(), "UTF-8"));
				new Thread() {
					@Override
					public void run() {
						try {
							String s;
							while ((s = errReader.readLine()) != null) {
								LogManager.WriteLog("Daemon run exec [ERROR] " + s);
								if (mAutoKilled) {
									LogManager.WriteLog("DAEMON ERROR READER STOP(AutoKilled)");
									break;
								}
							}
						} catch (Exception e){
						} finally {
							try {
								errReader.close();
								errReader = null;
							} catch (IOException ex) { }
							LogManager.WriteLog("DAEMON ERROR READER FINALLY");
						}			
					}
				}.start();	
			}	

			try {
				// The writer is closed right after the single write so the daemon sees end of
				// input.
				writer.write(sendData.toString());
				writer.flush();
			} catch (IOException ex) {
				LogManager.WriteLog("Daemon Input Error ERROR ", ex);
				throw ex;
			} finally {
				try {
					writer.close();
				} catch (IOException ex) { }
			}
			
			try {
				int idxColseprator = -1;
				String filePath = "";
				// Lines are joined without newlines. With autokill "n" the output is only
				// collected. Otherwise the text after "<@c@>" (5 characters) is taken as a file
				// path, e.g. "OK<@c@>out.dat" gives index 2 and path "out.dat". If that file
				// exists, reading stops, and with "k" the process is also destroyed.
				for(String s;(s=outReader.readLine())!=null && !mAutoKilled;) {
					runResult += s;
					if ("n".equals(killType)) continue;
					if (runResult.length() > 0) {
						idxColseprator = runResult.indexOf("<@c@>");
						if (idxColseprator >= 0) {
							filePath = runResult.substring(idxColseprator + 5);
							if (new File(filePath).exists()) {
								mAutoKilled = true;
								if ("k".equals(killType)) {
									LogManager.WriteLog("(KILL PROCESS) process.autokill = K");
									Kill();
								}
								break;
							}
						} 
					} 
				}
			} catch (IOException ex) {
				// After an autokill the stream may be closed under the reader, so that failure is
				// expected and is not rethrown.
				if (!mAutoKilled) {
					LogManager.WriteLog("Daemon BufferedReader.readLine() ", ex);
					throw ex;
				}
			} finally {
				try {
					outReader.close();
					outReader = null;
				} catch (IOException ex) { }
				LogManager.WriteLog("DEMON STANDARD OUTPUT READER FINALLY");
			}

			if (captureResult) {
				// Only foreground runs check for the marker; the whole output becomes the message,
				// and the catch below wraps it in DaemonException.
				if (runResult.indexOf("DAEMON-RUN-ERR") >= 0) {
					throw new Exception(runResult);
				} else { 
					LogManager.WriteLog("Daemon Result = " + runResult);
				}
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			LogManager.WriteLog("OlapProcess.Create Error ", ex);
			throw new DaemonException(ex.getMessage());
		} finally {
			LogManager.WriteLog("ProcessManager.RemoveProcess(" + mExecuteKey + ")");
			// Runs on success and failure alike, freeing the slot that ProcessManager.Create polls
			// for.
			ProcessManager.RemoveProcess(this);
			try { 
				if (outReader != null) outReader.close();
			} 
			catch (IOException ex) { }
			try {
				if (errReader != null) errReader.close();
			} 
			catch (IOException ex) { }
		}
		
		LogManager.WriteLog("***************** DAEMON PROCESS END " + "(background=" + (!captureResult) + ") *****************");
		return runResult;
	}
	
	public void Kill() {
		try {
			// Before Create starts the process this field is null, so Kill does nothing.
			if (DemonProcess != null) DemonProcess.destroy();
		}
		catch (Exception ex) {}
	}
}
