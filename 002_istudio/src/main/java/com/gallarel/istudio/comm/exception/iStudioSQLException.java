/*
 * SQL failure exception that keeps no state of its own and hands every constructor form to
 * ExtractErrorCodeException. PortalQueryHelper throws the message-only form with a generic text in
 * place of a SQLException unless XMatrix.DEBUG equals 3.
 */
package com.gallarel.istudio.comm.exception;

import com.gallarel.istudio.comm.ErrorCode;

/**
 * iStudioSQLException exception class.
 * 
 * Occurred during the processing of SQL must respond to the application class to support exception handling.
 */
public class iStudioSQLException extends ExtractErrorCodeException {
    
    /**
     * Configure an exception class error message.
     * 
     * @param message message error message 
     */
	public iStudioSQLException(String message) {
		// Message-only form used by PortalQueryHelper; no error code or invoking class is
		// supplied.
		super(message);
	}

    /**
     * Configure an exception class error message.
     * 
     * @param header header message information about the error occurred
     * @param message error message
     */
    public iStudioSQLException(String header, String message) {
        super(header + message);
    }

    /**
     * Configure an exception error code and the error messages and the invoking classes.
     * 
     * @param errCode error code
     * @param c Invoking classes
     * @param message error message 
     */
    public iStudioSQLException(ErrorCode errCode, Class<?> c, String message) {
        super(errCode, c, message);
    }

    /**
     * The exceptions, and the error codes, and which generated the error message, and the cause configuration involved class.
     * 
     * @param errCode error code 
     * @param c Invoking classes
     * @param cause cause of failure  
     */
    public iStudioSQLException(ErrorCode errCode, Class<?> c, Throwable cause) {
        // Keeps the underlying failure as the cause, along with the error code and the calling
        // class.
        super(errCode, c, cause);
    }

}
