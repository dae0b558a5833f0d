/*
 * Checked exception for SQL parsing failures that records its text in the studio log during
 * construction and returns a stored message from getMessage.
 */
package com.gallarel.istudio.comm.exception;

import com.gallarel.istudio.comm.StudioLogger;

/**
 * SQL parsing error handling class.
 *  <PRE>
 * Perform error handling during parsing of SQL.
 *  </PRE>
 */
public class PasingSQLException extends Exception {
    
	/** Exception message. */
    String message = "";
    
	/** Contains an object for output log file.*/
    StudioLogger loger = new StudioLogger();
    
	/**
	 * Configure an exception class error message.
	 * 
	 * @param message message error message 
	 */
    public PasingSQLException(String message) {
        super(message);

        loger.error(message);

        this.message = message;
    }
    
    /**
     * Configure an exception class error message.
     * 
     * @param header header message information about the error occurred
     * @param message error message
     */
    public PasingSQLException(String header, String message) {
        // For header "A: " and message "x", the log and the Throwable see "A: x", while getMessage
        // returns only "x".
        super(header + message);
        loger.error(header + message);
        this.message = message;
    }

    /**
     * When an exception occurs, the error message, and retrieve the information parameters.
     * 
     * @return Return context error message.
     */
    @Override
    public String getMessage() {
        // Returns the stored field rather than the Throwable text, so the header never shows here.
        return message;
    }
}
