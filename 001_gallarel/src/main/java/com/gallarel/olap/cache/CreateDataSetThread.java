/*
 * Writes a fetched table to a new, uniquely named data file in a report's cache folder and makes
 * it the cache's current data file. The constructor picks the file name and calls StartThread on
 * the cache, and run always ends with the matching StopThread, so run must execute to balance the
 * pair. When an older data file exists, run holds status 2 while it compares the two files,
 * switches only when they differ, and passes a keep list to removeCacheFiles before restoring
 * status 1.
 */
package com.gallarel.olap.cache;

import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.OlapDocument;

import java.io.File;

public class CreateDataSetThread extends Thread{
	private OlapDocument mDocument;
	private DataTable Table;
	private String FileName;
	private CacheService mCache; 
	private String CurrentRootPath;
	private String mNewDataFileName;
	
	
	public CreateDataSetThread(OlapDocument doc,DataTable table,CacheService cache){
		
		mDocument=doc;
		this.Table = table;
		mCache=cache;
		CurrentRootPath=mCache.getConfig().getConfigPath();
		mNewDataFileName=Utility.getUniqueKeyMin("C") + "_" + Utility.getFormatDate(null, "yyyyMMddHHmmssSSS") + ".dat";
		this.FileName = CurrentRootPath + File.separator
				+ mNewDataFileName ;
		mCache.StartThread("CreateDataSetThread");
	}

	public void run(){
		boolean sameCache=false;
		try{
			try{
				CacheConfig cfg=mCache.getConfig();
				cfg.Read();
				// Another rebuild holds the lock, so this table is dropped unwritten; the finally
				// block still calls StopThread.
				if(cfg.getStatus()==2){
					return;
				}
				
				// At least one record and at least one column are needed before anything is
				// written.
				if(this.Table.getRecordCount()>=1 && this.Table.getColumnCount()>=0){
					if(Table.getColumnCount()>0){						
						Table.WriteToBinaryFile(FileName);						
						// Record count and update time are persisted before the switch, while
						// config.dat still names the old file.
						cfg.setUpdateTime(Table.getRecordCount());
						
						String path1=CurrentRootPath + File.separator + cfg.getDataFileName();
						String path2=CurrentRootPath + File.separator + mNewDataFileName;
						//if an old dataset file exists, switch to the new one only when it differs
						File f = new File(path1);
						if(f.exists() && f.isFile()){
							// Waits up to 60 one-second polls for another holder of status 2; on
							// timeout the new file stays written but is not adopted.
							if(cfg.waitForLock(60)==false){
								return;
							}
							
							cfg.setStatus(2); //cache waiting for query
							
							// When the contents match, the old file name stays current, and the
							// new file is not in the keep list passed below.
							sameCache = CacheService.compareCacheFiles(path1,path2);
							try{
								if(sameCache==false){
									cfg.setDataFileName(mNewDataFileName);
								}
								
								String dataFileName = cfg.getDataFileName();
								String[] notDeletedFiles = new String[] { dataFileName,
										dataFileName + ".bin",
										mDocument.getSliceFileName() };
								CacheService.removeCacheFiles(CurrentRootPath,
										notDeletedFiles, !sameCache);
							}catch(Exception ex){
								LogManager.WriteLog("CreateDataSetThread.run(removeCacheFiles fail)",ex);
							}
							finally{
								// Status 1 is restored even if removal fails, so waiting readers
								// are released.
								cfg.setStatus(1); 
							}
						}else{
							// With no old file there is nothing to compare, so the new file is
							// adopted directly.
							cfg.setDataFileName(mNewDataFileName);
						}
						f=null;
					}
				}
			}catch(Exception e){
				LogManager.WriteLog("CreateDataSetThread.run(cache update fail)",e);
			}
		}catch(Exception ex){
			LogManager.WriteLog("CreateDataSetThread.run(removeCacheFiles fail #4)",ex);
		}
		finally{
			mCache.StopThread("CreateDataSetThread");
		}
	}
	
}
