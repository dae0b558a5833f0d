/*
 * Stores report definitions sent as XML or JSON text; a leading "{" together with a trailing "}"
 * selects the JSON parser, and anything else uses the XML parser. save decrypts the user id and
 * parses the content. It then writes the file, replaces the report's server scripts, stores the
 * database information and calls saveReportFile, and finally notifies IGridService; errors are
 * thrown as iStudioException. saveAs copies an existing report to the code found in the new
 * content. It checks read authority on the source and appends the source's SQL to the new content
 * before reparsing it, then checks write authority on an existing target. The remaining steps
 * match save, but saveAs always writes a JSON result to the response instead of throwing. Both
 * paths delete the temporary file when a step fails after the report info is known.
 */
package com.gallarel.istudio.job.report;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.ReportJsonParser;
import com.gallarel.istudio.comm.ReportParser;
import com.gallarel.istudio.comm.ReportXmlParser;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.util.ReportUtil;
import com.gallarel.portal.comm.bean.RequestBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.CommUtil;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.script.BizScript;
import com.gallarel.services.IGridService;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/***
* Description : 레포트 저장.
***********************************************************************************************/

/**
 * <pre>
 * 보고서 저장 프로세서
 * </pre>
 */
public class UploadReport {

	/***
	 * <p>Description : 보고서 저장.</p>
	 * 
	 * @param encUserId
	 * @param inputxml
	 * @return
	 * @throws iStudioException
	 */
	public static ResultBean save(String encUserId,
								  String inputxml,
								  String moduleCode,
								  String frReportCode) throws iStudioException {
		
		ResultBean       retMap     = new ResultBean();
		StudioLogger     loger      = new StudioLogger();
		ReportInfoBean   reportInfo = null;		
		String userCode = null; //로그인 계정
		
		try {
			try{
				// Any decryption error is reported as ERR_0112, which separates a bad user id from
				// a bad report.
				userCode = CommUtil.getDecrypt(encUserId);				
			}catch(Exception e) {
				throw new iStudioException(ErrorCode.ERR_0112,UploadReport.class,e);
			}
			
			//보고서 저장 (XML Type, Json Type 모두 지원)
			ReportParser reportParser;
			// Only the first and last characters decide the format. For example, " {...}" with a
			// leading space goes to the XML parser. A null inputxml fails here and ends up wrapped
			// as ERR_0000.
			if(inputxml.startsWith("{") && inputxml.endsWith("}")) {
				reportParser = new ReportJsonParser(inputxml);
			}else {
				reportParser = new ReportXmlParser(inputxml);
			}
			
			//보고서 정보 기준 Xml 정보 Parsing
			ReportXmlBean xmlMap = reportParser.parsing(false,true);
			xmlMap.setUserCode(userCode); //로그인 계정 설정
			// reportInfo is only set from this point on, so a failure in decryption or parsing
			// leaves it null and skips the temp-file cleanup.
			reportInfo = xmlMap.getReportInfo();			
			
			//레포트 모듈타입 - 넘어온 값이 있을 경우에는 인자 값으로 설정 (입력된 값이 우선)			
			if(!CommUtil.IsNullOrEmpty(moduleCode))reportInfo.setModuleCode(moduleCode); 
						
			//서브밋용 파일 적재
			ReportUtil.writeReportFile(inputxml,reportInfo);									
			
			//기존 Script Files 전체 삭제
			if(!BizScript.RemoveAllScripts(reportInfo.getReportCode())) {
				throw new iStudioException(ErrorCode.ERR_0205,UploadReport.class,"Failed to delete - All ServerScript File");
			}
			
			//Script Files 추출
			if(!reportParser.saveServerScriptText(reportInfo.getReportCode())) {
				throw new iStudioException(ErrorCode.ERR_0204,UploadReport.class,"Failed to save - ServerScript File");
			}			
			
			//기존 정보 DB 삭제 및 신규 작업용 정보 DB Insert
			new InsertReportInfo().executeSave(xmlMap, userCode);
											
			//신규 서브밋용 파일 신규 적재
			ReportUtil.saveReportFile(reportInfo.getSavePath());
			
			//정상 Call 까지 함.
			try {
				loger.debug("UploadReport.save() IGridService.SaveAudReport - ReportCode : " + reportInfo.getReportCode() + ", frReportCode : " + frReportCode);
				// Notification failures are only logged; by this point the file and the database
				// rows are already stored, so the save still reports success.
				IGridService.SaveAudReport(frReportCode,reportInfo.getReportCode(),XMatrix.PATH_REPORTPATH + File.separator + reportInfo.getSavePath());
			}catch (Exception e) {
				loger.error("UploadReport.save() IGridService.SaveAudReport",e.getMessage());
			}
			
			retMap.putRetCode(StudioEnum.SUCCESS);
		}
		catch(iStudioException e){		
			loger.error("com.gallarel.istudio.job.report.UploadReport.save",e.getMessage());			
			
			//실패 시 - 임시 파일 삭제
			try{
				if(reportInfo != null)ReportUtil.deleteTempFile(reportInfo.getSavePath());
			}catch(iStudioException ex){
				loger.error("com.gallarel.istudio.job.report.UploadReport.save",ex.getMessage());
			}
			
			throw e;
		}	
		catch(Exception e){
			loger.error("com.gallarel.istudio.job.report.UploadReport.save",e.getMessage());
					
			//실패 시 - 임시 파일 삭제
			try{
				if(reportInfo != null)ReportUtil.deleteTempFile(reportInfo.getSavePath());
			}catch(iStudioException ex){
				loger.error("com.gallarel.istudio.job.report.UploadReport.save",ex.getMessage());
			}
			
			// Other exceptions are wrapped as ERR_0000 after cleanup, keeping iStudioException as
			// the only checked failure callers see.
			throw new iStudioException(ErrorCode.ERR_0000,UploadReport.class,e);
		}	
		return retMap;
	}
	
