/*
 * Runs or cancels a data-set query named by a uKey and writes the outcome as text to the HTTP
 * response. The "exec" action parses the request's report XML and streams query results through
 * DataSetQueryHelper while the key is bound in StudioJobManager. The "cancel" action replies with
 * success at once and starts DataSetCancleHelper on its own thread. Any failure is appended after
 * a newline, prefixed by ERROR_DELIMETER. A session with no user is filled from request parameters
 * and invalidated at the end.
 */
package com.gallarel.istudio.service;

import com.gallarel.Data.DataSet;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.ReportXmlParser;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ServiceCancelException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.DataSetCancleHelper;
import com.gallarel.istudio.comm.sql.DataSetQueryHelper;
import com.gallarel.portal.comm.ServiceObject;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DataSetOlapService implements ServiceObject
{
	private StudioLogger	cloger					= new StudioLogger();

	/** olap errorcode delimeter */
	private static final String ERROR_DELIMETER = "<@e@>";

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		res.setContentType("text/html");
		res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
		PrintWriter writer = null;
		HttpSession session = null;
		String action = null;
		String uKey = null;
		String inputxml = null;
		String sessionId = null;
		String userCode = null;
		String ipAddr = null;
		String debugMode = null;
		// Set only when this request filled the session's user attributes; the finally block then
		// invalidates the session.
		boolean seeded = false;

		action = req.getParameter("action");
		uKey = req.getParameter("uKey");
		inputxml = req.getParameter("inputxml");
		sessionId = req.getParameter("sessionId");
		userCode = req.getParameter("userCode");
		ipAddr = req.getParameter("ipAddr");
		debugMode = req.getParameter("debugMode");
		// A missing debugMode counts as off; only the exact string "true" turns debug mode on.
		if (debugMode == null)
			debugMode = "false";

		cloger.debug(uKey, "DataSetOlapService.execute() - start action : " + action);
		try
		{
			writer = res.getWriter();
			session = req.getSession();
			
			DataSet dataSet = new DataSet(req, res);

			// A missing or empty action defaults to running the query.
			if (action == null || action.length() <= 0)
			{
				action = "exec";
			}

			// Both actions need uKey, since it names the job to bind or cancel.
			if (uKey == null || uKey.length() <= 0) { throw new iStudioException(ErrorCode.ERR_0126, this.getClass(), "uKey is null"); }

			// The engine's call brings the user in the request, for this call only; a signed-in
			// session keeps its own.
			if (session.getAttribute("USER_CODE") == null)
			{
				seeded = true;
				session.setAttribute("SESSION_ID", sessionId);
				session.setAttribute("USER_CODE", userCode);
				session.setAttribute("IP_ADDR", ipAddr);
			}
			session.setAttribute(StudioEnum.SESSION_ATTRKEY_DEBUGMODE, debugMode.equals("true"));

			if ("exec".equals(action))
			{
				if (inputxml == null || inputxml.length() <= 0) { throw new iStudioException(ErrorCode.ERR_0111, this.getClass(), "inputxml is null"); }

				try
				{
					cloger.debug("DataSetOlapService.exec() xml : " + inputxml);

					inputxml = inputxml.trim();

					// Binding before the query runs lets a cancel request with the same uKey reach
					// this job; the finally block unbinds even when parsing or the query throws.
					StudioJobManager.bound(uKey);

					ReportXmlBean reportBean = new ReportXmlParser(inputxml).parsing(true);

					new DataSetQueryHelper(dataSet, req.getSession(), reportBean).executeQueryDelimeter(writer, uKey);
				}
				finally
				{
					StudioJobManager.unbound(uKey);
				}
			}
			else if ("cancel".equals(action))
			{
				cloger.info(uKey, "DataSetOlapService.cancel() === start");
				// Success is written before the cancel starts, and the helper runs on a new
				// thread, so the reply does not wait for the cancel to finish.
				writer.print(StudioEnum.STATUS_SUCCESS);

				DataSetCancleHelper cancelHelper = new DataSetCancleHelper(uKey);
				Thread thread = new Thread(cancelHelper);
				thread.start();

				cloger.info(uKey, "DataSetOlapService.cancel() === end");
			}
		}
		catch (ServiceCancelException e)
		{
			cloger.error(uKey, this.getClass(), e);

			if (writer != null)
			{
				writer.println();
				writer.print(ERROR_DELIMETER + e.getMessage());
			}
		}
		catch (Exception e)
		{
			cloger.error(uKey, this.getClass(), e);
			if (writer != null)
			{
				// The newline keeps the error apart from any partial query output already written.
				writer.println();
				writer.print(ERROR_DELIMETER + e.getMessage());
			}
		}
		finally
		{
			if (writer != null)
			{
				writer.flush();
				writer.close();
			}
			// Drops the session filled from request parameters so those values last for this call
			// only.
			if (seeded)
				session.invalidate();
		}
	}
}
