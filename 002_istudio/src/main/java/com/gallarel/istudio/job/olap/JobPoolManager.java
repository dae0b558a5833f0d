package com.gallarel.istudio.job.olap;

import com.gallarel.istudio.bean.DaemonBean;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.portal.comm.util.CommUtil;

import java.util.Date;
import java.util.Vector;

/**
 * JobExecutor를 관리하는 클래스
 */
public class JobPoolManager {
	
	//*JobPoolManager의 인스턴스 변수. 싱글톤 패턴*//
	private static JobPoolManager instance;

	/**
	 * JobPoolManager instance 생성 메서드*/
	public static synchronized JobPoolManager getInstance() {
		// Creating the pool on first use reads DaemonManager.OLAP_DAEMONS, so the daemon list must
		// already be loaded.
		if (instance == null) {
			instance = new JobPoolManager();
		}
		return instance;
	}

    private StudioLogger  loger = new   StudioLogger();
	private int MAX_JOB_CNT = 0;
	private int CURRENT_JOB_CNT = 0;

	private Vector<JobExecutor> freeJobs = new Vector<JobExecutor>();

	private JobPoolManager() {
		loger.debug("JobPoolManager() - init");
		
		// The maximum count only appears in logs and checks. The number of jobs actually pooled is
		// the sum of getServiceCnt() over all daemons.
		MAX_JOB_CNT = DaemonManager.OLAP_DAEMONS.size() * DaemonManager.OLAP_DAEMON_THREAD_TOTCNT;

		for (int i = 0; i < DaemonManager.OLAP_DAEMONS.size(); i++) {
			DaemonBean daemonInfo = DaemonManager.OLAP_DAEMONS.get(i);
			
			// 서비스 개수만큼 job객체 생성 및 담음
			for (int j = 0; j < daemonInfo.getServiceCnt(); j++) {
				System.out.println("newJob() " + daemonInfo.getInfo() + " - thread no:" + j);
				loger.debug("newJob() " + daemonInfo.getInfo() + " - thread no:" + j);
				// Thread numbers start at 1 within each daemon.
				freeJobs.addElement( newJob(daemonInfo, Integer.toString(j + 1)) );
			}
		}
	}

	/**
	 * JobPoolManager 내에 저장되어 있는 JobExecutor 반환.
	 * 사용 가능한 job이 없으면 null 반환.
	 * @param key 수행작업key
	 * @return JobExecutor
	 */
	private synchronized JobExecutor getJob(String key) {
		JobExecutor job = null;

		if (freeJobs.size() > 0) {
			// Jobs are taken from the front and returned to the back, so free jobs are reused in
			// first-in, first-out order.
			job = freeJobs.firstElement();
			freeJobs.removeElementAt(0);
			job.setKey(key);
			loger.info(key, "getJob() - success [CURRENT_JOB_CNT:"+CURRENT_JOB_CNT+"/TOTAL_JOB_CNT:" + MAX_JOB_CNT + "]");
		} else {
			if (MAX_JOB_CNT == 0 || CURRENT_JOB_CNT < MAX_JOB_CNT) {
				loger.info(key, "getJob() - job not empty [CURRENT_JOB_CNT:" + CURRENT_JOB_CNT + "/TOTAL_JOB_CNT:"
						+ MAX_JOB_CNT + "]");
			}
		}

		// CURRENT_JOB_CNT counts the jobs that are checked out, and freeJob decrements it.
		if(job != null) CURRENT_JOB_CNT++;

		return job;
	}

	/**
	 * job 반환. job이 모두 사용중이면 반납될 때까지 대기함.
	 * @param key 수행작업 key
	 * @param timeout 대기 timeout(ms)
	 * @return JobExecutor
	 * @throws JobRunningException Exception
	 * @throws InterruptedException Exception
	 */
	public synchronized JobExecutor getJob(String key, long timeout) throws JobRunningException, InterruptedException {
		long startTime = (new Date()).getTime();
		long endTime;

		JobExecutor job;
		// This calls the private getJob on the same monitor, which is allowed because Java locks
		// are reentrant. wait releases the lock so that freeJob can run.
		while ((job = getJob(key)) == null) {
			loger.debug(key, "waiting... [timeout:" + timeout + "]");
			try {
				wait(timeout);
			} catch (InterruptedException e) {
				throw e;
			}
			endTime = (new Date()).getTime();
			loger.debug(key, "wait end");
			// Elapsed time is measured from the first attempt, not from the latest wake-up.
			if (endTime - startTime >= timeout && freeJobs.isEmpty()) {
				throw new JobRunningException(CommUtil.getTime(key), "TimeOut");
			}
		}

		return job;
	}
	
	/**
	 * 새 job 생성
	 * @param daemonInfo 데몬bean
	 * @param threadNo 스레드번호
	 * @return JobExecutor
	 */
	private JobExecutor newJob(DaemonBean daemonInfo, String threadNo) {
		JobExecutor job = null;

		try {
			loger.debug("Created a new Job in pool " + daemonInfo.getInfo());
			job = new JobExecutor(daemonInfo, threadNo);
		} catch (Exception e) {
			loger.debug(e.getMessage());
		}

		return job;
	}

	/**
	 * job 반납
	 * @param job 반납되는 job(joblist 관리)
	 */
	public synchronized void freeJob(JobExecutor job) {
		if (job == null)
			return;

		loger.debug(job.getKey(), "free job...");
		
		job.clean();
		
		freeJobs.addElement(job);
		
		CURRENT_JOB_CNT--;
		
		// One returned job can serve one waiter, so notify wakes only a single thread.
		notify(); // job이 모두 사용중이라 대기하고 있던 객체들을 깨움
	}
}
