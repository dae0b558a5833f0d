/*
 * Holds the cache state of one report in memory and persists it to config.dat inside the report's
 * cache folder, so separate instances see the same status, update time, record count and data file
 * name. Read loads the binary record, and Write rewrites it under a file lock; several setters
 * call Write right away, while UpdateMinutes is kept only in memory. Status 2 marks a cache being
 * rebuilt: setStatus(2) stamps the lock start, and getStatus drops it back to 1 once the lock has
 * lasted longer than the last measured query time. IsExpired and IsUpdateTime decide from these
 * values whether cached data may be served or should be refreshed.
 */
package com.gallarel.olap.cache;

import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.ICompleteAction;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.data.io.StreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Calendar;
import java.util.Date;

public class CacheConfig extends KeyValueItem implements ICompleteAction{

	/**
	 * Persisted right after the four flag bytes; getStatus may lower 2 to 1 in memory without
	 * writing.
	 */
	private int Status;
	private int CacheMinutes;
	/**
	 * Not stored in config.dat, so Read never restores it; only the second constructor and
	 * setCacheMinutes set it.
	 */
	private int UpdateMinutes;
	private int RecordCount;
	private int AccessCount;
	private String mConfigPath;
	private String mReportCode;
	public static final String ConfigFileName="config.dat";
	private Date UpdateDate;
	/**
	 * Filled only by Read, from the slot that Write fills with the current time, so it reflects
	 * the last write of the config.
	 */
	public Date LastAccessDate;
	/**
	 * Milliseconds the last measured query took; -1 until setQueryTime runs, which makes any
	 * status-2 lock count as elapsed in getStatus.
	 */
	private long QueryTime=-1;
	/**
	 * Marker bytes at the start of config.dat; Read ignores a file whose first four bytes differ.
	 */
	private byte[] START_FLAGS={1,3,9,1};
	private Date LockStartDate;
	private String DataFileName;
	public String SQL;
	
	/**
	 * A null or empty folder leaves every field at its default; otherwise a valid stored
	 * config.dat is loaded.
	 */
	public CacheConfig(String reportCode,String configFolderPath){
		super(reportCode);
		if(configFolderPath==null || configFolderPath.length()==0){
			return;
		}
		mConfigPath=configFolderPath;
		DataFileName="";
		Read();
	}
	
	/**
	 * Read runs before the minutes are assigned, so the given values override the stored
	 * CacheMinutes; nothing is written here.
	 */
	public CacheConfig(String reportCode,String configFolderPath,int cachemin,int updateMin){
		super(reportCode);
		if(configFolderPath==null || configFolderPath.length()==0){
			return;
		}
		mConfigPath=configFolderPath;
		DataFileName="";
		Read();
		CacheMinutes=cachemin;
		UpdateMinutes=updateMin;
	}
	
	/**
	 * 0 - not exists cache, 1- actual cache, 2 - waiting for cache
	 * @return int
	 */
	public int getStatus(){
		if(Status==2){
			if(LockStartDate==null){
				Status=1;
			}else{
				// Example: QueryTime 5000 ms and a lock started 6000 ms ago gives 6000 > 5000, so
				// the status falls back to 1; the change stays in memory until the next Write.
				long lockingTime = new Date().getTime() - LockStartDate.getTime();
				if(lockingTime>QueryTime){
					Status=1;
				}
			}
		}
		return Status;
	}
	public void setStatus(int value){
		// Entering state 2 stamps the lock start that getStatus measures against QueryTime; any
		// other state clears it.
		if(value==2){
			LockStartDate=new Date();
		}else{
			LockStartDate=null;
		}
		Status=value;
		Write();
	}
	
	public int getCacheMinutes(){
		return  CacheMinutes;
	}
	
	public void setCacheMinutes(int expire, int update){
		CacheMinutes=expire;
		UpdateMinutes=update;
	}
	
	public void setReportCode(String reportCode){
		mReportCode=reportCode;
	}

	public int getRecordCount() {
		return RecordCount;
	}
	public void setRecordCount(int value) {
		this.RecordCount = value;
	}
	public Date getUpdateDate() {
		return UpdateDate;
	}
	public void setUpdateDate(Date value) {
		this.UpdateDate = value;
	}
	public String getDataFileName() {
		return DataFileName;
	}
	public void setDataFileName(String value) {
		DataFileName=value;
		Write();
	}
	
	public void IncrementAccessCount(){
		AccessCount++;
	}

