/*
 * Refreshes a cache's data file on a background thread by rerunning its query and adopting the new
 * result when it differs. The constructor picks a unique .dat name in the config directory,
 * registers the thread with the cache service and disposes the document's current table; run
 * unregisters it in finally. run rereads the config and stops early on cancel, status 2, outside
 * the update time, or an empty result. Otherwise it writes the new binary file and decides whether
 * to point the config at it.
 */
package com.gallarel.olap.cache;

import com.gallarel.olap.data.DataException;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.OlapDocument;

import java.io.File;

public class UpdateDataSetThread extends Thread
{
	private OlapDocument mDocument;
	private CacheService mCache;
	private String FileName, DataXML, mNewDataFileName, CurrentRootPath;
	
	public UpdateDataSetThread(OlapDocument doc, CacheService model, String dataXml)
	{
		try
		{
			mDocument = doc;
			mCache = model;
			DataXML = dataXml;
			CurrentRootPath = mCache.getConfig().getConfigPath();
			
			mNewDataFileName = Utility.getUniqueKeyMin("U")
		 			+ "_" + Utility.getFormatDate(null, "yyyyMMddHHmmssSSS")
		 			+ ".dat";
			FileName = CurrentRootPath + File.separator + mNewDataFileName;
		
			mCache.StartThread("UpdateDataSetThread");
			if(mDocument.DataTable != null) mDocument.DataTable.Dispose();
		}
		catch(Exception e)
		{
			mCache.StopThread("UpdateDataSetThread");
			LogManager.WriteLog("UpdateDataSetThread.create()", e);
		}
	}
	
	@Override
	public void run()
	{
		try
		{
			if(mDocument.OlapCommand.CommandType == 1) return;
			CacheConfig cfg = mCache.getConfig();
			cfg.Read();
			if(CacheConfigManager.IsCanceled(mDocument.COMMAND_UNIQUE_KEY)) return;
			mDocument.IsExpiredServiceTime();
			if(cfg.getStatus() == 2) return;
			if(!cfg.IsUpdateTime())
			{
				LogManager.WriteLog(new StringBuilder().append("UpdateDataSetCacheThread(Update Cancel = ").append(cfg.Key).append(")").toString());
				return;
			}
			LogManager.WriteLog(new StringBuilder().append("UpdateDataSetCacheThread(Update Start = ").append(cfg.Key).append(")").toString(), mNewDataFileName);
			cfg.StartQuery();
			
			DataTable table = mCache.executeRequest(DataXML, null);
			if(CacheConfigManager.IsCanceled(mDocument.COMMAND_UNIQUE_KEY)) return;
			// The config is reread after the query because its status may have changed while the
			// query ran; status 2 then drops the result.
			cfg.Read();
			if(cfg.getStatus() == 2) return;
			if(table == null)
			{
				LogManager.WriteLog(new StringBuilder().append("UpdateDataSetCacheThread(FAIL = ").append(cfg.Key).append(")").toString(), FileName);
				return;
			}
			if(table.getColumnCount() <= 0) return;
			if(table.getRecordCount() == 0) return;
            table.WriteToBinaryFile(FileName);
            cfg.setUpdateTime(table.getRecordCount());
            
            String path1 = CurrentRootPath + java.io.File.separator + cfg.getDataFileName();
			String path2 = CurrentRootPath + java.io.File.separator + mNewDataFileName;
			File f = new File(path1);
			// With no current data file, the new file is simply adopted and no comparison or
			// cleanup is done.
			if(!f.exists())
            {
            	cfg.setDataFileName(mNewDataFileName);
            	return;
            }
            // Gives up without switching if the config lock can't be taken within the wait passed
            // to waitForLock.
            if(!mCache.getConfig().waitForLock(60)) return;
        	boolean sameCache = CacheService.compareCacheFiles(path1, path2);
            // Status 2 is held during the switch and reset to 1 in finally. Since run stops on
            // status 2, another update that reads the config meanwhile returns early.
            cfg.setStatus(2);
            try
            {
            	if(!sameCache) cfg.setDataFileName(mNewDataFileName);
            	String datafileName = cfg.getDataFileName();
	            // Kept during cleanup are the current data file, its .bin companion and the
	            // document's slice file. The last argument to removeCacheFiles is true only when
	            // the data file changed.
	            String[] notDeletedFiles = { 
	            		datafileName, 
	            		new StringBuilder().append(datafileName).append(".bin").toString(),
	            		mDocument.getSliceFileName()
	            		};
	            CacheService.removeCacheFiles(CurrentRootPath, notDeletedFiles, sameCache ? false : true);            
	            if (!sameCache)
	            {
                	LogManager.WriteLog(new StringBuilder().append("UpdateDataSetCacheThread(UPDATED = ").append(cfg.Key).append(")").toString(), "ROWCOUNT=" + table.getRecordCount());
                 }
                 else
                 {
                	 LogManager.WriteLog(new StringBuilder().append("UpdateDataSetCacheThread(NOT UPDATED = ").append(cfg.Key).append(")").toString(), "ROWCOUNT=" + table.getRecordCount());
                 }
            }
            catch(Exception ex)
            {
            	LogManager.WriteLog("UpdateDataSetCacheThread(Exception)",ex);
            }
            finally
            {
            	cfg.setStatus(1);
            }
		}
		catch(DataException e)
		{
			LogManager.WriteLog("UpdateDataSetCacheThread(DataException)",e);
		}
		catch(Exception e)
		{
			LogManager.WriteLog("UpdateDataSetCacheThread(Exception)",e);
		}
		finally
		{
			mCache.StopThread("UpdateDataSetThread");
		}
	}
	

}
