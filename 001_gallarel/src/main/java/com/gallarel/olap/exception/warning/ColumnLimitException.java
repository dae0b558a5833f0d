/*
 * Warning exception with code WARN_CODE_103; the superclass message has the header prepended, but
 * getMessage returns only the message without the header.
 */
package com.gallarel.olap.exception.warning;

import com.gallarel.olap.daemon.ResourceInitialize;

public class ColumnLimitException extends WarningException {

	private static final long serialVersionUID = 1L;
	private String message = "";

	public ColumnLimitException(String _message) {
		super(ResourceInitialize.WARN_CODE_103,_message);
		message = _message;
	}

	public ColumnLimitException(String _header,String _message) {
		super(ResourceInitialize.WARN_CODE_103,_header + _message);
		message = _message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
