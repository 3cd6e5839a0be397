package com.cyvaza.wireless.util.cache.map;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyvaza.wireless.util.cache.MemcachedList;

public class CacheRemoteMapTest {

	@BeforeClass
	public static void init() throws Exception {
		MemcachedList.initMemcachedList(new File(CacheRemoteMapTest.class.getResource("/cache/memcached-test.conf").toURI()).getPath());
	}

	@Test
	public void sharedThroughMemcached() throws Exception {
		String key = "CacheRemoteMapTest" + System.nanoTime();
		RemoteCacheMap<String, String> m = new RemoteCacheMap<String, String>(key, 60000);
		RemoteCacheMap<String, String> other = new RemoteCacheMap<String, String>(key, 60000);
		assertNull(other.get("a"));
		assertFalse(other.containsKey("a"));
		m.put("a", "1");
		assertEquals("1", other.get("a"));
		assertTrue(other.containsKey("a"));
		m.put("a", "2");
		assertEquals("local copy", "1", other.get("a"));
		Thread.sleep(1100);
		assertEquals("2", other.get("a"));
		m.remove("a");
		Thread.sleep(1100);
		assertNull(other.get("a"));

		m.set("b", "v", Arrays.<Object>asList("tk"));
		assertEquals("v", other.get("b"));
		assertTrue(m.tryLock("lk", 0));
		assertFalse(other.tryLock("lk", 0));
		m.unLock("lk");
		assertTrue(other.tryLock("lk", 0));
	}
}
