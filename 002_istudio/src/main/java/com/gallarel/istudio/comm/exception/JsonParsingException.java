/*
 * Exception for JSON report parsing failures that logs its message as soon as it is created.
 */
package com.gallarel.istudio.comm.exception;

import com.gallarel.istudio.comm.StudioLogger;

/**
 * JSON parsing error handling class.
 *  <PRE>
 * Error handling while parsing a JSON report document.
 *  </PRE>
 */
public class JsonParsingException extends Exception {

	/** Exception message. */
    String message = "";

	/** Contains an object for output log file.*/
    StudioLogger loger = new StudioLogger();

	/**
	 * Configure an exception class error message.
	 * 
	 * @param message message error message 
	 */
    public JsonParsingException(String message) {
        super(message);

        // Logged at construction, so every instance writes to the log even if it is caught and
        // discarded later.
        loger.error(message);

        this.message = message;
    }

    /**
     * When an exception occurs, the error message, and retrieve the information parameters.
     * 
     * @return Return context error message.
     */
    @Override
    public String getMessage() {
        // Returns the message kept by the constructor, which matches the one passed to the
        // superclass.
        return message;
    }
}
