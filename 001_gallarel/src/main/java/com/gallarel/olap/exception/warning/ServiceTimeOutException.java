/*
 * Plain checked exception with no warning code; the no-argument form uses the message "service
 * time out".
 */
package com.gallarel.olap.exception.warning;

public class ServiceTimeOutException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ServiceTimeOutException(){
		super("service time out");
	}
	
	public ServiceTimeOutException(String _message) {
		super(_message);
	}
}
