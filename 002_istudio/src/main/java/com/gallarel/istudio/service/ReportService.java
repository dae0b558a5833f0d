/*
 * Streams report template or layout lists straight from named queries to the response, with
 * actionKey choosing which. Each list opens a StudioQueryHelper and lets executeSelectWithWriter
 * write rows through the response writer, using a DataSet built on the request. It always
 * disconnects afterwards. Failures become a -99 ResultBean printed as JSON, either through the
 * writer already in use or directly on the response.
 */
package com.gallarel.istudio.service;

import com.gallarel.Data.DataSet;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.sql.StudioQueryHelper;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;
import com.gallarel.portal.comm.util.gson.JsonUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * 클래스명 : ReportService
 * 설명   : 리포트 템플릿/레이아웃 목록 조회 결과 출력
 * </pre>
 */
public class ReportService implements ServiceObject
{

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		res.setContentType("text/html");
		res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
		
		PrintWriter writer = null;
		StudioLogger loger = new StudioLogger();	
		ResultBean retMap = null;
		
		String actionKey	= req.getParameter("actionKey");
		
		try
		{			
			if(StringUtil.isNull(actionKey)) {
				throw new Exception("actionKey is null");
			}
			if ("selectTemplateList".equals(actionKey)) {
				String moduleCodes = req.getParameter("moduleCodes");
				DataSet dataSet = new DataSet(req, res);
				writer = res.getWriter();
				// moduleCodes is split on commas and bound as one array parameter, so "A,B"
				// becomes [A, B]; a missing moduleCodes fails here after the writer exists, so the
				// -99 JSON goes through it.
				String[] modecode_arr = moduleCodes.split(",");
				DataBean param = new DataBean();
				param.add(modecode_arr);

				StudioQueryHelper queryHelper = new StudioQueryHelper();
				try {					
					queryHelper.connect();
					queryHelper.executeSelectWithWriter("/prod/report/selectTemplateList", param, writer, dataSet);
				} catch(Exception ex) {					
					throw ex;
				} finally {
					queryHelper.disConnect();
				}	
			}
			else if ("selectLayoutList".equals(actionKey)) {
				DataSet dataSet = new DataSet(req, res);
				writer = res.getWriter();
				
				StudioQueryHelper queryHelper = new StudioQueryHelper();
				try {					
					queryHelper.connect();
					queryHelper.executeSelectWithWriter("/prod/report/selectLayoutList", null, writer, dataSet);
				} catch(Exception ex) {					
					throw ex;
				} finally {
					queryHelper.disConnect();
				}	
			}
			
		}
		catch(Exception e){
			loger.error(this.getClass(), e);
			
			retMap = new ResultBean();
			retMap.putRetCode(-99L);
			retMap.putRetMsg(e.toString());
		}finally{
			try
			{
				// An unknown actionKey leaves both writer and retMap null, so nothing is written.
				// Once the writer is taken, error JSON goes through it and follows any rows
				// already streamed.
				if (writer == null) {
					if (retMap != null) {
						ResponseUtil.printJsonByMap(res, retMap);
					}					
				} else {
					if (retMap != null) {
						String rtnJsonStr = JsonUtil.parseToStringByResultBean(retMap);
						writer.print(rtnJsonStr);
					}
					writer.flush();
					writer.close();
				}
			}catch(Exception e){
				// 응답 출력 중 오류는 무시한다.
			}
		}
	}
	
}
