/*
 * Keeps a process-wide list of canceled request keys, each stored with the time it was canceled,
 * so running work can ask IsCanceled and stop. Every method is synchronized on the class, and the
 * public ones create the list on first use, so callers need no setup call. CancelRequest also
 * prunes old entries before adding the new key.
 */
package com.gallarel.olap.cache;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.service.ServiceVariables;

import java.util.Date;

public class CacheConfigManager {

	private static KeyValueCollection mCancelRequestList;
	
	public static synchronized void CreateInstance(){
		if(mCancelRequestList==null){
			mCancelRequestList=new KeyValueCollection();
		}
	}
	
	public static synchronized void RemoveCancel(String requestKey){
		CreateInstance();
		mCancelRequestList.RemoveKey(requestKey);
	}
	
	public static synchronized boolean IsCanceled(String requestKey){
		CreateInstance();
		return mCancelRequestList.ContainsKey(requestKey);
	}
	
	public static synchronized void CancelRequest(String requestKey){
		CreateInstance();
		LogManager.WriteLog("CacheConfigManager.CancelRequest()",requestKey);
		// Past 10000 entries the whole list is dropped instead of pruned.
		if(mCancelRequestList.Count()>10000){
			mCancelRequestList.Clear();
		}else{			
			try{
				// Interval in seconds is three service timeouts; with SERVICE_TIME_OUT_MIN 10 it
				// is 1800 s, so cancellations older than 30 minutes are removed.
				long interval=ServiceVariables.SERVICE_TIME_OUT_MIN * 60 * 3;
				// Walking backwards keeps the indices of unvisited entries valid after RemoveAt;
				// an entry whose date cannot be parsed is removed too.
				for(int i=mCancelRequestList.Count()-1;i>=0;i--){
					try{
						String date = mCancelRequestList.get(i).Value;
						Date cancelDate=Utility.ConvertToDate(date, "yyyy-MM-dd HH:mm:ss");
						
						long diff = new Date().getTime() - cancelDate.getTime();
						long diffSeconds = diff / 1000;
						
						if(diffSeconds>interval){
							mCancelRequestList.RemoveAt(i);
						}
					}catch(Exception ex){
						mCancelRequestList.RemoveAt(i);
					}
				}
			}catch(Exception ex){
				LogManager.WriteLog("CacheConfigManager.CancelRequest()",ex);
			}
		}
		
		mCancelRequestList.Add(requestKey, Utility.getFormatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
	}
}
