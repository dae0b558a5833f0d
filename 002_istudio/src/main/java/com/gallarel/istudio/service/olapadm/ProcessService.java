/*
 * Runs an OLAP daemon control command chosen by the actionKey request parameter: "#101" calls the
 * daemon's /kill path and "#102" its /init path, each returning the reply text under "result". It
 * builds the URL itself instead of going through OlapAdmConnector, and any failure is written as a
 * retCode -99 result.
 */
package com.gallarel.istudio.service.olapadm;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.ServerConnection;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessService implements ServiceObject
{

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		ResultBean resultBean = null;
		StudioLogger loger = new StudioLogger();
		try
		{
			String actionKey = req.getParameter("actionKey");

			String olapUrl = XMatrix.getRepOption("OLAP_DAEMON");
			loger.debug("OLAPAdmService.exec() - actionKey : " + actionKey);
			loger.debug("OLAPAdmService.exec() - OLAP url : " + olapUrl);

			// An unrecognised key falls to the final else, whose throw reuses the catch block to
			// send a -99 reply. A missing actionKey makes this call throw and ends the same way.
			if (actionKey.equals("#101"))
			{
				ServerConnection conn = new ServerConnection();
				String retStr = conn.connection(olapUrl + "/kill");
				resultBean = new ResultBean();
				resultBean.put("result", retStr);
			} else if (actionKey.equals("#102"))
			{
				ServerConnection conn = new ServerConnection();
				String retStr = conn.connection(olapUrl + "/init");
				resultBean = new ResultBean();
				resultBean.put("result", retStr);
			} else
				throw new Exception("check value - actionKey");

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
