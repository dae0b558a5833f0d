/*
 * Handles module requests: "actionKey" and "module" must both be present, and only "insert" does
 * work, passing the module and the session's USER_CODE to Safer with action "C". Success sets code
 * 1 and a failure sets -99 with the exception text; any other action key sends the result with no
 * code.
 */
package com.gallarel.istudio.service;

import com.gallarel.core.Safer;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ModuleService implements ServiceObject {

	public void execute( HttpServletRequest req, HttpServletResponse res ) {

		StudioLogger loger     = new StudioLogger(); 
		ResultBean   resultBean    = new ResultBean();
		
		String actionKey = req.getParameter("actionKey");
		String module = req.getParameter("module");		
		
		try {
			if (StringUtil.isNull(actionKey)) { throw new Exception("actionKey is null"); }
			if (StringUtil.isNull(module)) { throw new Exception("module is null"); }
			
			if("insert".equals(actionKey)) {
				// A missing session user aborts the insert with -99 before Safer is called.
				String uid = (String) req.getSession().getAttribute("USER_CODE");
				if (StringUtil.isNull(uid)) { throw new Exception("uid is null"); }
				loger.debug("Safer.execute() - module : " + module);
				Safer safer = new Safer();
				safer.execute("C",module,uid);
				resultBean.putRetCode(1L);
			}
			
		} catch (Exception e) {
			loger.error( this.getClass(), e );
			resultBean.putRetCode(-99L);
			resultBean.putRetMsg(e.toString());
		} finally {
			try {
				ResponseUtil.printJsonByMap( res, resultBean );
			} catch (Exception ex) {loger.error( this.getClass(), ex );}
		}
	}


}
