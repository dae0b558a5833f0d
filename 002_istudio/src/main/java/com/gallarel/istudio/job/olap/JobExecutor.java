package com.gallarel.istudio.job.olap;

import com.gallarel.olap.data.Utility;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.DaemonBean;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.service.olap.ApplicationConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * JobPoolManager에서 저장하고 관리하는 작업 실행 클래스.
 * DaemonExecutor는 서버 기동을, JobExecutor는 모듈 실행을 담당함.
 */
public class JobExecutor {
	private DaemonBean daemonInfo = null;
	private String key;
	private String tno;
	private StudioLogger  loger = new   StudioLogger();

	private boolean isServletType = false;

	/**
	 * The DaemonBean passed in is shared by every executor built for the same daemon, so an
	 * olap.url override set here changes it for all of them.
	 */
	public JobExecutor(DaemonBean daemonInfo, String threadNo) {
		this.daemonInfo = daemonInfo;
		this.tno = threadNo;
		// 설정에 olap.url이 있으면 daemon 서버 정보를 대체함
		String olapUrl = ApplicationConfig.getConfigString("olap.url", "");

		// The second argument is passed to Utility.IsNullOrEmpty, and when olap.url is set the
		// daemon's own info string is replaced.
		if (!Utility.IsNullOrEmpty(olapUrl, true)) {
			loger.info("Olap Server Connection : ApplicationConfig.getConfigString(olap.url)=" + olapUrl);
			this.daemonInfo.setInfo(olapUrl);
		}

		String info = this.daemonInfo.getInfo();

		if (info == null || "none".equals(info) || info.toLowerCase().indexOf("http") == -1)
			isServletType=true;
		
		loger.info("Olap Server Connection Type : isServletType=" +isServletType);
		loger.info("Olap Server Connection url : " + this.daemonInfo.getInfo());

	}

	/**
	 * 작업완료 후 속성 초기화.
	 */
	public void clean() {
		this.key = "";
	}

	/**
	 * 수행작업 key 설정
	 * @param key 수행작업key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 작업 key 반환
	 * @return 현재 작업 key
	 */
	public String getKey() {
		return key;
	}
	/**
	 * 작업 Type이 servlet 타입인가?
	 * @return servlet type
	 */
	public boolean isServletType() {
		return isServletType;
	}

	
	/**
	 * MAF(Java) Service 수행
	 * @param writer 스트림 아웃(java나 php로 전송하기 위함)
	 * @param xml 수행xml
	 * @throws JobRunningException Job수행Exception
	 */
	public void start(PrintWriter writer, String xml) throws JobRunningException {
		String logheader = "[" + key + "][" + daemonInfo.getInfo() + "][" + tno + "]";
		loger.debug(logheader + " JobExecutor.start() start");

		// This runs the socket protocol against ip and port. Whatever happens, the job is given
		// back to the pool in finally, so the caller must not free it again.
		OlapClient c = null;
		boolean ret = false;
		try {
			c = new OlapClient(daemonInfo.getIp(), daemonInfo.getPort(), key, writer);
			ret = c.run();

			// If run() returns false, the daemon is restarted once and the same client retries. A
			// second false ends the call with a JobRunningException.
			if (!ret) {
				// 연결 실패 시 데몬을 재기동한 후 다시 연결
				DaemonExecutor dx = new DaemonExecutor(daemonInfo);
				dx.start();
				ret = c.run();
			}

			if (!ret) {
				loger.debug(logheader + " JobExecutor - Deamon restart fail");
				throw new Exception("Deamon restart fail");
			}

			// The request XML is followed by the "<@EOF@>" marker before the reply is read, so the
			// marker must come after the full body.
			c.sendMessage(xml);
			c.sendMessage("<@EOF@>");
			c.receiveMessage();

			loger.debug(logheader + " JobExecutor.start() end");
		} catch (UnknownHostException e) {
			throw new JobRunningException(logheader, "Don't know about host" + e.getMessage());
		} catch (java.net.SocketTimeoutException ste) {
			throw new JobRunningException(logheader,"Socket timeout: "+ste.getMessage());
		}catch (IOException ioe) {
			throw new JobRunningException(logheader,"Connect: "+ioe.getMessage());
		} catch (Exception e) {
			throw new JobRunningException(logheader, "JobExecutor.start() fail - " + e.getMessage());
		} finally {
			// Errors while disconnecting are dropped so that the job is still freed.
			try {
				if (c != null)
					c.disconnect();
			} catch (Exception e) {
			}

			JobPoolManager.getInstance().freeJob(this);
		}
	}
	
	
	/**
	 * Java ServiceEngine 호출
	 * @param writer 스트림아웃
	 * @param xml 수행xml
	 * @throws JobRunningException
	 */
	public void interfaceServlet(PrintWriter writer, String xml) throws JobRunningException {
		String logheader = "[" + key + "][" + daemonInfo.getInfo() + "][" + tno + "]";
		loger.debug(logheader + " JobExecutor.interfaceServlet() start");

		OlapClient c = null;
		try {
			// This overload always frees the job, whether or not it failed.
			c = new OlapClient(daemonInfo.getInfo(), key, writer);
			c.serviceOlapServer(xml);
		} catch (Exception e) {
			throw new JobRunningException(logheader, "JobExecutor.interfaceServlet() fail - " + e.getMessage());
		} finally {
			JobPoolManager.getInstance().freeJob(this);
		}
	}
	
