package com.cyvaza.wireless.util.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheLocalTest {

	@Test
	public void ehcacheKeepsAnyObject() {
		LocalCache c = new LocalCache(10, 60);
		Object o = new Object();
		c.put("a", o);
		assertSame(o, c.get("a"));
		c.put("", "x");
		assertNull(c.get(""));
		c.remove("a");
		assertNull(c.get("a"));
		c.close();
		assertNull(c.get("a"));
	}

	public static class Counted {
		int n;

		public int f(String x) {
			return ++n;
		}
	}

	@Test
	public void methodProxyCachesByNameAndArgs() {
		Counted o = new Counted();
		MethodProxy mp = new MethodProxy(o, 10000);
		Object first = mp.runMethod("f", null, "a");
		assertEquals(first, mp.runMethod("f", null, "a"));
		assertEquals(2, mp.runMethod("f", null, "b"));
		assertEquals(3, mp.runMethod("f", "k", "a"));
		Object shared = MethodProxy.runClassMethod(o, "f", null, "a");
		assertEquals(4, shared);
		assertEquals(shared, MethodProxy.runClassMethod(new Counted(), "f", null, "a"));
		assertNull(mp.runMethod("none", null));
	}
}
