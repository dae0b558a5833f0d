package com.gallarel.olap.exception;

public class FileIOException extends Exception
{

    private static final long serialVersionUID = 1L;

    public FileIOException()
    {
        super();
    }

    public FileIOException(String message)
    {
        super(message);
    }

    public FileIOException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
