/*
 * Watchdog thread that checks every 10 seconds whether the timeout in minutes has passed since
 * construction. When it has, it calls the daemon's shutdown and ends the JVM with status 0. The
 * start time is taken in the constructor, so time before start() also counts.
 */
package com.gallarel.olap.daemon;

import com.gallarel.olap.data.LogManager;

import java.util.Calendar;
import java.util.Date;

public class ProcessTimerThread extends Thread
{
	public ProcessTimerThread(RunnableDaemon demon, DLogger logger, int timeout)
	{
		mDemon = demon;
		mServiceStartTime = new Date();
		mTimeOutMinutes = timeout;
		mLogger = logger;

		LogManager.WriteLog("ProcessTimerThread.Create()", "Time out = " + mTimeOutMinutes);
	}

	@Override
	public void run()
	{
		try
		{
			// With timeout 30 and a start at 10:00, the process exits on the first check after
			// 10:30, up to 10 s late. Shutdown errors are ignored so System.exit still runs, and
			// an interrupted sleep ends the loop without exiting.
			for(;;)
			{
				Calendar cl = Calendar.getInstance();
				cl.setTime(mServiceStartTime);
				cl.add(Calendar.MINUTE, mTimeOutMinutes);

				Date now = new Date();

				if( now.compareTo(cl.getTime()) > 0 )
				{

					LogManager.WriteLog("ProcessTimerThread.IsExpiredServiceTime()", "Time out = " + mTimeOutMinutes);

					try {
						mDemon.shutdown(mLogger);
					}
					catch (Exception e)
					{ }

					System.exit(0);
					break;
				}

				Thread.sleep(10000);
			}
		}
		catch (Exception e)
		{
		}

	}

	private RunnableDaemon mDemon;
	private Date mServiceStartTime;
	private int mTimeOutMinutes;
	private DLogger mLogger;
}
