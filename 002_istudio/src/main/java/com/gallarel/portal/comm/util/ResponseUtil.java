/*
 * Writes service replies. Each print sets the headers, takes the writer, writes the whole text and
 * closes the writer, so only one print per response can succeed. JSON replies are built by
 * JsonUtil, while the error envelopes are assembled by hand as JSON or XML, with the message
 * escaped.
 */
package com.gallarel.portal.comm.util;

import com.gallarel.common.XMatrix;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.gson.JsonUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes service replies in XMatrix.WEB_REQUESTCHARSET: printJson* as application/json,
 * printString* as text/plain. Each print closes the writer.
 */
public class ResponseUtil {

    /** Content type with the charset, and no caching (private caching over https). Call before getWriter. */
    public static void setHeader(HttpServletResponse res, String contentType) {
        res.setContentType(contentType + "; charset=" + XMatrix.WEB_REQUESTCHARSET);

        // The match is exact; any other value, including "https" without "://", takes the no-cache
        // branch.
        if ("https://".equals(XMatrix.WEB_PROTOCOL)) {
            res.setHeader("Cache-Control", "private");
            res.setHeader("Pragma", "private");
        } else {
            res.setHeader("Cache-Control", "no-cache");
            res.setHeader("Pragma", "no-cache");
        }
        res.setHeader("Expires", "-1");
    }


    public static void printJsonByMap(HttpServletResponse res, ResultBean bean) throws Exception {
        print(res, "application/json", JsonUtil.parseToStringByResultBean(bean));
    }


    /** The same JSON text as printJsonByMap, sent as text/plain (replies to form uploads). */
    public static void printStringByMap(HttpServletResponse res, ResultBean bean) throws Exception {
        print(res, "text/plain", JsonUtil.parseToStringByResultBean(bean));
    }


    /** Sends a JSON text unchanged. */
    public static void printJsonByString(HttpServletResponse res, String json) throws Exception {
        print(res, "application/json", json);
    }


    /** {"retCode":"code","retMsg":"msg"} */
    public static void printStringFormatJson(PrintWriter writer, long code, String msg) throws Exception {
        // The code is quoted, so retCode is a JSON string, e.g. -1 becomes "-1"; the message is
        // escaped so quotes and backslashes can't end the string, and null gives an empty message.
        writer.print("{\"retCode\":\"" + code + "\",\"retMsg\":\"" + StringUtil.replaceJsLen(msg) + "\"}");
        writer.flush();
        writer.close();
    }


    public static void printStringFormatXml(HttpServletResponse res, long code, String msg) throws Exception {
        // The content type is set before getWriter so that its charset applies to the writer.
        setHeader(res, "text/plain");
        printStringFormatXml(res.getWriter(), code, msg);
    }


    /** The XML error envelope: &lt;ERROR&gt;&lt;retCode&gt;code&lt;/retCode&gt;&lt;retMsg&gt;msg&lt;/retMsg&gt;&lt;/ERROR&gt; */
    public static void printStringFormatXml(PrintWriter writer, long code, String msg) throws Exception {
        writer.print("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<ERROR><retCode>" + code + "</retCode><retMsg>" + escapeXml(msg) + "</retMsg></ERROR>");
        writer.flush();
        writer.close();
    }


    private static void print(HttpServletResponse res, String contentType, String text) throws Exception {
        setHeader(res, contentType);

        PrintWriter writer = res.getWriter();
        writer.print(text);
        writer.flush();
        // Closing commits the reply; nothing more can be written to this response.
        writer.close();
    }


    private static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // '&' is replaced first, otherwise the '&' of an added "&lt;" would itself be escaped into
        // "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