	/**
	 * Java ServiceEngine 호출
	 * @param writer 스트림아웃
	 * @param xml 수행xml
	 * @throws JobRunningException Exception
	 */
	public void interfaceServlet(HttpServletRequest req, HttpServletResponse res, PrintWriter writer, HttpSession session, String xml, boolean usePool, int dbType) throws JobRunningException {
		String logheader = "[" + key + "][Olap.maf][" + tno + "]";
		loger.debug(logheader + " JobExecutor.interfaceServlet() start");
		
		
		
		OlapClient c = null;
		
		try {
			c = new OlapClient(daemonInfo.getInfo(), key, writer);
			
			String outputString = "";

			outputString = c.serviceOlapMaf(req, res, session, xml, dbType, "exec", "exec");
		    
			// Send everything back to be printed
			writer.write(outputString);
			writer.flush();
			writer.close();			
			
		} catch (Exception e) {
			throw new JobRunningException(logheader, "JobExecutor.interfaceServlet() fail - " + e.getMessage());
		} finally {
			if(usePool) JobPoolManager.getInstance().freeJob(this);
		}
	}	
	
	
	/**
	 * MAF(Java) Service 수행
	 * @param writer 스트림 아웃(java나 php로 전송하기 위함)
	 * @param session 유저세션
	 * @param xml 수행xml
	 * @param usePool 풀사용여부
	 * @param dbType db구분
	 * @throws JobRunningException
	 * @throws ServerConnectException
	 */
	public void interfacePlay(PrintWriter writer, HttpSession session, String xml, boolean usePool, int dbType) throws JobRunningException, ServerConnectException {
		String logheader = "[" + key + "][" + daemonInfo.getInfo() + "][" + tno + "] Exec - ";
		loger.debug(logheader + " JobExecutor.interfacePlay() start");

		OlapClient c = null;
		try {
			c = new OlapClient(daemonInfo.getInfo(), key, writer);
			c.servicePlayServer(session, xml, true, dbType);
			
		} catch (ServerConnectException e) {
			throw e;

		} catch (Exception e) {
			throw new JobRunningException(logheader, "JobExecutor.interfacePlay() fail - " + e.getMessage());
		} finally {
			if(usePool) JobPoolManager.getInstance().freeJob(this);
		}
	}	
	
