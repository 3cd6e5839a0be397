package com.cyvaza.wireless.util.cache.timeout;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyvaza.wireless.util.cache.MemcachedList;

public class CacheTimeOutCtrlTest {

	@BeforeClass
	public static void init() throws Exception {
		MemcachedList.initMemcachedList(new File(CacheTimeOutCtrlTest.class.getResource("/cache/memcached-test.conf").toURI()).getPath());
	}

	@Test
	public void allStores() {
		String run = "t" + System.nanoTime();
		@SuppressWarnings("unchecked")
		CacheTimeOutCtrl<String>[] ctrls = new CacheTimeOutCtrl[] { new CacheTimeOutCtrl<String>().setLocal(100, 60000),
				new CacheTimeOutCtrl<String>().setRemote(run, 60000), new CacheTimeOutCtrl<String>().setMemcached(null, run) };
		for (CacheTimeOutCtrl<String> c : ctrls) {
			c.setExpMilliseconds(60000);
			long before = System.currentTimeMillis();
			c.updateTimeOutKey("a");
			CacheTimeOutCtrl.UpdateTime t = c.getKeyTimeOut("a");
			assertTrue(t.compareTo(before) >= 0 && t.compareTo(System.currentTimeMillis()) <= 0);
			assertEquals(0, c.getKeyTimeOut("unknown").compareTo(Long.MIN_VALUE));
			c.setTimeOutKey("b", 5);
			assertEquals(0, c.getKeyTimeOut("b").compareTo(5));
			assertTrue("later update wins", c.getKeyTimeOut("a").compareTo(c.getKeyTimeOut("b")) > 0);
		}
	}
}
