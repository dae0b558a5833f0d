/*
 * Saves a meta-viewer document under a folder and report code, together with the list of report
 * codes the viewer uses. save checks that the folder/code pair stays inside the report root and
 * writes the submitted content with ReportUtil.writeReportFile. It then calls executeSave, which
 * stores the report row, its authority and its meta-usage rows in one transaction, and finally
 * calls ReportUtil.saveReportFile on the save path. On any failure inside the try, save deletes
 * the temporary file at that save path and rethrows as iStudioException. The path string is built
 * the same way for the check and for setSavePath, so the two must change together.
 */
package com.gallarel.istudio.job.report;

import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.StudioQueryHelper;
import com.gallarel.istudio.comm.util.ReportUtil;
import com.gallarel.istudio.job.meta.InsertMetaInfo;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.StringUtil;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpSession;

public class UploadMetaViewReport {
		public UploadMetaViewReport() {
		}
		
		/***
		 * <p>Description : [전자문서]도형 저장 (저장 Process 수행).</p>
		 * <p>전자문서 저장 시 메타Viewer에서 사용된 보고서 코드들이 Param으로 넘어온다.<br></p>
		 * 		 
		 * @param session
		 * @param reportCode
		 * @param reportName
		 * @param folderCode
		 * @param reportDesc 
		 * @param metaReportCodes
		 * @param inputxml
		 * @return
		 * @throws iStudioException
		 */
		public ResultBean save(HttpSession session, 
					   		   String reportCode,
					   		   String reportName,
					   		   String folderCode,
					   		   String reportDesc,
					   		   String metaReportCodes,
					   		   String inputxml) throws iStudioException {			
			
			ResultBean       retMap     = new ResultBean();		
			StudioLogger     loger      = new StudioLogger();
			ReportInfoBean   reportInfo = new ReportInfoBean();			
		
			// This check runs before the try, so a rejected path throws with no temp-file cleanup.
			// Example: folderCode "a" and reportCode "../../x" give "a/../../x.<ext>", which
			// normalizes to "../x.<ext>" and is rejected.
			if(!isRelativeInnerPath(folderCode + "/" + reportCode + "." + StudioEnum.META_VIEW_EXTENSION)) {
				throw new iStudioException(ErrorCode.ERR_0113, this.getClass(), "reportCode or folderCode is invalid. Please check parameter");
			}
		
			try {
				//로그인 계정 정보
				String userCode = (String) session.getAttribute("USER_CODE");				
				reportInfo.setReportCode(reportCode);
				reportInfo.setReportName(reportName);
				reportInfo.setFolderCode(folderCode);
				reportInfo.setReportDesc(reportDesc);
				reportInfo.setModuleCode(StudioEnum.META_VIEWER_CODE);
				reportInfo.setWriter(userCode);
				reportInfo.setSavePath(folderCode + "/" + reportCode + "." + StudioEnum.META_VIEW_EXTENSION);
				
				String[] arrMetaReportCodes = null;
				// A null metaReportCodes makes split throw; that exception is swallowed, the array
				// stays null, and the check below raises ERR_0116. An empty string splits to one
				// empty element, so it passes that check.
				try{
					arrMetaReportCodes = metaReportCodes.split(",");
				}catch(Exception ex2) {
					
				}
				
				//레포트 코드 체크
				if(StringUtil.isNull(reportInfo.getReportCode())) {
					throw new iStudioException(ErrorCode.ERR_0113, this.getClass(), "metaViewReportCode is null. Please check parameter");					
				}else if(arrMetaReportCodes == null || arrMetaReportCodes.length <= 0) {
					throw new iStudioException(ErrorCode.ERR_0116, this.getClass(), "metaReportCodes[] is null. Please check parameter");
				}			
					
				// The file is written before the database step, so a failure in executeSave or
				// saveReportFile leaves a temporary file for the catch blocks to delete.
				ReportUtil.writeReportFile(inputxml, reportInfo);
				
				//신규 작업용 정보 DB Insert
				executeSave(reportInfo, userCode, arrMetaReportCodes);
											
				//신규 서브밋용 파일 신규 적재
				ReportUtil.saveReportFile(reportInfo.getSavePath());

				
				retMap.putRetCode(StudioEnum.SUCCESS);
			}
			catch(iStudioException e){			
				loger.error("com.gallarel.istudio.job.report.UploadMetaViewReport.save",e.getMessage());
							
				//실패 시 - 임시 파일 삭제
				try{
					// reportInfo is built before the try, so cleanup is attempted even when the
					// failure came from the parameter checks. Cleanup errors are only logged, so
					// the original exception still reaches the caller.
					if(reportInfo != null)ReportUtil.deleteTempFile(reportInfo.getSavePath());
				}catch(iStudioException ex){
					loger.error("com.gallarel.istudio.job.report.UploadMetaViewReport.save",ex.getMessage());
				}
				
				throw e;
			}	
			catch(Exception e){
				loger.error("com.gallarel.istudio.job.report.UploadMetaViewReport.save",e.getMessage());
				
				//실패 시 - 임시 파일 삭제
				try{
					if(reportInfo != null)ReportUtil.deleteTempFile(reportInfo.getSavePath());
				}catch(iStudioException ex){
					loger.error("com.gallarel.istudio.job.report.UploadMetaViewReport.save",ex.getMessage());
				}
				
				// Any exception other than iStudioException is wrapped as ERR_0000 after cleanup,
				// so callers only ever see iStudioException.
				throw new iStudioException(ErrorCode.ERR_0000,UploadReport.class,e);
			}	
			return retMap;
		}
		
