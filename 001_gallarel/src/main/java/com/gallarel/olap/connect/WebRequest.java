/*
 * Sends a POST request over HTTP or HTTPS to the URL stored by Connect, then parses the reply into
 * a DataTable, streams it to a file, or only logs it. Execute, ExecuteNoWait and
 * DownloadWebContent clear the error message and pick the HTTPS or HTTP path from the URL prefix.
 * Both paths set timeouts from ServiceVariables, post the body as UTF-8, require status 200, and
 * decode the reply as EUC-KR or UTF-8 based on the content type. Results live in instance fields
 * read back through getTable, HasError and getErrorMessage, so each call replaces the previous
 * call's results. Connect must run before any execute method, since _url starts empty.
 */
package com.gallarel.olap.connect;

import com.gallarel.olap.data.DataException;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.IReadableFetchRow;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.data.io.StreamHelper;
import com.gallarel.olap.exception.warning.DataReadTimeOutException;
import com.gallarel.olap.exception.warning.RecodeLimitException;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;
import com.gallarel.olap.service.ServiceVariables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class WebRequest {
	private String _url = "";
	private DataTable mTable = null;
	private String mErrorMessage = null;
	/**
	 * A value of 1 sends a text/xml content type and turns on first-line byte stripping in
	 * writeBufferToFile; any other value sends form-urlencoded. The value is also handed to
	 * DataTable.ReadFromBuffer.
	 */
	private int mWebRequestType;

	/**
	 * Copied onto every DataTable this class creates, before any rows are read.
	 */
	public int LIMIT_ROWS_COUNT = 0;

	public WebRequest(int requestType) {
		mWebRequestType = requestType;
	}

	/**
	 * Only stores the URL; nothing touches the network until an execute method runs.
	 */
	public void Connect(String url) {
		LogManager.WriteLog("WebRequest.Connect()", url);
		this._url = url;
	}

	/**
	 * Returns true only when the reply was read and no error message was left. Record-limit and
	 * timeout exceptions propagate to the caller, while a DataException is turned into
	 * mErrorMessage and false.
	 */
	public boolean Execute(String data, String reqKey, IReadableFetchRow fetcher) throws RecodeLimitException,DataReadTimeOutException,ServiceTimeOutException {
		try {
			mErrorMessage = null;
			// A fresh table is made here so getTable reflects this call even if the request fails
			// before any reply is read.
			mTable = new DataTable("DATA");
			mTable.LIMIT_ROWS_COUNT = LIMIT_ROWS_COUNT;

			if (IsHttps()) return executeHttps(data, reqKey, fetcher);
			else return executeHttp(data, reqKey, fetcher);

		} catch (DataException ex) {
			LogManager.WriteLog("WebRequest.Execute().DataException", ex);
			mErrorMessage = "DataException:" + ex.getMessage();
			return false;
		}
	}

	/**
	 * Passes a null fetcher, waits for the reply, and gives a save path, so the reply goes to
	 * outPath instead of a table. mTable is not reset, so getTable can still return an earlier
	 * call's table.
	 */
	public boolean DownloadWebContent(String data, String reqKey,String outPath) throws RecodeLimitException,DataReadTimeOutException,ServiceTimeOutException {
		try {
			mErrorMessage = null;
			if (IsHttps()) return executeHttps(data, reqKey, null,false,outPath);
			else return executeHttp(data, reqKey, null,false,outPath);
		}catch (RecodeLimitException re){
			LogManager.WriteLog("WebRequest.DownloadWebContent().RecodeLimitException", re);
			mErrorMessage="DownloadWebContent Error:"+re.getMessage();
			throw re;
		} catch (DataReadTimeOutException ex) {
			LogManager.WriteLog("WebRequest.DownloadWebContent().DataReadTimeOutException", ex);
			mErrorMessage = "DataReadTimeOutException Error:" + ex.getMessage();
			throw ex;
		} 
	}


	/**
	 * The reply is read in full only so it can be logged. A DataException here returns false
	 * without setting mErrorMessage.
	 */
	public boolean ExecuteNoWait(String data, String reqKey) throws RecodeLimitException,DataReadTimeOutException,ServiceTimeOutException {
		try {
			mErrorMessage = null;
			mTable = new DataTable("DATA");
			if (IsHttps()) return executeHttps(data, reqKey, null, true);
			else return executeHttp(data, reqKey, null, true);

		} catch (DataException ex) {
			LogManager.WriteLog("WebRequest.ExecuteNoWait().DataException", ex);
			return false;
		}
	}

	private boolean IsHttps() {
		return (_url.toLowerCase().startsWith("https"));
	}

	public boolean HasError() {
		if (mErrorMessage != null) return true;
		return false;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * Returns null both when no table exists and when the table has no columns, so callers see the
	 * same result for either case.
	 */
	public DataTable getTable() {
		if (mTable == null) return null;
		if (mTable.getColumnCount() == 0) return null;
		return mTable;
	}

	/**
	 * Defaults nowait to false.
	 */
	private boolean executeHttps(String data, String reqKey, IReadableFetchRow fetcher) throws RecodeLimitException,DataReadTimeOutException,ServiceTimeOutException {
		return executeHttps(data, reqKey, fetcher, false);
	}

	/**
	 * Defaults savePath to null, which selects table or no-wait handling rather than a file.
	 */
	private boolean executeHttps(String data, String reqKey, IReadableFetchRow fetcher, boolean nowait) throws RecodeLimitException,DataReadTimeOutException,ServiceTimeOutException {
		return  executeHttps(data, reqKey, fetcher, nowait,null);
	}


	private boolean executeHttps(String data, String reqKey, IReadableFetchRow fetcher, boolean nowait,String savePath) throws RecodeLimitException,DataReadTimeOutException,ServiceTimeOutException {
		HttpsURLConnection con = null;
		BufferedReader bufferReader = null;
		OutputStream outStream = null;
		Date dtReadRecord = new Date();
		Date dtStart = new Date();
		int recordCount = 0;
		try {
			// The request body is added to the log only in no-wait mode.
			LogManager.WriteLog("WebRequest.executeHttps()",nowait==true?(_url + "?" + data):_url);
			URL url = new URL(_url);
			con = (HttpsURLConnection) url.openConnection();
			
			LogManager.WriteLog("ServiceVariables.CONNECTION_TIME_OUT="+ServiceVariables.CONNECTION_TIME_OUT);
			// The connect timeout is set only above 1000 ms; otherwise the connection keeps its
			// default, and unlike executeHttp there is no 10-second fallback.
			if(ServiceVariables.CONNECTION_TIME_OUT > 1000)
		  	{
				con.setConnectTimeout(ServiceVariables.CONNECTION_TIME_OUT);
		  	}
			
		  	// The read timeout takes CONNECTION_READ_TIME_OUT in ms first, else
		  	// SERVICE_TIME_OUT_MIN converted to ms (e.g. 5 gives 300000), else 1200000 ms, which
		  	// is 20 minutes.
		  	if(ServiceVariables.CONNECTION_READ_TIME_OUT > 0)
			{
		  		con.setReadTimeout(ServiceVariables.CONNECTION_READ_TIME_OUT);
		   	} else if(ServiceVariables.SERVICE_TIME_OUT_MIN > 0)
		   	{
		   		con.setReadTimeout(ServiceVariables.SERVICE_TIME_OUT_MIN*60*1000 );
		   	} else {
		   		con.setReadTimeout(1200000);
		   	}
					
			
			
			LogManager.WriteLog("con.getConnectTimeout()="+con.getConnectTimeout());
			LogManager.WriteLog("con.getReadTimeout()="+con.getReadTimeout());
			
			if (mWebRequestType == 1) {
				con.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			} else {
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Charset", "UTF-8");
			// The body has to be fully written and closed before getResponseCode, which is where
			// the response is awaited.
			outStream = con.getOutputStream();
			outStream.write(data.getBytes("UTF-8"));
			outStream.flush();
			outStream.close();
			outStream = null;

			// A non-200 status is thrown as MalformedURLException, so it ends in the "Server
			// connection error" handler below.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new MalformedURLException("HTTP Error(" + con.getResponseCode() + ")" + _url);

			try {

				// Logs the time from the start of the call until the response arrived, then
				// restarts the timer for the read phase.
				LogManager.WriteTimeLog(dtStart, "DataBase Query Result Time");
				dtStart = new Date();

				// EUC-KR is chosen when the content type mentions it anywhere, in any case; every
				// other charset is read as UTF-8.
				if (con.getContentType().toUpperCase().indexOf("EUC-KR") != -1) {
					LogManager.WriteLog("Request CHARSET = EUC-KR " + con.getContentType());
					bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "EUC-KR"));
				} else {
					LogManager.WriteLog("Request CHARSET = UTF-8");
					bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				}
				
				// A non-empty savePath wins over nowait and the fetcher.
				if (!Utility.IsNullOrEmpty(savePath)){
					recordCount= writeBufferToFile(bufferReader,savePath,dtReadRecord);	
				}else {
					recordCount=0;
					if(nowait==true) {
						String inputText = "";
						StringBuilder sbText=new StringBuilder();
						while ((inputText = bufferReader.readLine()) != null) {
							sbText.append(inputText+"\r\n");
						}
						LogManager.WriteLog("WebRequest.executeHttps(NOWAIT COMPLETE)",_url + "?" + data+"\r\n"+sbText.toString());
					}else {
						// A new table here keeps this reply apart from the table created in
						// Execute; ReadFromBuffer returns the error text, where null or empty
						// means success.
						mTable = new DataTable("DATA");
						mTable.LIMIT_ROWS_COUNT = LIMIT_ROWS_COUNT;
						mErrorMessage = this.mTable.ReadFromBuffer(bufferReader, mWebRequestType,fetcher);
						recordCount = this.mTable.getRecordCount();
					}
				}
				
				bufferReader.close();
				bufferReader = null;
				
				LogManager.WriteTimeLog(dtStart,"Response Data Read Time  (record count :" + recordCount + ")");
				
				// In file mode, writeBufferToFile may have set mErrorMessage from an error marker
				// line, which leads to the false return at the end.
				if (Utility.IsNullOrEmpty(this.mErrorMessage) == true) {
					return true;
				} else {
					LogManager.WriteLog(2, "WebRequest.executeHttp().IOException", this.mErrorMessage);
				}

			} catch (IOException ex) {
				this.mErrorMessage = "Data reception error(" + _url + "):" + ex.getMessage();
				LogManager.WriteLog("Data reception error(" + _url + ")", ex);
				return false;
			} catch (DataException ex) {
				this.mErrorMessage = "Data reception error(" + _url + "):" + ex.getMessage();
				LogManager.WriteLog("Data reception error(" + _url + ")", ex);
				return false;
			}
		} catch (MalformedURLException ex) {
			this.mErrorMessage = "Server connection error(" + _url + "):" + ex.getMessage();
			LogManager.WriteLog("Server connection error(" + _url + "):", ex);
			return false;

		} catch (IOException ex) {
			this.mErrorMessage = "Server connection error(" + _url + "):" + ex.getMessage();
			LogManager.WriteLog("Server connection error(" + _url + "):", ex);
			return false;
		} finally {
			// Disconnect always runs, even when record-limit or timeout exceptions pass through,
			// and any exception it throws is swallowed.
			try {
				if (con != null) con.disconnect();
			} catch (Exception ex1) {
			}
			con = null;
			outStream = null;
			bufferReader = null;
		}
		// Reached only when the reply was read but an error message was left.
		return false;
	}

	private boolean executeHttp(String data, String reqKey, IReadableFetchRow fetcher) throws RecodeLimitException,DataReadTimeOutException,ServiceTimeOutException {
		return executeHttp(data, reqKey, fetcher, false);
	}

	private boolean executeHttp(String data, String reqKey, IReadableFetchRow fetcher, boolean nowait) throws RecodeLimitException,DataReadTimeOutException,ServiceTimeOutException {
		return  executeHttp(data, reqKey, fetcher, nowait,null);
	}

	/**
	 * Matches executeHttps except that the body is encoded before connecting, the connect timeout
	 * falls back to 10000 ms, and a DataException is caught at the outer level as a server
	 * connection error.
	 */
	private boolean executeHttp(String data, String reqKey, IReadableFetchRow fetcher, boolean nowait,String savePath) throws RecodeLimitException,DataReadTimeOutException,ServiceTimeOutException {
		HttpURLConnection con = null;
		BufferedReader bufferReader = null;
		OutputStream outStream = null;
		Date dtStart = new Date();
		Date dtReadRecord = new Date();
		int recordCount = 0;
		try {
			LogManager.WriteLog("WebRequest.executeHttp()",nowait==true?(_url + "?" + data):_url);
			URL url = new URL(_url);
			byte[] bytes = data.getBytes("UTF-8");

			con = (HttpURLConnection) url.openConnection();
			
			LogManager.WriteLog("ServiceVariables.CONNECTION_TIME_OUT="+ServiceVariables.CONNECTION_TIME_OUT);
			if(ServiceVariables.CONNECTION_TIME_OUT > 1000)
		  	{
				con.setConnectTimeout(ServiceVariables.CONNECTION_TIME_OUT);
		  	} else {
		  		// Ten seconds when CONNECTION_TIME_OUT is 1000 ms or less.
		  		con.setConnectTimeout(10000);
		  	}
			

			if(ServiceVariables.CONNECTION_READ_TIME_OUT > 0)
			{
		  		con.setReadTimeout(ServiceVariables.CONNECTION_READ_TIME_OUT);
		   	} else if(ServiceVariables.SERVICE_TIME_OUT_MIN > 0)
		   	{
		   		con.setReadTimeout(ServiceVariables.SERVICE_TIME_OUT_MIN*60*1000 );
		   	} else {
		   		con.setReadTimeout(1200000);
		   	}
			
			

			LogManager.WriteLog("con.getConnectTimeout()="+con.getConnectTimeout());
			LogManager.WriteLog("con.getReadTimeout()="+con.getReadTimeout());
			
			if (mWebRequestType == 1) {
				con.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			} else {
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}

			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Charset", "UTF-8");

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);
			outStream = con.getOutputStream();
			outStream.write(bytes);
			outStream.flush();
			outStream.close();

			outStream = null;
			bytes = null;

			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new MalformedURLException("HTTP Error(" + con.getResponseCode() + ")" + _url);

			try {

				LogManager.WriteTimeLog(dtStart, "DataBase Query Result Time");

				dtStart = new Date();

				if (con.getContentType().toUpperCase().indexOf("EUC-KR") != -1) {
					LogManager.WriteLog("Request CHARSET = EUC-KR " + con.getContentType());
					bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "EUC-KR"));
				} else {
					LogManager.WriteLog("Request CHARSET = UTF-8");
					bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				}

				if (!Utility.IsNullOrEmpty(savePath)){
					recordCount= writeBufferToFile(bufferReader,savePath,dtReadRecord);	
				}else {
					recordCount=0;
					if(nowait==true) {
						String inputText = "";
						StringBuilder sbText=new StringBuilder();
						while ((inputText = bufferReader.readLine()) != null) {
							sbText.append(inputText+"\r\n");
						}
						LogManager.WriteLog("WebRequest.executeHttp(NOWAIT COMPLETE)",_url + "?" + data+"\r\n"+sbText.toString());
					}else {
						mTable = new DataTable("DATA");
						mTable.LIMIT_ROWS_COUNT = LIMIT_ROWS_COUNT;
						this.mErrorMessage = this.mTable.ReadFromBuffer(bufferReader, mWebRequestType,fetcher);
						recordCount = this.mTable.getRecordCount();
					}
				}
				
				bufferReader.close();
				bufferReader = null;
				
				LogManager.WriteTimeLog(dtStart, "Response Data Read Time  (record count :" + recordCount + ")");

				if (Utility.IsNullOrEmpty(this.mErrorMessage) == true) {
					return true;
				} else {
					LogManager.WriteLog(2, "WebRequest.executeHttp().IOException", this.mErrorMessage);
				}

			} catch (IOException ex) {
				this.mErrorMessage = "Data reception error(" + _url + "):" + ex.getMessage();
				LogManager.WriteLog("Data reception error(" + _url + ")", ex);
				return false;
			}
		} catch (MalformedURLException ex) {
			this.mErrorMessage = "Server connection error(" + _url + "):" + ex.getMessage();
			LogManager.WriteLog("Server connection error(" + _url + "):", ex);
			return false;
		} catch (IOException ex) {
			this.mErrorMessage = "Server connection error(" + _url + "):" + ex.getMessage();
			LogManager.WriteLog("Server connection error(" + _url + ")", ex);
			return false;
		} catch (DataException ex) {
			this.mErrorMessage = "Server connection error(" + _url + "):" + ex.getMessage();
			LogManager.WriteLog("Server connection error(" + _url + ")", ex);
			return false;
		} finally {
			try {
				if (con != null)
					con.disconnect();
			} catch (Exception ex1) {
			}
			con = null;
			outStream = null;
			bufferReader = null;
		}
		return false;
	}

	/**
	 * Creates the folder, deletes any old file, then writes each reply line plus CRLF through a
	 * 1024-byte direct buffer. The start argument is the time the caller began the request and
	 * drives the service timeout.
	 */
	private int writeBufferToFile(BufferedReader reader, String path,Date start)throws RecodeLimitException,DataReadTimeOutException {
		FileChannel channel = null;
		ByteBuffer byteBuffer = null;
		RandomAccessFile file = null;
		// Starting at -1 makes the return value the line count minus one: three lines return 2,
		// and an empty reply returns -1.
		int readCount = -1;
		try {

			FileSystemHelper.CreateFolder(path, true);
			FileSystemHelper.RemoveFile(path);

			file = new RandomAccessFile(path, "rw");
			channel = file.getChannel();
			byteBuffer = ByteBuffer.allocateDirect(1024);

			String inputText = "";

			// leading non-positive bytes of the first line are stripped only for request type 1
			boolean removedIbig = (mWebRequestType != 1 ? true : false);

			while ((inputText = reader.readLine()) != null) {

				
				// Only the first line is processed. Every leading byte that is zero or negative as
				// a signed Java byte is dropped up to the first positive byte, e.g.
				// [-17,-69,-65,60] becomes [60]. A line made only of such bytes becomes empty.
				if (removedIbig == false) {
					byte[] bytes = StreamHelper.toByteArray(inputText);
					int cntofminusBytes = 0;
					if(bytes.length > 0)
					{
						
					  
						for(int i=0,len2=bytes.length;i<len2;i++) {
							if(bytes[i] <=0) 
							{
								cntofminusBytes++;
							}else {
								break;
							}
						}
						
						byte[] nByte = new byte[(bytes.length - cntofminusBytes)];
						
						int destidx = 0;
						for (int i = cntofminusBytes; i < bytes.length; i++) {
							nByte[destidx] = bytes[i];
							destidx++;
						} 
						inputText = StreamHelper.byteArraytoString(nByte);
					}
					removedIbig = true;
				}

				// On the marker line, the text after its five characters becomes the error and the
				// result becomes -1. Lines already written stay in the file, because the commit
				// after the loop still runs.
				if (inputText.startsWith("<@e@>") == true) {
					this.mErrorMessage = "Exception:" + inputText.substring(5);
					readCount = -1;
					break;
				}

				StreamHelper.writeString(channel, byteBuffer, inputText + "\r\n");
				readCount++;
				
				// Limits are checked only at readCount 50000, 100000 and so on, so a
				// RECORD_LIMIT_SIZE of 60000 is detected at 100000.
				if(readCount%50000 == 0 && readCount > 0){
					if(ServiceVariables.RECORD_LIMIT_SIZE > 0 && ServiceVariables.RECORD_LIMIT_SIZE < readCount) 
					{
						throw new RecodeLimitException("Maximum number of records exceeded ["+ServiceVariables.RECORD_LIMIT_SIZE+"]");
					}
					
					// Fails once more than SERVICE_TIME_OUT_MIN minutes have passed since start;
					// e.g. with 10 and a start at 09:00, a check at 09:10:01 throws.
					if(ServiceVariables.SERVICE_TIME_OUT_MIN > 0) {
						Calendar cl = Calendar.getInstance();
						cl.setTime(start);
						cl.add(Calendar.MINUTE,ServiceVariables.SERVICE_TIME_OUT_MIN);
						Date now = new Date();
						if(now.compareTo(cl.getTime()) > 0) {	
							throw new DataReadTimeOutException("Service Time out ["+ServiceVariables.SERVICE_TIME_OUT_MIN+" minutes]");
						}		
					}
					LogManager.Debug("WebReqeust.writeBufferToFile(" + readCount + ")");
				}
				
			}

			// Must run before the channel is closed, so bytes still held in byteBuffer are written
			// out.
			StreamHelper.writeBufferCommit(channel, byteBuffer);
			

			// Fields are nulled after closing so the finally block does not close them a second
			// time.
			if (channel != null) {
				channel.close();
				channel = null;
			}
			if (file != null) {
				file.close(); 
				file = null;
			}
			byteBuffer = null;
			return readCount;
			
		} catch(RecodeLimitException re) {
			LogManager.WriteLog("WebRequest.RecodeLimitException", re);
			throw re;
		} catch(DataReadTimeOutException re) {
			LogManager.WriteLog("WebRequest.DataReadTimeOutException", re);
			throw re;
		} catch (IOException ex) {
			LogManager.WriteLog("WebRequest.writeBufferToFile", ex);
			this.mErrorMessage = "Data reception error(" + _url + "):" + ex.getMessage();
			return 0;
		} finally {
			// Closes the channel and file when an exception skipped the normal close; close errors
			// are ignored.
			if (channel != null) {
				try {
					channel.close();
				} catch (Exception ex) {
				}
				channel = null;
			}
			if (file != null) {
				try {
					file.close(); 
				} catch (Exception ex) {
				}
				file = null;
			}
			byteBuffer = null;
		}
	}

}
