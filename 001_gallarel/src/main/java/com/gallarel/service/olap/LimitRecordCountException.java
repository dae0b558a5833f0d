/*
 * Warning exception tagged with ResourceInitialize.WARN_CODE_104; getMessage returns only the
 * message argument, while a header goes only into the superclass text.
 */
package com.gallarel.service.olap;

import com.gallarel.olap.daemon.ResourceInitialize;

public class LimitRecordCountException extends com.gallarel.olap.exception.warning.WarningException {

    String message = "";
    public LimitRecordCountException(String message) {
        super(ResourceInitialize.WARN_CODE_104, message);
        this.message = message;
    }
    public LimitRecordCountException(String header, String message) {
        super(ResourceInitialize.WARN_CODE_104, header + message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
