/*
 * Sends every request parameter as a URL-encoded form string to the /adm path of the address held
 * in the OLAP_DAEMON option, and returns the server's reply text.
 */
package com.gallarel.istudio.service.olapadm;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.ServerConnection;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.portal.comm.bean.RequestBean;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

public class OlapAdmConnector
{

	public String execute(RequestBean reqBean) throws IOException
	{
		StudioLogger loger = new StudioLogger();
		String jsonStr = "";
		try
		{
			// 받아온 리퀘스트맵을 이용해서 아래와 같이 파라미터 문자열을 생성
			String olapUrl = XMatrix.getRepOption("OLAP_DAEMON");
			loger.debug("OLAPAdmService.exec() - OLAP url : " + olapUrl);

			String data = "";

			Set<String> keys = reqBean.keySet();
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext())
			{
				String key = itr.next();
				String val = "";
				try
				{
					// A value that is not a String fails this cast, and the empty catch drops the
					// pair.
					val = (String) reqBean.get(key);
					// Pairs are joined with & in keySet order; for example,
					// actionKey=cache.refresh and name=a b give actionKey=cache.refresh&name=a+b.
					if (data.length() > 0)
					{
						data += "&";
					}
					data += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8");
				} catch (Exception ex)
				{
				}
			}

			ServerConnection conn = new ServerConnection();
			jsonStr = conn.connection(olapUrl + "/adm", data);
		} finally
		{
		}
		return jsonStr;
	}
}
