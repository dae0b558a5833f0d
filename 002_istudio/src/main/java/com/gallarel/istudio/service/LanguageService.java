/*
 * Writes the popup language list for actionKey "search" straight to the response writer as
 * text/html. A ResultBean is built only when an exception occurs, and only then does the finally
 * block print it as JSON with code -99. Any other actionKey produces an empty response.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.job.view.SelectLanguageList;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <PRE>
 * 
 *    1. 설명 : Language Service Object
 *    
 *       예 )	 클라이언트단의 요청 기능을 위한 언어팩을 출력한다.
 * </PRE>
 */
public class LanguageService implements ServiceObject
{
	/* (non-Javadoc)
	 * @see com.gallarel.portal.comm.ServiceObject#execute(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		StudioLogger loger		= new StudioLogger();
		// Stays null on success, which tells the finally block that the list was already written.
		ResultBean resultBean	= null;
		try
		{
			String actionKey	= req.getParameter("actionKey");
			
			res.setContentType("text/html");
			// The encoding must be set before getWriter, or the writer won't use it.
			res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
			
			PrintWriter writer= res.getWriter();
								
			// Language List
			if (actionKey.equals("search"))
			{
				new SelectLanguageList().searchPopupLanguageList(req, writer);
			}
			
		}
		catch (Exception e)
		{
			loger.error(getClass(), e);
			resultBean = new ResultBean();
			resultBean.putRetCode(-99L);
			resultBean.putRetMsg(e.getMessage());
		}
		finally
		{
			try
			{
				if (resultBean != null)
				{
					ResponseUtil.printJsonByMap(res, resultBean);
				}
			}
			catch (Exception e)
			{
				loger.error(getClass(), e);
			}
		}
	}
}
