/*
 * Holds one annotated method whose result joins a fixed prefix, the current time to the
 * millisecond and the argument.
 */
package com.cyvaza.wireless.util.cache.method;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.method.annotations.CacheMedthodRun;

/**
 * 用于真正运行的类，带CacheMedthodRun注解的方法只有在通过CacheMethod.newObject(new BestTest())得到的对象上调用时才会被缓存
 */
public class BestTest {

	@CacheMedthodRun(timeOut = 10000, staticCache = false)
	public String print2(String str2) {
		return "2|" + Tools.getTimeString("yyyy-MM-dd HH:mm:ss SSS") + "|" + str2;
	}
}
