/*
 * Answers one request type only. A BOXSTYLE request goes to a new OLAPDataExecutorService, and its
 * XML is written as the body in the web response charset; any other work type is rejected before a
 * service is made. Errors are logged and turned into 400, and GET behaves exactly like POST.
 */
package com.gallarel.Data;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.service.OLAPDataExecutorService;
import com.gallarel.olap.data.LogManager;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DataSet.maf: the grid-library host that the OLAP engine asks for the box style
 * (_WORK_TYPE_=BOXSTYLE), answered as XML text by the IOLAPExcuter implementation. Any other work
 * type, or a failure, is answered 400 with an empty body.
 */
public class DataSetServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        if (!"BOXSTYLE".equals(req.getParameter("_WORK_TYPE_"))) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        try {
            IOLAPExcuter excuter = new OLAPDataExecutorService();
            String xml = excuter.getBoxStyleXML(req, res);
            // The content type is set only once the XML is in hand, so a failing call leaves the
            // reply to sendError.
            res.setContentType("text/xml; charset=" + XMatrix.WEB_RESPONSECHARSET);
            res.getWriter().print(xml);
        } catch (Exception e) {
            LogManager.WriteLog("DataSetServlet", e);
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        doPost(req, res);
    }
}
