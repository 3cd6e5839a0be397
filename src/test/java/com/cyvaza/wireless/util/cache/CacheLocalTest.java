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

	public static class Held {
		int v;

		Held(int v) {
			this.v = v;
		}

		public int get() {
			return v;
		}

		public int once() {
			if (++v == 1)
				throw new IllegalStateException();
			return v;
		}
	}

	@Test
	public void classMethodRunsOnTheGivenObject() {
		assertEquals(1, MethodProxy.runClassMethod(new Held(1), "get", "k1"));
		assertEquals(2, MethodProxy.runClassMethod(new Held(2), "get", "k2"));
	}

	@Test
	public void failedRunIsThrownNotCached() {
		MethodProxy mp = new MethodProxy(new Held(0), 10000);
		try {
			mp.runMethod("once", null);
			fail();
		} catch (IllegalStateException e) {
		}
		assertEquals(2, mp.runMethod("once", null));
	}
}
