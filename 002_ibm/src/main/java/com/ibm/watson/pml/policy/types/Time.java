package com.ibm.watson.pml.policy.types;

import java.util.Calendar;

/**
 * Wrapper for calendar data to be used as a context variable in a policy.
 * Does not throw any exceptions when methods are called.
 */
public class Time  {

	Calendar calendar;
	
	public Time() {
		// The calendar is read only once, here, so every getter reports the same instant rather
		// than the time of each call.
		calendar=Calendar.getInstance();
	}
	
	
	/**
	 * 
	 * @return day of month in range 1-31
	 */
	public int getDayOfMonth() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 *  
	 * @return month in the range 0-11, Jan=0
	 */
	public int getMonth() {
		return calendar.get(Calendar.MONTH);
	}
	
	
	/**
	 * 
	 * @return hour in 24 hour format, 0-23
	 */
	public int getHour24() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
	
	

	/**
	 * 
	 * @return minute in the range 0-59
	 */
	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}
	
}
