package com.gallarel.olap.exception;

/**
 * Extends Throwable directly rather than Exception, so it is still checked but a catch (Exception)
 * block will not catch it; callers must catch it by name.
 */
public class NotAvaliableException extends Throwable
{
	static final long serialVersionUID = -6184100889764694481L;

	public NotAvaliableException()
	{
		super();
	}

	/**
	 * @param message Exception message
	 */
	public NotAvaliableException(String message)
	{
		super(message);
	}

	/**
	 * @param message Exception message
	 * @param cause Exception cause
	 */
	public NotAvaliableException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param cause Exception cause
	 */
	public NotAvaliableException(Throwable cause)
	{
		super(cause);
	}

}
