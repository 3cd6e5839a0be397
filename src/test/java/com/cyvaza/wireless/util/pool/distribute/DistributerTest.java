package com.cyvaza.wireless.util.pool.distribute;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.pool.CachedObjectCreator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

public class DistributerTest
{
	@Test
	public void batchDistributerFeedsAllItemsInBoundedBatchesUntilStopped() throws Exception
	{
		final AtomicInteger prepared = new AtomicInteger(), biggest = new AtomicInteger();
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		DataDistributer<String> d = new DataDistributer<String>("log.dd", new DataDistributerInterface<String>() {
			public List<String> prepareDataList()
			{
				List<String> l = new ArrayList<String>();
				if (prepared.getAndIncrement() == 0)
					for (int i = 0; i < 25; i++)
						l.add("i" + i);
				return l;
			}

			public void doWithList(List<String> list)
			{
				biggest.accumulateAndGet(list.size(), Math::max);
				done.addAll(list);
			}
		}, 10, 3);
		d.setPause(10);
		d.start();
		for (int i = 0; i < 500 && done.size() < 25; i++)
			Thread.sleep(10);
		assertEquals(25, done.size());
		assertEquals(25, new HashSet<String>(done).size());
		assertTrue(biggest.get() <= 10);
		d.addData("extra");
		for (int i = 0; i < 300 && done.size() < 26; i++)
			Thread.sleep(10);
		assertEquals("extra", done.get(25));

		d.stop();
		Thread.sleep(300);
		int calls = prepared.get();
		Thread.sleep(200);
		assertEquals(calls, prepared.get());
	}

	@Test
	public void listDistributerHandsEachItemToAPooledWorker() throws Exception
	{
		final AtomicInteger created = new AtomicInteger();
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		CachedObjectCreator<ListDataDistributerInterface<String>> creator = () -> {
			created.incrementAndGet();
			return v -> seen.add(v) && !"c".equals(v);
		};
		ListDataDistributer<String> d = new ListDataDistributer<String>("log.ldd", 1, 60000, creator);
		for (String s : new String[] { "a", "b", "c", "d", "e" })
			d.addData(s);
		d.start();
		for (int i = 0; i < 500 && (seen.size() < 5 || d.cacheSize() > 0); i++)
			Thread.sleep(10);
		Collections.sort(seen);
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), seen);
		assertEquals(0, d.cacheSize());
		assertEquals(2, created.get());
		assertEquals(5, d.getThreadInfo().length);
	}

	/** runs r while another thread holds d's cache lock, until someone waits for it (or 300 ms) */
	private static void withCacheLockHeld(Object d, Runnable r) throws Exception
	{
		Field f = d.getClass().getDeclaredField("m_cacheLock");
		f.setAccessible(true);
		final ReentrantLock lock = (ReentrantLock) f.get(d);
		final CountDownLatch held = new CountDownLatch(1);
		Thread h = new Thread(() -> {
			lock.lock();
			held.countDown();
			for (int i = 0; i < 300 && !lock.hasQueuedThreads(); i++)
				Tools.sleep(1);
			lock.unlock();
		});
		h.start();
		held.await();
		r.run();
		h.join();
	}

	@Test
	public void addDataAndDispatchWaitForTheCacheLock() throws Exception
	{
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		final DataDistributer<String> dd = new DataDistributer<String>("log.dd2", new DataDistributerInterface<String>() {
			public List<String> prepareDataList()
			{
				return null;
			}

			public void doWithList(List<String> list)
			{
				done.addAll(list);
			}
		}, 10, 1);
		dd.setPause(10);
		withCacheLockHeld(dd, () -> dd.addData("x"));
		dd.start();
		for (int i = 0; i < 300 && done.isEmpty(); i++)
			Thread.sleep(10);
		dd.stop();
		assertEquals(Arrays.asList("x"), done);

		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final ListDataDistributer<String> d = new ListDataDistributer<String>("log.ldd2", 1, 60000, () -> seen::add);
		withCacheLockHeld(d, () -> d.addData("a"));
		assertEquals(1, d.cacheSize());
		withCacheLockHeld(d, d::start);
		for (int i = 0; i < 300 && d.cacheSize() > 0; i++)
			Thread.sleep(10);
		Thread.sleep(50);
		assertEquals(Arrays.asList("a"), seen);
	}
}
