/*
 * Answers a cancel request for the given ukey immediately, then starts DataSetCancleHelper on a
 * new thread with the session and ukey to do the actual cancel work.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.sql.DataSetCancleHelper;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CancelService implements ServiceObject {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res) {
		
		StudioLogger loger = new StudioLogger();
		ResultBean retMap = new ResultBean();
		
		try {
			String ukey = req.getParameter("ukey");
			if( StringUtil.isNull(ukey) ) {
				throw new Exception("ukey is null");
			}
			
			loger.debug("[ukey:"+ukey+"] CancelService");
			
			HttpSession session = req.getSession();
			if( session == null ) {
				throw new Exception("session is null");
			}
			
			// The success reply is sent before the cancel starts, so the client never learns the
			// cancel's outcome. A write failure is only logged, and the cancel still runs.
			try {
				retMap.putRetMsg(StudioEnum.STATUS_SUCCESS);
				ResponseUtil.printJsonByMap(res, retMap);
			} catch (Exception e) {
				loger.error(this.getClass(), e);
			}
			
			DataSetCancleHelper s = new DataSetCancleHelper(session, ukey);
			Thread t = new Thread(s);
			// The request thread does not wait for this thread to finish.
			t.start();
		} catch ( Exception e ) {
			// Errors before the reply, such as a missing ukey, are only logged, and no JSON body
			// is written.
			loger.error(this.getClass(), e);
		}
		
	}

}