	public String getConfigPath(){
		return mConfigPath;
	}
	
	/**
	 * @return Full name of cache data file
	 */
	public String getDataFilePath(){
		return mConfigPath + File.separator + DataFileName;
	}
	
	/**
	 * @return Full name of datasource path
	 */
	public String getDataSourcePath(){
		// Parent of the config folder, or null when the config path is not an existing directory.
		File f=new File(mConfigPath);
		if(f.isDirectory() && f.exists()){
			return f.getParent();
		}
		return null;
	}
	
	/**
	 * Cache using flag 
	 * @return boolean
	 */
	public boolean UseCache(){
		// Any nonzero value, including a negative one, enables caching.
		return CacheMinutes!=0;
	}
	
	/**
	 * Polls once per second for at most the given number of rounds, re-reading config.dat each
	 * time so a status written by another instance is seen; an interrupt ends the wait early.
	 * Returns true once the status is no longer 2, which also happens when the lock outlasts
	 * QueryTime.
	 */
	public boolean waitForLock(int seconds){
		while(getStatus()==2){
			try{
				Read();
				Thread.sleep(1000);
			}catch(InterruptedException ex){
				break;
			}
			seconds--;
			if(seconds<=0){
				break;
			}
		}
		
		return getStatus()!=2;
	}
	
	/**
	 * Cache expiration flag
	 */
	public boolean IsExpired(){
		try{
			if(UpdateDate==null){
				LogManager.WriteLog("CacheConfig.IsExpired = UpdateDate is Null");
				return true;
			}
			if(CacheMinutes==0){
				LogManager.WriteLog("CacheConfig.IsExpired = CacheMinutes is zero");
				return true;
			}
			if(RecordCount<1){
				LogManager.WriteLog("CacheConfig.IsExpired = RecordCount is zero");
				return true;
			}
			String path = getDataFilePath();
			if(Utility.IsNullOrEmpty(path)){
				LogManager.WriteLog("CacheConfig.IsExpired = DataFilePath is Empty");
				return true;
			}
			File f = new File(path);
			if(!f.exists() || f.isFile()==false){
				LogManager.WriteLog("CacheConfig.IsExpired = DataFile not exists");
				return true;
			}
			// A negative CacheMinutes means the cache never expires by age once the data file is
			// present.
			if(CacheMinutes<0){
				LogManager.WriteLog("CacheConfig.Is Not Expired = CacheMinutes < 0 ");
				return false;
			}
			
			// Example: UpdateDate 10:00 and CacheMinutes 30 give a limit of 10:30; at 10:31 the
			// cache is expired, at exactly 10:30 it is not.
			Calendar cl = Calendar.getInstance();
			cl.setTime(UpdateDate);
			cl.add(Calendar.MINUTE, CacheMinutes);
			Date now = new Date();
			if(now.compareTo(cl.getTime())>0){
				return true;
			}
			return false;
		}catch(Exception ex){
			LogManager.WriteLog("CacheConfig.IsExpired Exception", ex);
			return true;
		}
	}
	
	/**
	 * Cache missed time for updating
	 */
	public boolean IsUpdateTime(){
		// Reloads the stored values first; UpdateMinutes is not stored, so its in-memory value
		// decides.
		Read();
		if(CacheMinutes==0){
			return false;
		}
		// UpdateMinutes of -1 or less disables timed refresh, and 0 asks for a refresh on every
		// call.
		if(UpdateMinutes<=-1){
			return false;
		}
		if(UpdateMinutes==0){
			return true;
		}
		if(UpdateDate==null){
			return false;
		}
		// Example: UpdateMinutes 5 gives 300 s; 301 s after UpdateDate it is update time, at 300 s
		// it is not.
		long diff = new Date().getTime() - UpdateDate.getTime();
		long diffSeconds = diff / 1000;
		long minInterval=UpdateMinutes * 60;
		if(diffSeconds>minInterval){
			LogManager.Debug("CacheConfig.IsUpdateTime(Time over)", Utility.getFormatDate(UpdateDate, "yyyy-MM-dd HH:mm:ss SSS"));
			return true;
		}else{
			return false;
		}
	}
	
	public void setUpdateTime(int recordcount){
		// Counts of zero or below are ignored, leaving status, count and date as they were.
		if(recordcount>0){
			Status=1;
			RecordCount=recordcount;
			UpdateDate=new Date();			
			Write();
		}
	}
	
