/*
 * Formula date and time helpers built on java.util.Calendar in the default time zone and locale.
 * Each method makes its own Calendar, so calls share no state beyond the instance lock taken by
 * synchronized. Interval arguments are Calendar field constants (YEAR, MONTH, DATE, HOUR_OF_DAY,
 * MINUTE, SECOND). Months are 1-based wherever they enter or leave these methods, unlike
 * Calendar's 0-based MONTH field.
 */
package com.gallarel.olap.model.formula;

import java.util.Calendar;
import java.util.Date;

public class DateTimeFunctions extends OLAPFunctions {



	public DateTimeFunctions() {
	}

	public DateTimeFunctions(OlapFunctionContext context) {
		super(context);
	}

	public  synchronized Date NOW() {
		return new Date();
	}
	
	/**
	 * Clearing hour, minute, second and millisecond yields local midnight at the start of the
	 * current day.
	 */
	public  synchronized Date TODAY() {
		Date now = new Date();
		Calendar cl = Calendar.getInstance();
		cl.setTime(now);
		cl.set(Calendar.HOUR_OF_DAY, 0);
		cl.set(Calendar.MINUTE, 0);
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);
		return cl.getTime();	
	}
		
	public  synchronized int YEAR(Date date) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		return cl.get(Calendar.YEAR);		
	}
	
	public  synchronized int MONTH(Date date) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		// Calendar months run 0 to 11, so March reads as 2 and is returned as 3.
		return cl.get(Calendar.MONTH)+1;
	}
	
	public  synchronized int DAY(Date date) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		return cl.get(Calendar.DATE);
	}
	
	/**
	 * Returns Calendar's DAY_OF_WEEK value, Sunday 1 through Saturday 7.
	 */
	public  synchronized int WEEKDAY(Date date) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		return cl.get(Calendar.DAY_OF_WEEK);
	}
	
	public  synchronized int HOUR(Date date) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		return cl.get(Calendar.HOUR_OF_DAY);
	}
	
	public  synchronized int MINUTE(Date date) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		return cl.get(Calendar.MINUTE);
	}
	
	public  synchronized int SECOND(Date date) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		return cl.get(Calendar.SECOND);
	}

	/**
	 * Calendar.add keeps the day within the target month, so adding one MONTH to January 31 lands
	 * on the last day of February.
	 */
	public  synchronized Date DATEADD(int interval,int addValue,Date date){
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		cl.add(interval,addValue);
		return cl.getTime();
	}
	
	/**
	 * The result is dateB minus dateA, so it is positive when dateB is later.
	 */
	public  synchronized long DATEDIFF(int interval,Date dateA,Date dateB){
		long msPerSecond =1000L;
		long msPerMinute =1000*60L;;
		long msPerHour=1000*60*60L;
		long msPerDay=1000*60*60*24L;
		
		Calendar clA=Calendar.getInstance();
		clA.setTime(dateA);
		Calendar clB=Calendar.getInstance();
		clB.setTime(dateB);
		
		long milliseconds1 = clA.getTimeInMillis();
		long milliseconds2 = clB.getTimeInMillis();
		long diff = milliseconds2 - milliseconds1;
		
		switch (interval) {
		case Calendar.YEAR:
			// Only the year numbers are compared, so December 31 to January 1 of the next year
			// gives 1.
			return clB.get(Calendar.YEAR)-clA.get(Calendar.YEAR);
		case Calendar.MONTH:
			int diffMonth=0;
			// Steps the earlier date forward one month at a time until it is no longer before the
			// later one, so a partial month counts in full: Jan 15 to Mar 1 passes Feb 15 and Mar
			// 15, giving 2.
			if(clA.before(clB)){
				while(clA.before(clB)){
					clA.add(Calendar.MONTH,1);
					diffMonth=diffMonth+1;
					// Caps the loop at 100000 steps and returns 0 instead of looping further.
					if(diffMonth>100000){
						return 0;
					}
				}
			}else{
				// When dateB is earlier, dateB is stepped forward and the count goes negative;
				// equal dates give 0.
				while(clB.before(clA)){
					clB.add(Calendar.MONTH,1);
					diffMonth=diffMonth-1;
					if(diffMonth<-100000){
						return 0;
					}
				}
			}

			return diffMonth;
		case Calendar.SECOND:
			// Integer division truncates toward zero: 90 seconds gives 1 minute, and -90 seconds
			// gives -1.
			return diff / msPerSecond;			
		case Calendar.MINUTE:
			return diff / msPerMinute;			
		case Calendar.HOUR_OF_DAY:
				return diff / msPerHour;			
		case Calendar.DATE:
			// Days are whole 24-hour spans of elapsed milliseconds, not calendar dates: 10:00 to
			// 09:00 the next day gives 0.
			return diff / msPerDay;			
		}		
		// Any other interval constant gives 0.
		return 0;
	}

	
	
	/**
	 * Reads a single field using the same interval constants as DATEDIFF; unmatched intervals give
	 * 0.
	 */
	public  synchronized int DATEPART(int interval,Date date){
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		switch (interval) {
		case Calendar.YEAR:
			return cl.get(Calendar.YEAR);
		case Calendar.MONTH:
			return cl.get(Calendar.MONTH)+1;
		case Calendar.SECOND:
			return cl.get(Calendar.SECOND);
		case Calendar.MINUTE:
			return cl.get(Calendar.MINUTE);
		case Calendar.HOUR_OF_DAY:
			return cl.get(Calendar.HOUR_OF_DAY);
		case Calendar.DATE:
			return cl.get(Calendar.DATE);
		}		
		return 0;
	}
	
	/**
	 * The Calendar is lenient by default, so out-of-range parts roll over, e.g. month 13 becomes
	 * January of the next year.
	 */
	public  synchronized Date DATE(int year,int month,int date){
		Calendar cl = Calendar.getInstance();
		// The month is 1-based here. Milliseconds are set to zero.
		cl.set(year,month-1, date, 0, 0, 0);
		cl.set(Calendar.MILLISECOND, 0);
		return cl.getTime();
	}
	
	/**
	 * Zeroing milliseconds makes two calls with equal arguments produce equal Date values.
	 */
	public  synchronized Date DATE(int year,int month,int date,int hourofday,int minute,int second){
		Calendar cl = Calendar.getInstance();
		cl.set(year,month-1, date, hourofday, minute, second);
		cl.set(Calendar.MILLISECOND, 0);
		return cl.getTime();
	}

}
