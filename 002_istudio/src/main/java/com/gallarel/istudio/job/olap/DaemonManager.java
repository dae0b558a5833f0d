/*
 * Keeps the configured OLAP engine daemons in public static fields and starts or stops all of them
 * through one new DaemonExecutor per bean. getOlapServerInfo builds a single DaemonBean from the
 * repository option OLAP_DAEMON but does not add it to the list. Callers must fill OLAP_DAEMONS
 * before startAll or stopAll, which create all executors first and then run them one after
 * another.
 */
package com.gallarel.istudio.job.olap;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.DaemonBean;
import com.gallarel.istudio.comm.StudioLogger;

import java.util.ArrayList;
import java.util.Vector;

/**
 * OLAP 서버에 대한 데몬 관리자
 * 
 */
public class DaemonManager {
    private static DaemonManager instance;

    /**
     * Lazy singleton; synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DaemonManager getInstance() {
        if (instance == null) {
            instance = new DaemonManager();
        }
        return instance;
    }

    /**
     * These fields are public, static and mutable, shared across the whole process, and no code in
     * this class locks them.
     */
    public static boolean OLAP_DAEMON_INIT = false; // 엔진서버 정보 초기화 체크
    public static ArrayList<DaemonBean> OLAP_DAEMONS; // OLAP 서버 리스트
    public static int OLAP_DAEMON_THREAD_TOTCNT = 0; // OLAP 엔진서버 쓰레드 서비스

    /**
     * 내부적으로 필요한 변수값 초기화
     */
    private void init() {
        // 엔진서버정보 초기화 체크
        OLAP_DAEMON_INIT = false;
        // OLAP 서버 리스트
        OLAP_DAEMONS = new ArrayList<DaemonBean>();
        // OLAP 엔진서버 쓰레드 서비스
        OLAP_DAEMON_THREAD_TOTCNT = 0;
    }

    /**
     * 저장소 옵션 OLAP_DAEMON 에서 OLAP 서버 정보를 읽어 DaemonBean 으로 반환
     * 
     * @throws Exception
     */
    public static DaemonBean getOlapServerInfo() throws Exception {

        StudioLogger log = new StudioLogger();
        // The option value is stored unparsed as the bean's info, which DaemonExecutor later
        // passes to the engine jar.
        String serverInfo = XMatrix.getRepOption("OLAP_DAEMON");
        log.info("OLAP Server Connection : Repository option:OLAP_DAEMON=" + serverInfo);

        DaemonBean dinfo = new DaemonBean();
        dinfo.setInfo(serverInfo);
        // A new bean always starts with a service count of zero.
        dinfo.setServiceCnt(0);
        return dinfo;
    }

    /**
     * OLAP 서버 시작. 시작 처리 후 데몬 구동 처리
     */
    public void startAll() {
        StudioLogger loger = new StudioLogger();
        Vector<DaemonExecutor> daemons = new Vector<DaemonExecutor>();
        try {
            // If OLAP_DAEMONS is still null, size() throws and the catch below logs it, so nothing
            // is started.
            for (int i = 0; i < DaemonManager.OLAP_DAEMONS.size(); i++) {
                DaemonBean d = DaemonManager.OLAP_DAEMONS.get(i);
                daemons.add(new DaemonExecutor(d));
            }
            loger.debug("Deamon startAll - start");
            // Daemons start one at a time, and each start() can block up to DEAMON_EXEC_TIMEOUT,
            // so three daemons may take up to three timeouts.
            for (int i = 0; i < daemons.size(); i++) {
                DaemonExecutor daemon = daemons.get(i);
                daemon.start();
            }
            loger.debug("Deamon startAll - end");
        } catch (Exception e) {
            loger.error(this.getClass(), e);
        }
    }

    /**
     * OLAP 서버 중지
     */
    public void stopAll() {
        StudioLogger loger = new StudioLogger();
        Vector<DaemonExecutor> daemons = new Vector<DaemonExecutor>();
        try {
            for (int i = 0; i < DaemonManager.OLAP_DAEMONS.size(); i++) {
                DaemonBean d = DaemonManager.OLAP_DAEMONS.get(i);
                daemons.add(new DaemonExecutor(d));
            }
            loger.debug("Deamon stopAll - start");
            // Sequential as in startAll, so the total wait grows with the number of daemons.
            for (int i = 0; i < daemons.size(); i++) {
                DaemonExecutor daemon = daemons.get(i);
                daemon.stop();
            }
            loger.debug("Deamon sopAll - end");
        } catch (Exception e) {
            loger.error(this.getClass(), e);
        }
    }

}
