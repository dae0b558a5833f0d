/*
 * Passes any admin request straight to the OLAP daemon through OlapAdmConnector and writes the
 * daemon's JSON text to the response, without inspecting it or checking actionKey. Only on an
 * exception is a ResultBean built, carrying retCode -99 and the exception text, and the finally
 * block writes it.
 */
package com.gallarel.istudio.service.olapadm;

import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.RequestBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.RequestUtil;
import com.gallarel.portal.comm.util.ResponseUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestAdmService implements ServiceObject
{
	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		ResultBean resultBean = null;
		StudioLogger loger = new StudioLogger();
		try
		{
			RequestBean reqBean = RequestUtil.getRequestMap(req);
			OlapAdmConnector conn = new OlapAdmConnector();
			String jsonStr = conn.execute(reqBean);
			// resultBean is still null after this, so the finally block adds nothing to a
			// successful reply.
			ResponseUtil.printJsonByString(res, jsonStr);
		} catch (Exception e)
		{
			loger.error(this.getClass(), e);
			if (resultBean == null)
				resultBean = new ResultBean();
			resultBean.putRetCode(-99L);
			resultBean.putRetMsg(e.toString());
		} finally
		{
			try
			{
				if (resultBean != null)
					ResponseUtil.printJsonByMap(res, resultBean);
			} catch (Exception e)
			{
				loger.error(this.getClass(), e);
			}
		}
	}
}
