/*
 * Stores report files under the report directory and report records in the database, and builds
 * the script for the modules a report uses. Report content is first written to "<savePath>.tmp" by
 * writeReportFile, which also records the file size on the bean. The temp file is then either
 * promoted by saveReportFile, which renames it over the real file, or discarded by deleteTempFile.
 * Every file path first passes isInReportPath. saveReportInfo and saveAuthority use a
 * StudioQueryHelper supplied by the caller, so the caller owns that connection; getModuleScript
 * opens and closes its own. saveReportInfo stores the size that writeReportFile set, so the write
 * should come first.
 */
package com.gallarel.istudio.comm.util;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.ModulesBean;
import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.StudioQueryHelper;
import com.gallarel.portal.comm.bean.DataBean;

import java.io.File;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportUtil 
{
	/**
	 * 보고서 임시 저장
	 * @param inputxml	보고서 내용 
	 * @param reportInfo	보고서 정보 (저장 위치, 저장 후 파일 사이즈 설정)
	 * @throws iStudioException
	 */
	public static void writeReportFile(String inputxml, ReportInfoBean reportInfo) throws iStudioException
	{
		// The path is plain concatenation: savePath "a/b.xml" becomes PATH_REPORTPATH +
		// "/a/b.xml.tmp". Because savePath may contain subfolders or "..", the containment check
		// below runs before any write.
		String tempPath = XMatrix.PATH_REPORTPATH + "/" + reportInfo.getSavePath() + ".tmp";
		
		File tempFile = new File(tempPath);		
		if( !isInReportPath(tempFile) )
			throw new iStudioException(ErrorCode.ERR_0201, ReportUtil.class, "Failed to save - Temp File write");
		// A failed upload throws the same ERR_0201 as a path outside the folder. Only on success
		// is the bean's size updated, from the length actually on disk.
		if( !com.gallarel.portal.comm.util.FileUtil.uploadFile( tempFile, inputxml ) )
			throw new iStudioException(ErrorCode.ERR_0201, ReportUtil.class, "Failed to save - Temp File write");
		else
			reportInfo.setReportSize( tempFile.length() );
	}
	
	/**
	 * 임시 보고서 파일명을 정식 보고서 파일명으로 변경
	 * @param savePath 보고서 파일명
	 */
	public static void saveReportFile(String savePath) throws iStudioException
	{
		StudioLogger loger = new StudioLogger();
		
		String originPath = XMatrix.PATH_REPORTPATH + "/" + savePath;
		String tempPath   = originPath + ".tmp";
		
		File originFile = new File(originPath);
		File tempFile   = new File(tempPath);
		
		// Both names are checked, because the rename below writes to originFile.
		if (!isInReportPath(originFile) || !isInReportPath(tempFile))
		{
			throw new iStudioException(ErrorCode.ERR_0202, ReportUtil.class, "Failed to save - File write");
		}
		
		if (tempFile.exists())
		{			
			// The old report is removed first so the rename can take its place, since
			// File.renameTo is not guaranteed to replace an existing target.
			if (originFile.exists())
			{	
				originFile.delete();
			}
			
			if (tempFile.renameTo(originFile))
			{
				loger.debug("ReportUtil.saveReportFile() [report path : " + savePath + "]");
				
				return;
			}
			else
			{	// 파일 변경 불가
				throw new iStudioException(ErrorCode.ERR_0202, ReportUtil.class, "Failed to save - File write");				
			}
		}
		else
		{	// 임시 파일 존재하지 않음			
			// A missing temp file means writeReportFile did not run or did not succeed, so this is
			// reported with the temp-write code ERR_0201 rather than ERR_0202.
			throw new iStudioException(ErrorCode.ERR_0201, ReportUtil.class, "Failed to save - Temp File write");
		}
	}

	/**
	 * 임시 보고서 파일 삭제
	 * @param savePath 보고서 파일명
	 */
	public static void deleteTempFile(String savePath) throws iStudioException
	{
		StudioLogger loger = new StudioLogger();

		String tempPath = XMatrix.PATH_REPORTPATH + "/" + savePath + ".tmp";
		
		File tempFile = new File(tempPath);		
		
		if (!isInReportPath(tempFile))
		{
			throw new iStudioException(ErrorCode.ERR_0203, ReportUtil.class, "Failed to save - Temp File write");
		}
		
		// A temp file that is already gone is not an error; only a failed delete throws.
		if (tempFile.exists())
		{	
			if (tempFile.delete())
			{	
				loger.debug("ReportUtil.deleteTempFile() [Temporary Path : " + tempPath + "]");
			}
			else
			{	// 파일 삭제 불가
				throw new iStudioException(ErrorCode.ERR_0203, ReportUtil.class, "Failed to save - Temp File write");				
			}
		}
	}
	
	/**
	 * 신규 보고서 등록 및 등록된 보고서 정보 갱신 
	 * @param queryHelper   쿼리 헬퍼
	 * @param reportInfo    보고서 정보
	 * @param userCode 		사용자 코드
	 * @return
	 */
	public static int saveReportInfo(StudioQueryHelper queryHelper, ReportInfoBean reportInfo, String userCode ) throws iStudioException
	{
		int ret = 0;

		try 
		{
			// 보고서명 (앞뒤 공백 제거)
			String reportName = reportInfo.getReportName();
			
			reportName = reportName.trim();
			
			// MTX_REPORT 갱신
			DataBean updateParam = new DataBean();
			// The value order must match the placeholders of updateMtxReport: name, path, size,
			// description, user, and the report code last.
			updateParam.add(reportName);
			updateParam.add(reportInfo.getSavePath());
			updateParam.add(reportInfo.getReportSize());
			updateParam.add(reportInfo.getReportDesc());
			updateParam.add(userCode);
			updateParam.add(reportInfo.getReportCode());
			
			
			// ret is the number of rows updated. Zero means no record exists yet for this report
			// code, so the insert branch creates one.
			ret = queryHelper.executeUpdate("/prod/report/updateMtxReport", updateParam);
			
			if (ret <= 0) {
				// 보고서 순서번호 조회
				long max_report_seq = 0;
				// If no row comes back or the lookup throws, the sequence stays 0. Otherwise the
				// MAX_REPORT_SEQ string is parsed, so "7" gives 7, and that value is stored
				// unchanged in the insert.
				try {
					DataBean param = new DataBean();
					param.add(reportInfo.getFolderCode());
					
					Map info = queryHelper.executeSelectForSingle("/prod/report/selectMaxReportSeqByFolderCode", param, true);
					if (info != null) {
						String str_max_report_seq = (String)info.get("MAX_REPORT_SEQ");
						max_report_seq = Long.parseLong(str_max_report_seq);
					}
				}
				catch (SQLException e) { }
				
				DataBean insParam = new DataBean();
				insParam.add(reportInfo.getReportCode());
				insParam.add(reportName);
				insParam.add(reportInfo.getFolderCode());
				insParam.add(max_report_seq);
				insParam.add(reportInfo.getSavePath());
				insParam.add(reportInfo.getReportSize());
				insParam.add(reportInfo.getModuleCode());
				insParam.add(reportInfo.getReportDesc());
				insParam.add(userCode);
				// userCode fills two separate positions of insertMtxReport.
				insParam.add(userCode);
				
				
				ret = queryHelper.executeInsert("/prod/report/insertMtxReport", insParam);
			}
			
			return ret;
		}
		catch (SQLException e) 
		{
			throw new iStudioException(ErrorCode.ERR_0151, ReportUtil.class, e);
		}
	}

	/**
	 * 신규 보고서의 권한 설정 
	 * @param queryHelper   쿼리 헬퍼
	 * @param reportInfo    보고서 정보
	 * @param userCode 		사용자 코드
	 * @return
	 */
	public static int saveAuthority(StudioQueryHelper queryHelper, ReportInfoBean reportInfo, String userCode) throws iStudioException
	{
		try 
		{
			DataBean param = new DataBean();
			param.add(userCode);
			param.add(reportInfo.getReportCode());
			// If an authority row already exists for this user and report, 0 is returned and
			// nothing is inserted, so repeated saves add no duplicates.
			Map info = queryHelper.executeSelectForSingle("/prod/report/selectMtxAuthority", param, true);
			if (info != null) {
				return 0;
			}
			
			DataBean insParam = new DataBean();
			insParam.add(userCode);
			insParam.add(reportInfo.getReportCode());
			insParam.add("U0");    // 사용자 
			insParam.add("R0");    // 권한
			insParam.add(3);       // 레벨
			
			
			return queryHelper.executeInsert("/prod/report/insertMtxAuthority", insParam);
		}
		catch (SQLException e) 
		{
			throw new iStudioException(ErrorCode.ERR_0152, ReportUtil.class, e);
		}
	}
	
	/**
	 * REPORT COMPONENT가 필요로 하는 모듈들의 스크립트 생성
	 * @return
	 */
	public static String getModuleScript(ModulesBean modulesBean) throws iStudioException
	{		
		// A null bean yields an empty script and no database connection is opened.
		if (modulesBean == null) return "";
		
		StudioLogger logger = new StudioLogger();
		StringBuffer script = new StringBuffer();
		StudioQueryHelper queryHelper = new StudioQueryHelper();
				
		try 
		{
			Iterator<String> keys = modulesBean.getIterator();
			// Collects every module code in iterator order. The array is sized to the bean, so it
			// is fully filled.
			String[] codeArray = new String[modulesBean.size()];
			int index = 0;
			while (keys.hasNext()) {
				codeArray[index++] = modulesBean.get(keys.next()).getCode();
			}
			
			// DB에서 모듈들의 스크립트들을 가져옴
			queryHelper.connect();
			
			DataBean param = new DataBean();
			// The whole code array goes in as a single query parameter.
			param.add(codeArray);
			List<Map> infos = queryHelper.executeSelect("/prod/report/selectModuleList", param);
			
			Map info = null;
			String code = "";
			String scriptText = "";
			ArrayList<ModulesBean.Module.ParamBean> params = null;
			
			for (int i=0; i<infos.size(); i++) {
				info = infos.get(i);
				
				code = info.get("MODULE_CODE") == null ? "" : (String)info.get("MODULE_CODE");
				
				// Rows without MODULE_CODE are skipped. If the code is not a key in modulesBean,
				// params is null and the function is called with no arguments.
				if (!"".equals(code)) 
				{
					logger.debug("ReportUtil.getModuleScript() MODULE_CODE : " + code);
					
					scriptText = info.get("SCRIPT_TEXT") == null ? "" : (String)info.get("SCRIPT_TEXT");
					params = modulesBean.get(code) == null ? null : modulesBean.get(code).getParams();		
					
					// SCRIPT TEXT에 파라미터 추가
					script.append("(function() { \r\n ");
					script.append(scriptText);
					script.append(" \r\n })(" + getParamsText(params) + "); \r\n ");
				}
			}
		} 
		catch (SQLException e) 
		{
			throw new iStudioException(ErrorCode.ERR_0701, ReportUtil.class, e);
		}
		finally 
		{
			// 커넥션 종료
			queryHelper.disConnect();
		}		
	
		return script.toString();
	}
	
	/**
	 * 파일이 보고서 저장 폴더 안에 있는지 확인
	 * @param file 확인할 파일
	 * @return 보고서 저장 폴더 안에 있으면 true
	 */
	private static boolean isInReportPath(File file)
	{
		// Both paths are made absolute and normalized so ".." segments resolve before comparing.
		// For example, with base /data/report, savePath "../etc/x" gives /data/etc/x.tmp, which
		// fails. Path.startsWith compares whole name elements, so /data/report2/x is not inside
		// /data/report. The base folder itself is also rejected.
		Path base   = new File(XMatrix.PATH_REPORTPATH + "/").getAbsoluteFile().toPath().normalize();
		Path target = file.getAbsoluteFile().toPath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}
	
	private static String getParamsText(ArrayList<ModulesBean.Module.ParamBean> params)
	{
		// An empty result renders the call as "()".
		if (params == null || params.isEmpty()) return "";
		
		String paramsText = "";
		for (ModulesBean.Module.ParamBean param : params)
		{
			// 문자열 타입은 따옴표로 감쌈
			if (param.getDataType() == 1) {
				paramsText += "\"" + param.getValue() + "\","; 
			}
			else {
				paramsText += param.getValue() + ",";
			}
		}
		
		// Drops the trailing comma. The list is non-empty here, so at least one comma exists; for
		// example "\"a\",3," becomes "\"a\",3".
		return paramsText.substring(0, paramsText.length()-1);
	}	
}
