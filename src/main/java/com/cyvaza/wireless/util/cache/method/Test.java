/*
 * Exercises annotation-driven method caching on its own methods. Each instance can hold in t a
 * second Test that CacheMethod builds from it, and calls sent through t reach that object rather
 * than the plain one. print and print_force carry identical settings whose timeout control is
 * named as getCtoc, backed by the shared ctoc. The main methods load the memcached list first,
 * then print results of direct and routed calls for comparison.
 */
package com.cyvaza.wireless.util.cache.method;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.MemcachedList;
import com.cyvaza.wireless.util.cache.RemoteCache;
import com.cyvaza.wireless.util.cache.method.annotations.CacheMedthodRun;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrl;

@CacheMedthodRun(timeOut = 10000, staticCache = false)
public class Test extends BestTest {

	/**
	 * Starts null; set once by getCacheMethod or initCache, both guarded on this, and then reused.
	 */
	Test t;

	public Test getCacheMethod() {
		if (this.t == null) {
			synchronized (this) {
				if (this.t == null) {
					CacheMethod cm = new CacheMethod(this);
					this.t = (Test) cm.getObject();
				}
			}
		}
		return t;
	}

	/**
	 * Static initializers run in textual order, so ctoc already exists when plain and cached are
	 * created below.
	 */
	private static CacheTimeOutCtrl<String> ctoc = new CacheTimeOutCtrl<String>().setRemote("aaaa", 30000);

	public static CacheTimeOutCtrl<String> getCtoc() {
		return ctoc;
	}

	private final static Test plain = new Test();
	/**
	 * Builds the wrapped object during class initialization, so plain.t is already set when
	 * testPrint or testPrintForce run on plain.
	 */
	private final static Test cached = plain.initCache();

	public static Test getInstance() {
		return cached;
	}

	public synchronized Test initCache() {
		if (this.t == null) {
			this.t = (Test) CacheMethod.newObject(this);
		}
		return this.t;
	}

	/**
	 * Goes through t, not this, so a call on plain reaches the CacheMethod object instead of print
	 * directly.
	 */
	public String testPrint(String str) {
		return this.t.print(str);
	}

	public String testPrintForce(String str) {
		return this.t.print_force(str);
	}

	@CacheMedthodRun(timeOut = 10000, staticCache = true, remoteCache = true, needTimeoutCtrl = true, timeoutCtrlKeyIndex = { 0, 1, 2 }, timeoutCtrlMedthod = "com.cyvaza.wireless.util.cache.method.Test.getCtoc()", staticSync = true)
	public String print_force(String str) {
		return print(str);
	}

	@CacheMedthodRun(timeOut = 10000, staticCache = true, remoteCache = true, needTimeoutCtrl = true, timeoutCtrlKeyIndex = { 0, 1, 2 }, timeoutCtrlMedthod = "com.cyvaza.wireless.util.cache.method.Test.getCtoc()", staticSync = true)
	public String print(String str) {
		System.out.println("realrun");
		// The timestamp, down to milliseconds, changes on each real run, so equal output from two
		// calls means the body did not run the second time.
		return "1|" + Tools.getTimeString("yyyy-MM-dd HH:mm:ss SSS") + "|" + str;
	}

	@CacheMedthodRun(timeOut = 10000, staticCache = false)
	public Object login(String user) {
		return null;
	}

	public static void main2(String[] args) {
		MemcachedList.initMemcachedList(Tools.getResourceFileName("memcached.conf"));

		RemoteCache rc = new RemoteCache("key", 300L * 60L * 1000L);

		rc.getAndUpdateExp("123456", 60L * 1000L);
	}

	public static void main3(String[] args) {

		MemcachedList.initMemcachedList(Tools.getResourceFileName("memcached.conf"));

		for (int i = 0; i < 15; i++) {
			// On the fifth pass the timeout key for "testprint" is updated, so passes before and
			// after it can be compared.
			if (i == 4) {
				ctoc.updateTimeOutKey("testprint");
				System.out.println("*** update timeout key ***");
			}
			// plain.print is an ordinary call on the plain object, so "realrun" appears on every
			// pass for this line.
			System.out.println(i + "|" + plain.print("testprint"));
			System.out.println(i + "|" + cached.print("testprint"));
			System.out.println();
			Tools.sleep(1000);
		}
	}
	
	public static void main4(String[] args) {

		MemcachedList.initMemcachedList(Tools.getResourceFileName("memcached.conf"));

		System.out.println(plain.testPrint("testprint"));
		System.out.println(plain.testPrint("testprint"));

		System.out.println(plain.testPrintForce("testprint"));

		System.out.println(plain.testPrint("testprint"));

	}

	public static void main(String[] args) {

		// The memcached list must be loaded before any routed call.
		MemcachedList.initMemcachedList(Tools.getResourceFileName("memcached.conf"));

		System.out.println(plain.testPrint("testprint"));
		System.out.println(plain.testPrint("testprint"));

		System.out.println(plain.testPrintForce("testprint"));

		System.out.println(plain.testPrint("testprint"));

	}
}
