/*
 * Applies admin settings for the current session user when actionKey is apply. Skin code and meta
 * service type go through StudioEnum, keyed by the session's USER_CODE. The debug flag is stored
 * in the session. The reply is a small JSON string whose retCode is 1 on success and -99 on any
 * exception, including an unknown or missing actionKey. The writer is always flushed and closed in
 * finally.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.ServiceMultipartObject;
import com.gallarel.portal.comm.bean.RequestBean;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <pre>
 * com.gallarel.istudio.service
 *    |_ AdmService.java
 * 
 * Admin 설정내용 sessions 기반 Save 처리
 * </pre>
 *
 */
public class AdmService implements ServiceMultipartObject {

    @Override
    public void execute(RequestBean requestMap, HttpServletResponse res) {

        StudioLogger loger = new StudioLogger();

        PrintWriter out = null;

        try {

            res.setContentType("text/html");
            res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);

            out = res.getWriter();

            String actionKey = requestMap.getString("actionKey");

            HttpSession session = requestMap.getSession();
            String user_code = (String) session.getAttribute("USER_CODE");

            // A null actionKey throws a NullPointerException here, which the catch turns into
            // retCode -99.
            if (actionKey.equals("apply")) {

                String skin_code = requestMap.getString("OP_SKIN");
                String debug_mode = requestMap.getString("OP_DEBUG_MODE");
                String metaServiceType = requestMap.getString("OP_META_SERVICE_TYPE");

                if( skin_code != null ) {
                    StudioEnum.setSkinName(skin_code, user_code);
                }

                // The flag is true only for a case-insensitive true. Any other value, or an absent
                // parameter, stores false.
                Boolean isDebugMode = false;
                if( debug_mode != null ) {
                    isDebugMode = (debug_mode.toLowerCase().equals("true")) ? true : false; 
                }                
                // This is set on every apply, so omitting OP_DEBUG_MODE turns debug mode off.
                session.setAttribute("IS_DEBUG_MODE", isDebugMode) ;

                if( metaServiceType != null ) {
                    StudioEnum.setMetaServiceType(metaServiceType, user_code);
                }
                
                out.print("{\"retCode\":\"1\"}");
            } else {
                
                throw new iStudioException("actionKey is invalid. Please check parameter");
            }
        } catch (Exception e) {
            loger.error(this.getClass(), e);
            out.print("{\"retCode\":\"-99\"}");
        } finally {
            // Errors while flushing or closing are ignored, because the response is already being
            // finished.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

}
