/*
 * Holds one pattern-and-replacement pair. Both fields start null and are set only through the
 * setters, with no check on the expression.
 */
package com.gallarel.portal.comm.bean;

/**
 * A regular expression and its replacement, applied to an SQL text with String.replaceAll.
 */
public class ReplaceBean {

    private String fromStr;
    private String toStr;

    public String getFromStr() {
        return fromStr;
    }


    public void setFromStr(String fromStr) {
        this.fromStr = fromStr;
    }


    public String getToStr() {
        return toStr;
    }


    public void setToStr(String toStr) {
        this.toStr = toStr;
    }
}
