package com.gallarel.istudio.job.olap;

import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 작업 상태에 대한 정보 관리 클래스
 * 
 */
public class JobStatusManager {
    
	// 싱글톤 객체 생성
	private static JobStatusManager instance;
	public static synchronized JobStatusManager getInstance() {
		if (instance == null) {
			instance = new JobStatusManager();
		}
		return instance;
	}
	
	private Map<String/*작업 key*/, JobStatus> JOB_STATUS_MAP = new HashMap<String, JobStatus>();
	
	private class JobStatus {
		private String jobStatus = StudioEnum.STATUS_EXEC; // 수행작업 상태 (작업상태)
		private String clientStatus = StudioEnum.STATUS_EXEC; // 클라이언트 상태 (사용자상태)
		public JobStatus(){
		}
		
		public String getJobStatus() {
			return jobStatus;
		}
		public void setJobStatus(String jobStatus) {
			this.jobStatus = jobStatus;
		}
		public String getClientStatus() {
			return clientStatus;
		}
		public void setClientStatus(String clientStatus) {
			this.clientStatus = clientStatus;
		}
		
	}
	
	StudioLogger  loger = new StudioLogger(); 

	/**
	 * 작업 상태 binding <br/>
	 * 상태 정보는 실행(exec), 취소(cancel) 두가지로 구분
	 * @param key
	 */
	public synchronized void bound(String key){
		// A repeated bind keeps the existing entry, so a cancel that was already set stays in
		// place.
		if(useKey(key)){
			loger.info(key, "JobStatusManager.bound() - the key is already in use");
			printInfo();
			return;
		}
		
		loger.info(key, "JobStatusManager.bound()");
		
		JOB_STATUS_MAP.put(key, new JobStatus());
		
	}
	
	/**
	 * 작업 상태 unbound
	 * @param key
	 */
	public synchronized void unbound(String key){
		if(!useKey(key)){
			loger.info(key, "JobStatusManager.unbound() - can not found the key");
			printInfo();
			return;
		}
		
		loger.info(key, "JobStatusManager.unbound()");
		
		JOB_STATUS_MAP.remove(key);
		
	}
	
	/**
	 * 작업 취소 정보로 수정
	 * @param key
	 */
	public synchronized void cancel(String key){
		if(!useKey(key)){
			loger.info(key, "JobStatusManager.cancel() - can not found the key");
			printInfo();
			return;
		}
		
		loger.info(key, "JobStatusManager.cancel()");
		
		// Only the job status is set to cancel here; the client status is left as it is.
		JOB_STATUS_MAP.get(key).setJobStatus(StudioEnum.STATUS_CANCEL);
		
	}
	
	/**
	 * key가 사용중인지 반환
	 * @param key 수행작업 key
	 * @return 사용여부
	 */
	public synchronized boolean useKey(String key){
		// Null values are never stored, so a null from get means the key is absent.
		if(JOB_STATUS_MAP.get(key) == null){
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * 클라이언트 상태를 활성 상태로 변경
	 * @param key 수행작업 key
	 */
	public synchronized void clientStatus(String key){
		loger.info(key, "JobStatusManager.setClientStatus()");
		
		JobStatus jobStatus = JOB_STATUS_MAP.get(key);
		if(jobStatus == null) return;
		
		// This resets only the client status. A job-side cancel is still reported by getJobStatus.
		jobStatus.setClientStatus(StudioEnum.STATUS_EXEC);
		
		printInfo();
		
	}
	
	/**
	 * 수행작업 상태반환
	 * @param key 수행작업 key
	 * @return 수행작업 상태
	 */
	public synchronized String getJobStatus(String key){
		JobStatus jobStatus = JOB_STATUS_MAP.get(key);
		
		/* 상태가 없을 경우 STATUS_NULL 반환 */
		if(jobStatus == null){
			// An unknown key returns STATUS_NULL, not null.
			return StudioEnum.STATUS_NULL;
		}
		
		/* 취소상태가 하나라도 있을 경우 */
		if(jobStatus.getJobStatus().equals(StudioEnum.STATUS_CANCEL)
				|| jobStatus.getClientStatus().equals(StudioEnum.STATUS_CANCEL)){
			return StudioEnum.STATUS_CANCEL;
		}
		
		/* 취소상태가 없는 경우만 수행작업 상태반환 */
		return jobStatus.getJobStatus();
	}
	
	/**
	 * 현재 등록된 정보 프린트
	 */
	public synchronized void printInfo(){
		try {
			Iterator<String> iter = JOB_STATUS_MAP.keySet().iterator();
		
			loger.info("JobStatusManager start =========================");
			
			int i = 0;
			while(iter.hasNext()){
				String key = iter.next();
				loger.info("[" + ++i + "] key : " + key + " / status : " + getJobStatus(key));
			}
		
			loger.info("========================= JobStatusManager end ");
		} catch (Exception e) {
			// Errors while printing are logged and never thrown to the caller.
			loger.info("[i-STUDIO] JobStatusManager.printInfo() Exception : " + e.getMessage());
		}
	}
	
}
