/*
 * Deletes stale files under the cache root: it walks the tree depth first, handles each folder
 * after its subfolders, and then deletes folders left empty, moving upward but never past the
 * root. A folder holding config.dat is treated as one cache and removed whole when its last
 * recorded write, or its update date if none, is older than the expiry; in other folders each file
 * is judged on its own by last-modified time. Collect returns null on success or an error message,
 * and run uses the 30-day default.
 */
package com.gallarel.olap.cache;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.service.ServiceVariables;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class CacheGarbageCollector extends Thread{

	private String mRootPath="";
	private int mExpireMinutes;
	
	public String Collect(int minutes){
		try{
			File folder = new File(ServiceVariables.CACHE_ROOT_PATH);
			if (!folder.exists() || !folder.isDirectory()) {
				return "Folder not found " + ServiceVariables.CACHE_ROOT_PATH;
			}
			
			mRootPath = folder.getAbsolutePath();
			
			// Zero or negative minutes fall back to 43200, which is 30 days.
			this.mExpireMinutes=(minutes>0)?minutes:30*24*60;// default Minutes(30day)
			
			LogManager.WriteLog("CacheGarbageCollector.Collect(START)",mRootPath);
			
			checkFolder(folder);
		
			LogManager.WriteLog("CacheGarbageCollector.Collect(END)",mRootPath);
			return null;
		}catch(Exception ex){
			LogManager.WriteLog("CacheGarbageCollector.Collect()",ex); 
			return "CacheGarbageCollector Error\n" + ex.getMessage();
		}
	}
	
	public void run(){
		Collect(0);
	}
	
	private void checkFolder(File folder){
		try{						
			if(folder==null){
				return;
			}
			if(folder.exists()==false){
				return;
			}
			if(folder.isDirectory()==false){
				return;
			}
			File[] fList = folder.listFiles();
			
			CacheConfig cfg=null;
			// Decided from the listing taken before subfolders are processed.
			boolean hasConfigFile=false;
			if(fList!=null){
				for(int i=0;i<fList.length;i++){
					File child =fList[i];
					if(child.isFile()){
						if(Utility.StringEquals(CacheConfig.ConfigFileName, child.getName())){
							hasConfigFile=true;
							break;
						}
					}
				}
			
				// Subfolders are handled first, so folders they empty can be deleted before this
				// folder is judged.
				for(int i=fList.length-1;i>=0;i--){
					File child =fList[i];
					if(child.isDirectory()){
						checkFolder(child);
					}
				}
			}		
			
			if(folder!=null){
				// Listed again because the recursive calls may have deleted subfolders.
				fList = folder.listFiles();	
				if(fList!=null){
					for(int i=fList.length-1;i>=0;i--){
						File child =fList[i];
						if(child.isFile()){
							if(hasConfigFile==false){
								 Calendar cl = Calendar.getInstance();
								 cl.setTimeInMillis(child.lastModified());
								 cl.add(Calendar.MINUTE, mExpireMinutes);
								 Date now = new Date();
								 if(now.compareTo(cl.getTime())>0){
									 LogManager.WriteLog("CacheGarbageCollector.checkFolder(DELETE)",child.getAbsolutePath()); 
									 child.delete();
								 }
								 
							}else{
								if(Utility.StringEquals(CacheConfig.ConfigFileName, child.getName())){
									// Loads the stored record; LastAccessDate holds the time of
									// that config's last Write.
									cfg=new CacheConfig(null,folder.getAbsolutePath());
									
									Date lastAccessDate=null;
				
									if(cfg.LastAccessDate !=null){
										lastAccessDate=cfg.LastAccessDate;  
									}else{
										lastAccessDate=cfg.getUpdateDate();
									}
									Calendar cl = Calendar.getInstance();
									cl.setTime(lastAccessDate);
									cl.add(Calendar.MINUTE, mExpireMinutes);
									Date now = new Date();
									if(now.compareTo(cl.getTime())>0){
										FileSystemHelper.RemoveFolder(folder,"CacheGarbageCollector");
									}else{
										cfg=null;
									}
									// Only config.dat decides for such a folder, so the scan stops
									// after it.
									break;
								}
							}
						}
					}	
				}
				// Also runs when the folder was just removed; removeParentFolder then returns at
				// once because the folder no longer exists.
				removeParentFolder(folder);
			}
		}catch(Exception ex){
			LogManager.WriteLog("CacheGarbageCollector.checkFolder()",ex); 
		}
	}
		
	/**
	 * Deletes the folder if it is empty and repeats for its parent, stopping at the root itself or
	 * at any path whose text does not start with the root path; errors are swallowed.
	 */
	private void removeParentFolder(File folder){
		try{			
				if(folder==null){
					return;
				}
				if(folder.exists()==false){
					return;
				}
				if(folder.isDirectory()==false){
					return;
				}
				if(Utility.StringEquals(mRootPath, folder.getAbsolutePath())){
					return;
				}
				if (folder.getAbsolutePath().startsWith(mRootPath)==false){
					return;
				}
				File[] fList = folder.listFiles();
				if(fList.length==0){
					File parent=folder.getParentFile();
					folder.delete();
					removeParentFolder(parent);
				}
		}catch(Exception ex){
		}
	}
}
