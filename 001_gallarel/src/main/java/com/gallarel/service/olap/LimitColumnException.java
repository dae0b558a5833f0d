/*
 * Warning exception tagged with ResourceInitialize.WARN_CODE_103; getMessage returns only the
 * message argument and leaves out any header.
 */
package com.gallarel.service.olap;

import com.gallarel.olap.daemon.ResourceInitialize;

public class LimitColumnException extends com.gallarel.olap.exception.warning.WarningException {

    String message = "";
    public LimitColumnException(String message) {
        super(ResourceInitialize.WARN_CODE_103, message);
        this.message = message;
    }
    public LimitColumnException(String header, String message) {
        super(ResourceInitialize.WARN_CODE_103, header + message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