		/**
		 * Rejects absolute or rooted paths, then normalizes "." and ".." segments and rejects
		 * results that climb above the start or end up empty. Example: "a/./b.ext" becomes
		 * "a/b.ext" and is accepted, while "/etc/b.ext" is rejected. Characters the platform
		 * cannot parse raise InvalidPathException, which is reported as false.
		 */
		private static boolean isRelativeInnerPath(String relPath) {
			try {
				Path p = Paths.get(relPath);
				if(p.isAbsolute() || p.getRoot() != null) return false;
				Path n = p.normalize();
				return !n.startsWith("..") && n.getNameCount() > 0 && !n.toString().isEmpty();
			}catch(InvalidPathException e) {
				return false;
			}
		}
		
		
		/***
		 * <p>Description : [전자문서]도형 저장 (DB 실행).</p>
		 * 		 
		 * @param reportInfo
		 * @param loginUserCode
		 * @param arrMetaReportCodes
		 * @return
		 * @throws iStudioException
		 */
		public int executeSave(ReportInfoBean  reportInfo, String loginUserCode, String[] arrMetaReportCodes) throws iStudioException{
			
			StudioLogger loger      = new StudioLogger();			
			StudioQueryHelper queryHelper = new StudioQueryHelper();
			
			int ret = 0;
			// All three inserts share one connection and one transaction, so an iStudioException
			// from any of them rolls back the others. disConnect runs in finally whatever the
			// outcome.
			try{
				queryHelper.connect();
				queryHelper.beginTransaction();
				
				// The returned value is the sum of the counts from the three calls, for example 1
				// + 1 + 3 when three meta report codes are stored.
				ret = ReportUtil.saveReportInfo(queryHelper, reportInfo, loginUserCode);
				ret += ReportUtil.saveAuthority(queryHelper, reportInfo, loginUserCode);
				ret += new InsertMetaInfo().saveMetaUseReport(queryHelper, reportInfo, arrMetaReportCodes);				
				
				queryHelper.commitTransaction();
			}catch(iStudioException ex){
				queryHelper.rollBackTransaction();
				loger.error(this.getClass(), ex.getMessage());
				throw ex;
			}finally{
				queryHelper.disConnect();
			}
			
			return ret;
		}		
		
}
