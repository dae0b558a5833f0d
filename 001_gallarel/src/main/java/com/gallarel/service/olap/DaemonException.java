/*
 * Checked exception whose getMessage returns only the message argument; the header from the
 * two-argument constructor goes only into the superclass text.
 */
package com.gallarel.service.olap;

public class DaemonException extends Exception {

    String message = "";
    public DaemonException(String message) {
        super(message);
        this.message = message;
    }
    public DaemonException(String header, String message) {
        super(header + message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
