/*
 * Lists, reads and deletes log files under the configured log root for a viewer. Every request
 * path is joined to that root. Reads and deletes are checked to stay inside it. Before each
 * listing, a version file of settings and configuration lines is written into the root, so that
 * file appears in the listing too.
 */
package com.gallarel.olap.service;

import com.gallarel.olap.daemon.OlapService;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.TextFileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Queue;

public class LogViewService {
    public static String getLogList() {
        try {
            String rootPath = ServiceVariables.LOG_ROOT_PATH;
            File root = new File(rootPath);
            // A missing root, or a root that is not a directory, gives an empty listing.
            if (!root.exists()) return "";
            if (!root.isDirectory()) return "";

            // The version file is written before the folder is read, so the listing includes the
            // new file.
            writeVersionFile();

            File[] files = root.listFiles();
            StringBuffer buffer = new StringBuffer();

            for (int i = 0, len = files.length; i < len; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    String name = file.getName();
                    String path = file.getAbsolutePath();
                    // The relative path is formed by cutting the root string off the absolute
                    // path. This assumes the absolute path starts with LOG_ROOT_PATH exactly. For
                    // example, a root of /srv/logs and a file at /srv/logs/a/b.log give /a/b.log.
                    path = path.substring(rootPath.length(), path.length());
                    String type = "Folder";
                    // Fields are separated by "<@c@>" and each entry ends with "<@r@>". Folders
                    // are always listed, while files are listed only if they end in .log or .txt.
                    buffer.append(name + "<@c@>" + path + "<@c@>" + type + "<@r@>");
                    readSubFolders(file, buffer, rootPath);
                } else {
                    String name = file.getName();
                    if (!name.endsWith(".log") &&
                            !name.endsWith(".txt")) continue;
                    String path = file.getAbsolutePath();
                    path = path.substring(rootPath.length(), path.length());
                    String type = "File";
                    buffer.append(name + "<@c@>" + path + "<@c@>" + type + "<@r@>");
                }
            }
            return buffer.toString();
        } catch (Exception ex) {
            LogManager.WriteLog("LogViewService.getLogList()", ex);
        }
        return "";
    }

    private static void writeVersionFile() {
        try {
            StringBuffer sbText = new StringBuffer(2000);
            sbText.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
            sbText.append("+ OLAP SERVER VERSION   : 2.1.1.7\r\n");
            sbText.append("+ ENV.CACHE_ROOT_PATH   : " + ServiceVariables.CACHE_ROOT_PATH + "\r\n");
            sbText.append("+ ENV.EXPORT_ROOT_PATH  : " + ServiceVariables.EXPORT_ROOT_PATH + "\r\n");
            sbText.append("+ ENV.DATA_SERVICE_URL  : " + ServiceVariables.DATA_SERVICE_URL + "\r\n");
            sbText.append("+ ENV.IBIG_SERVICE_URL  : " + ServiceVariables.IBIG_SERVICE_URL + "\r\n");
            sbText.append("+ ENV.LOG_ROOT_PATH     : " + ServiceVariables.LOG_ROOT_PATH + "\r\n");
            sbText.append("+ ENV.COLUMN_LIMIT_SIZE : " + ServiceVariables.COLUMN_LIMIT_SIZE + "\r\n");
            sbText.append("+ ENV.RECORD_LIMIT_SIZE : " + ServiceVariables.RECORD_LIMIT_SIZE + "\r\n");
            sbText.append("+ ENV.CONFIG_FILE_PATH : " + ServiceVariables.CONFIG_FILE_PATH + "\r\n");
            sbText.append("+ RUN PATH  : " + new File(new OlapService().getClass().getResource("/").getPath()) + "\r\n");
            try {
                String appconfigPath = ServiceVariables.CONFIG_FILE_PATH;
                // Without a configured path, the config file is looked for in a conf folder beside
                // the log root. For example, a log root of /srv/olap/logs leads to
                // /srv/olap/conf/application.conf.
                if (Utility.IsNullOrEmpty(appconfigPath)) {
                    File logPath = new File(ServiceVariables.LOG_ROOT_PATH);
                    File confPath = logPath.getParentFile();
                    appconfigPath = confPath.getAbsolutePath() + File.separator + "conf" + File.separator + "application.conf";
                }
                BufferedReader br = null;
                try {
                    String fullPath = appconfigPath;
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(fullPath), "UTF-8"));
                    String s = null;

                    while ((s = br.readLine()) != null) {
                        if (s.startsWith("#")) continue;
                        if (Utility.IsNullOrEmpty(s)) continue;
                        // Comment lines, blank lines and any line that mentions application.secret
                        // are left out of the version file.
                        if (s.indexOf("application.secret") >= 0) continue;
                        sbText.append("- CONF." + s + "\r\n");
                    }
                } catch (Exception e) {
                } finally {
                    if (br != null) try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            } catch (Exception ex) {
                LogManager.WriteLog("Application.conf read fail", ex);
            }

            sbText.append("+ Java Version          : " + System.getProperty("java.version") + "(" + System.getProperty("sun.arch.data.model") + " bit)" + "\r\n");
            sbText.append("+ DB_TYPE : " + OlapService.resource.getDbType());
            TextFileHelper.WriteTextFile(ServiceVariables.LOG_ROOT_PATH + File.separator + "i-olap-version.txt", sbText.toString());
        } catch (Exception ex) {
        }

    }

    /**
     * Walks one folder depth-first and adds its entries in the same format and with the same
     * filters as getLogList, always cutting paths relative to the original root.
     */
    private static void readSubFolders(File folder, StringBuffer buffer, String rootPath) {
        File[] files = folder.listFiles();
        for (int i = 0, len = files.length; i < len; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                String name = file.getName();
                String path = file.getAbsolutePath();
                path = path.substring(rootPath.length(), path.length());
                String type = "Folder";
                buffer.append(name + "<@c@>" + path + "<@c@>" + type + "<@r@>");
                readSubFolders(file, buffer, rootPath);
            } else {
                String name = file.getName();
                if (!name.endsWith(".log") &&
                        !name.endsWith(".txt")) continue;

                String path = file.getAbsolutePath();
                path = path.substring(rootPath.length(), path.length());
                String type = "File";
                buffer.append(name + "<@c@>" + path + "<@c@>" + type + "<@r@>");
            }
        }
    }

    // Resolves ".." and links so a requested path cannot leave the log folder
    private static boolean isInsideRoot(File file, String rootPath) {
        try {
            String root = new File(rootPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is added before comparing so that a sibling folder sharing the prefix,
            // such as /logs-old next to /logs, does not count as inside. Any failure to resolve a
            // path counts as outside.
            return target.equals(root) || target.startsWith(root + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    public static String readTextFile(String path, int limitRows) {
        String rootPath = ServiceVariables.LOG_ROOT_PATH;
        File textFile = new File(rootPath + path);
        // Existence and directory checks run before the containment check, so each failure returns
        // its own message text instead of file contents.
        if (!textFile.exists()) return "File Not found " + path;

        if (textFile.isDirectory()) return "text read fail!! [" + path + "] is Directory";
        if (!isInsideRoot(textFile, rootPath))
            return "text read fail!! [" + path + "] access denied";

        BufferedReader br = null;
        StringBuffer buffer = new StringBuffer();

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(textFile.getAbsolutePath()), "UTF-8"));
            String s = null;

            if (limitRows > 0) {
                Queue<String> list = new LinkedList<String>();
                while ((s = br.readLine()) != null) {
                    list.offer(s);
                    if (list.size() > limitRows) {
                        list.remove();
                    }
                }

                while (!list.isEmpty()) {
                    buffer.append(list.remove() + "\r\n");
                }
            } else {
                while ((s = br.readLine()) != null) {
                    buffer.append(s + "\r\n");
                }
            }
        } catch (Exception e) {
            // On a read error, the error text is added after whatever lines were already buffered.
            buffer.append("LogViewService.writeTextFile__" + e.getMessage());
            LogManager.WriteLog("LogViewService.writeTextFile", e);
        } finally {
            if (br != null) try {
                br.close();
            } catch (IOException e) {
            }
            textFile = null;
        }

        return buffer.toString();
    }

    public static String DeleteLogFile(String path) {
        File textFile = null;
        try {
            String rootPath = ServiceVariables.LOG_ROOT_PATH;
            textFile = new File(rootPath + path);
            // A file that is missing, outside the root or not deleted still leads to the OK
            // marker. Only an exception returns different text.
            if (textFile.exists() && isInsideRoot(textFile, rootPath)) {
                textFile.delete();
            }
        } catch (Exception ex) {
            return ex.toString();
        } finally {
            textFile = null;
        }
        return "<@OK@>";
    }
}
