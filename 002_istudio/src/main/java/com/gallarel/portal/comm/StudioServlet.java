/*
 * Sends every studio request to a service class chosen by the cname parameter. dispatch sets the
 * request charset, parses a multipart body into a RequestBean when there is one, creates the
 * service through newService and calls whichever execute matches. Any exception or linkage error
 * is logged and turned into a JSON error reply by replyError. Temporary upload files are deleted
 * in the finally block whatever the outcome. init fills missing global paths once, before any
 * request arrives.
 */
package com.gallarel.portal.comm;

import com.gallarel.common.XMatrix;
import com.gallarel.olap.data.LogManager;
import com.gallarel.portal.comm.bean.RequestBean;
import com.gallarel.service.olap.ApplicationConfig;
import com.gallarel.portal.comm.util.ResponseUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Front controller of the studio services (Studio.maf), GET and POST alike. Parameter cname names
 * the class below com.gallarel.istudio, e.g. "service.ReportService"; only classes that implement
 * ServiceObject or ServiceMultipartObject are run, a new instance per request. A multipart body is parsed first
 * (form fields as text, files under "file_list"), so cname may come from the query string or the
 * form. An unknown cname or any failure before or during the call is answered with
 * {"retCode":"-99","retMsg":"..."} when the reply has not been sent yet.
 */
public class StudioServlet extends HttpServlet {

    /**
     * cname is appended after this prefix; for example, service.ReportService gives
     * com.gallarel.istudio.service.ReportService.
     */
    private static final String SERVICE_PACKAGE = "com.gallarel.istudio.";

    /** Fills the paths that the settings leave empty from this web application's folder. */
    @Override
    public void init() {
        // The context path is filled first because the report and log paths below are built from
        // it. The configuration is read last, once all three paths are set.
        if (XMatrix.PATH_CONTEXTPATH == null || XMatrix.PATH_CONTEXTPATH.isEmpty())
            XMatrix.PATH_CONTEXTPATH = getServletContext().getRealPath("/");
        if (XMatrix.PATH_REPORTPATH == null || XMatrix.PATH_REPORTPATH.isEmpty())
            XMatrix.PATH_REPORTPATH = XMatrix.PATH_CONTEXTPATH + File.separator + "reports";
        if (XMatrix.PATH_LOGERPATH == null || XMatrix.PATH_LOGERPATH.isEmpty())
            XMatrix.PATH_LOGERPATH = XMatrix.PATH_CONTEXTPATH + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "matrix";
        ApplicationConfig.ReadConfig(false);
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) {
        dispatch(req, res);
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) {
        dispatch(req, res);
    }


    private void dispatch(HttpServletRequest req, HttpServletResponse res) {
        RequestBean requestMap = null;
        String cname = null;
        try {
            // This must run before any parameter is read; otherwise the container has already
            // decoded the parameters with its default charset.
            req.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);

            // getParameter does not see the form fields of a multipart body, so here cname is read
            // from the parsed bean instead.
            if (ServletFileUpload.isMultipartContent(req)) {
                requestMap = parseMultipart(req);
                cname = requestMap.getString("cname");
            } else {
                cname = req.getParameter("cname");
            }

            Object service = newService(cname);
            // ServiceMultipartObject is tested first, so a class implementing both interfaces gets
            // the bean. For a non-multipart request the bean is built here from the request
            // parameters.
            if (service instanceof ServiceMultipartObject) {
                ((ServiceMultipartObject) service).execute(requestMap != null ? requestMap : new RequestBean(req), res);
            } else {
                ((ServiceObject) service).execute(req, res);
            }
        } catch (Exception | LinkageError e) {
            // LinkageError is caught too. It covers a service whose static initialiser or
            // dependencies fail when newInstance first initialises the class.
            LogManager.WriteLog("StudioServlet cname=" + cname, e);
            replyError(res, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs on success and on failure, so temporary upload files are removed after the
            // service returns. A non-multipart request has no bean and nothing to delete.
            deleteFiles(requestMap);
        }
    }


    private Object newService(String cname) throws Exception {
        Class<?> c;
        try {
            // initialize=false defers static initialisation until newInstance. The servlet's own
            // class loader resolves the name.
            c = Class.forName(SERVICE_PACKAGE + cname, false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown service: " + cname);
        }
        // A loadable class that is not a service is rejected with the same message as a missing
        // one.
        if (!ServiceObject.class.isAssignableFrom(c) && !ServiceMultipartObject.class.isAssignableFrom(c)) {
            throw new IllegalArgumentException("Unknown service: " + cname);
        }
        // The service needs a public no-argument constructor. Without one, the reflection
        // exception reaches dispatch and becomes a -99 reply.
        return c.getConstructor().newInstance();
    }


    private RequestBean parseMultipart(HttpServletRequest req) throws FileUploadException, IOException {
        // With the factory's default settings, small parts are kept in memory and larger ones go
        // to temporary files, which deleteFiles removes later.
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding(XMatrix.WEB_REQUESTCHARSET);

        // The bean starts from the query-string parameters, so a form field with the same name
        // overwrites them.
        RequestBean requestMap = new RequestBean(req);
        List<FileItem> files = new ArrayList<FileItem>();
        for (FileItem item : upload.parseRequest(req)) {
            if (item.isFormField()) {
                // Fields are decoded with the same charset as the headers. A repeated field keeps
                // its last value.
                requestMap.put(item.getFieldName(), item.getString(XMatrix.WEB_REQUESTCHARSET));
            } else {
                files.add(item);
            }
        }
        if (!files.isEmpty()) {
            // The key is added only when files exist, so services can test for its absence.
            requestMap.put("file_list", files);
        }
        return requestMap;
    }


    @SuppressWarnings("unchecked")
    private void deleteFiles(RequestBean requestMap) {
        // The instanceof check also covers a client form field named file_list with no uploaded
        // files, which would be stored as a String.
        if (requestMap != null && requestMap.get("file_list") instanceof List) {
            for (FileItem item : (List<FileItem>) requestMap.get("file_list")) {
                item.delete();
            }
        }
    }


    private void replyError(HttpServletResponse res, String msg) {
        // Once the response is committed, its status and headers can't change, so the service's
        // partial reply is left as it is.
        if (res.isCommitted()) {
            return;
        }
        try {
            // reset drops any buffered output and headers the service had already written.
            res.reset();
            ResponseUtil.setHeader(res, "application/json");
            ResponseUtil.printStringFormatJson(res.getWriter(), -99L, msg);
        } catch (Exception e) {
            LogManager.WriteLog("StudioServlet.replyError()", e);
        }
    }
}
