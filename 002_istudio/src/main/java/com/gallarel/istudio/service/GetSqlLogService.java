package com.gallarel.istudio.service;

import com.gallarel.istudio.comm.SqlLogger;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <PRE>
 * 
 *    1. 설명 : 작성한 Report의 SQL 정보를 담은 로그파일을 웹으로 변환해주는 서비스 객체
 *     
 *       예 ) 	Report 작성 중 Save, Execute시 SQL을 완성한 쿼리 정보를 담은 로그파일을
 *       생성하고 해당 로그파일의 주소와 로그파일명을 통해 내용을 읽어와 디버깅시 활용한다.
 *       
 * </PRE>
 */
public class GetSqlLogService implements ServiceObject 
{
	/**
	 * Reads the SQL log for the given ukey and userCode. A result map is always printed, even when
	 * the read fails.
	 */
	public void execute(HttpServletRequest req, HttpServletResponse res) 
	{
		//초기화
		StudioLogger loger		= new StudioLogger();
		ResultBean resultBean	= new ResultBean();
		
		try
		{
			String ukey			= req.getParameter("ukey");
			String usercode		= req.getParameter("userCode");
			
			SqlLogger sqlloger	= new SqlLogger(ukey, usercode, true);
			String logstr		= sqlloger.getSqlLog();
			
			resultBean.put("logstr", logstr);
			resultBean.putRetCode(StudioEnum.SUCCESS);
		}
		catch(Exception e)
		{
			loger.error(getClass(), e);
			// Failures are returned as code -99 with the exception message. The finally block
			// still prints the response.
			resultBean.putRetCode(-99L);
			resultBean.putRetMsg(e.getMessage());
		}
		finally
		{
			try
			{
				ResponseUtil.printStringByMap(res, resultBean);
			}
			catch (Exception e)
			{
				loger.error(getClass(), e);
			}
		}
	}
}
