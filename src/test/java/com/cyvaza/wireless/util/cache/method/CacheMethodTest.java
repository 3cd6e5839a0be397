package com.cyvaza.wireless.util.cache.method;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.cyvaza.wireless.util.cache.MemcachedList;
import com.cyvaza.wireless.util.cache.map.RemoteCacheMap;
import com.cyvaza.wireless.util.cache.method.annotations.CacheMedthodRun;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrl;

public class CacheMethodTest {

	public static class R {
		int n;

		@CacheMedthodRun(timeOut = 10000)
		public String f(String x) {
			return x + (++n);
		}

		@CacheMedthodRun(timeOut = 10000)
		public String f_force(String x) {
			return null;
		}

		public int plain() {
			return ++n;
		}
	}

	@Test
	public void cachedPerArgsAndForced() {
		R r = (R) new CacheMethod(new R()).getObject();
		assertEquals("x1", r.f("x"));
		assertEquals("x1", r.f("x"));
		assertEquals("x2", r.f_force("x"));
		assertEquals("x2", r.f("x"));
		assertEquals("y3", r.f("y"));
		assertEquals("not annotated", 4, r.plain());
		assertEquals(5, r.plain());
		R other = (R) CacheMethod.newObject(new R());
		assertEquals("own cache per proxy", "x1", other.f("x"));
		assertSame(other, CacheMethod.initObject(new R(), other));
	}

	public static class S {
		static int n;

		@CacheMedthodRun(timeOut = 10000, staticCache = true)
		public String f(String x) {
			return x + (++n);
		}
	}

	@Test
	public void staticCacheSharedByClass() {
		assertSame(CacheMethod.getCachedStaticClass(new S()), CacheMethod.getCachedStaticClass(new S()));
		S a = (S) CacheMethod.newObject(new S());
		S b = (S) CacheMethod.newObject(new S());
		assertEquals("x1", a.f("x"));
		assertEquals("x1", b.f("x"));
	}

	public static class Rm {
		int n;

		@CacheMedthodRun(timeOut = 60000, staticCache = true, remoteCache = true)
		public String f(String x) {
			return x + (++n);
		}

		@CacheMedthodRun(timeOut = 60000, staticCache = true, remoteCache = true)
		public String f_force(String x) {
			return null;
		}
	}

	@Test
	public void remoteCacheAndForce() throws Exception {
		MemcachedList.initMemcachedList(new File(getClass().getResource("/cache/memcached-test.conf").toURI()).getPath());
		String run = "r" + System.nanoTime() + "-";
		Rm r = (Rm) CacheMethod.newObject(new Rm());
		assertEquals(run + "1", r.f(run));
		assertEquals(run + "1", r.f(run));
		assertEquals(run + "2", r.f_force(run));
		Thread.sleep(1100);
		assertEquals(run + "2", r.f(run));
		Object remote = new RemoteCacheMap<Object, Object>(Rm.class.getName() + "|f", 60000).get(new Parameter(Rm.class.getName(), "f", new Object[] { run }));
		assertEquals(run + "2", ((ResultValue) remote).getO());
	}

	static final CacheTimeOutCtrl<Object> CTRL = new CacheTimeOutCtrl<Object>().setLocal(100, 60000);

	public static CacheTimeOutCtrl<Object> ctrl() {
		return CTRL;
	}

	public static class T {
		int n;

		@CacheMedthodRun(timeOut = 0, needTimeoutCtrl = true, timeoutCtrlKeyIndex = { 0 }, timeoutCtrlMedthod = "com.cyvaza.wireless.util.cache.method.CacheMethodTest.ctrl()")
		public String f(String x) {
			return x + (++n);
		}

		@CacheMedthodRun(timeOut = 10000, needTimeoutCtrl = true)
		public String g(String x) {
			return x + (++n);
		}
	}

	@Test
	public void timeoutKeysInvalidate() {
		CacheMethod cm = new CacheMethod(new T());
		T t = (T) cm.getObject();
		assertEquals("a1", t.f("a"));
		assertEquals("b2", t.f("b"));
		CTRL.updateTimeOutKey("a");
		assertEquals("a3", t.f("a"));
		assertEquals("b2", t.f("b"));

		CacheTimeOutCtrl<Object> own = new CacheTimeOutCtrl<Object>().setLocal(100, 60000);
		cm.setCacheTimeOutCtrl(own, "g", String.class);
		assertEquals("c4", t.g("c"));
		assertEquals("c4", t.g("c"));
		own.updateTimeOutKey("c");
		assertEquals("c5", t.g("c"));
	}

	@CacheMedthodRun(needNotified = true)
	public static class N {
		int n;

		@CacheMedthodRun(timeOut = 60000)
		public String f(String x) {
			return x + (++n);
		}

		@CacheMedthodRun(cacheManager = true)
		public void removeMethodCache(String method, String x) {
		}

		@CacheMedthodRun(cacheManager = true)
		public void notifyRemoveMethodCache(String method, String x) {
		}
	}

	@Test
	public void managerMethodsAndNotification() throws Exception {
		N p = (N) CacheMethod.newObject(new N());
		assertEquals("a1", p.f("a"));
		assertEquals("a1", p.f("a"));
		p.removeMethodCache("f", "a");
		assertEquals("a2", p.f("a"));
		p.notifyRemoveMethodCache("f", "a");
		assertEquals("polled at most once a second", "a2", p.f("a"));
		Thread.sleep(1100);
		assertEquals("a3", p.f("a"));
	}

	public static class E {
		int n;

		@CacheMedthodRun(timeOut = 10000, staticSync = true)
		public String f(String x) {
			if (++n == 1)
				throw new IllegalStateException("first");
			return x + n;
		}

		@CacheMedthodRun(timeOut = 60000)
		public String g(int x) {
			return x + "/" + (++n);
		}

		@CacheMedthodRun(cacheManager = true)
		public void removeMethodCache(String method, int x) {
		}
	}

	@Test
	public void failedRunThrowsItsOwnErrorAndRunsAgain() {
		E e = (E) CacheMethod.newObject(new E());
		try {
			e.f("x");
			fail();
		} catch (IllegalStateException ex) {
		}
		assertEquals("x2", e.f("x"));
	}

	@Test
	public void removeCacheOfPrimitiveArgs() {
		E e = (E) CacheMethod.newObject(new E());
		assertEquals("1/1", e.g(1));
		assertEquals("1/1", e.g(1));
		e.removeMethodCache("g", 1);
		assertEquals("1/2", e.g(1));
	}
}
