package com.cyvaza.wireless.util.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheItemTest {

	static class Counter extends CacheItem {
		volatile int n;

		Counter(String key) {
			super("CacheItemTest", key);
		}

		protected boolean refreshData() {
			n++;
			setLastFreshtime();
			return true;
		}

		protected boolean dataIsOK() {
			return n > 0;
		}
	}

	@Test
	public void refreshInlineAndOnThread() throws Exception {
		Counter c = new Counter("inline");
		c.setNoUseThread(true);
		c.setTimeOut(10);
		c.checkTimeout();
		assertEquals(1, c.n);
		assertTrue(c.isChanged());
		Thread.sleep(20);
		c.checkTimeout();
		assertEquals(2, c.n);
		c.checkTimeout();
		assertEquals("not yet due", 2, c.n);

		Counter t = new Counter("thread");
		t.setTimeOut(10);
		t.checkTimeout(); // never refreshed: more than 60 s overdue, so inline
		assertEquals(1, t.n);
		Thread.sleep(20);
		t.checkTimeout(); // due, not overdue: refresh on a new thread
		for (int i = 0; i < 100 && t.n < 2; i++) {
			Thread.sleep(10);
		}
		assertEquals(2, t.n);
	}

	@Test
	public void namedRegistry() {
		String name = "CacheItemTest-" + System.nanoTime();
		assertNotNull(CacheList.createCacheList(name));
		assertNull(CacheList.createCacheList(name));
		Counter c = new Counter("k");
		CacheList.putItem(name, c);
		assertSame(c, CacheList.getItem(name, "k"));
		assertNull(CacheList.getItem(name, "other"));
		assertNull(CacheList.getItem(name + "-none", "k"));
	}
}
