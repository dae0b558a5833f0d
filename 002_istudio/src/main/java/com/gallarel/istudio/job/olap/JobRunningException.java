package com.gallarel.istudio.job.olap;

import com.gallarel.istudio.comm.StudioLogger;

/**
 * 작업 실행하는 동안 발생하는 예외처리 클래스.
 * 
 */

public class JobRunningException extends Exception{
	String  message    = "";
	StudioLogger  loger = new   StudioLogger();

	/**
	 * 생성자
	 * @param header 수행작업헤더
	 * @param message 에러 메시지
	 */
	public JobRunningException(String header, String message){
		super(header+message);
		// Every construction writes an error log, even if the exception is caught later.
		loger.error(header+message);
		this.message = message;		
	}

	/**
	 * 에러 메시지 반환
	 * @return 에러메시지
	 */
	@Override
	public String getMessage(){
		// This returns only the message without the header; the header appears in the log.
		return message;
	}
}
