/*
 * Serves one stored file to the client. The resourceno parameter picks both the file and its
 * content type. An empty or missing name, or a file that can't be found, is logged and answered
 * with a 404.
 */
package com.gallarel.portal.comm;

import com.gallarel.olap.data.LogManager;
import com.gallarel.portal.comm.util.FileUtil;
import com.gallarel.portal.comm.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Download.maf: sends the file resourceno (a path below XMatrix.PATH_REPORTPATH, e.g.
 * WEB_IMAGES/logo.png) inline, typed by its name; no session is needed, as the OLAP engine fetches
 * images through it without cookies. Its parameter flag (9) is not used. A missing file or a path
 * outside the report folder is answered 404.
 */
public class DownloadServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String resourceno = req.getParameter("resourceno");
        try {
            if (StringUtil.isNull(resourceno)) {
                throw new FileNotFoundException("resourceno is null");
            }
            // getMimeType returns null for a name whose extension the container does not know,
            // such as one with no extension; that case falls back to the generic binary type.
            String type = getServletContext().getMimeType(resourceno);
            FileUtil.showFile(res, resourceno, type == null ? "application/octet-stream" : type);
        } catch (FileNotFoundException e) {
            // Only FileNotFoundException becomes a 404. Any other IOException leaves doGet and is
            // handled by the container.
            LogManager.WriteLog("DownloadServlet " + e.getMessage());
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // POST behaves exactly like GET and reads resourceno from the request parameters.
        doGet(req, res);
    }
}
