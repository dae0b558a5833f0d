/*
 * Thread that asks StudioJobManager to cancel the job identified by the ukey, logging under that
 * key before and after the request. Starting it with start() runs the cancellation off the
 * caller's thread; calling run directly blocks the caller instead.
 */
package com.gallarel.istudio.comm.sql;

import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;

import javax.servlet.http.HttpSession;

/**
 * Data Query cancel class.
 * 
 * iStudio releases the query running on the server module.
 */
public class DataSetCancleHelper extends Thread {
    
    /** ukey request */
    String uKey = "";
    
    /** Instance of runtime sessions. */
    HttpSession session = null;
    
    /**
     * When creating a class ukey running.
     * 
     * @param ukey Separating executed jobs value.
     */
    public DataSetCancleHelper(String ukey) {
        // Leaves session null, and that null is passed on to StudioJobManager.cancel.
        this.uKey = ukey;
    }
    
    /**
     * When creating a class ukey and session instances receive.
     * 
     * @param session Instance of the session that made the request.
     * @param ukey Separating executed jobs value.
     */
    public DataSetCancleHelper(HttpSession session, String ukey) {
        this.uKey = ukey;
        this.session = session;
    }

    /**
     * Cancels the running job identified by the ukey.
     */
    public void run() {
        StudioLogger loger = new StudioLogger();
        loger.info(uKey, "DataSetCancleHelper.run() - cancel start");
        // Performs interruption processing.
        StudioJobManager.cancel(session, uKey);
        
        // Logged only after cancel returns; if cancel throws, the end line is not written.
        loger.info(uKey, "DataSetCancleHelper.run() - cancel end");
    }
}