	/**
	 * Java ServiceEngine 호출
	 * @param req 리퀘스트 객체
	 * @param res 리스폰스 객체
	 * @param session 유저세션
	 * @param xml 수행xml
	 * @param usePool 풀사용여부
	 * @param dbType db구분
	 * @return 실행결과값
	 * @throws JobRunningException
	 */
	public String executeServlet(HttpServletRequest req, HttpServletResponse res, HttpSession session, String xml, boolean usePool, int dbType) throws JobRunningException {
		String logheader = "[" + key + "][Olap.maf][" + tno + "]";
		loger.debug(logheader + " JobExecutor.executeServlet() start");
		
		OlapClient c = null;
		try {
			// No writer is given, so the output comes back as the return value.
			c = new OlapClient(daemonInfo.getInfo(), key, null);
			String outputString = "";
			outputString = c.serviceOlapMaf(req, res, session, xml, dbType, "exec", "exec");
			return outputString;
		} catch (Exception e) {
			throw new JobRunningException(logheader, "JobExecutor.executeServlet() fail - " + e.getMessage());
		} finally {
			if(usePool) JobPoolManager.getInstance().freeJob(this);
		}
	}	
	
	/**
	 * EsayPlus Service 호출
	 * @param session 유저세션
	 * @param xml 수행xml
	 * @param usePool 풀 사용여부
	 * @param dbType db 구분
	 * @return 실행결과
	 * @throws JobRunningException
	 * @throws ServerConnectException
	 */
	public String executePlay(HttpSession session, String xml, boolean usePool, int dbType) throws JobRunningException, ServerConnectException {
		String logheader = "[" + key + "][" + daemonInfo.getInfo() + "][" + tno + "] Exec - ";
		loger.debug(logheader + " JobExecutor.executePlay() start");
		
		OlapClient c = null;
		try {
			c = new OlapClient(daemonInfo.getInfo(), key, null);
			return c.servicePlayServer(session, xml, false, dbType);
			
		} catch (ServerConnectException e) {
			throw e;

		} catch (Exception e) {
			throw new JobRunningException(logheader, "JobExecutor.executePlay() fail - " + e.getMessage());
		} finally {
			if(usePool) JobPoolManager.getInstance().freeJob(this);
		}
	}	

	/**
	 * Java ServiceEngine 호출(엑셀파일 다운로드)
	 * @param req 리퀘스트 객체
	 * @param res 리스폰스 객체
	 * @param writer 스트림 아웃
	 * @param session 유저 세션
	 * @param xml 수행xml
	 * @param dbType db구분
	 * @return 실행결과 화면에 보여지기 위한 String
	 * @throws JobRunningException
	 */
	public String exportServlet(HttpServletRequest req, HttpServletResponse res, PrintWriter writer, HttpSession session, String xml, int dbType) throws JobRunningException {
		String logheader = "[" + key + "][Olap.maf][" + tno + "] Exec - ";
		String retStr = "";
		loger.debug(logheader + " JobExecutor.exportServlet() start");
		
		OlapClient c = null;
		try {
			c = new OlapClient(daemonInfo.getInfo(), key, writer);
			
			String exportRet = c.serviceOlapMaf(req, res, session, xml, dbType, "", "");
			loger.debug(logheader + " JobExecutor.exportServlet() exportResult : "+exportRet);
			// A reply that contains "\"retMsg\"" is passed on unchanged. Any other reply must look
			// like result<@r@>downloadPath<@c@>resourceno. If a delimiter is missing, lastIndexOf
			// gives -1, substring throws, and the error comes back as a JobRunningException.
			if(exportRet.indexOf("\"retMsg\"") >= 0){
				if(writer == null) { retStr = exportRet; }
				else { writer.println(exportRet); }
				
			}else{
				//form에서는 결과,파일경로,파일명 정보가 모두 넘어와야 함.
				String delimeter01 = "<@r@>";
				String delimeter02 = "<@c@>";
				// lastIndexOf splits at the last delimiter, so the result part may itself contain
				// "<@r@>".
				int idx = exportRet.lastIndexOf(delimeter01);
				String res_str = exportRet.substring(0, idx);
		    	String export_str = exportRet.substring(idx + delimeter01.length());
		    	
		    	int idx_02 = export_str.lastIndexOf(delimeter02);
		    	String downloadPath = export_str.substring(0, idx_02);
		    	String resourceno = export_str.substring(idx_02 + delimeter02.length());
		    	resourceno = resourceno.trim();
				
		    	// This strips the report root and one separator. For example, with root
		    	// "/data/rpt", the path "/data/rpt/UPLOAD/a.xls" becomes "UPLOAD/a.xls".
		    	String targetPath = downloadPath.substring(XMatrix.PATH_REPORTPATH.length()+1);
		    	
		    	loger.debug(logheader + " JobExecutor.exportServlet() Upload path : "+targetPath);		    	
		    	
		    	res_str = res_str.replace(resourceno, targetPath);
		    	
		    	// The regex matches a single backslash, so "UPLOAD\a.xls" becomes "UPLOAD/a.xls".
		    	res_str = res_str.replaceAll("\\\\","/");
		    	
				// With no writer the text is returned. Otherwise it is printed and "" is returned.
				if(writer==null){ retStr = res_str; }
				else{ writer.println(res_str); }
			}
			
	    	return retStr;
		} catch (Exception e) {
			throw new JobRunningException(logheader, "JobExecutor.exportServlet() fail - " + e.getMessage());
		}
	}
	
