package com.gallarel.istudio.job.dashboard;

import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.exception.XmlParsingException;
import com.gallarel.portal.comm.sql.QueryHelper;
import com.gallarel.portal.comm.util.CommUtil;
import com.gallarel.portal.comm.util.StringUtil;
import com.gallarel.portal.comm.xml.XmlParser;

import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * iStudio DashBoard info 저장
 * 
 */
public class SaveUserDashboard
{
	/**
	 * process request
	 *
	 * @param	string	암호화된 user id
	 * @param	string	대시보드 저장 XML
	 * @return	ResultBean	처리 실행 결과
	 * @throws	Exception
	 */
	public ResultBean saveas(String encUserId, String inputxml) throws Exception
	{
	    // The XML is split first because the condition table stores it across five text columns
	    // rather than in one value.
	    StudioLogger loger = new StudioLogger();
		ResultBean retMap = new ResultBean();
		
		try
		{
			String userCode = CommUtil.getDecrypt(encUserId);

			// Pieces are bounded by 4000 bytes of UTF-8. For example, a 9000-byte XML yields three
			// pieces of 4000, 4000 and 1000 bytes. Five pieces are bound below, so more are refused.
			String [] valueSet = StringUtil.parseStringByBytes(inputxml, 4000, "UTF-8");
			int valueLen = valueSet.length;
			if (valueLen > 5) throw new Exception("Failed to save - dashboard xml is too large");

			DashBoardXmlParser xmlParser = new DashBoardXmlParser();
			// This throws before any database write if ReportInfo, DashBoardInfo or one of their
			// required attributes is missing.
			DashBoardBean bean = xmlParser.parsing(inputxml);

			// The order of these values must match the placeholders of insertConditionInfos:
			// report code, user code, dashboard code, name, type code, "N", then five XML pieces.
			DataBean param = new DataBean();
			param.add(bean.getReportCode());
			param.add(userCode);				// User Code
			param.add(bean.getDashboardCode());	// 대시보드 코드	
			param.add(bean.getDashboardName());
			param.add(StudioEnum.ISTUDIO_DASHBOARD_CODE);
			param.add("N");
			
			// A missing piece is bound as an empty string, so the statement always receives eleven
			// values.
			if (valueLen > 0)		{ param.add(valueSet[0]); }	// XML 대시보드 정보 1
			else					{ param.add(""); }
			if (valueLen > 1)		{ param.add(valueSet[1]); }	// XML 대시보드 정보 2
			else					{ param.add(""); }
			if (valueLen > 2)		{ param.add(valueSet[2]); }	// XML 대시보드 정보 3
			else					{ param.add(""); }
			if (valueLen > 3)		{ param.add(valueSet[3]); }	// XML 대시보드 정보 4
			else					{ param.add(""); }
			if (valueLen > 4)		{ param.add(valueSet[4]); }	// XML 대시보드 정보 5
			else					{ param.add(""); }
			
			QueryHelper qh = new QueryHelper();
			int retCnt = qh.executeUpdate("/portal/condition/insertConditionInfos", param);
			// Zero affected rows counts as a failure. A ResultBean is returned only after a
			// successful insert.
			if (retCnt <= 0) throw new Exception("Failed to save - report info");
			
			retMap.putRetCode(StudioEnum.SUCCESS);
		}
		catch (Exception e)
		{
			// The error is logged and rethrown unchanged, so callers still see the original
			// exception.
			loger.error("UploadReport.execute " + e.toString());
			throw e;
		}
		
		return retMap;
	}

	/**
	 * This is a non-static inner class, so creating one needs an enclosing SaveUserDashboard
	 * instance.
	 */
	public class DashBoardXmlParser extends XmlParser
	{
		/**
		 * xml 파싱 API
		 *
		 * @param	string	inputxml
		 * @return	DashBoardBean	대시보드 정보
		 * @throws	JDOMException
		 * @throws	IOException
		 * @throws	XmlParsingException
		 */
		public DashBoardBean parsing(String inputxml) throws JDOMException, IOException, XmlParsingException
		{
		    StudioLogger loger = new StudioLogger();
			DashBoardBean bean = new DashBoardBean();

			try
			{
				Element rootElement = getRootElement(inputxml);	
	
				Element eleReportInfo = getChild(rootElement, "ReportInfo", true);				
				bean.setReportCode(getAttribute(eleReportInfo, "ReportCode", true));
				
				Element eleDashboardInfo = getChild(rootElement, "DashBoardInfo", true);				
				bean.setDashboardCode(getAttribute(eleDashboardInfo, "DashBoardCode", true));
				bean.setDashboardName(getAttribute(eleDashboardInfo, "DashBoardName", true));
				bean.setDashboardDesc(getAttribute(eleDashboardInfo, "Description", false));
			}
			catch (JDOMException e)
			{
				loger.error(this.getClass(), e);
				throw e;
			} 
			catch (IOException e)
			{
				loger.error(this.getClass(), e);
				throw e;
			}
			catch (XmlParsingException e)
			{
				loger.error(this.getClass(), e);
				throw e;
			}

			return bean;
		}
	}

	/**
	 * Fields default to "" so a value that is never set reads as empty, not null.
	 */
	public class DashBoardBean
	{
		private String reportCode = "";			// 보고서 코드
		private String dashboardCode = "";		// 대시보드 코드
		private String dashboardName = "";		// 대시보드 명
		private String dashboardDesc = "";		// 대시보드 설명

		public String getReportCode()
		{
			return reportCode;
		}

		public void setReportCode(String reportCode)
		{
			this.reportCode = reportCode;
		}

		public String getDashboardCode()
		{
			return dashboardCode;
		}

		public void setDashboardCode(String dashboardCode)
		{
			this.dashboardCode = dashboardCode;
		}

		public String getDashboardName()
		{
			return dashboardName;
		}

		public void setDashboardName(String dashboardName)
		{
			this.dashboardName = dashboardName;
		}

		public String getDashboardDesc()
		{
			return dashboardDesc;
		}

		public void setDashboardDesc(String dashboardDesc)
		{
			this.dashboardDesc = dashboardDesc;
		}
	}
}
