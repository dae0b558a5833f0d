/*
 * A map that services fill through typed putters and StudioServlet writes out as JSON. The getters
 * return text whatever type a value was stored as.
 */
package com.gallarel.portal.comm.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reply of a service, written as one JSON object: retCode (as a string, e.g. "0", "-99"), retMsg,
 * retList (rows), retInfo (object) and any other key at the top level. There is no default
 * retCode: a reply that sets only retMsg carries no retCode.
 */
@SuppressWarnings("rawtypes")
public class ResultBean extends HashMap<String, Object> {

    public void putRetCode(long code) {
        // Stored as text, so putRetCode(-99) stores "-99".
        put("retCode", String.valueOf(code));
    }


    public void putRetMsg(String msg) {
        put("retMsg", msg);
    }


    public void putRetList(List list) {
        put("retList", list);
    }


    public void putRetInfo(Map info) {
        put("retInfo", info);
    }


    public String getRetCode() {
        Object code = get("retCode");
        // Any stored object is turned into text with toString.
        return code == null ? null : code.toString();
    }


    public String getRetMsg() {
        Object msg = get("retMsg");
        return msg == null ? null : msg.toString();
    }
}
