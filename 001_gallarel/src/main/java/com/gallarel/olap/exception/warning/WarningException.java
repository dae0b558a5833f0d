/*
 * Checked exception carrying a warning code beside its message; subclasses fix the code and
 * callers read it back.
 */
package com.gallarel.olap.exception.warning;

public class WarningException extends Exception {

	private static final long serialVersionUID = 1L;
	protected String errCode = "";

	public WarningException(String _errCode,String _message) {
		super(_message);
		errCode = _errCode;
	}

	public String getErrCode() {
		return errCode;
	}
}
