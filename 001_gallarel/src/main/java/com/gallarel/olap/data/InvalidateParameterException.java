/*
 * Checked exception for parameter errors that can carry an inner exception.
 */
package com.gallarel.olap.data;

public class InvalidateParameterException extends Exception {
	
	private static final long serialVersionUID = -7606449115400523663L;
	private Exception mInnerException;
	public InvalidateParameterException(){}
	public InvalidateParameterException(String message){
		super(message);
	}
	public InvalidateParameterException(String message,Exception inner){
		super(message);
		mInnerException=inner;
	}
	
	@Override
	public String getMessage(){
		// When an inner exception is present, its message is appended. Without a message of its
		// own, the text starts with "null" from the concatenation.
		String msg=super.getMessage();
		if(mInnerException!=null){
			msg+="\nInnser Exception:"+mInnerException.getMessage();
		}
		return msg;
	}
}
