/*
 * Cancellation exception that adds no state or logging of its own and passes every constructor
 * form straight to ExtractErrorCodeException. The export and meta query helpers catch it, log it
 * with the service key and rethrow it unchanged.
 */
package com.gallarel.istudio.comm.exception;

import com.gallarel.istudio.comm.ErrorCode;

/**
 * Exceptions thrown during execution cancel.
 * 
 */
public class ServiceCancelException extends ExtractErrorCodeException {
    
    /**
     * Configure an exception class error message.
     * 
     * @param message
     *            message error message
     */
    public ServiceCancelException(String message) {
        super(message);
    }
    
    /**
     * Configure an exception class error message.
     * 
     * @param header header message information about the error occurred
     * @param message error message
     */
    public ServiceCancelException(String header, String message) {
        // Header and message are concatenated with no separator, so the parent receives a single
        // string.
        super(header + message);
    }

    /**
     * Configure an exception class error message.
     * 
     * @param errCode error code
     * @param c Invoking classes
     * @param message error message 
     */
    public ServiceCancelException(ErrorCode errCode, Class<?> c, String message) {
        super(errCode, c, message);
    }

    /**
     * The exceptions, and the error codes, and which generated the error message, and the cause configuration involved class.
     * 
     * @param errCode error code 
     * @param c Invoking classes
     * @param cause cause of failure  
     */
    public ServiceCancelException(ErrorCode errCode, Class<?> c, Throwable cause) {
        // Same as the message form, but keeps the original failure as the cause.
        super(errCode, c, cause);
    }
}