	/**
	 * EsayPlus Service 호출(엑셀파일 다운로드)
	 * @param writer 스트림아웃
	 * @param session 유저세션
	 * @param xml 수행xml	
	 * @param dbType db구분
	 * @return 실행결과 화면에 보여지기 위한 String
	 * @throws JobRunningException
	 * @throws ServerConnectException
	 */
	public String exportPlay(PrintWriter writer, HttpSession session, String xml, int dbType) throws JobRunningException, ServerConnectException {
		String logheader = "[" + key + "][" + daemonInfo.getInfo() + "][" + tno + "] Exec - ";
		String retStr = "";
		loger.debug(logheader + " JobExecutor.exportPlay() start");
		
		OlapClient c = null;
		try {
			c = new OlapClient(daemonInfo.getInfo(), key, null);
			
			String exportRet = c.servicePlayServer(session, xml, false, dbType);
			loger.debug(logheader + " JobExecutor.exportPlay() exportResult : "+exportRet);
			if(exportRet.indexOf("\"retMsg\"") >= 0){
				if(writer == null) { retStr = exportRet; }
				else { writer.println(exportRet); }
				
			}else{
				//form에서는 결과,파일경로,파일명 정보가 모두 넘어와야 함.
				String delimeter01 = "<@r@>";
				String delimeter02 = "<@c@>";
				int idx = exportRet.lastIndexOf(delimeter01);
				String res_str = exportRet.substring(0, idx);
		    	String export_str = exportRet.substring(idx + delimeter01.length());
		    	
		    	int idx_02 = export_str.lastIndexOf(delimeter02);
		    	String downloadPath = export_str.substring(0, idx_02);
		    	String resourceno = export_str.substring(idx_02 + delimeter02.length());
		    	resourceno = resourceno.trim();
		    	
		    	///////////////////////////////////////////
		    	// 엑셀 임시 파일 생성
		    	// "리포트 경로 + 임시 폴더(WORK_TEMP, 없으면 UPLOAD)"/"파일명" 
		    	
		    	String targetFolderName = "UPLOAD";
		    	// The WORK_TEMP option, if it is set, replaces the default folder "UPLOAD" under
		    	// the report root.
		    	String tempDir = (String)XMatrix.getOptionMap().get("WORK_TEMP");
		    	if(tempDir != null) targetFolderName = tempDir;
		    	
		    	String folder_path = XMatrix.PATH_REPORTPATH + File.separatorChar + targetFolderName;
				File f = new File(folder_path);
				// mkdir creates only the last folder, so the report root must already exist.
				if(!f.exists()) f.mkdir();
				String path = folder_path + File.separatorChar +  resourceno;
		    	
		    	loger.debug(logheader + " JobExecutor.exportPlay() full path : "+path);

				// 엑셀 출력
				FileOutputStream fos = new FileOutputStream( new File(path) );
				// This copies the server-side file named by downloadPath into the local file named
				// resourceno.
				exportPlay(fos, downloadPath, resourceno);
				fos.flush();
				fos.close();

				// 경로 str 생성				
		    	res_str = res_str.replace(resourceno, targetFolderName + File.separatorChar + resourceno);
		    	res_str = res_str.replaceAll("\\\\","/");
		    	
				if(writer==null){ retStr = res_str; }
				else{ writer.println(res_str); }
			}
			
	    	return retStr;
		} catch (ServerConnectException e) {
			throw e;
		} catch (Exception e) {
			throw new JobRunningException(logheader, "JobExecutor.exportPlay() fail - " + e.getMessage());
		}
	}

