/*
 * Contract for services that read the HttpServletRequest directly. For a multipart request,
 * StudioServlet has already consumed the body while parsing uploads.
 */
package com.gallarel.portal.comm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A studio service called by StudioServlet with the raw request. The service writes its whole
 * reply itself and throws nothing.
 */
public interface ServiceObject {

    void execute(HttpServletRequest req, HttpServletResponse res);
}
