/*
 * Contract for services that read parameters and uploads from a RequestBean. StudioServlet prefers
 * it over ServiceObject when a class implements both.
 */
package com.gallarel.portal.comm;

import com.gallarel.portal.comm.bean.RequestBean;

import javax.servlet.http.HttpServletResponse;

/**
 * A studio service called by StudioServlet with the request already parsed into a RequestBean
 * (multipart or not). The service writes its whole reply itself and throws nothing.
 */
public interface ServiceMultipartObject {

    void execute(RequestBean requestMap, HttpServletResponse res);
}
