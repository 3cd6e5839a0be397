package com.cyvaza.wireless.util.cache.map;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CacheMapTest {

	@Test
	public void sizeAndAge() throws Exception {
		final List<String> removed = new ArrayList<String>();
		CacheMap<String, String> m = new CacheMap<String, String>(2, 50);
		m.setRemoveReceiver(new MapItemRemovedCallback<String, String>() {
			public void onItemRemoved(String k, String v) {
				removed.add(k);
			}
		});
		m.put("a", "1");
		m.put("b", "2");
		m.get("a"); // a is now the most recent, b the eldest
		m.put("c", "3");
		assertNull(m.get("b"));
		assertEquals("1", m.get("a"));
		assertEquals(Arrays.asList("b"), removed);
		Thread.sleep(60);
		assertNull(m.get("c"));
		m.put("d", "4");
		Thread.sleep(60);
		m.cleanTimeoutItem();
		assertEquals(0, m.size());
	}

	@Test
	public void timeoutKeys() {
		for (long ttl : new long[] { 60000, 0 }) {
			CacheMap<String, String> m = new CacheMap<String, String>(10, ttl);
			m.put("k", "v", Arrays.asList("tk"));
			m.put("k2", "v2");
			assertEquals("v", m.get("k"));
			m.setTimeOutKey("tk", System.currentTimeMillis() + 1);
			assertNull("ttl " + ttl, m.get("k"));
			assertEquals("v2", m.get("k2"));
		}
	}

	@Test
	public void locks() {
		CacheMap<String, String> m = new CacheMap<String, String>();
		assertTrue(m.tryLock("x", 0));
		assertFalse(m.tryLock("x", 20));
		assertTrue(m.tryLock("y", 0));
		m.unLock("x");
		assertTrue(m.tryLock("x", 0));
	}

	@Test
	public void containsStoredValue() {
		CacheMap<String, String> m = new CacheMap<String, String>(10, 60000);
		m.put("a", "1");
		assertTrue(m.containsValue("1"));
		assertFalse(m.containsValue("2"));
	}
}
