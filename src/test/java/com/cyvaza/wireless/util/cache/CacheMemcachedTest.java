package com.cyvaza.wireless.util.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;

import org.junit.BeforeClass;
import org.junit.Test;

public class CacheMemcachedTest {
	static final String run = "t" + System.nanoTime();

	@BeforeClass
	public static void init() throws Exception {
		MemcachedList.initMemcachedList(new File(CacheMemcachedTest.class.getResource("/cache/memcached-test.conf").toURI()).getPath());
	}

	@Test
	public void registry() throws Exception {
		assertTrue(MemcachedList.haveMemcached(null));
		assertTrue(MemcachedList.haveMemcached("DEFAULT"));
		assertFalse(MemcachedList.haveMemcached("nosuch"));
		assertNull(MemcachedList.getMemcached("nosuch"));
		String k = run + "k";
		assertTrue(MemcachedList.setToMemcached(null, k, "v", 60000));
		assertEquals("v", MemcachedList.getFromMemcached(null, k));
		assertEquals(Collections.singletonMap(k, "v"), MemcachedList.getFromMemcached(null, k, run + "none"));
		assertTrue(MemcachedList.setToMemcached(null, k, null, 60000));
		assertNull(MemcachedList.getFromMemcached(null, k));
		assertEquals(1, MemcachedList.getSecond(500));
		assertEquals(3, MemcachedList.getSecond(3000));

		MemcachedClient c = MemcachedList.createMemcachedClient(true, " 127.0.0.1:11211 ;");
		try {
			c.set(run + "php", 60, "p");
			assertEquals("p", c.get(run + "php"));
		} finally {
			c.shutdown();
		}
	}

	@Test
	public void getSetAddUpdateRemove() throws Exception {
		RemoteCache rc = new RemoteCache(run + "kv", 60000);
		rc.set("k", "v");
		assertEquals("v", rc.get("k"));
		assertEquals(Collections.singletonMap("k", "v"), rc.get("k", "x"));
		rc.add("k", "w");
		assertEquals("v", rc.get("k"));
		rc.update("k", "u");
		assertEquals("u", rc.get("k"));
		rc.update("none", "z");
		assertNull(rc.get("none"));
		assertTrue(rc.updateExp("k", 60000));
		rc.remove("k");
		assertNull(rc.get("k"));
		assertNull("another cache name", new RemoteCache(run + "other", 60000).get("k"));

		new RemoteCache(null, run + "reg", 60000, true);
		assertNotNull(RemoteCache.getRemoteCacheInstance(run + "reg"));
	}

	@Test
	public void getAndUpdateExpRenewsTheEntry() throws Exception {
		RemoteCache rc = new RemoteCache(run + "gat", 1000);
		rc.set("k", "v");
		assertEquals("v", rc.getAndUpdateExp("k", 30000));
		assertNull(rc.getAndUpdateExp("none", 30000));
		Thread.sleep(2500);	// past the first expiry of 1 s
		assertEquals("v", rc.get("k"));
	}

	@Test
	public void localCacheInFront() throws Exception {
		RemoteCache rc = new RemoteCache(run + "local", 60000);
		rc.setNeedLocalCache(true);
		rc.set("k", "v");
		new RemoteCache(run + "local", 60000).remove("k");
		assertEquals("served locally", "v", rc.get("k"));
		Thread.sleep(250);
		assertNull(rc.get("k"));
	}

	@Test
	public void countersAndLocks() {
		RemoteCache rc = new RemoteCache(run + "num", 60000);
		assertEquals(5, rc.incr("n", 1, 5, 60000, false));
		assertEquals(6, rc.incr("n", 1, 5, 60000, false));
		assertEquals(4, rc.decr("n", 2, 5, 60000, false));
		assertTrue(rc.tryLock("lk", 5000, 0));
		assertFalse(rc.tryLock("lk", 5000, 50));
		rc.unLock("lk");
		assertTrue(rc.tryLock("lk", 5000, 0));
	}

	@Test
	public void lists() {
		RemoteCache rc = new RemoteCache(run + "list", 60000);
		assertNull(rc.getFromList("l", 10));
		rc.addToList("l", "a", 60000);
		rc.addToList("l", "b", 60000);
		List<?> got = rc.getFromList("l", 10);
		assertEquals(new HashSet<Object>(Arrays.asList("a", "b")), new HashSet<Object>(got));
		List<?> again = rc.getFromList("l", 10);
		assertTrue("already read", again == null || again.isEmpty());
		rc.clearList("l");
		rc.addToList("l", "c", 60000);
		assertEquals(Arrays.asList("c"), rc.getFromList("l", 10));
	}

	@Test
	public void listsAreKeptApart() {
		RemoteCache rc = new RemoteCache(run + "lists", 60000);
		rc.addToList("l1", "a", 60000);
		rc.addToList("l2", "b", 60000);
		rc.clearList("l2");
		assertEquals(Arrays.asList("a"), rc.getFromList("l1", 10));
	}

	@Test
	public void timeoutKeys() {
		RemoteCache rc = new RemoteCache(run + "tk", 60000);
		rc.set("k2", "v", Arrays.<Object>asList("tk"));
		rc.set("k3", "v3", Arrays.<Object>asList("other"));
		assertEquals("v", rc.get("k2"));
		rc.setTimeOutKey("tk", System.currentTimeMillis() + 1000);
		assertNull(rc.get("k2"));
		assertEquals("v3", rc.get("k3"));
	}

	@Test
	public void unknownServerDoesNothing() {
		RemoteCache rc = new RemoteCache("nosuch", run, 60000);
		rc.set("k", "v");
		assertNull(rc.get("k"));
		assertNull(rc.get("k", "x"));
		assertEquals(0, rc.incr("n", 1, 1, 1000, false));
		assertFalse(rc.tryLock("l", 1000, 0));
		assertNull(rc.getFromList("l", 1));
	}
}