	/**
	 * EsayPlus Service 오퍼레이션 cancel
	 * @param writer 스트림 아웃(Java나 PHP 쪽에 전송하기 위함)
	 * @param session 유저 세션
	 * @param xml 오퍼레이션 정보 xml
	 * @throws JobRunningException Job 수행 Exception
	 */
	public void cancelPlay(PrintWriter writer, HttpSession session, String xml) throws JobRunningException {
		String logheader = "[" + key + "][" + daemonInfo.getInfo() + "][" + tno + "] Cancel - ";
		loger.debug(logheader + " JobExecutor.cancelPlay() start");
		
		OlapClient c = null;
		try {
			c = new OlapClient(daemonInfo.getInfo(), key, writer);
			// This overload does not free the job.
			c.cancelPlayServer(session, xml);
		} catch (Exception e) {
			throw new JobRunningException(logheader, "JobExecutor.cancelPlay() fail - " + e.getMessage());
		}
		
	}
	
	/**
	 * JAVA Service 오퍼레이션 cancel
	 * @param req 리퀘스트 객체
	 * @param res 리스폰스 객체
	 * @param writer 스트림 아웃(Java나 PHP 쪽에 전송하기 위함)
	 * @param session 유저 세션
	 * @param xml 오퍼레이션 정보 xml
	 * @throws JobRunningException
	 */
	public void cancelServlet(HttpServletRequest req, HttpServletResponse res, PrintWriter writer, HttpSession session, String xml) throws JobRunningException {
		String logheader = "[" + key + "][Olap.maf][" + tno + "]";
		loger.debug(logheader + " JobExecutor.cancelServlet() start");
		
		OlapClient c = null;
		try {
			c = new OlapClient(daemonInfo.getInfo(), key, writer);
			// Cancel failures are ignored, so a cancel request never throws.
			c.serviceOlapMaf(req, res, session, xml, -1, "cancel", "#009");
		} catch (Exception e) {
			// 취소 요청 실패는 무시함
		}
		
	}
		
	/**
	 * 엑셀 파일 다운로드
	 * @param out 아웃풋스트림
	 * @param resourceno 리소스번호
	 * @param newname 실제 사용할 아웃풋스트림 파일명
	 * @throws JobRunningException
	 */
	public void exportPlay(OutputStream out, String resourceno, String newname) throws JobRunningException {
		String logheader = "[" + key + "][" + daemonInfo.getInfo() + "][" + tno + "] Export - ";
		loger.debug(logheader + " JobExecutor.exportPlay() start");
		
		OlapClient c = null;
		try {
			c = new OlapClient(daemonInfo.getInfo(), key, null);
			// The stream is neither flushed nor closed here; that is left to the caller.
			c.exportPlayServer(out, resourceno, newname);
		} catch (Exception e) {
			throw new JobRunningException(logheader, "JobExecutor.exportPlay() fail - " + e.getMessage());
		}
		
	}
}
