/*
 * Runs one daemon job as a standalone process: it reads a request document from standard input up
 * to an end marker, takes its settings from positional command-line arguments, and stores both in
 * the shared static OlapService.resource. OlapTcpServer.parsingStr then extracts session and cache
 * details from the request, which are copied into the same resource before OlapService.execute
 * writes the response to standard output. A failure is reported on standard output as an error
 * string, and main ends with System.exit from its finally block.
 */
package com.gallarel.olap.daemon;

import com.gallarel.olap.data.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class RunnableDaemon {
    
    public static final String ATTR_DELIMETER = "<@a@>";
    public static final String VAL_DELIMETER = "<@v@>";
    /**
     * Prefix of the error reply built by retRunError.
     */
    public static String DAEMON_RUN_ERROR = "DAEMON-RUN-ERR";
    public static int DAEMON_PORT;
    /**
     * Used to rejoin input lines, so each line read before the marker line keeps a platform line
     * break.
     */
    public static String newline = System.getProperty("line.separator");
    
    public static void main(String[] args)
    {
        DLogger logger = null;
        BufferedReader br = null;
        PrintWriter pw = null;
        String appLogPath = "";
        String appReportPath = "";
        String iBigPath = "";
        String mafPath = "";
        String configFilePath = "";
        String daemonNo = "1";
        // These defaults stay in effect when the matching argument does not parse as an integer:
        // timeout 0, column limit 16000, record limit 0.
        int timeout = 0;
        boolean useDbms = false;
        int columnLimitSize = 16000;
        int recordLimitSize = 0;
        int exitStatus = 0;
        OlapTcpServer.SocketBean socket = null;        
        try {
            String line = "";
            // System.out is wrapped without autoflush, so output is not guaranteed to reach stdout
            // until the flush in finally.
            pw = new PrintWriter(System.out);
            br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            StringBuffer xml = new StringBuffer();
            // Reads until a line contains <@EOF@> or input ends; text before the last marker on
            // that line is kept and the rest dropped. Example: lines "a" and "b<@EOF@>x" give "a",
            // a line break, then "b".
            while ((line = br.readLine()) != null) {
                int pos = line.lastIndexOf("<@EOF@>");
                if (pos >= 0) {
                    line = line.substring(0, pos);
                    xml.append(line);
                    break;
                } else {
                    xml.append(line + newline);
                }
            }
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException ioe) {
                }
                br = null;
            }
            // Arguments are positional: timeout, unique key, log path, report path, iBig path,
            // DBMS flag, column limit, record limit, config file path, then an optional MAF path.
            // A missing one throws an exception whose message names it, and that message becomes
            // the error reply.
            int i = 0;
            if (args.length == i) throw new Exception(" 'timeout' ");
            try
            {
                timeout = Integer.parseInt(args[i]);
            }
            catch (Exception exx)
            {
            }
            
            i++;
            if (args.length == i)
                throw new Exception(" 'unique key' ");
            daemonNo = args[i];
            
            i++;
            if (args.length == i)
                throw new Exception(" 'app log folder path' ");
            appLogPath = args[i];
            
            i++;
            if (args.length == i)
                throw new Exception(" 'app report folder path' ");
            appReportPath = args[i];
            
            i++;
            if (args.length == i)
                throw new Exception(" 'iBig path' ");
            iBigPath = args[i];
            
            i++;
            if (args.length == i)
                throw new Exception(" 'use DBMS' ");
            try
            {
                // parseBoolean does not throw; anything other than "true" in any letter case gives
                // false.
                useDbms = Boolean.parseBoolean(args[i]);
            }
            catch (Exception exx)
            {
            }
            
            i++;
            if (args.length == i)
                throw new Exception(" 'ColumnLimitSize' ");
            try
            {
                columnLimitSize = Integer.parseInt(args[i]);
            }
            catch (Exception exx)
            {
            }
            
            i++;
            if (args.length == i)
                throw new Exception(" 'RecordLimitSize' ");
            try
            {
                recordLimitSize = Integer.parseInt(args[i]);
            }
            catch (Exception exx)
            {
            }
            
            i++;
            if (args.length == i)
                throw new Exception(" 'ConfigFilePath' ");
            configFilePath = args[i];
            i++;
            // The tenth argument is optional; without it mafPath stays empty.
            if (args.length > i)
                mafPath = args[i];

            // 서비스 리소스에 초기값들 설정
            OlapService.resource.setDaemonNo(daemonNo);
            OlapService.resource.setLogPath(appLogPath);
            OlapService.resource.setReportPath(appReportPath);
            OlapService.resource.setIbigPath(iBigPath);
            OlapService.resource.setTimeout(timeout);
            OlapService.resource.setUseDBMS(useDbms);
            OlapService.resource.setColumnLimitSize(columnLimitSize);
            OlapService.resource.setRecordLimitSize(recordLimitSize);
            OlapService.resource.setStudioMafURL(mafPath);
            OlapService.resource.setConfigFilePath(configFilePath);
            // Cache and export folders are derived from the report path, so setReportPath must run
            // first; e.g. report path /r gives /r/olap_cache_data and /r/EXPORT where the
            // separator is /.
            OlapService.resource.setCacheRootPath(OlapService.resource.getReportPath() + File.separator
                                + "olap_cache_data");
            OlapService.resource.setExportRootPath(OlapService.resource.getReportPath() + File.separator + "EXPORT");
            // 로거 생성
            logger = new DLogger("daemon", OlapService.resource.getLogPath());
            LogManager.Create(1, OlapService.resource.getLogPath());
            LogManager.WriteLog(daemonNo + "", " daemonNo : " + daemonNo);
            LogManager.WriteLog(daemonNo + "", " appLogPath : " + appLogPath);
            LogManager.WriteLog(daemonNo + "", " appReportPath : " + appReportPath);
            LogManager.WriteLog(daemonNo + "", " iBigPath : " + iBigPath);
            LogManager.WriteLog(daemonNo + "", " timeout : " + timeout);
            LogManager.WriteLog(daemonNo + "", " useDbms : " + useDbms);
            LogManager.WriteLog(daemonNo + "", " columnLimitSize : " + columnLimitSize);
            LogManager.WriteLog(daemonNo + "", " recordLimitSize : " + recordLimitSize);
            LogManager.WriteLog(daemonNo + "", " mafPath : " + mafPath);
            LogManager.WriteLog(daemonNo + "", " configFilePath : " + configFilePath);
            LogManager.WriteLog(daemonNo + "", " java.home : " + System.getProperty("java.home"));
            // context path 등의 정보 파싱함.
            socket = (new OlapTcpServer(logger)).parsingStr(xml);
            OlapService.resource.setUkey(socket.getuKey());
            OlapService.resource.setContextPath(socket.getContextPath());
            OlapService.resource.setSessionInfo(socket.getSessionInfo());
            OlapService.resource.setDbType(socket.getDbType());
            OlapService.resource.setCacheFilePath(socket.getCacheFilePath());
            OlapService.resource.setCacheUpdateFlag(socket.getCacheUpdateFlag());
            
            // Runs the request with the XML taken from the parsed socket bean; the response goes
            // through pw.
            OlapService.execute(pw, socket.getXml());
        }
        catch (Exception ex)
        {
            // The failure is logged, written to stdout as an error response, and gives a non-zero exit status.
            if (logger != null) logger.info(daemonNo, " Daemon Exception - " + ex.getMessage());
            // Example: with no arguments at all the reply is DAEMON-RUN-ERR<@c@> 'timeout' .
            if (pw != null) pw.print(retRunError(ex.getMessage()));
            exitStatus = 1;
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException ioe)
                {
                }
                br = null;
            }
            if (pw != null)
            {
                // Flushing before System.exit matters because the PrintWriter buffers and exit
                // does not flush it.
                pw.flush();
                pw.close();
                pw = null;
            }
            
            if (logger != null) logger.info(daemonNo, " Daemon Start Success .. ");
            // The exit status is 0 on success and 1 when the run failed.
            System.exit(exitStatus);
        }
    }
    
    static String retRunError(String message)
    {
        return (DAEMON_RUN_ERROR + "<@c@>" + message);
    }
    
    /**
     * Logs the call with the daemon number from the shared resource when a logger is given, then
     * ends the JVM with status 0.
     */
    public void shutdown(DLogger logger)
    {
        if (logger != null) logger.info(OlapService.resource.getDaemonNo(), this.getClass().getName() + ".shutdown() call ");
        System.exit(0);
    }

}
