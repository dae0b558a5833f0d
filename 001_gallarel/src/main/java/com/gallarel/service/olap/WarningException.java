/*
 * Checked exception that carries an error code string next to its message, read back through
 * getErrCode.
 */
package com.gallarel.service.olap;

public class WarningException extends Exception {
	private static final long serialVersionUID = 1L;
	
	protected String errCode = "";
	
	public WarningException(String _errCode, String _message) {
		super( _message );
		errCode = _errCode;
	}
	
	public String getErrCode() {
		return errCode;
	}
}
