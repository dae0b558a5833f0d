/*
 * Warning exception tagged with ResourceInitialize.WARN_CODE_102 whose getMessage returns only the
 * message argument.
 */
package com.gallarel.service.olap;

import com.gallarel.olap.daemon.ResourceInitialize;

public class DaemonWaitingTimeoutException extends com.gallarel.olap.exception.warning.WarningException {

	private static final long serialVersionUID = -2713559707507575357L;
	String message = "";
    public DaemonWaitingTimeoutException(String message) {
        super(ResourceInitialize.WARN_CODE_102, message);
        this.message = message;
    }
    /**
     * The header is prefixed only in the text passed to WarningException, and the stored message
     * leaves it out.
     */
    public DaemonWaitingTimeoutException(String header, String message) {
        super(ResourceInitialize.WARN_CODE_102, header + message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
