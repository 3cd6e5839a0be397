/*
 * Presents a RemoteCache as a Map whose keys are stored by their toString(), with a short-lived
 * local CacheMap in front of it. Reads use the local copy only when the remote cache has no
 * timeout control. Otherwise they fall back to the remote cache, and get copies remote hits
 * locally. Puts write to both caches. Lock and timeout-control calls go to the remote cache.
 */
package com.cyvaza.wireless.util.cache.map;

import com.cyvaza.wireless.util.cache.RemoteCache;
import com.cyvaza.wireless.util.cache.lock.LockCtrlInterface;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrl;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrlInterface;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemoteCacheMap<K, V> implements Map<K, V>, CacheTimeOutCtrlInterface ,LockCtrlInterface{

	/**
	 * Bumped per no-arg construction so generated map keys differ within one millisecond.
	 */
	private static long defaultId = 0;
	/**
	 * Caps the local cache timeout; also used when the given timeout is zero or negative.
	 */
	private static long MaxLocalCacheTimeout = 1000; 
	
	private RemoteCache cache;
	private CacheMap<String, V> localCache;

	@Override
	public void setCacheTimeOutCtrl(CacheTimeOutCtrl ctrl) {
		cache.setCacheTimeOutCtrl(ctrl);
	}
	
	@Override
	public boolean haveTimeOutCtrl(){
		return cache.haveTimeOutCtrl();
	}
	
	public RemoteCacheMap() {
		// Key is class name, current time and counter; the remote timeout is -1.
		this(RemoteCacheMap.class.getName() + "|" + System.currentTimeMillis() + "|"
				+ (++defaultId) + "|", -1);
	}	
	
	public RemoteCacheMap(String mapKey, long timeout) {
		cache = new RemoteCache(mapKey, timeout);
		// Example: timeout 500 keeps 500; 5000, 0 or -1 all give 1000.
		localCache = new CacheMap<String, V>(-1 , ((timeout > MaxLocalCacheTimeout || timeout <= 0) ? MaxLocalCacheTimeout : timeout));
	}

	@Override
	public void clear() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean containsKey(Object key) {
		if (!cache.haveTimeOutCtrl() && localCache.containsKey(key.toString())) {
			return true;
		} else {
			// A null remote value counts as absent.
			V v = (V) cache.get(key.toString());
			if (v != null) {
				if (!cache.haveTimeOutCtrl()) {
					localCache.put(key.toString(), v);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		return false;
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		V v = null;
		// Timeout control skips the local read, yet a remote hit is still stored locally below.
		if (!cache.haveTimeOutCtrl()) {
			// 本地数据
			v = localCache.get(key.toString());
		}
		if (v == null) {
			v = (V) cache.get(key.toString());
			if (v != null) {
				// 远程数据
				localCache.put(key.toString(), v);
			}
		}
		return v;
	}

	@Override
	public boolean isEmpty() {

		return false;
	}

	@Override
	public Set<K> keySet() {

		return null;
	}

	@Override
	public void set(Object key, Object value, List<Object> timeOutKey) {
		// Null keys are ignored; the key object, not its string, is passed on.
		if(key != null){
			cache.set(key, value , timeOutKey);
		}
	}
	
	
	@Override
	public V put(K key, V value) {
		if (key != null) {
			if (!cache.haveTimeOutCtrl()) {
				// 本地数据
				localCache.put(key.toString(), value);
			}
			// 远程数据
			cache.set(key.toString(), value);
		}
		// Returns the value just given, even when the key was null and nothing was stored.
		return value;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		if (m != null) {
			for (K k : m.keySet()) {
				put(k, m.get(k));
			}
		}
	}

	@Override
	public V remove(Object key) {
		V v = null;
		if (key != null) {
			// Fetches the current value before deleting from both caches so it can be returned.
			v = get(key);
			cache.remove(key.toString());
			localCache.remove(key.toString());
		}
		return v;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public Collection<V> values() {
		return null;
	}

	@Override
	public boolean tryLock(Object key, long waitMilliseconds) {
		// Null keys never lock; the key's string form is locked remotely.
		if(key != null && cache.tryLock(key.toString(), 0, waitMilliseconds)){
			return true;
		}
		return false;
	}

	@Override
	public void unLock(Object key) {
		// Null keys are ignored.
		if(key != null){
			cache.unLock(key.toString());
		}
	}

}
