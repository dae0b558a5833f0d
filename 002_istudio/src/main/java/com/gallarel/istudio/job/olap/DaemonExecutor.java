/*
 * Launches an external OLAP engine jar as a child Java process to start, stop or restart the one
 * daemon described by a DaemonBean, and scans the daemon directory for that daemon's lock files.
 * Launch settings shared by all instances are computed once in the static block: the java
 * launcher, the base URL, the daemon directory and the report directory. start() and stop() run
 * the launch on a worker thread and block the caller, polling every 500 ms, until the worker ends
 * or StudioEnum.DEAMON_EXEC_TIMEOUT milliseconds pass. restart() runs on the calling thread with
 * no time limit, and all three log the child's standard output until it prints FINALLY or closes.
 */
package com.gallarel.istudio.job.olap;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.DaemonBean;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * OLAP 엔진 서버에 대해 데몬형식의 OLAP 엔진 Start/Stop 처리
 * 
 */
public class DaemonExecutor {
    /**
     * Instance logger used by the worker threads and by checkLockFile; the static block uses its
     * own local logger because it runs before any instance exists.
     */
    private StudioLogger loger = new StudioLogger();

    /**
     * Launcher command chosen once from os.name and placed first in every command array.
     */
    private static String javaRun;
    private static String classPath;
    private static String contextPath;
    private static String daemonPath;
    private static String reportPath;

    private DaemonBean info;

    static {
        StudioLogger log = new StudioLogger();
        // Only a Windows name gets javaw, which starts the JVM without a console window; Linux,
        // Mac and any other name all get java.
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Win")) {
            javaRun = "javaw";
        } else if (osName.startsWith("Linux")) {
            javaRun = "java";
        } else if (osName.startsWith("Mac")) {
            javaRun = "java";
        } else {
            javaRun = "java";
        }
        log.info("javaRun : " + javaRun);

        ClassLoader loader = DaemonManager.class.getClassLoader();
        // getResource("") gives the root of the loader's class path, and its path is turned into
        // an absolute directory; in this class classPath is only logged.
        classPath = new File(loader.getResource("").getPath()).getAbsolutePath();
        log.info("classPath : " + classPath);

