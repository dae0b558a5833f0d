/*
 * Checked exception for the data layer that can hold an inner exception and appends that
 * exception's message to its own in getMessage.
 */
package com.gallarel.olap.data;

public class DataException extends Exception
{

    private static final long serialVersionUID = -8054507693277709180L;

    public DataException()
    {
        super();
    }
    
    public DataException(String message)
    {
        super(message);
    }
    
    public DataException(String message, Exception inner)
    {
        super(message);
        this.mInnerException = inner;
    }
    
    private Exception mInnerException = null;
    
    /**
     * Example: message "load failed" with inner message "x" gives "load failed\nInner
     * Exception:x".
     */
    public String getMessage()
    {
        String res = super.getMessage();
        if (mInnerException != null)
        {
            res += "\nInner Exception:" + mInnerException.getMessage();
        }
        return res;
    }

}