	public void setQueryTime(Date from){
		// Elapsed milliseconds since the given start; getStatus uses this as the longest time a
		// status-2 lock is honored.
		QueryTime=new Date().getTime() - from.getTime();	
		Write();
	}
	
	public long getQueryTime(){
		return QueryTime;
	}
	
	public void Complete(){
		Status=1;
		Write();
	}

	public void Fail(String failMessage){
		LogManager.WriteLog("CacheConfig.Fail(" + failMessage + ")");
		// Deletes the whole config folder, so the next Read finds no config.dat.
		FileSystemHelper.RemoveFolder(mConfigPath,"CacheConfig.Fail");
	}
	
	public void Clear(){
		FileSystemHelper.RemoveFolder(mConfigPath,"CacheConfig.Clear");
		// The folder is recreated empty; status 0 is set only in memory and is not written.
		FileSystemHelper.CreateFolder(mConfigPath);
		Status=0;
	}
	
	/**
	 * Only update memory value
	 * @param status 1
	 */
	public void UpdateStatus(int status) {
		Status=status;
	}
	
	public void StartQuery() {
		UpdateDate=new Date();
		Write();
	}
	
	public void Read() {
		FileChannel channel = null;
		ByteBuffer buffer = null;
		FileInputStream file = null;
		String path="";
		try{
			path = mConfigPath + File.separator +  ConfigFileName;
			File f = new File(path);
			// A missing or short file, or a wrong marker, returns before any field is assigned;
			// past the marker check, fields are assigned in the order they are read.
			if(!f.exists() || f.isFile()==false){
				LogManager.WriteLog("CacheConfig.Read(FILE NOT FOUND)", path);
				return;
			}
			file = new FileInputStream (path);
		    channel = file.getChannel();
			long len = channel.size();
			
			// 52 bytes is the fixed part read below: 4 flag bytes, four ints (status, cache
			// minutes, record count, access count) of 4 bytes and four longs (update date, query
			// time, lock start, last write) of 8 bytes; shorter files are ignored.
			if(len<52){
				return;
			}
			buffer = ByteBuffer.allocate((int) channel.size());
		    channel.read(buffer);
		    buffer.position(0);
			byte flag =buffer.get();
			if(flag!=this.START_FLAGS[0]){return;}
			flag =buffer.get();
			if(flag!=this.START_FLAGS[1]){return;}
			flag =buffer.get();
			if(flag!=this.START_FLAGS[2]){return;}
			flag =buffer.get();
			if(flag!=this.START_FLAGS[3]){return;}
			Status=buffer.getInt();
			long dateValue=buffer.getLong();
			// A zero timestamp means no date; UpdateDate then keeps its previous value, whereas
			// LockStartDate and LastAccessDate are reset to null.
			if(dateValue!=0l){
				UpdateDate=new Date();
				UpdateDate.setTime(dateValue);
			}
			CacheMinutes=buffer.getInt();
			RecordCount=buffer.getInt();
			QueryTime=buffer.getLong();
			
			dateValue=buffer.getLong();
			if(dateValue!=0l){
				LockStartDate=new Date();
				LockStartDate.setTime(dateValue);
			}else{
				LockStartDate=null;
			}
			dateValue=buffer.getLong();
			if(dateValue!=0l){
				LastAccessDate=new Date();
				LastAccessDate.setTime(dateValue);
			}else{
				LastAccessDate=null;
			}
			AccessCount=buffer.getInt();
			// The data file name follows the fixed part, in the form StreamHelper.ReadString
			// reads.
			DataFileName=StreamHelper.ReadString(buffer);
			
			buffer.clear();
			buffer=null;
			channel.close();
			channel=null;
			file.close();
			file=null;
		}catch(Exception ex){
			LogManager.WriteLog("Config.Read()",ex);			
			return;
		}finally{
			if(buffer!=null){try {buffer.clear();} catch(Exception ex){}buffer=null;}
			if(channel!=null){try {channel.close();} catch(Exception ex){}channel=null;}
			if(file!=null){try {file.close();} catch(Exception ex){}file=null;}
		}
	}
	
