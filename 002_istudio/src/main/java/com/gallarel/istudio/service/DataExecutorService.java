/*
 * Runs an "exec" request by parsing the report XML from the inputxml parameter into a
 * ReportXmlBean whose data sources are coded with ukey, attaching their SQL through ParserUtil,
 * and letting DataSetQueryHelper write the query results straight to the response writer. The ukey
 * is bound in StudioJobManager only while parsing and querying, and the finally block always
 * unbinds it and clears the DataSet tables. Any failure is turned into a ResultBean, which is
 * written as JSON by the outer finally block, either through the writer or through ResponseUtil
 * when no writer was obtained.
 */
package com.gallarel.istudio.service;

import com.gallarel.Data.DataSet;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.ReportXmlParser;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.DataSetQueryHelper;
import com.gallarel.istudio.comm.util.ParserUtil;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;
import com.gallarel.portal.comm.util.gson.JsonUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * Dataset, Execute query
 * 
 * uqkey 값을 넘기면 해당작업을 이용해서 쿼리 수행한다
 *
 */
public class DataExecutorService implements ServiceObject
{
	private StudioLogger cloger = new StudioLogger();

	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		res.setContentType("text/html");
		res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
		HttpSession session = null;
		PrintWriter writer = null;
		ResultBean retMap = null;
		try
		{
			session = req.getSession();
			writer = res.getWriter();
			DataSet dataSet = new DataSet(req, res);

			String action = req.getParameter("action");
			String ukey = req.getParameter("ukey");
			String inputxml = req.getParameter("inputxml");
			String sqlExecuteType = req.getParameter("sqlExecuteType");

			/** validate check */
			if (StringUtil.isNull(action)) { throw new iStudioException("action is invalid. Please check parameter"); }
			// The content is checked only for null or zero length and is not trimmed, so content
			// made only of spaces gets past this check and reaches the parser.
			if (inputxml == null || inputxml.length() <= 0) { throw new iStudioException("Report content is null"); }

			if ("exec".equals(action))
			{
				try
				{
					// The ukey itself is never checked, so whatever value arrives, including null,
					// goes to both bound and unbound.
					StudioJobManager.bound(ukey);
					ReportXmlParser xmlparser = new ReportXmlParser(inputxml);
					ReportXmlBean reportBean = xmlparser.parsing(true, sqlExecuteType);
					reportBean.getDataSources().setCode(ukey); /** ukey를 dataSource코드로 set. */
					ParserUtil.setDataSetSQL(session, reportBean.getDataSources(), ukey); /** set sql */

					cloger.info("[ukey:" + ukey + "] DataExecutorService.execute() - executeQuery");
					// On success retMap stays null, so the outer finally block only flushes and
					// closes the writer and adds nothing after the streamed result.
					new DataSetQueryHelper(dataSet, session, reportBean).executeQuery(writer, ukey);
				}
				finally
				{
					StudioJobManager.unbound(ukey);
					dataSet.ClearTables();
					dataSet = null;
				}

			}
			else
			{
				throw new iStudioException("action code is invalid. Please check parameter");
			}
		}
		catch (ServerConnectException e)
		{
			cloger.error("DataExecutorService.execute() : " + e.toString());
			retMap = new ResultBean();
			retMap.putRetCode(e.getCode());
			retMap.putRetMsg(e.getMessage());
		}
		catch (Exception e)
		{
			cloger.error("DataExecutorService.execute() : " + e.toString());
			retMap = new ResultBean();
			retMap.putRetMsg(e.getMessage());
		}
		finally
		{
			try
			{
				// The writer is null only when getSession or getWriter threw, and in that case
				// ResponseUtil writes the error JSON to the response on its own.
				if (writer == null)
				{
					if (retMap != null)
					{
						ResponseUtil.printJsonByMap(res, retMap);
					}
				}
				else
				{
					if (retMap != null)
					{
						String rtnJsonStr = JsonUtil.parseToStringByResultBean(retMap);
						writer.print(rtnJsonStr);
					}
					writer.flush();
					writer.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
