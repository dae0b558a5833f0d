/*
 * Builds daemon log lines and sends them to LogManager or standard output, and tells whether a
 * date-named file is at least seven days old. Both info overloads go through println, which adds a
 * fixed prefix and an optional bracketed id. The printFile flag picks where the line goes; it
 * starts true and nothing here changes it.
 */
package com.gallarel.olap.daemon;

import com.gallarel.olap.data.LogManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DLogger
{
	/**
	 * Numeric log-type codes; println takes one, but the text it writes does not depend on it.
	 */
	class enLogType
	{
		final static int Log = 1;
		final static int Debug = 2;
		final static int Error = 3;
		final static int Exception = 4;
	}

	public DLogger(String key, String path)
	{
		folderKey = key;
	}

	public void info(String msg)
	{
		println(enLogType.Debug, "", msg);
	}

	public void info(String id, String msg)
	{
		println(enLogType.Debug, id, msg);
	}

	/**
	 * Any exception while building or writing the line is swallowed, so logging never fails its
	 * caller.
	 */
	private void println(int type, String id, String msg)
	{
		try
		{
			String message = "+DEMON_SERVICE+";

			if( id != null && id.length() > 0 )
			{
				message += ("[" + id + "]");
			}
			message += msg;

			if( printFile )
			{
			    LogManager.WriteLog(message);
			}
			else
			{
				System.out.println(message);
			}
		}
		catch( Exception e )
		{
		}
	}

	protected void checkLogFile()
	{
	}
	private void removeOldLogFile()
	{

	}

	/**
	 * Parses fileName with FILE_FORMAT and compares it with today cut to midnight by formatting
	 * and then reparsing the current time. A name seven days before today gives diffDays 7 and
	 * returns true, while six days back returns false. Unparseable names, today and future dates
	 * all return false.
	 */
	public boolean checkOldFile(String fileName)
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(FILE_FORMAT);
			Date d = sdf.parse(fileName);

			String now = sdf.format(new Date());
			Date today = sdf.parse(now);

			if (today.compareTo(d) <= 0) return false;

			long diff = today.getTime() - d.getTime();
			// 86,400,000 ms per day; the integer division truncates partial days.
			long diffDays = (diff / (1000 * 60 * 60 * 24));

			if (diffDays < 7) return false;

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private String getTime(String format)
	{
		if( format == null || format.length() <= 0)
		{
			format = "yyyy-MM-dd HH:mm:ss SSS";
		}

		SimpleDateFormat f = new SimpleDateFormat(format);

		return f.format(new Date());
	}

	private String
		folderKey = "";

	private boolean printFile = true;

	private String FILE_FORMAT = "yyyy-MM-dd";
}
