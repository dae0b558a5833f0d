package com.gallarel.olap.exception;

public class CancelException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CancelException()
    {
        super();
    }

    public CancelException(String message)
    {
        super(message);
    }

    public CancelException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
