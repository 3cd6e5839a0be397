package com.cyvaza.wireless.util.pool;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.recycle.CloseInterface;
import com.cyvaza.wireless.util.recycle.DestoriedInterface;
import com.cyvaza.wireless.util.recycle.RecycledInterface;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class CachePoolTest
{
	static class Item implements RecycledInterface, CloseInterface, DestoriedInterface
	{
		int recycled, closed, destroyed;

		public void recycle()
		{
			recycled++;
		}

		public void close()
		{
			closed++;
		}

		public void destory()
		{
			destroyed++;
		}
	}

	@Test
	public void poolLimitsItemsRecyclesAndClosesThem()
	{
		CachePool<Item> pool = new CachePool<Item>(2, 60000);
		pool.setCreator(Item::new);
		Item a = pool.pop(), b = pool.pop();
		assertNotNull(a);
		assertNotNull(b);
		assertNotSame(a, b);
		assertNull(pool.pop());

		pool.push(a);
		assertEquals(1, a.recycled);
		assertEquals(1, pool.waittingSize());
		assertSame(a, pool.pop());
		assertEquals(2, pool.activeSize());

		pool.removeAll();
		assertEquals(0, pool.size());
		for (Item i : new Item[] { a, b })
		{
			assertEquals(1, i.closed);
			assertEquals(1, i.destroyed);
		}
	}

	@Test
	public void concurrentPopsStayWithinTheLimit() throws Exception
	{
		final CountDownLatch creating = new CountDownLatch(1), go = new CountDownLatch(1);
		final CachePool<Item> pool = new CachePool<Item>(1, 60000);
		pool.setCreator(() -> {
			creating.countDown();
			try
			{
				go.await();
			}
			catch (InterruptedException e)
			{
			}
			return new Item();
		});
		Thread a = new Thread(pool::pop), b = new Thread(pool::pop);
		a.start();
		creating.await();
		b.start();
		for (int i = 0; i < 500 && b.getState() != Thread.State.BLOCKED; i++)
			Thread.sleep(2);
		go.countDown();
		a.join();
		b.join();
		assertEquals(1, pool.activeSize());
	}
}
