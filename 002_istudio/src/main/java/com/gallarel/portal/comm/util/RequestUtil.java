/*
 * Wraps an incoming request's parameters in a RequestBean, the form in which services read their
 * input.
 */
package com.gallarel.portal.comm.util;

import com.gallarel.portal.comm.bean.RequestBean;

import javax.servlet.http.HttpServletRequest;

public class RequestUtil {

    /** Every request parameter (first value) in a new RequestBean bound to the request. */
    public static RequestBean getRequestMap(HttpServletRequest req) {
        return new RequestBean(req);
    }
}
