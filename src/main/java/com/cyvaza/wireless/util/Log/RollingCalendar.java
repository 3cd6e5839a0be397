package com.cyvaza.wireless.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 计算 PowerDailyRollingFileAppender 下一个滚动时刻的日历
 */
class RollingCalendar extends GregorianCalendar
{
	private static final long serialVersionUID = 1L;
	private int type = PowerDailyRollingFileAppender.TOP_OF_TROUBLE;
	private long splitLogMinutesOneDay;

	RollingCalendar()
	{
		super();
	}

	RollingCalendar(TimeZone zone, Locale locale)
	{
		super(zone, locale);
	}

	void setType(int type)
	{
		this.type = type;
	}

	/**
	 * 返回 now 所在周期的下一个周期开始的时刻
	 */
	public long getNextCheckMillis(Date now)
	{
		setTime(now);
		set(Calendar.SECOND, 0);
		set(Calendar.MILLISECOND, 0);
		if (type == PowerDailyRollingFileAppender.TOP_OF_MINUTE)
		{
			add(Calendar.MINUTE, 1);
			return getTimeInMillis();
		}
		set(Calendar.MINUTE, 0);
		if (type == PowerDailyRollingFileAppender.TOP_OF_HOUR)
		{
			add(Calendar.HOUR_OF_DAY, 1);
			return getTimeInMillis();
		}
		int hour = get(Calendar.HOUR_OF_DAY);
		set(Calendar.HOUR_OF_DAY, 0);
		if (type == PowerDailyRollingFileAppender.HALF_DAY && hour < 12)
		{
			set(Calendar.HOUR_OF_DAY, 12);
		}
		else if (type == PowerDailyRollingFileAppender.TOP_OF_WEEK)
		{
			int back = (get(Calendar.DAY_OF_WEEK) - getFirstDayOfWeek() + 7) % 7;
			add(Calendar.DAY_OF_MONTH, 7 - back);
		}
		else if (type == PowerDailyRollingFileAppender.TOP_OF_MONTH)
		{
			set(Calendar.DAY_OF_MONTH, 1);
			add(Calendar.MONTH, 1);
		}
		else
		{
			add(Calendar.DAY_OF_MONTH, 1);
		}
		return getTimeInMillis();
	}

	public long getSplitLogMinutesOneDay()
	{
		return splitLogMinutesOneDay;
	}

	public void setSplitLogMinutesOneDay(long splitLogMinutesOneDay)
	{
		this.splitLogMinutesOneDay = splitLogMinutesOneDay;
	}
}
