package com.cyvaza.wireless.util.thread;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadTest
{
	private static final String NAME = ThreadTest.class.getName();
	static final AtomicInteger cleaned = new AtomicInteger();

	/** registered with ThreadCloser by these tests */
	public static void clean()
	{
		cleaned.incrementAndGet();
	}

	private static void await(CountDownLatch l)
	{
		try
		{
			l.await();
		}
		catch (InterruptedException e)
		{
		}
	}

	@Test
	public void closerRunsCleanupsOnceAndClearsOtherThreads() throws Exception
	{
		cleaned.set(0);
		ThreadCloser.add(NAME, "clean");
		ThreadCloser.onThreadClose();
		assertEquals(1, cleaned.get());
		ThreadCloser.onThreadClose();
		assertEquals(1, cleaned.get());
		ThreadCloser.add(NAME, "clean");
		ThreadCloser.remove(NAME, "clean");
		ThreadCloser.onThreadClose();
		assertEquals(1, cleaned.get());

		// from another thread: drop its registrations, then all its thread-locals
		final ThreadLocal<String> tl = new ThreadLocal<String>();
		final CountDownLatch ready = new CountDownLatch(1), go1 = new CountDownLatch(1), half = new CountDownLatch(1),
				go2 = new CountDownLatch(1);
		final String[] seen = new String[2];
		Thread t = new Thread(() -> {
			tl.set("v");
			ThreadCloser.add(NAME, "clean");
			ready.countDown();
			await(go1);
			seen[0] = tl.get();
			ThreadCloser.onThreadClose();
			half.countDown();
			await(go2);
			seen[1] = tl.get();
		});
		t.start();
		await(ready);
		ThreadCloser.onThreadClose(t);
		go1.countDown();
		await(half);
		ThreadCloser.clearAllThreadLocal(t);
		go2.countDown();
		t.join();
		assertEquals(1, cleaned.get());
		assertEquals("v", seen[0]);
		assertNull(seen[1]);
	}

	@Test
	public void dataThreadsPassTheirDataAndCleanUpAfter() throws Exception
	{
		cleaned.set(0);
		final Object[][] got = new Object[2][];
		DataThread dt = new DataThread(new DataRunnable() {
			public void run(Object... args)
			{
				got[0] = args;
				ThreadCloser.add(NAME, "clean");
			}

			public void stop()
			{
			}
		}, "a", 1);
		assertTrue(dt.start());
		for (int i = 0; i < 300 && cleaned.get() == 0; i++)
			Thread.sleep(10);
		assertArrayEquals(new Object[] { "a", 1 }, got[0]);
		assertEquals(1, cleaned.get());
		assertTrue(dt.isStopped());

		DataThreadRunner.runWithThread(new DataThreadRunner("b", 2) {
			protected void dataRun(Object... objs)
			{
				got[1] = objs;
				ThreadCloser.add(NAME, "clean");
			}
		}).join();
		assertArrayEquals(new Object[] { "b", 2 }, got[1]);
		assertEquals(2, cleaned.get());
	}

	@Test
	public void pooledDataThreadCanBeInterrupted() throws Exception
	{
		ThreadPoolExecutor ex = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
		final CountDownLatch running = new CountDownLatch(1), interrupted = new CountDownLatch(1);
		DataThread dt = new DataThread(ex, new DataRunnable() {
			public void run(Object... args)
			{
				running.countDown();
				try
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
					interrupted.countDown();
				}
			}

			public void stop()
			{
			}
		});
		assertTrue(dt.start());
		await(running);
		dt.interrupt();
		assertTrue(interrupted.await(2, TimeUnit.SECONDS));
		ex.shutdown();
	}

	@Test
	public void namedPoolTakesMaxPlusQueueThenRefuses() throws Exception
	{
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicInteger ran = new AtomicInteger();
		Runnable task = () -> {
			await(release);
			ran.incrementAndGet();
		};
		for (int i = 0; i < 6; i++)
			assertTrue(ThreadPool.execute("log.p", 4, task));
		assertFalse(ThreadPool.execute("log.p", 4, task));
		assertFalse(ThreadPool.executeDefault("log.p", task));
		assertFalse(DataThreadRunner.execute("log.p", 4, new DataThreadRunner() {
			protected void dataRun(Object... objs)
			{
			}
		}));
		assertFalse(ThreadPool.canRun("log.p", 10));
		assertEquals(2, ThreadPool.getPool("log.p").getPool().getCorePoolSize());
		release.countDown();
		for (int i = 0; i < 300 && ran.get() < 6; i++)
			Thread.sleep(10);
		assertEquals(6, ran.get());
		assertTrue(ThreadPool.canRun("log.p", 1000));
		assertFalse(ThreadPool.execute("log.none", task));
		assertNull(ThreadPool.getPool("log.none"));
	}

	@Test
	public void localThreadValuesStayOnTheirThread() throws Exception
	{
		LocalThread.setToCurrentThread("k", "v");
		assertEquals("v", LocalThread.getFromCurrentThread("k"));
		final Object[] other = { "unset" };
		Thread t = new Thread(() -> other[0] = LocalThread.getFromCurrentThread("k"));
		t.start();
		t.join();
		assertNull(other[0]);
		LocalThread.setToCurrentThread("k", null);
		assertNull(LocalThread.getFromCurrentThread("k"));
	}
}
