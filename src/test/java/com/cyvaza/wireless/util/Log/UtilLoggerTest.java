package com.cyvaza.wireless.util.Log;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.thread.ThreadCloser;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Level;
import org.junit.Test;

public class UtilLoggerTest
{
	@Test
	public void writeLogGoesToDebugAndErrorsAlsoToTheErrorLogger()
	{
		CaptureAppender debug = CaptureAppender.on("debug");
		CaptureAppender error = CaptureAppender.on("error");
		try
		{
			UtilLogger.writeLog("x", "a", 1);
			assertEquals("x|a|1", debug.message(0));
			assertEquals(0, error.events.size());

			Exception e = new Exception("bad");
			UtilLogger.writeLog(e, "x", "b");
			assertEquals("x|error|b", debug.message(1));
			assertSame(e, debug.events.get(1).getThrowableInformation().getThrowable());
			assertEquals(1, error.events.size());
			assertEquals(Level.ERROR, error.events.get(0).getLevel());
			assertEquals("x|b", error.message(0));

			new UtilLogger("y") {}.log("c", 2);
			assertEquals("y|c|2", debug.message(2));
		}
		finally
		{
			debug.detach("debug");
			error.detach("error");
		}
	}

	@Test
	public void traceIdIsBoundToItsThreadUntilCleaned() throws Exception
	{
		SystemInfoBound.boundInfo("r1");
		assertEquals("r1", SystemInfoBound.getInfo());
		ThreadCloser.onThreadClose();
		assertNull(SystemInfoBound.getInfo());

		// another thread's id is cleared from here; ours is untouched
		SystemInfoBound.boundInfo("main");
		final CountDownLatch bound = new CountDownLatch(1), cleaned = new CountDownLatch(1);
		final String[] seen = { "unset" };
		Thread t = new Thread(() -> {
			SystemInfoBound.boundInfo("t1");
			bound.countDown();
			try
			{
				cleaned.await();
			}
			catch (InterruptedException e)
			{
			}
			seen[0] = SystemInfoBound.getInfo();
		});
		t.start();
		bound.await();
		SystemInfoBound.clean(t);
		cleaned.countDown();
		t.join();
		assertNull(seen[0]);
		assertEquals("main", SystemInfoBound.getInfo());
		SystemInfoBound.clean();
		assertNull(SystemInfoBound.getInfo());
	}
}