        // Built by plain concatenation with no separator added, then passed to the child as the
        // argument after the daemon info.
        contextPath = XMatrix.WEB_PROTOCOL + XMatrix.WEB_DNSNAME;
        // The "daemon" subfolder of the log path is both the working directory of every child
        // process and the folder scanned for lock files, so a relative jar name is resolved
        // against it.
        daemonPath = XMatrix.PATH_LOGERPATH + File.separatorChar + "daemon";
        reportPath = XMatrix.PATH_REPORTPATH;
        log.info("contextPath : " + contextPath);
        log.info("daemonPath : " + daemonPath);
        log.info("reportPath : " + reportPath);
    }

    /**
     * getInfo() supplies the value the command comments mark as the port, while getPort() is what
     * lock-file names are matched against.
     */
    public DaemonExecutor(DaemonBean info) {
        this.info = info;
    }

    /**
     * OLAP 데몬 시작
     */
    public void start() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                loger.debug("[" + info.getInfo() + "] Deamon start runnable");
                try {
                    // Called with false, so existing lock files for this port are only logged,
                    // never removed, before a start.
                    checkLockFile(false);

                    // Positional arguments: launcher, -jar, the two heap-size values, jar name,
                    // the mode word, then daemon info, base URL, daemon directory and report
                    // directory.
                    String[] stringArray = new String[10];
                    stringArray[0] = javaRun; // java
                    stringArray[1] = "-jar";
                    stringArray[2] = StudioEnum.DEAMON_MIN_HEAP_SIZE;
                    stringArray[3] = StudioEnum.DEAMON_MAX_HEAP_SIZE;
                    stringArray[4] = StudioEnum.OLAP_JAR_FILE_NM;
                    stringArray[5] = "start"; // start
                    stringArray[6] = info.getInfo(); // port
                    stringArray[7] = contextPath;
                    stringArray[8] = daemonPath;
                    stringArray[9] = reportPath;

                    // Joined only for the debug log, each element prefixed by a space;
                    // {"java","-jar"} gives " java -jar".
                    String logstr = "";
                    for (int i = 0; i < stringArray.length; i++) {
                        logstr += " " + stringArray[i];
                    }
                    loger.debug("[" + info.getInfo() + "]" + logstr);

                    // 프로세스 실행
                    Process p = Runtime.getRuntime().exec(stringArray, null, new File(daemonPath));

                    loger.debug("[" + info.getInfo() + "] pid : " + p);

                    // 표준 출력
                    BufferedReader stdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    String s;
                    // Reading stops at the first line exactly equal to FINALLY or at end of
                    // stream; the child is neither waited for nor destroyed, so it may keep
                    // running after this loop.
                    while ((s = stdOut.readLine()) != null) {
                        loger.debug("[Daemon][" + info.getInfo() + "] " + s);
                        if ("FINALLY".equals(s))
                            break;
                    }

                    // Closes all three pipes on the parent side; the error stream is only closed
                    // here, never read.
                    p.getErrorStream().close();
                    p.getInputStream().close();
                    p.getOutputStream().close();
                    loger.debug("[" + info.getInfo() + "] Deamon Start success");
                } catch (IOException e) {
                    // An IOException from exec or from reading is logged and ends the worker; the
                    // caller of start() only sees the thread finish.
                    loger.error(this.getClass(), e);
                }
            }
        });
        thread.start();

        // With a timeout of, say, 10000 ms, the loop checks about every 500 ms and gives up after
        // roughly 20 rounds; giving up ends only this wait, not the worker thread or the child.
        long endTimeMillis = System.currentTimeMillis() + StudioEnum.DEAMON_EXEC_TIMEOUT;
        while (thread.isAlive()) {
            if (System.currentTimeMillis() > endTimeMillis) {
                loger.debug("[" + info.getInfo() + "] Deamon start timeout");
                break;
            }
            try {
                loger.debug("[" + info.getInfo() + "] Deamon starting ...");
                // An interrupt during the sleep is caught and ignored, so it does not shorten the
                // wait.
                Thread.sleep(500);
            } catch (InterruptedException t) {
            }
        }
    }

    /**
     * OLAP 데몬 정지
     */
    public void stop() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Same list as start() without the two heap entries, so "stop" sits at index 3
                    // and the daemon info at index 4.
                    String[] stringArray = new String[8];
                    stringArray[0] = javaRun; // java
                    stringArray[1] = "-jar";
                    stringArray[2] = StudioEnum.OLAP_JAR_FILE_NM;
                    stringArray[3] = "stop"; // stop
                    stringArray[4] = info.getInfo(); // port
                    stringArray[5] = contextPath;
                    stringArray[6] = daemonPath;
                    stringArray[7] = reportPath;

                    Process p = Runtime.getRuntime().exec(stringArray, null, new File(daemonPath));
                    BufferedReader stdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String s;
                    while ((s = stdOut.readLine()) != null) {
                        loger.debug("[Daemon][" + info.getInfo() + "] " + s);
                        if ("FINALLY".equals(s))
                            break;
                    }
                    p.getErrorStream().close();
                    p.getInputStream().close();
                    p.getOutputStream().close();
                    loger.debug("[" + info.getInfo() + "] Deamon stop : success");
                } catch (Exception e) {
                    // Any exception, including one from exec, is reduced to its message in a debug
                    // log, with no stack trace.
                    loger.debug("[" + info.getInfo() + "] Deamon stop error - " + e.getMessage());
                }
            }
        });
        thread.start();

        // Same bounded polling wait as in start(), with the same timeout and the same 500 ms
        // interval.
        long endTimeMillis = System.currentTimeMillis() + StudioEnum.DEAMON_EXEC_TIMEOUT;
        while (thread.isAlive()) {
            if (System.currentTimeMillis() > endTimeMillis) {
                loger.debug("[" + info.getInfo() + "] Deamon Start Timeout");
                break;
            }
            try {
                loger.debug("[" + info.getInfo() + "] Deamon Starting ...");
                Thread.sleep(500);
            } catch (InterruptedException t) {
            }
        }
    }

    /**
     * OLAP 데몬을 재시작 처리함
     */
    public void restart() {
        // Runs on the caller's thread and blocks until FINALLY or end of output, with no timeout.
        try {
            // 프로세스 restart 파라미터 정의
            String[] stringArray = new String[10];
            stringArray[0] = javaRun; // java
            stringArray[1] = "-jar";
            stringArray[2] = StudioEnum.DEAMON_MIN_HEAP_SIZE;
            stringArray[3] = StudioEnum.DEAMON_MAX_HEAP_SIZE;
            stringArray[4] = StudioEnum.OLAP_JAR_FILE_NM;
            stringArray[5] = "restart"; // restart
            stringArray[6] = info.getInfo(); // port
            stringArray[7] = contextPath;
            stringArray[8] = daemonPath;
            stringArray[9] = reportPath;

            // Logs only the first six arguments, up to the mode word.
            loger.debug(stringArray[0] + " " + stringArray[1] + " " + stringArray[2] + " " + stringArray[3] + " " + stringArray[4] + " " + stringArray[5]);

            // 프로세스 실행
            Process p = Runtime.getRuntime().exec(stringArray, null, new File(daemonPath));
            loger.debug("Runtime Success");
            loger.debug("pid : " + p);

            // 표준 출력
            BufferedReader stdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String s;
            while ((s = stdOut.readLine()) != null) {
                loger.debug(s);
                if ("FINALLY".equals(s))
                    break;
            }

            p.getErrorStream().close();
            p.getInputStream().close();
            p.getOutputStream().close();
            loger.debug("[" + info.getInfo() + "] Daemon restart : success");
        } catch (Exception e) {
            loger.debug("[" + info.getInfo() + "] Daemon restart error - " + e.getMessage());
        }
    }

    /**
     * Looks only at plain files directly inside the daemon directory and picks those whose name
     * contains .NKJSD_. The four characters just before the last dot are taken as the port; when
     * they equal info.getPort(), the file is logged and, if delFlag is true, deleted. For example,
     * x.NKJSD_8080.lck yields 8080. Nothing happens when the directory is missing.
     */
    public void checkLockFile(boolean delFlag) {
        File dir = new File(daemonPath);

        if (dir.exists() && dir.isDirectory()) {// 해당 디렉토리가 존재하고 디렉토리면
            File[] fList = dir.listFiles();// 그 디렉토리내의 파일,디렉토리 리스트를 가져옴
            if (fList != null) {
                for (File file : fList) {
                    if (file.isFile()) {// 파일인 경우
                        String name = file.getName();
                        if (name.indexOf(".NKJSD_") >= 0) {
                            int idx = name.lastIndexOf(".");
                            // The port is always exactly the four characters that end before the
                            // extension's dot.
                            String tempPort = name.substring((idx - 4), idx);
                            if (info.getPort().equals(tempPort)) {
                                loger.debug("[" + info.getInfo() + "] Lock 파일이 존재합니다 - " + file.getAbsolutePath());
                                if (delFlag) {
                                    file.delete();
                                    loger.debug("[" + info.getInfo() + "] Lock 파일을 삭제하였습니다. - " + file.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
