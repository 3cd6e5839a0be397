/*
 * Wraps one Ehcache Cache that is registered with a single process-wide CacheManager, offering
 * get, put and remove by key. The constructor turns a time-to-live into either eternal storage or
 * TTL plus half-TTL idle settings. close unregisters the cache, after which put and remove do
 * nothing and get returns null. All three operations ignore null keys and empty-string keys.
 */
package com.cyvaza.wireless.util.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * 本地缓存 如果新一层缓存，只需要实现一个get，一个set接口即可
 * 
 */
public class LocalCache {
	//cache的唯一管理者，所有的cache都由这个管理
	private static CacheManager staticCacheManager = CacheManager.create();
	
	//缓存名字
	private String name;
	// 该类拥有的cache
	private Cache cache;
	
	/**
	 * @param name 缓存名字
	 * @param maxElementsInMemory 缓存中最多元素个数
	 * @param timeToLiveSeconds 缓存生存时间
	 */
	public LocalCache(String name, int maxElementsInMemory,
			long timeToLiveSeconds) {
		long timeToIdleSeconds = 0l;
		boolean eternal = false;
		
		// A time-to-live of zero or less makes entries never expire.
		if (timeToLiveSeconds <= 0l) {
			timeToLiveSeconds = 0l;
			eternal = true;
		} else {
			// Idle time is half the time-to-live, at least 1 second; e.g. a TTL of 10 gives 5, and
			// a TTL of 1 gives 0, which is raised to 1.
			timeToIdleSeconds = timeToLiveSeconds / 2l;
			if (timeToIdleSeconds <= 0l) {
				timeToIdleSeconds = 1l;
			}
		}
		this.name = name;
		cache = new Cache(name, maxElementsInMemory,
				false, eternal, timeToLiveSeconds, timeToIdleSeconds);
		staticCacheManager.addCache(cache);
	}

	// 默认构造函数，内部对应一个默认cache,命名规则是com.cyvaza.wireless.util.cache.LocalCache|autoName|*
	private static long DefaultId = 0l;

	/**
	 * @param maxElementsInMemory
	 *            缓存中最多元素个数
	 * @param timeToLiveSeconds
	 *            缓存生存时间
	 */
	public LocalCache(int maxElementsInMemory, long timeToLiveSeconds) {
		// Auto names take an increasing counter, e.g. the first becomes
		// "com.cyvaza.wireless.util.cache.LocalCache|autoName|1".
		this(LocalCache.class.getName() + "|autoName|" + (++DefaultId),
				maxElementsInMemory, timeToLiveSeconds);
	}
	
	/**
	 * 注销cache里面的东西已经被扔进垃圾回收站.
	 */
	public void close(){
		cache=null;
		staticCacheManager.removeCache(name);
		
	}

	public void put(Object key, Object value) {
		if (key != null && cache != null) {
			if (key instanceof String) {
				if ("".equals(key)) {
					return;
				}
			}
			// Putting the same key again replaces the value; main prints "b" then "c".
			cache.put(new Element(key, value));
		}
	}

	/**
	 * 
	 * @param key
	 *            使用equals判等,所以重写key对象的equals方法
	 * @return
	 */
	public Object get(Object key) {
		if (key == null || cache == null) {
			return null;
		}
		if (key instanceof String) {
			if ("".equals(key)) {
				return null;
			}
		}
		Element e = cache.get(key);
		if (e != null) {
			return e.getObjectValue();
		}

		return null;
	}

	public void remove(Object key) {
		if (key != null && cache != null) {
			if (key instanceof String) {
				if ("".equals(key)) {
					return;
				}
			}
			cache.remove(key);
		}
	}

	public static void main(String[] par) {
		LocalCache c = new LocalCache(100, 10l);
		c.put("a", "b");
		System.out.println(c.get("a"));
		c.put("a", "c");
		System.out.println(c.get("a"));
	}
}
