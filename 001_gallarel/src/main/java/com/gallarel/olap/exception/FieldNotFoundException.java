package com.gallarel.olap.exception;

public class FieldNotFoundException extends Exception
{

    private static final long serialVersionUID = 1L;

    public FieldNotFoundException()
    {
        super();
    }

    public FieldNotFoundException(String message)
    {
        super(message);
    }

    public FieldNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