	/***
	 * <p>Description : 보고서 다른 이름으로 저장.</p>
	 * 
	 * @param req
	 * @param res
	 */
	@SuppressWarnings("rawtypes")
	public static void saveAs(HttpServletRequest req, HttpServletResponse res) {
		// Reads the same parameter names as the RequestBean overload and delegates, so both entry
		// points behave identically.
		saveAs(req.getParameter("inputxml"),
			   req.getParameter("userId"),
			   req.getParameter("frReportCode"), //기존 레포트	
			   req.getParameter("moduleCode"),
			   req.getSession(),res);				
	}
	
	/***
	 * <p>Description : 보고서 다른 이름으로 저장..</p>
	 * 
	 * @param reqBean
	 * @param res
	 */
	@SuppressWarnings("rawtypes")
	public static void saveAs(RequestBean reqBean, HttpServletResponse res) {
		
		saveAs(reqBean.getString("inputxml"),
			   reqBean.getString("userId"),
			   reqBean.getString("frReportCode"), //기존 레포트	
			   reqBean.getString("moduleCode"),
			   reqBean.getSession(),res);			
	}
	
	/***
	 * <p>Description : 보고서 다른 이름으로 저장..</p>
	 * 
	 * @param inputxml
	 * @param encUserId
	 * @param frReportCode
	 * @param moduleCode
	 * @param session
	 * @param res
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void saveAs(String inputxml,String encUserId,String frReportCode,String moduleCode,HttpSession session,HttpServletResponse res) {
		ResultBean       retMap     = new ResultBean();
		StudioLogger     loger      = new StudioLogger();
		ReportInfoBean   reportBean = null;
		
		String userCode = null; //로그인 계정
		
		// Records the detected format so that the second parse, after the SQL is appended, uses
		// the same parser type as the first.
		int inputType = 1; //1.xml 2.json type
		
		try {
			try{
				
				// The checks run in order, so the first empty parameter decides the error: content
				// gives ERR_0111, user id ERR_0112, and source code ERR_0117.
				if(inputxml == null || inputxml.length()<=0){
					throw new iStudioException(ErrorCode.ERR_0111,UploadReport.class,"Report content is invalid. Please check parameter");
				}else if(encUserId==null || encUserId.length()<=0){
					throw new iStudioException(ErrorCode.ERR_0112,UploadReport.class,"Userid is invalid. Please check parameter");
				}else if(frReportCode==null || frReportCode.length()<=0){
					throw new iStudioException(ErrorCode.ERR_0117,UploadReport.class,"frReportCode is invalid. Please check parameter");
				}else{												
					try{
						userCode = CommUtil.getDecrypt(encUserId);				
					}catch(Exception e) {
						throw new iStudioException(ErrorCode.ERR_0112,UploadReport.class,e);
					}
					
					//다른 이름으로 저장 시 From 정보 유무 체크 - 작업정보 및 권한 체크
					SelectReportInfo serv = new SelectReportInfo();
					Map<?, ?> info_from = serv.getReportInfo(session,frReportCode,true);						
					
					//From 에 해당 읽기 권한 체크
					int authNo_from = 0;
					// A missing or non-numeric AUTHORITY_NO leaves 0, and checkSaveAsAuth then
					// decides whether that value is enough.
					try {
						authNo_from = Integer.parseInt((String) info_from.get("AUTHORITY_NO"));
					}catch (Exception e) {
					}					
					if(!serv.checkSaveAsAuth(authNo_from)){
						throw new iStudioException(ErrorCode.ERR_0401,UploadReport.class,"You have no authority - Read");
					}					
					
					//From에 사용된 SQL정보를 입력된 보고서의 SQL로 Append
					Map<String, String> sqlMap = serv.getSqlMap(frReportCode);
					
					//보고서 저장 (XML Type, Json Type 모두 지원)
					ReportParser reportParser;
					if(inputxml.startsWith("{") && inputxml.endsWith("}")) {
						inputType = 2;
						reportParser = new ReportJsonParser(inputxml);
					}else {
						reportParser = new ReportXmlParser(inputxml);
					}
					//From에 사용된 SQL정보를 입력된 보고서의 SQL로 Append
					reportParser.appendSql(sqlMap);
					// From here on, inputxml holds the recombined text with the source SQL
					// included. This text is what gets reparsed and written to the file.
					inputxml = reportParser.getReCombineInputText(); //SQL 정보가 포함된 XML정보로 재정의
					
					
					//보고서 저장 (XML Type, Json Type 모두 지원)
					if(inputType == 2) {
						reportParser = new ReportJsonParser(inputxml);
					}else {
						reportParser = new ReportXmlParser(inputxml);
					}
					
					//보고서 정보 기준 Xml 정보 Parsing
					ReportXmlBean xmlMap = reportParser.parsing(false,true);
					xmlMap.setUserCode(userCode); //로그인 계정 설정
					reportBean = xmlMap.getReportInfo();			
					
					//레포트 모듈타입 - 넘어온 값이 있을 경우에는 인자 값으로 설정 (입력된 값이 우선)			
					if(!CommUtil.IsNullOrEmpty(moduleCode))reportBean.setModuleCode(moduleCode); 							
					
					//To 에 해당 권한 체크
					String toReportCode = reportBean.getReportCode();
					// A null result means no report exists yet under the target code, so the
					// write-authority check is skipped. Only an existing target must grant write
					// access.
					Map<?, ?> info_to = serv.getReportInfo(session,toReportCode,false);
					
					if(info_to!=null){
						int authNo_to = 0;
						try {
							authNo_to = Integer.parseInt((String) info_to.get("AUTHORITY_NO"));	
						}catch (Exception e) {							
						}					
						if(!serv.checkWriteAuth(authNo_to)){
							throw new iStudioException(ErrorCode.ERR_0402,UploadReport.class,"You have no authority - Write");
						}
					}
										
					//서브밋용 파일 적재					
					ReportUtil.writeReportFile(inputxml,xmlMap.getReportInfo());
					
					//Script Files 추출
					if(!reportParser.saveServerScriptText(reportBean.getReportCode())) {
						throw new iStudioException(ErrorCode.ERR_0204,UploadReport.class,"Failed to saveAs - ServerScript File");
					}
					
					//기존 정보 DB 삭제 및 신규 작업용 정보 DB Insert
					new InsertReportInfo().executeSave(xmlMap, userCode);
													
					//신규 서브밋용 파일 신규 적재
					ReportUtil.saveReportFile(reportBean.getSavePath());
					
					//정상 Call 까지 함.
					try {
						loger.debug("UploadReport.save() IGridService.SaveAudReport - ReportCode : " + toReportCode + ", frReportCode : " + frReportCode);
						// The notification passes both the source and the target code along with
						// the full file path under PATH_REPORTPATH. Its failure is only logged.
						IGridService.SaveAudReport(frReportCode,toReportCode,XMatrix.PATH_REPORTPATH+File.separator+reportBean.getSavePath());
					}catch (Exception e) {
						loger.error("UploadReport.save() IGridService.SaveAudReport",e.getMessage());
					}
					
					retMap.putRetCode(StudioEnum.SUCCESS);
				}
			}
			catch(iStudioException e){		
				loger.error("com.gallarel.istudio.job.report.UploadReport.saveAs",e.getMessage());
				
				//실패 시 - 임시 파일 삭제
				try{
					if(reportBean != null)ReportUtil.deleteTempFile(reportBean.getSavePath());
				}catch(iStudioException ex){
					loger.error("com.gallarel.istudio.job.report.UploadReport.saveAs",ex.getMessage());
				}				
				
				// An iStudioException that carries an error code is reported with the SAVE return
				// code; one without an error code is reported as FAIL. In both cases its message
				// goes into the result.
				if(e.getErrCode() != null) {
					e.setRetCode(ErrorCode.SAVE);
					retMap.put("retCode", e.getRetCode());
				}else {
					retMap.putRetCode(StudioEnum.FAIL);
				}
				
				retMap.putRetMsg(e.getMessage());				
			}	
			catch(Exception e){
				loger.error("com.gallarel.istudio.job.report.UploadReport.saveAs",e.getMessage());
						
				//실패 시 - 임시 파일 삭제
				try{
					if(reportBean != null)ReportUtil.deleteTempFile(reportBean.getSavePath());
				}catch(iStudioException ex){
					loger.error("com.gallarel.istudio.job.report.UploadReport.saveAs",ex.getMessage());
				}
				
				// Unexpected exceptions get a fixed return code plus their message instead of
				// being rethrown.
				retMap.put("retCode", "SD_010000");
				retMap.putRetMsg(e.getMessage());				
			}	
		}finally{
			try{
				// Runs in finally, so the client gets a JSON result on success and on every
				// handled failure. A failure while writing it is only logged, so saveAs never
				// throws to its caller.
				ResponseUtil.printJsonByMap(res, retMap);
			}catch(Exception e) {
				loger.error("UploadReport.saveAs() : finally - " + e.getMessage());
			}
		}
	}
	
}