	public void Write() {
		FileChannel channel = null;
		ByteBuffer buffer = null;
		FileOutputStream file = null;
		FileLock fileLock=null;
		String path="";
		try{
			// Nothing is persisted while caching is disabled or before a data file name is set, so
			// earlier setStatus or setQueryTime calls only change memory.
			if(UseCache()==false){
				return;
			}
			if(Utility.IsNullOrEmpty(DataFileName, true)){
				return;
			}
			path = mConfigPath + File.separator + ConfigFileName;
			FileSystemHelper.CreateFolder(mConfigPath, false);
			// Opened in append mode so existing content survives until the lock is held; the file
			// is truncated only after WaitForLock returns a lock, and nothing is written if it
			// returns null.
			file = new FileOutputStream (path, true);
			channel = file.getChannel();			
			fileLock=FileSystemHelper.WaitForLock(channel, 100, 2000);
			if(fileLock!=null){
				channel.truncate(0);
				buffer =  ByteBuffer.allocateDirect(1024);
				// A missing UpdateDate is set to now, so after the first write the cache looks
				// freshly updated.
				if(UpdateDate==null){
					UpdateDate=new Date();
				}
				StreamHelper.writeBuffer(channel, buffer, START_FLAGS[0]);
				StreamHelper.writeBuffer(channel, buffer, START_FLAGS[1]);
				StreamHelper.writeBuffer(channel, buffer, START_FLAGS[2]);
				StreamHelper.writeBuffer(channel, buffer, START_FLAGS[3]);
				StreamHelper.writeBuffer(channel, buffer, Status);
				long dateValue=0l;
				if(UpdateDate!=null){
					dateValue=UpdateDate.getTime();
				}
				StreamHelper.writeBuffer(channel, buffer, dateValue);
				StreamHelper.writeBuffer(channel, buffer, CacheMinutes);
				StreamHelper.writeBuffer(channel, buffer, RecordCount);
				StreamHelper.writeBuffer(channel, buffer, QueryTime);
				dateValue=0l;
				if(this.LockStartDate!=null){
					dateValue=this.LockStartDate.getTime();
				}
				StreamHelper.writeBuffer(channel, buffer, dateValue);
				// The last-access slot always receives the current time, not the LastAccessDate
				// field.
				dateValue=new Date().getTime();
				StreamHelper.writeBuffer(channel, buffer, dateValue);
				StreamHelper.writeBuffer(channel, buffer, AccessCount);
				StreamHelper.writeBuffer(channel, buffer, DataFileName);
				StreamHelper.writeBufferCommit(channel, buffer);
			}
			// The lock and channel are released before WriteSQL runs; the finally block repeats
			// the release for the error paths.
			if(fileLock!=null){try {fileLock.release();}catch (IOException e){}fileLock=null;}
			if(channel!=null){channel.close();channel=null;}
			if(file!=null){file.close();file=null;}
			if(buffer!=null){buffer.clear();buffer=null;}
			if(SQL!=null){WriteSQL();}
		}catch(IOException ex){
			LogManager.WriteLog("CacheConfig.Write(IOException)", ex);			
			return;
		}catch(Exception ex){
			LogManager.WriteLog("CacheConfig.Write(Exception)", ex);			
			return;
		}finally{			
			if(fileLock!=null){try {fileLock.release();}catch (IOException e){}fileLock=null;}
			if(channel!=null){try {channel.close();} catch(Exception ex){}channel=null;}
			if(file!=null){try {file.close();} catch(Exception ex){}file=null;}
		}
	}
	
	private void WriteSQL() {
		FileChannel channel = null;
		ByteBuffer buffer = null;
		FileOutputStream file = null;
		String path="";
		try{
			if(UseCache()==false){
				return;
			}
			path = mConfigPath + File.separator + "SQL.txt";
			FileSystemHelper.CreateFolder(mConfigPath, false);
			// SQL.txt is deleted and recreated so it holds only the current SQL text.
			FileSystemHelper.RemoveFile(path);
			file = new FileOutputStream (path);
			channel = file.getChannel();			

			buffer =  ByteBuffer.allocateDirect(1024);
			
			StreamHelper.writeString(channel, buffer, SQL);
			StreamHelper.writeBufferCommit(channel, buffer);
			
			if(channel!=null){channel.close();channel=null;}
			if(file!=null){file.close();file=null;}
			if(buffer!=null){buffer.clear();buffer=null;}			
		}catch(IOException ex){
			LogManager.WriteLog("CacheConfig.WriteSQL(IOException)", ex);			
			return;
		}catch(Exception ex){
			LogManager.WriteLog("CacheConfig.WriteSQL(Exception)", ex);			
			return;
		}finally{			
			if(channel!=null){try {channel.close();} catch(Exception ex){}channel=null;}
			if(file!=null){try {file.close();} catch(Exception ex){}file=null;}
		}
	}
}
