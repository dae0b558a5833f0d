/*
 * Background thread that writes a query document's result rows into a zipped slice file for the
 * cache. The constructor registers the thread with the cache service, and run unregisters it in
 * its finally block even when writing fails. Nothing is written when the command was canceled, the
 * document has an error, or its table has no rows.
 */
package com.gallarel.olap.cache;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.exception.FieldNotFoundException;
import com.gallarel.olap.model.JsonFileWriter;
import com.gallarel.olap.model.OlapDocument;

import java.io.File;

public class CubeWriteThread extends Thread
{
	private OlapDocument Document;
	private CacheService mCache;
	
	public CubeWriteThread(OlapDocument doc, CacheService cache)
	{
		Document = doc;
		mCache = cache;
		mCache.StartThread("CubeWriteThread");
	}
	
	@Override
	public void run()
	{
		try
		{
			if(CacheConfigManager.IsCanceled(Document.COMMAND_UNIQUE_KEY)) return;
			if(Document.HasError()) return;
			Document.IsExpiredServiceTime();
			if(Document.DataTable != null && Document.DataTable.getRecordCount() >= 1)
			{
			}
			else return;
			String slicefile = mCache.getSliceFilePath(false);
			LogManager.WriteLog("CubeWriteThread.run(START)",slicefile);
			// The document is first written to a side file with a TEMP suffix. That file is then
			// zipped next to the slice path, using the slice file's name as the entry, and deleted
			// afterwards.
			String temp = slicefile + "TEMP";
			JsonFileWriter writer = new JsonFileWriter(temp);
			Document.WriteToResponse(writer);
			writer.Close(); writer = null;
			File source = new File(temp);
			File dest = new File(slicefile);
			if(dest.exists()) dest.delete();
			FileSystemHelper.ZipFile(temp, slicefile + ".zip", dest.getName());
			if(source.exists()) source.delete();
			source = null; dest = null;
			LogManager.WriteLog("CubeWriteThread.run(END SLICE FILE WRITE)","file=" + slicefile);
		}
		catch (FieldNotFoundException e)
		{
			LogManager.WriteLog("CubeWriteThread.run(FieldNotFoundException)", e);
		}
		catch (Exception e)
		{
			LogManager.WriteLog("CubeWriteThread.run(Exception)", e);
		}
		finally
		{
			mCache.StopThread("CubeWriteThread");
		}
	}

}
