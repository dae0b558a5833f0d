/*
 * Holds static helpers for license checks, for writing error XML or ResultBean JSON to a servlet
 * response, for reading the layout list, and for storing studio options. Each license check picks
 * the viewer or designer license value from XMatrix by mode and asks LoginService to judge it
 * against today's date. checkLicense and checkLicensePeriod turn every failure into false or a
 * return code instead of throwing. Each print helper sets the content type and charset on the
 * response, then delegates to its PrintWriter overload. That overload flushes and closes the
 * writer, so a response can go through these helpers only once.
 */
package com.gallarel.istudio.comm.util;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.StudioQueryHelper;
import com.gallarel.portal.comm.LoginService;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.CommUtil;
import com.gallarel.portal.comm.util.gson.JsonUtil;
import com.gallarel.portal.option.OptionService;

import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class StudioUtil {
	

	/**
	 * 라이선스 체크
	 * @param mode     // 작동 모드 (VIEW_MODE, DESIGN_MODE)
	 * @return         // 인증상태
	 */
	public static boolean checkLicense( String mode ) {
		
		StudioLogger log = new StudioLogger();
		
		try {
			
			// A null mode throws NullPointerException here; the catch below logs it and false is
			// returned.
			if( mode.equals(StudioEnum.VIEW_MODE) ) {
				return checkViewerLicense();
			} else if( mode.equals(StudioEnum.DESIGN_MODE) ) {
				return checkDesignerLicense();
			} else {
				// Any mode other than VIEW_MODE or DESIGN_MODE counts as unlicensed.
				return false;
			}
			
		} catch(Exception ex) {
	  		log.error("StudioUtil.checkLicense()" + ex.getMessage());
		}
		
		return false;
	}

	/**
	 * Viewer 라이선스 체크
	 * @return         // 인증상태
	 * @throws iStudioException 
	 */
	public static boolean checkViewerLicense() throws iStudioException 
	{	
		try {
			// Today is taken at day precision, and a ParseException from CommUtil.getToday becomes
			// iStudioException ERR_0412.
			Date today = CommUtil.getToday("yyyyMMdd");
			
			if (LoginService.checkLicenseAuth(XMatrix.getLIC_SV(), today))
				return true;
			else
				return false;
		} catch(ParseException e) {
			throw new iStudioException(ErrorCode.ERR_0412, StudioUtil.class, e);
		}
	}

	/**
	 * Designer 라이선스 체크
	 * @return          // 인증상태
	 * @throws iStudioException 
	 */
	public static boolean checkDesignerLicense() throws iStudioException 
	{
		try {
			// Same check as checkViewerLicense, but with the designer license value, and a
			// ParseException becomes ERR_0413.
			Date today = CommUtil.getToday("yyyyMMdd");
			
			if (LoginService.checkLicenseAuth(XMatrix.getLIC_SD(), today))
				return true;
			else
				return false;
		} catch(ParseException e) {
			throw new iStudioException(ErrorCode.ERR_0413, StudioUtil.class, e);
		}
	}
	
	/**
	 * 라이선스 체크
	 * @param session  // 세션 객체
	 * @param mode     // 작동 모드 (VIEW_MODE, DESIGN_MODE)
	 * @return         // 인증상태
	 */
	public static ResultBean checkAuth_bak( HttpSession session, String mode )
	{
		StudioLogger log = new StudioLogger();
		ResultBean resultBean = new ResultBean();
		boolean ret = false;
		
		try 
		{
			// For an unknown mode, ret stays false and "auth" is stored as false.
			if (mode.equals(StudioEnum.VIEW_MODE)) {
				ret = checkViewerLicense();
			} 
			else if (mode.equals(StudioEnum.DESIGN_MODE)) { 
				ret = checkDesignerLicense();
			} 
			
			resultBean.put("auth", ret);
		} 
		catch (Exception ex) {
	  		log.error("StudioUtil.checkLicense()" + ex.getMessage());
	  		// On an exception, the bean is returned without an "auth" entry.
	  		return resultBean;
		}
		
		if (ret)
			return resultBean;
		else {
			// A failed check gets an empty return message; a passed check leaves the bean as it
			// is.
			resultBean.putRetMsg("");
			return resultBean;
		}
			
	}
	
	/**
	 * 라이선스 패리오드 체크
	 * @param mode     // 작동 모드 (VIEW_MODE, DESIGN_MODE)
	 * @return         retbean [retcode - 패리오드 만료여부, period - 남은 패리오드]
	 */
	public static ResultBean checkLicensePeriod( String mode ) {
		
		StudioLogger log = new StudioLogger();
		ResultBean retBean = new ResultBean();
		
		try 
		{
			Date today = CommUtil.getToday("yyyyMMdd");
			
			// period stays -1 for an unknown mode, which then gives return code -1 just as a -1
			// from getLicensePeriod does.
			long period = -1;
			
			if ( mode.equals(StudioEnum.VIEW_MODE) )
				period = LoginService.getLicensePeriod(XMatrix.getLIC_SV(), today);
			else if( mode.equals(StudioEnum.DESIGN_MODE) )
				period = LoginService.getLicensePeriod(XMatrix.getLIC_SD(), today);
			
			if (period == -1L)
				retBean.putRetCode(-1L);						
			else if (period <= 15) {
				retBean.putRetCode(1L);
				retBean.put("period", Long.toString(period));
			}
			else 
				retBean.putRetCode(0L);
			
		} catch ( Exception ex ) {
	  		log.error("StudioUtil.checkLicensePeriod()" + ex.getMessage());
	  		retBean.putRetCode(-99L);  // -99 internal error
		}
		
		return retBean;
		
	}

	public static void printStringFormatXml(HttpServletResponse res, String errcode, String errMsg) throws Exception {

		// The charset is set before getWriter is called, because the servlet API ignores
		// setCharacterEncoding after the writer has been obtained.
		res.setContentType("text/html");
		res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
		
		PrintWriter writer = res.getWriter();
		printStringFormatXml(writer, errcode, errMsg);
	}
	
	public static void printStringFormatXml(PrintWriter writer, String errcode, String errMsg) throws Exception {
		
		String str = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
		// errcode and errMsg are concatenated into the XML as they stand.
		str += "<ERROR><retCode>"+errcode+"</retCode><retMsg>"+errMsg+"</retMsg></ERROR>";
		
		writer.print(str);
		writer.flush();
		writer.close();		
	}
	
	public static void printStringFormatJson(HttpServletResponse res, ResultBean bean) throws Exception {
		
		res.setContentType("text/html");
		res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
		
		PrintWriter writer = res.getWriter();
		printStringFormatJson(writer, bean);
	}
	
	public static void printStringFormatJson(PrintWriter writer, ResultBean bean) throws Exception 
	{
		String str = JsonUtil.parseToStringByResultBean(bean);
		
		writer.print(str);
		writer.flush();
		writer.close();
		// This only clears the local parameter; the caller's reference is unchanged.
		bean = null;
	}
	
	public static boolean isJsonFormat(String document) {

		// Only the first and last characters are checked: "{}" gives true, while " {}" and "[1]"
		// give false.
		if (document.startsWith("{") && document.endsWith("}"))
			return true;

		return false;
	}
	
	/**
	 * 레이아웃 코드목록을 반환
	 * @return 
	 */
	public static String getLayoutList()
	{
		String layoutList ="";
		
		// DB로 부터 레이아웃 목록을 받아옴
		StudioQueryHelper queryHelper = new StudioQueryHelper();
		StudioLogger cloger = new StudioLogger();
		ResultBean retMap = new ResultBean();
		
		try
		{
			queryHelper.connect();
			
			// null is passed because selectLayoutList takes no parameters.
			List<Map> list = queryHelper.executeSelect("/prod/report/selectLayoutList", null);
			
			retMap.putRetList(list);
			
			String str = JsonUtil.parseToStringByResultBean(retMap);
			layoutList = str;
		}
		catch (Exception e)
		{
			// On any failure layoutList stays "", so callers get an empty string rather than an
			// exception.
			cloger.error("StudioUtil.getLayoutList - selectLayoutList", e);
		}
		finally
		{			
			// The disconnect runs even after a failed query, and its own failure is only logged.
			try { queryHelper.disConnect(); }
			catch (iStudioException e) {
				cloger.error("StudioUtil.getLayoutList - disConnect", e);
			}
		}
		
		return layoutList;
	}
	
	public static int setStudioOptionInfo(String key, String val, String userCode) {
		// Two empty strings and the fixed value "STUDIO" fill the middle arguments of
		// OptionService.setOptionInfo, and its int result is returned unchanged.
		return OptionService.setOptionInfo(key, val, "", "", "STUDIO", userCode);
	}
}
