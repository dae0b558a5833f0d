/*
 * Resolves paths relative to the report folder and keeps them inside it, writes text files there,
 * and streams files to an HTTP response as attachments or inline. getRepositoryFile, backed by
 * isInside, is the check that every read and write passes through. sendFile does the streaming for
 * downloadFile and showFile, then hands the file back so downloadFile can delete it afterwards.
 */
package com.gallarel.portal.comm.util;

import com.gallarel.common.XMatrix;
import com.gallarel.olap.data.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.servlet.http.HttpServletResponse;

/**
 * Files of the repository folder XMatrix.PATH_REPORTPATH, named by paths relative to it.
 */
public class FileUtil {

    /** Writes text to the file in XMatrix.DBMS_CHARSET, creating its folders; false on any failure. */
    public static boolean uploadFile(File file, String text) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Files.write creates or truncates, so an existing file is replaced; if its folder
            // could not be made, this throws and false is returned.
            Files.write(file.toPath(), text.getBytes(Charset.forName(XMatrix.DBMS_CHARSET)));
            return true;
        } catch (Exception e) {
            LogManager.WriteLog("FileUtil.uploadFile() " + file, e);
            return false;
        }
    }


    /** The file at that path below the repository folder; IllegalArgumentException when it lies outside. */
    public static File getRepositoryFile(String relativePath) {
        File root = new File(XMatrix.PATH_REPORTPATH);
        File file = new File(root, relativePath);
        // Canonical paths resolve ".." and links first, so "../x" is rejected; the root folder
        // itself counts as inside.
        if (!isInside(root, file)) {
            throw new IllegalArgumentException("Not a repository path: " + relativePath);
        }
        return file;
    }


    /**
     * Sends the repository file as an attachment named downloadName. With deleteAfter, the file is
     * deleted once sent if it lies in the work folder (repository option WORK_TEMP, default
     * UPLOAD), where exports leave their files; files elsewhere are kept.
     */
    public static void downloadFile(HttpServletResponse res, String relativePath, String downloadName, boolean deleteAfter) throws IOException {
        // Characters outside printable ASCII, plus quote and backslash, become '_' in the plain
        // filename, e.g. "naïve.txt" gives "na_ve.txt".
        String asciiName = downloadName.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_");
        // URLEncoder produces form encoding, so its '+' for a space is turned into %20 and the '*'
        // it leaves is encoded; "naïve.txt" gives "na%C3%AFve.txt".
        String utf8Name = URLEncoder.encode(downloadName, "UTF-8").replace("+", "%20").replace("*", "%2A");
        File file = sendFile(res, relativePath, "application/octet-stream",
                "attachment; filename=\"" + asciiName + "\"; filename*=UTF-8''" + utf8Name);

        // Reached only when sending succeeded, so a failed send never deletes the file; a blank
        // WORK_TEMP option falls back to UPLOAD.
        if (deleteAfter) {
            String workFolder = XMatrix.getRepOption("WORK_TEMP");
            if (isInside(new File(XMatrix.PATH_REPORTPATH, StringUtil.isNull(workFolder) ? "UPLOAD" : workFolder), file)) {
                file.delete();
            }
        }
    }


    /** Sends the repository file inline (shown in place, e.g. an image), as contentType; the file is kept. */
    public static void showFile(HttpServletResponse res, String relativePath, String contentType) throws IOException {
        sendFile(res, relativePath, contentType, "inline");
    }


    private static File sendFile(HttpServletResponse res, String relativePath, String contentType, String disposition) throws IOException {
        File file;
        try {
            file = getRepositoryFile(relativePath);
        } catch (IllegalArgumentException e) {
            // Outside paths are reported like missing ones, so callers handle a single IOException
            // type.
            throw new FileNotFoundException(e.getMessage());
        }
        if (!file.isFile()) {
            throw new FileNotFoundException("File not found: " + relativePath);
        }

        // All headers are set before the body is written, because they can no longer change once
        // the response is committed.
        res.setContentType(contentType);
        res.setContentLengthLong(file.length());
        res.setHeader("Content-Disposition", disposition);
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setHeader("Expires", "-1");
        res.setHeader("Set-Cookie", "fileDownload=true; path=/");

        OutputStream out = res.getOutputStream();
        Files.copy(file.toPath(), out);
        out.flush();
        return file;
    }


    private static boolean isInside(File root, File file) {
        try {
            // Path.startsWith compares whole name parts, so "/rep2/a" is not inside "/rep"; a path
            // that can't be resolved counts as outside.
            return file.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }
}
