/*
 * Copies the request's parameters into a map at construction and keeps the request for session
 * access. Later puts, such as multipart fields, replace copied values of the same name.
 */
package com.gallarel.portal.comm.bean;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Request parameters by name (first value of each, as String), bound to the request. For a
 * multipart request StudioServlet adds the form fields as String and the uploaded files under
 * "file_list" as a List of FileItem.
 */
public class RequestBean extends HashMap<String, Object> {

    /**
     * Marked transient because the map itself is serializable but a request object is not meant to
     * travel with it.
     */
    private final transient HttpServletRequest request;

    public RequestBean(HttpServletRequest request) {
        this.request = request;

        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            String[] values = e.getValue();
            // A parameter with a null or empty value array is stored as "" rather than left out.
            put(e.getKey(), values != null && values.length > 0 ? values[0] : "");
        }
    }


    /** The value of a text field or parameter; null when absent or not text. */
    public String getString(String name) {
        Object value = get(name);
        return value instanceof String ? (String) value : null;
    }


    public HttpServletRequest getRequest() {
        return request;
    }


    public HttpSession getSession() {
        // request.getSession() creates a session when none exists yet.
        return request.getSession();
    }
}
