/*
 * Checked exception for server connection failures that logs its text at construction and can
 * carry an integer code, which setCode can also assign later.
 */
package com.gallarel.istudio.comm.exception;

import com.gallarel.istudio.comm.StudioLogger;

/**
 * Server Connection exception class.
 * 
 */
public class ServerConnectException extends Exception {
    
    /** Exception message. */
    private String message = "";
    
    /** Contains an object for output log file.*/
    private StudioLogger loger = new StudioLogger();
    
    /**
     * Stays 0 unless the message-and-code constructor or setCode assigns it.
     */
    private int code;
    
    public ServerConnectException(String message) {
        super(message);

        loger.error(message);

        this.message = message;
    }

    public ServerConnectException(String header, String message) {
        super(header + message);
        // Only message is kept for getMessage; the header appears in the log and the Throwable
        // text alone.
        loger.error(header + message);
        this.message = message;
    }
    
    public ServerConnectException(String message, int code) {
        super(message);

        loger.error(message);

        this.message = message;
        this.code = code;
    }

	@Override
	public String getMessage() {
		return message;
	}
	
	public int getCode() {
		return this.code;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
}
