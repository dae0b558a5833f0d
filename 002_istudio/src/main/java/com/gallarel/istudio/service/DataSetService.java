/*
 * Handles dataset requests by parsing the trimmed report content, as JSON when it is wrapped in
 * braces and as XML otherwise, using sqlExecuteType. It tags the data sources with ukey, then
 * streams results to the writer through DataSetQueryHelper, either executeQuery for "exec" or
 * executeTotalQuery for "totcnt". The ukey stays bound in StudioJobManager across parsing and
 * querying, and the finally block always unbinds it and clears the DataSet tables. Failures become
 * a ResultBean written as JSON. main is a standalone check that compares String.split on the line
 * separator with BufferedReader.readLine on the same text.
 */
package com.gallarel.istudio.service;

import com.gallarel.Data.DataSet;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.ReportJsonParser;
import com.gallarel.istudio.comm.ReportXmlParser;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ExtractErrorCodeException;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.DataSetQueryHelper;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.gson.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DataSetService implements ServiceObject
{
	private StudioLogger	cloger					= new StudioLogger();

	@Override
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
			if (inputxml == null || inputxml.length() <= 0) { throw new iStudioException(ErrorCode.ERR_0111, this.getClass(), "Report content is invalid. Please check parameter"); }
			// The action is checked only after parsing, so an invalid action still binds ukey and
			// parses the whole content before the error is thrown.
			try
			{
				StudioJobManager.bound(ukey);
				// Trimming comes before the brace test, so "  {...}  " is parsed as JSON.
				inputxml = inputxml.trim();
				
				ReportXmlBean reportBean;
				if(inputxml.startsWith("{") && inputxml.endsWith("}"))
				{
					reportBean = new ReportJsonParser(inputxml).parsing(true,sqlExecuteType);
				}
				else
				{
					reportBean = new ReportXmlParser(inputxml).parsing(true,sqlExecuteType);
				}
				// Unlike DataExecutorService, this path never calls ParserUtil.setDataSetSQL.
				reportBean.getDataSources().setCode(ukey);
				
				if ("exec".equals(action))
				{
					cloger.debug(ukey, "DataSetService.execute() - executeQuery");
					new DataSetQueryHelper(dataSet, session, reportBean).executeQuery(writer, ukey);
				}
				else if ("totcnt".equals(action))
				{
					cloger.debug(ukey, "DataSetService.execute() - executeTotalQuery");
					new DataSetQueryHelper(dataSet, session, reportBean).executeTotalQuery(writer, ukey);
				}
				else
				{
					throw new iStudioException(ErrorCode.ERR_0110, this.getClass(), "action code is invalid. Please check parameter");
				}
			}
			finally
			{
				StudioJobManager.unbound(ukey);
				dataSet.ClearTables();
				dataSet = null;
			}
		}
		catch (ExtractErrorCodeException e)
		{
			retMap = new ResultBean();
			// When the exception has an error code, its return code is set to ErrorCode.EXECUTE
			// and copied under "retCode"; when it has none, StudioEnum.FAIL is used.
			if(e.getErrCode()!=null){
				e.setRetCode(ErrorCode.EXECUTE);
				retMap.put("retCode",e.getRetCode());
			}else{
				retMap.putRetCode(StudioEnum.FAIL);				
			}
			// The message comes from the cause's toString when there is a cause, so the client
			// sees the underlying error rather than the wrapper.
			if (e.getCause() != null)
			{
				retMap.putRetMsg(e.getCause().toString());
			}
			else
			{
				retMap.putRetMsg(e.toString());
			}
		}
		catch (ServerConnectException e)
		{
			cloger.error("DataSetService.execute() : " + e.toString());
			retMap = new ResultBean();
			retMap.putRetCode(e.getCode());
			retMap.putRetMsg(e.getMessage());
		}
		catch (Exception e)
		{
			cloger.error("DataSetService.execute() - " + e.toString());
			retMap = new ResultBean();
			retMap.putRetMsg(e.getMessage());
		}
		finally
		{
			try
			{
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
	
	public static void main(String[] args)
	{
		
		String string = " @:VS_USER01 ";
		// The separator comes from the system property, for example "\n" or "\r\n". The sample has
		// no line break, so split returns one element and 1 is printed.
		String[] lines = string.split(System.getProperty("line.separator"));
		
		System.out.println(lines.length);
		for(int i=0;i<lines.length;i++)
		{
			System.out.println(lines[i]);
			System.out.println("----------");
		}
		
		System.out.println("====================");
		
		
		// readLine breaks on "\n", "\r" or "\r\n" on any platform, so here too the single line is
		// printed with its spaces kept.
		StringReader reader = new StringReader(string);
		BufferedReader br = new BufferedReader(reader);
		
		try
		{
			String line;
			while((line = br.readLine() ) != null)
			{
				System.out.println(line);
				System.out.println("----------");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
