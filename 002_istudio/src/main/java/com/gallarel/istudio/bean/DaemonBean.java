/*
 * Holds a daemon's address text and worker count, and splits the address into host and port at its
 * last colon.
 */
package com.gallarel.istudio.bean;

/**
 * One OLAP daemon: info is "none", an http URL or a socket address "host:port" (or just "port" on 127.0.0.1).
 */
public class DaemonBean {
    private String info;
    // worker threads for this daemon
    private int serviceCnt;

    public DaemonBean() {
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getServiceCnt() {
        return serviceCnt;
    }

    public void setServiceCnt(int serviceCnt) {
        this.serviceCnt = serviceCnt;
    }

    /**
     * Host part of info before the last ':', or 127.0.0.1 when there is none.
     */
    public String getIp() {
        if (info == null || info.lastIndexOf(':') < 0) {
            return "127.0.0.1";
        }
        return info.substring(0, info.lastIndexOf(':'));
    }

    /**
     * Port part of info after the last ':', or the whole info when there is none.
     */
    public String getPort() {
        if (info == null || info.lastIndexOf(':') < 0) {
            // Null info returns null, and info without a colon is returned whole, so "7000" gives
            // "7000".
            return info;
        }
        return info.substring(info.lastIndexOf(':') + 1);
    }
}
