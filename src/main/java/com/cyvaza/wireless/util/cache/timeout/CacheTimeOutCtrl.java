/*
 * Records, for each key, its latest update time paired with a sequence number, in whichever of a
 * local CacheMap, a RemoteCache or a memcached client has been configured. The setters chain.
 * setExpMilliseconds must come before setRemote or setLocal when those get no positive expiry,
 * because the fallback is read when the store is built. Writes go to every configured store. Reads
 * consult only the first configured store, in the order local, remote, memcached. A miss yields a
 * time of Long.MIN_VALUE, and memcached errors are swallowed.
 */
package com.cyvaza.wireless.util.cache.timeout;

import com.cyvaza.wireless.util.cache.MemcachedList;
import com.cyvaza.wireless.util.cache.RemoteCache;
import com.cyvaza.wireless.util.cache.map.CacheMap;

import java.io.Serializable;

import net.rubyeye.xmemcached.MemcachedClient;

public class CacheTimeOutCtrl<K> {
	private CacheMap< K, UpdateTime> m_timeOutKeyMapLocal = null;
	private RemoteCache m_timeOutKeyMapRemote = null;
	private MemcachedClient m_timeOutKeyMemcached = null;
	private String memcachedKeyHead;
	/**
	 * Per-instance counter used by getIncreaseId. Because it starts at 0, the first id handed out
	 * is 1.
	 */
	private long defaultIncreaseId = 0;
	/**
	 * Fallback expiry for setRemote and setLocal, and the memcached expiry after conversion by
	 * MemcachedList.getSecond.
	 */
	private long expMilliseconds;

	/**
	 * Orders by time first, then by increaseId, which breaks ties between updates stamped with the
	 * same millisecond.
	 */
	public static class UpdateTime implements Comparable<UpdateTime>, Serializable
	{
		private static final long serialVersionUID = 4721843858311386672L;
		long time;
		long increaseId;
		public UpdateTime(long time, CacheTimeOutCtrl cache)
		{
			fresh(time, cache);
		}
		public void fresh(long time, CacheTimeOutCtrl cache)
		{
			this.time = time;
			// With no controller the increaseId stays 0.
			if (cache != null)
				this.increaseId = cache.getIncreaseId();
		}
		/**
		 * Compares only the time field against a raw timestamp and ignores increaseId.
		 */
		public int compareTo(long time)
		{
			if (this.time > time)
				return 1;
			else if (this.time < time)
				return -1;
			return 0;
		}
		public int compareTo(UpdateTime o)
		{
			// A null argument counts as smaller. Once times are equal only increaseId decides,
			// e.g. ids 5 versus 3 give 1.
			if (o != null && time > o.time)
				return 1;
			if (o != null && time < o.time)
				return -1;
			if (o == null || time > o.time || increaseId > o.increaseId)
				return 1;
			if (time < o.time || increaseId < o.increaseId)
				return -1;
			return 0;
		}
	}
	public void setExpMilliseconds(long expMilliseconds)
	{
		this.expMilliseconds = expMilliseconds;
	}
	public CacheTimeOutCtrl<K> setRemote(String cacheName, long expMilliseconds)
	{
		m_timeOutKeyMapRemote = new RemoteCache(cacheName, (expMilliseconds > 0)?expMilliseconds:this.expMilliseconds);
		return this;
	}
	public CacheTimeOutCtrl<K> setLocal(int cacheSize, long expMilliseconds)
	{
		m_timeOutKeyMapLocal = new CacheMap< K, UpdateTime>(cacheSize, (expMilliseconds > 0)?expMilliseconds:this.expMilliseconds);
		return this;
	}
	public CacheTimeOutCtrl<K> setMemcached(String configName, String keyHead)
	{
		m_timeOutKeyMemcached = MemcachedList.getMemcached(configName);
		memcachedKeyHead = keyHead;
		// A null prefix becomes empty, so keys are not prefixed with the text "null".
		if (memcachedKeyHead == null) memcachedKeyHead = "";
		return this;
	}
	/**
	 * 更新时间，更新后为当前系统时间
	 */
	public void updateTimeOutKey(K key)
	{
		setTimeOutKey(key, System.currentTimeMillis());
	}
	/**
	 * 设置key的最大更新时间
	 */
	public void setTimeOutKey(K key, long newestTime)
	{
		if (key != null){
			if (m_timeOutKeyMapLocal != null){
				// Each store gets its own UpdateTime, so with several stores each copy carries a
				// different increaseId.
				m_timeOutKeyMapLocal.put(key, new UpdateTime(newestTime, this));
			}
			if (m_timeOutKeyMapRemote != null){
				m_timeOutKeyMapRemote.set(key.toString(), new UpdateTime(newestTime, this));
			}
			if (m_timeOutKeyMemcached != null){
				try{
					// Any failure is ignored, which leaves the memcached entry unchanged.
					m_timeOutKeyMemcached.set(memcachedKeyHead + key.toString(), MemcachedList.getSecond(expMilliseconds), new UpdateTime(newestTime, this));
				} catch (Exception e){
				}
			}
		}
	}
	/**
	 * 得到key的最大更新时间
	 */
	public UpdateTime getKeyTimeOut(K key)
	{
		if (key != null){
			if (m_timeOutKeyMapLocal != null){
				UpdateTime t = m_timeOutKeyMapLocal.get(key);
				if (t != null){
					return t;
				}
				// The miss value compares below any recorded time and still consumes an increase
				// id.
				return new UpdateTime(Long.MIN_VALUE, this);
			}
			if (m_timeOutKeyMapRemote != null){
				Object t = m_timeOutKeyMapRemote.get(key.toString());
				// A remote value of any other type is treated as a miss.
				if (t != null  && t instanceof UpdateTime){
					return (UpdateTime)t;
				}
				return new UpdateTime(Long.MIN_VALUE, this);
			}
			
			if (m_timeOutKeyMemcached != null){
				try {
					Object t = m_timeOutKeyMemcached.get(memcachedKeyHead + key.toString());
					if (t != null  && t instanceof UpdateTime){
						return (UpdateTime)t;
					}
				} catch (Exception e) {
				}
				return new UpdateTime(Long.MIN_VALUE, this);
			}
		}
		// Reached only when the key is null or no store is configured.
		return null;
	}
	/**
	 * 得到增加的id，连同newestTime一起组成UpdateTime类，用于标识更新的先后
	 */
	public long getIncreaseId()
	{
		return ++defaultIncreaseId;
	}
}
