/*
 * Forwards each cache request to the OLAP daemon admin endpoint through OlapAdmConnector, then
 * shapes the reply according to actionKey. For cache.refresh, the daemon's JSON array becomes a
 * list of string maps. The distinct ReportCode values are looked up in the report table, and each
 * row with Depth "1" gains a ReportName. For cache.delete, the reply is only retCode "0". Any
 * exception becomes a retCode -99 reply carrying the exception text, and the finally block writes
 * whatever result was built.
 */
package com.gallarel.istudio.service.olapadm;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.bean.RequestBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.sql.QueryHelper;
import com.gallarel.portal.comm.util.RequestUtil;
import com.gallarel.portal.comm.util.ResponseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CacheService implements ServiceObject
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
			// The daemon is called before actionKey is checked, so even an unrecognised key
			// reaches it; such a key leaves resultBean null, and nothing is written.
			String jsonStr = conn.execute(reqBean);

			String actionKey = (String) reqBean.get("actionKey");

			if ("cache.refresh".equals(actionKey))
			{
				// A set, so that a report code repeated across rows, for example two rows that are
				// both R1, is passed to the query only once.
				Set<String> reportCodes = new HashSet<String>();
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				JsonParser jsonParser = new JsonParser();
				JsonElement je = jsonParser.parse(jsonStr);
				for (JsonElement e : je.getAsJsonArray())
				{
					Map<String, String> info = new HashMap<String, String>();
					// The map is added before the element type is checked, so a non-object element
					// still yields an empty row, and rows stay aligned with the array positions.
					list.add(info);
					if (e.isJsonObject())
					{
						for (Map.Entry<String, JsonElement> e2 : e.getAsJsonObject().entrySet())
						{
							String val = e2.getValue().getAsString();
							info.put(e2.getKey(), val);
							if ("ReportCode".equals(e2.getKey()))
							{
								reportCodes.add(val);
							}
						}
					}

				}

				String[] report_arr = reportCodes.toArray(new String[reportCodes.size()]);
				DataBean param = new DataBean();
				param.add(report_arr);

				QueryHelper helper = new QueryHelper();
				@SuppressWarnings("rawtypes")
				List<Map> infos = helper.executeSelect("/prod/report/selectReportInfos", param);

				if (infos != null)
				{
					for (int i = 0; i < list.size(); i++)
					{
						@SuppressWarnings("rawtypes")
						Map cacheInfo = list.get(i);
						String depth = (String) cacheInfo.get("Depth");
						// Rows whose Depth is not "1" get no ReportName. A matched row takes the
						// name from the last query row with the same code, and an unmatched row
						// gets an empty string.
						if ("1".equals(depth))
						{
							String reportCode = (String) cacheInfo.get("ReportCode");
							String reportName = "";
							for (int j = 0; j < infos.size(); j++)
							{
								@SuppressWarnings("rawtypes")
								Map reportInfo = infos.get(j);
								String compareCode = (String) reportInfo.get("REPORT_CODE");
								if (compareCode.equals(reportCode))
								{
									reportName = (String) reportInfo.get("REPORT_NAME");
								}
							}
							cacheInfo.put("ReportName", reportName);
						}
					}
				}

				resultBean = new ResultBean();
				resultBean.put("rows", list);
			} else if ("cache.delete".equals(actionKey))
			{
				resultBean = new ResultBean();
				resultBean.put("retCode", "0");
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
