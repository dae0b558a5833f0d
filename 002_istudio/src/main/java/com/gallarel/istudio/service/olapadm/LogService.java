/*
 * Forwards a log request to the OLAP daemon admin endpoint. For log.refresh, it echoes the
 * daemon's JSON reply to the console and writes it unchanged to the response; other action keys
 * write nothing. On an exception, a retCode -99 result is built and written in finally.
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

public class LogService implements ServiceObject
{

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		// Stays null on success, so the finally block writes only the error result.
		ResultBean resultBean = null;
		StudioLogger loger = new StudioLogger();
		try
		{
			RequestBean reqBean = RequestUtil.getRequestMap(req);
			OlapAdmConnector conn = new OlapAdmConnector();
			String jsonStr = conn.execute(reqBean);

			String actionKey = (String) reqBean.get("actionKey");

			if ("log.refresh".equals(actionKey))
			{
				System.out.println(jsonStr);
				ResponseUtil.printJsonByString(res, jsonStr);
			}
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
