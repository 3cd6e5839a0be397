package com.cyvaza.wireless.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Test helper: keeps the events of the loggers it is attached to. */
public class CaptureAppender extends AppenderSkeleton
{
	public final List<LoggingEvent> events = new CopyOnWriteArrayList<LoggingEvent>();

	/** attaches a new capture to the logger (additivity off) */
	public static CaptureAppender on(String loggerName)
	{
		CaptureAppender c = new CaptureAppender();
		Logger l = Logger.getLogger(loggerName);
		l.setAdditivity(false);
		l.addAppender(c);
		return c;
	}

	public void detach(String loggerName)
	{
		Logger l = Logger.getLogger(loggerName);
		l.removeAppender(this);
		l.setAdditivity(true);
	}

	/** waits up to ms until n events are here */
	public boolean await(int n, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (events.size() < n && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return events.size() >= n;
	}

	public String message(int i)
	{
		return String.valueOf(events.get(i).getMessage());
	}

	protected void append(LoggingEvent event)
	{
		events.add(event);
	}

	public void close()
	{
	}

	public boolean requiresLayout()
	{
		return false;
	}
}
