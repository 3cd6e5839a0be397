/*
 * Wraps a named memcached client, looked up through MemcachedList, behind a per-instance key
 * namespace. Every caller key goes through computeKey, which hashes it together with the instance
 * prefix. An optional local CacheMap can mirror values on some writes and is checked first by
 * single-key reads. Values stored with timeout key names are wrapped in CacheItem with a creation
 * time; reads compare that time against timestamps from CacheTimeOutCtrl and delete entries that
 * are out of date. The class also offers counters, an incr-based distributed lock, and a
 * consumable list built from counter keys plus numbered data slots.
 */
package com.cyvaza.wireless.util.cache;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Secret.Md5String;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.map.CacheMap;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrl;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrlInterface;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.rubyeye.xmemcached.MemcachedClient;

/**
 * 远程缓冲（memcached）操作实现类，使用统一key前缀来区分各应用和各应用的业务模块。<br>
 * 
 */
public class RemoteCache extends UtilLogger implements CacheTimeOutCtrlInterface {
	/**
	 * Shared by all instances and filled only by the four-argument constructor, when needSave is
	 * true and cacheName is not blank; entries stay referenced until removeRemoteCacheInstance
	 * drops them.
	 */
	static private Map<String, RemoteCache> remoteCacheList = Collections
			.synchronizedMap(new HashMap<String, RemoteCache>());// 远程缓冲实例对象列表
	/**
	 * Seeded with the start-up time and pre-incremented for each unnamed instance, so generated
	 * names differ between instances of one JVM.
	 */
	static private long defaultId = System.currentTimeMillis();// 生成默认缓存名称时使用的序号
	/**
	 * Built as "jywireless_common|<cacheName>|default|"; two instances with the same cacheName
	 * therefore read and write the same remote entries.
	 */
	private String key;// 远程缓冲使用的key前缀
	private String memcachedName;// memcached名称
	/**
	 * Default expiry used by getSeconds and defaultMillSeconds when a caller passes zero or a
	 * negative time.
	 */
	private long expMilliseconds;// 毫秒的过期时间
	
	/**
	 * When positive, takes precedence over expMilliseconds for calls that pass a non-positive
	 * time.
	 */
	private long expSeconds;// 秒的过期时间

	/**
	 * Injected through setCacheTimeOutCtrl or created lazily in setTimeOutKey; while null,
	 * getKeyTimeOut returns null, so no CacheItem is ever treated as stale.
	 */
	private CacheTimeOutCtrl<String> m_timeOutCtrl;

	/**
	 * Null means disabled. Keys are computed keys. Written after a successful add or replace,
	 * after a plain set, and with incr/decr results; read only by getAndUpdateExp.
	 */
	private Map<String, Object> localCache;// 本地缓存
	
	/**
	 * 构建一个远程缓冲实例对象，根据缓存名称来区别是否是同一个对象
	 * 
	 * @param cacheName
	 *            缓冲名称，如果有相同的key，则表示是相同的缓冲实例对象
	 * @param defaultExpDate
	 *            key在远程缓冲中的过期时间
	 */
	public RemoteCache(String cacheName, long defaultExpDate) {
		// A null memcachedName selects the "default" client, and the instance is not registered.
		this(null, cacheName, defaultExpDate, false);
	}
	
	public RemoteCache(String memcachedName, String cacheName, long defaultExpDate) {
		this(memcachedName, cacheName, defaultExpDate, false);
	}
	/**
	 * Overrides the default expiry in seconds for calls made after this one; it does not change
	 * entries already stored.
	 */
	public void setExpSeconds(long expSeconds){
		this.expSeconds = expSeconds;
	}
	/**
	 * true creates a CacheMap(-1, 200) only if none exists yet; false empties and drops it, so
	 * later reads go straight to memcached.
	 */
	public void setNeedLocalCache(boolean needLocal){
		if(needLocal){
			setNeedLocalCache(-1,200);
		}else{
			if(localCache!=null){
				localCache.clear();
				localCache = null;
			}
		}
	}
	/**
	 * Does nothing when a local cache already exists, so the first call's limits stay; call
	 * setNeedLocalCache(false) first to change them.
	 */
	public void setNeedLocalCache(int maxNumber,long expMilliseconds){
		if(localCache==null){
			localCache = new CacheMap(maxNumber,expMilliseconds);
		}
	}
	/**
	 * 构建一个远程缓冲实例对象，根据缓存名称来区别是否是同一个对象
	 * 
	 * @param cacheName
	 *            缓冲名称，如果有相同的key，则表示是相同的缓冲实例对象
	 * @param defaultExpDate
	 *            key在远程缓冲中的过期时间
	 * @param needSave
	 *            是否缓存需要记录到静态map中，可以通过getRemoteCacheInstance获得该对象
	 */
	public RemoteCache(String memcachedName, String cacheName,
			long defaultExpDate, boolean needSave) {
		super("RemoteCache");
		// A blank name falls back to the client registered as "default".
		if(Tools.stringIsNotNull(memcachedName)){
			this.memcachedName=memcachedName;
		}else{
			this.memcachedName = "default";
		}
		
		// An unnamed instance gets a generated name such as getClass().getName() + "|1001|" when
		// defaultId was 1000; it is never registered, even with needSave.
		if (!Tools.stringIsNotNull(cacheName)) {
			cacheName = (getClass().getName() + "|" + (++defaultId) + "|");
		} else {
			if (needSave) {
				remoteCacheList.put(cacheName, this);
			}
		}
		// For cacheName "test" the prefix is "jywireless_common|test|default|".
		this.key = "jywireless_common|" + cacheName + "|default|";
		this.expMilliseconds = defaultExpDate;
	}

	/**
	 * 获得memcache客户端对象，如果对象不存在会返回null
	 * 
	 * @return
	 */
	private MemcachedClient getMemcachedClient() {
		return MemcachedList.getMemcached(memcachedName);
	}

	/**
	 * 判断memcached客户端是否可用
	 * 
	 * @return true为可用，false为不可用
	 */
	public boolean isMemcacheCientok() {
		return MemcachedList.haveMemcached(memcachedName);
	}

	/**
	 * 获得保留多少时间，没有传递参数的情况下使用默认过期时间 该函数为了使用秒，如果不了解什么场景不要使用这个函数
	 * 
	 * @param timeMilliseconds
	 * @return
	 */
	private int getSeconds(long timeMilliseconds) {
		// A non-positive time resolves first to expSeconds if set, otherwise to expMilliseconds;
		// if both are unset, the non-positive value is passed to MemcachedList.getSecond
		// unchanged.
		if(timeMilliseconds <= 0) {
			// 如果单独设置秒那么使用当前设置的
			if(expSeconds>0)return (int)expSeconds;
			if(expMilliseconds>0)timeMilliseconds  = expMilliseconds; 
		}
		return MemcachedList.getSecond(timeMilliseconds);
	}

	/**
	 * 获得默认的过期时间
	 * 
	 * @return
	 */
	private long defaultMillSeconds() {
		// With expMilliseconds 30000 this yields 30000; with 0 it yields 3600000 (one hour).
		long t = (expMilliseconds > 0) ? expMilliseconds : (3600000l);
		return (t <= 0) ? 1 : t;
	}

	/**
	 * 根据缓存名称，删除缓存对象，主要防止内存占用可能增长，一般在缓冲对象不再使用时进行删除
	 * 
	 * @param name
	 */
	public static void removeRemoteCacheInstance(String name) {
		// Drops only the static registration; an instance already held by a caller keeps working.
		remoteCacheList.remove(name);
	}

	/**
	 * 根据缓存名称获取缓存对象，如果没有返回null
	 * 
	 * @param name
	 * @return
	 */
	public static RemoteCache getRemoteCacheInstance(String name) {
		return remoteCacheList.get(name);
	}

	/**
	 * For instance "test" and key "sample", the MD5 input is
	 * "jywireless_common|test|default||sample"; hashing keeps remote keys independent of caller
	 * key length and characters.
	 */
	private String computeKey(String key) {
		return new StringBuilder("W_RemoteCache.class|").append(
				Md5String.md5(new StringBuilder(this.key).append("|").append(
						key).toString())).toString();
	}

	public void setCacheTimeOutCtrl(
			CacheTimeOutCtrl timeOutCtrl) {
		// Timeout key names in this class are always strings, so the controller is held with a
		// String type parameter.
		this.m_timeOutCtrl = (CacheTimeOutCtrl<String>) timeOutCtrl;
	}

	/**
	 * 设置某个缓存key对应的时间戳
	 * 
	 * @param timeoutKeyName
	 *            缓存key
	 * @param newestTime
	 *            时间戳
	 */
	public void setTimeOutKey(String timeoutKeyName, long newestTime) {
		// Blank names are ignored. The double-checked block creates the controller once; the first
		// timeout name passed configures it through setRemote with the instance expiry, and later
		// names reuse it.
		if (Tools.stringIsNotNull(timeoutKeyName)) {
			if (m_timeOutCtrl == null) {
				synchronized (this) {
					if (m_timeOutCtrl == null) {
						m_timeOutCtrl = new CacheTimeOutCtrl<String>();
						m_timeOutCtrl.setRemote(timeoutKeyName,
								this.expMilliseconds);
					}
				}
			}
			m_timeOutCtrl.setTimeOutKey(timeoutKeyName, newestTime);
		}
	}

	/**
	 * 获取某个缓存key对应的时间戳
	 * 
	 * @param timeoutKeyName
	 *            缓存key
	 * @return
	 */
	private CacheTimeOutCtrl.UpdateTime getKeyTimeOut(String timeoutKeyName) {
		// Without a controller or name this returns null, which callers read as "not stale"; an
		// unknown name yields an UpdateTime holding Long.MIN_VALUE instead of null.
		if (m_timeOutCtrl != null && timeoutKeyName != null) {
			CacheTimeOutCtrl.UpdateTime tmp = m_timeOutCtrl
					.getKeyTimeOut(timeoutKeyName);
			if (tmp != null) {
				return tmp;
			} else {
				return new CacheTimeOutCtrl.UpdateTime(Long.MIN_VALUE,
						m_timeOutCtrl);
			}
		}
		return null;
	}

	public boolean haveTimeOutCtrl() {
		// Becomes true after the first setTimeOutKey with a non-blank name or after
		// setCacheTimeOutCtrl with a non-null controller.
		if (m_timeOutCtrl != null) {
			return true;
		}
		return false;
	}

	/**
	 * 将一个对象放到缓存中，如果已经存在，失败，无返回值
	 * 
	 * @param key
	 * @param obj
	 * @param expMillisecond
	 */
	public void add(String key, Object obj, long expMillisecond) {
		// memcached add stores only when the key is absent. The local copy is written only when
		// add returns true and a local cache exists, so a failed add leaves local state untouched.
		if (key == null || !isMemcacheCientok()) {
			return;
		}
		try {
			MemcachedClient mc = getMemcachedClient();
			if (mc != null
					&& mc.add(computeKey(key), getSeconds(expMillisecond), obj)
					&& localCache != null) {
				localCache.put(computeKey(key), obj);
			}
		} catch (Exception ex) {
			// Errors are logged with the client name, the instance prefix, the caller key and the
			// hashed key, and then swallowed.
			log(ex, Tools.logString(memcachedName, Tools.JVM, "add",
					this.key, key, computeKey(key)));
		}
	}

	/**
	 * 将一个对象放到缓存中，如果已经存在，失败，无返回值
	 * 
	 * @param key
	 * @param obj
	 */
	public void add(String key, Object obj) {
		// Uses the instance default expiry, or one hour when none is set.
		add(key, obj, defaultMillSeconds());
	}

	/**
	 * 将以key为key的数据从远程缓冲中删除
	 * 
	 * @param key
	 */
	public void remove(String key) {
		// The delete is sent without waiting for a reply. The local entry is also removed so
		// getAndUpdateExp cannot serve a copy that was deleted remotely.
		if (key == null || !isMemcacheCientok()) {
			return;
		}
		try {
			MemcachedClient mc = getMemcachedClient();
			if (mc != null) {
				mc.deleteWithNoReply(computeKey(key));
				if (localCache != null) {
					localCache.remove(computeKey(key));
				}
			}
		} catch (Exception ex) {
			// Unlike the other operations, failures here are only printed, not passed to log.
			ex.printStackTrace();
		}
	}

	/**
	 * 更新一个对象放到缓存中，如果不存在，失败，无返回值
	 * 
	 * @param key
	 * @param obj
	 * @param expMillisecond
	 */
	public void update(String key, Object obj, long expMillisecond) {
		if (key == null || !isMemcacheCientok()) {
			return;
		}
		try {
			MemcachedClient mc = getMemcachedClient();
			// replace stores only when the key already exists; the local copy follows only on
			// success.
			if (mc != null
					&& mc.replace(computeKey(key), getSeconds(expMillisecond), obj)
					&& localCache != null) {
				localCache.put(computeKey(key), obj);
			}
		} catch (Exception ex) {
			log(ex, Tools.logString(memcachedName, Tools.JVM, "update",
					this.key, key, computeKey(key)));
		}
	}

	/**
	 * 将一个对象放到缓存中，如果不存在，失败，无返回值
	 * 
	 * @param key
	 * @param obj
	 */
	public void update(String key, Object obj) {
		// Checked here so defaultMillSeconds is not evaluated for a call that would be ignored
		// anyway.
		if (key == null) {
			return;
		}
		update(key, obj, defaultMillSeconds());
	}

	/**
	 * 将一个对象放到缓存中
	 * 
	 * @param key
	 * @param obj
	 * @param expMillisecond
	 * @param timeOutKeyName
	 */
	public void set(String key, Object obj, long expMillisecond, Set<String> timeOutKeyName) {
		if (key == null || !isMemcacheCientok()) {
			return;
		}
		try {
			MemcachedClient mc = getMemcachedClient();
			if (mc == null) {
				return;
			}
			// Values with timeout names are wrapped in a CacheItem stamped with the current time
			// and are not mirrored locally, so their reads always reach memcached, where staleness
			// is checked.
			if (timeOutKeyName != null) {
				mc.setWithNoReply(computeKey(key), getSeconds(expMillisecond),
						new CacheItem(obj, timeOutKeyName, m_timeOutCtrl));
			} else {
				// The write is sent without a reply, so the local copy is stored whether or not
				// the remote write succeeded.
				mc.setWithNoReply(computeKey(key), getSeconds(expMillisecond), obj);
				if (localCache != null) {
					localCache.put(computeKey(key), obj);
				}
			}
		} catch (Exception ex) {
			log(ex, Tools.logString(memcachedName, Tools.JVM, "set",
					this.key, key, computeKey(key)));
		}
	}

	/**
	 * 将一个对象放到缓存中
	 * 
	 * @param key
	 * @param obj
	 * @param expMillisecond
	 */
	public void set(String key, Object obj, long expMillisecond) {
		set(key, obj, expMillisecond, null);
	}

	/**
	 * 将一个对象放到缓存中，第三个array参数存调keyName及其调用时间，obj在最新的任何一个key的调用时间大于remotecache调用时间的时候，
	 * obj将自动失效
	 * 
	 * @param key
	 * @param obj
	 */
	public void set(Object key, Object obj, List<Object> timeoutKey) {
		if (key == null) {
			return;
		}
		Set<String> l = null;
		// Elements are converted with toString and nulls are skipped. A null or empty list leaves
		// l null and gives a plain set; a list holding only nulls gives an empty set, so the item
		// is wrapped but has no name to invalidate it.
		if (timeoutKey != null && timeoutKey.size() > 0) {
			l = new HashSet<String>(timeoutKey.size());
			for (Object o : timeoutKey) {
				if (o != null) {
					l.add(o.toString());
				}
			}
		}
		set(key.toString(), obj, defaultMillSeconds(), l);
	}

	/**
	 * 将一个对象放到缓存中
	 * 
	 * @param key
	 * @param obj
	 */
	public void set(String key, Object obj) {
		if (key == null) {
			return;
		}
		set(key, obj, defaultMillSeconds());
	}

	/**
	 * 将key的过期时间延长,如果key已经不存在，则忽略
	 * 
	 * @param key
	 * @param time
	 */
	public boolean updateExp(String key, long time) {
		// touch resets the remote expiry and returns memcached's answer; false also covers a
		// missing key, an unavailable client and errors. Local copies keep their own expiry.
		if (key == null || !isMemcacheCientok()) {
			return false;
		}
		try {
			MemcachedClient mc = getMemcachedClient();
			if (mc == null) {
				return false;
			}
			return mc.touch(computeKey(key), getSeconds(time));
		} catch (Exception ex) {
			log(ex, Tools.logString(memcachedName, Tools.JVM, "touch",
					this.key, key, computeKey(key)));
		}
		return false;
	}

	/**
	 * Bulk read straight from memcached; the local cache is not consulted. Returns null for empty
	 * input, an unavailable client, all-blank keys or an error.
	 */
	public Map<String, Object> get(Collection<String> keys) {
		if (keys == null || keys.size() <= 0) {
			return null;
		}

		if (isMemcacheCientok()) {
			List<String> ks = new LinkedList<String>();
			// Maps each hashed key back to the caller's key; duplicate caller keys collapse to a
			// single entry.
			Map<String, String> kn = new HashMap<String, String>();
			for (String s : keys) {
				if (Tools.stringIsNotNull(s)) {
					ks.add(computeKey(s));
					kn.put(computeKey(s), s);
				}
			}
			if (ks.size() > 0) {
				try {
					MemcachedClient mc = getMemcachedClient();

					if (mc != null) {
						Map<String, Object> m = mc.get(ks);
						if (m != null) {
							Object oo = null;
							CacheItem i = null;
							// Values are replaced in place, which leaves the key set unchanged. A
							// stale item is deleted remotely and its key stays in the result with
							// a null value.
							for (String k : m.keySet()) {
								oo = m.get(k);
								if (oo != null && oo instanceof CacheItem) {
									i = (CacheItem) oo;
									if (i.timeOutKey != null) {
										boolean ok = true;
										CacheTimeOutCtrl.UpdateTime newestUpdateTime = null;
										// The first timeout name whose latest update is newer than
										// the item's creation time invalidates it.
										for (String tk : i.timeOutKey) {
											newestUpdateTime = getKeyTimeOut(tk);
											if (newestUpdateTime != null
													&& newestUpdateTime
															.compareTo(i.createTime) > 0) {
												ok = false;
												mc.deleteWithNoReply(k);
												break;
											}
										}
										if (ok) {
											m.put(k, i.value);
										} else {
											m.put(k, null);
										}
									} else {
										m.put(k, i.value);
									}
								}
							}
							// Translates hashed keys back to caller keys; keys that memcached did
							// not return are absent from the result.
							Map<String, Object> r = new HashMap<String, Object>();
							for (String k : m.keySet()) {
								r.put(kn.get(k), m.get(k));
							}
							return r;
						}
					}

				} catch (Exception ex) {
					log(ex, Tools.logString(memcachedName, Tools.JVM, "get",
							key, key, computeKey(key)));
				}
			}
		}
		return null;
	}

	public Map<String, Object> get(String... keys) {
		if (keys == null || keys.length <= 0) {
			return null;
		}
		// Blank keys are dropped here before delegating; the collection overload filters them
		// again.
		List<String> l = new LinkedList<String>();
		for (String s : keys) {
			if (Tools.stringIsNotNull(s)) {
				l.add(s);
			}
		}
		return get(l);
	}

	/**
	 * 获得以key为key的缓存数据，同时将过期时间更改为ex毫秒
	 * 
	 * @param key
	 * @param ex
	 *            过期时间，注意，大于0有效，否则按照普通get执行
	 * @return
	 */
	public Object getAndUpdateExp(String key, long ex) {
		if (key == null || !isMemcacheCientok()) {
			return null;
		}
		String k = computeKey(key);
		Object o = null;
		// A local hit returns at once without touching the remote entry, so the remote expiry is
		// not extended.
		if (localCache != null) {
			o = localCache.get(k);
			if (o != null) {
				return o;
			}
		}
		try {
			MemcachedClient mc = getMemcachedClient();
			if (mc == null) {
				return null;
			}
			o = mc.get(k);
			// The touch happens before the staleness check, so a stale item is touched and then
			// deleted.
			if (ex > 0 && o != null) {
				mc.touch(k, getSeconds(ex));
			}

			if (o == null) {
				return o;
			}
			if (o instanceof CacheItem) {
				CacheItem i = (CacheItem) o;

				if (i.timeOutKey != null) {
					CacheTimeOutCtrl.UpdateTime newestUpdateTime = null;
					for (String tk : i.timeOutKey) {
						newestUpdateTime = getKeyTimeOut(tk);
						if (newestUpdateTime != null
								&& newestUpdateTime.compareTo(i.createTime) > 0) {
							// This uses a blocking delete, while the bulk get uses
							// deleteWithNoReply.
							mc.delete(k);
							return null;
						}
					}
				}
				return i.value;
			} else {
				// Values stored without timeout names are returned exactly as memcached decoded
				// them.
				return o;
			}
		} catch (Exception e) {
			log(e, Tools.logString(memcachedName, Tools.JVM, "get",
					this.key, key, computeKey(key)));
		}
		return null;
	}

	/**
	 * 获得以key为key的缓存数据
	 * 
	 * @param key
	 * @return
	 */
	public Object get(String key) {
		// Passing 0 skips the touch.
		return getAndUpdateExp(key, 0);
	}

	/**
	 * 进行key对应的value增长一定的值 如果incr没有值，则会默认0进行累加。所以请注意key对应的值是否为数值
	 * 
	 * @param key
	 * @param incrValue
	 *            增长的数值
	 * @param expSec
	 *            key的过期时间,单位：毫秒
	 * @param defaultValue
	 *            key的默认值
	 * @param noWaitForResult
	 *            为true时不等待结果，直接返回0
	 * @return 增长后的数值。0表示没有执行或失败
	 */
	public long incr(String key, long incrValue, long defaultValue, long expSec,
			boolean noWaitForResult) {
		if (key == null || !isMemcacheCientok()) {
			return 0l;
		}
		try {
			MemcachedClient mc = getMemcachedClient();
			if (mc == null) {
				return 0l;
			}
			Long n = null;

			// The no-reply form passes neither a default value nor an expiry, and the caller
			// receives 0 without knowing the new value.
			if (noWaitForResult) {
				mc.incrWithNoReply(computeKey(key), incrValue);
				return 0l;
			} else {
				// If the key is missing, memcached starts it at defaultValue. The value 1000 is
				// the client's operation timeout in milliseconds, and the new value is mirrored
				// locally as a Long.
				n = mc.incr(computeKey(key), incrValue, defaultValue, 1000,
						getSeconds(expSec));
				if (n != null && localCache != null) {
					localCache.put(computeKey(key), n);
				}
				return n;
			}

		} catch (Exception ex) {
			log(ex, Tools.logString(memcachedName, Tools.JVM, "incr",
					this.key, key, computeKey(key)));
		}
		return 0l;
	}

	/**
	 * 进行key对应的value减少一定的值 如果decr没有值，则会默认0进行累减。所以请注意key对应的值是否为数值
	 * 
	 * @param key
	 * @param decrValue
	 *            -减少的数值
	 * @param expSec
	 *            key的过期时间,单位：毫秒
	 * @param defaultValue
	 *            key的默认值
	 * @param noWaitForResult
	 *            为true时不等待结果，直接返回0
	 * @return 减少后的数值。0表示没有执行或失败
	 */
	public long decr(String key, long decrValue, long defaultValue, long expSec,
			boolean noWaitForResult) {
		if (key == null || !isMemcacheCientok()) {
			return 0l;
		}
		try {
			MemcachedClient mc = getMemcachedClient();
			if (mc == null) {
				return 0l;
			}

			if (noWaitForResult) {
				// memcached decrements never go below zero, so large decrValue results stop at 0.
				mc.decrWithNoReply(computeKey(key), decrValue);
				return 0l;
			} else {
				// Arguments have the same meaning as in incr: initial value, 1000 ms client
				// timeout, then the expiry in seconds.
				Long n = mc.decr(computeKey(key), decrValue, defaultValue,
						1000, getSeconds(expSec));
				if (n != null && localCache != null) {
					localCache.put(computeKey(key), n);
				}
				return n;
			}

		} catch (Exception ex) {
			log(ex, Tools.logString(memcachedName, Tools.JVM, "decr",
					this.key, key, computeKey(key)));
		}
		return 0l;
	}

	/**
	 * 加锁
	 * 
	 * @param key
	 *            锁名
	 * @param expMilliseconds
	 *            锁过期时间，即分布式锁的有效时长。
	 * @param waitTotalMillseconds
	 *            多久时间以内，成功获得分布式锁。(单位毫秒)，如果试图加锁，则最大等待这么多时间即返回false
	 * @return 成功返回true
	 */
	
	public boolean tryLock(String key, long expMilliseconds, long waitTotalMillseconds) {
		if (key == null || !isMemcacheCientok()) {
			return false;
		}
		try {
			MemcachedClient mc = getMemcachedClient();
			if (mc == null) {
				return false;
			}
			String keyTmp = computeKey(key);

			// The lock key expires after this time, so a lock holder that never unlocks frees the
			// key automatically; a non-positive value falls back to the default expiry.
			int time = getSeconds(expMilliseconds);
			Long n = null;

			if (waitTotalMillseconds > 0) {
				long t = System.currentTimeMillis();
				while ((System.currentTimeMillis()-t) <= waitTotalMillseconds) {
					// Only the caller whose incr creates the key sees 1 and owns the lock. For
					// example, A gets 1 and wins, B gets 2 and retries about every millisecond
					// until A deletes the key or the wait runs out; a later incr then recreates
					// the key at 1.
					n = mc.incr(keyTmp, 1, 1, 1000, time);
					if (n == null || n.longValue() == 1l) {
						break;
					}
					Tools.sleep(1);
				}
			} else {
				n = mc.incr(keyTmp, 1, 1, 1000, time);
			}
			// A null result or any count other than 1 means the lock was not obtained.
			if (n == null || n.longValue() != 1l) {
				return false;
			}
			return true;

		} catch (Exception ex) {
			log(ex, Tools.logString(memcachedName, Tools.JVM, "lock",
					this.key, key, computeKey(key), expMilliseconds,
					waitTotalMillseconds));
		}
		return false;
	}

	
	/**
	 * Deletes the lock key without checking who holds it; the next tryLock recreates it at 1.
	 */
	public void unLock(String key) {
		if (key == null || !isMemcacheCientok()) {
			return;
		}
		try {
			MemcachedClient mc = getMemcachedClient();
			if (mc == null) {
				return;
			}
			mc.delete(computeKey(key));

		} catch (Exception ex) {
			log(ex, Tools.logString(memcachedName, Tools.JVM, "unLock",
					this.key, key, computeKey(key)));
		}
	}

	/**
	 * Root of three keys per list: "|index|last" counter, "|index|start" read cursor, and
	 * "|data|<n>" slots. All of them are hashed by computeKey.
	 */
	private static final String ListKeyHead = "List@Memcached.jy.wireless_";

	/**
	 * 向一个list中添加一个对象
	 * 
	 * @param key
	 *            链表key
	 * @param value
	 *            链表数据内容
	 * @param expSec
	 *            数据的过期时间，单位：毫秒
	 */
	public void addToList(String key, Object value, long expSec) {
		if (!Tools.stringIsNotNull(key) || !isMemcacheCientok()
				|| value == null) {
			return;
		}

		try {

			MemcachedClient mc = getMemcachedClient();
			if (mc == null) {
				return;
			}
			// incr hands out slot numbers 1, 2, 3 and so on, with a 240-hour (864000 s) expiry for
			// a newly created counter. The value is written only when a slot was obtained, and
			// each slot expires on its own after expSec.
			Long last = mc.incr(computeKey(ListKeyHead + key + "|index|last"), 1, 1l,
					1000, (240 * 60 * 60));
			if (last != null) {
				mc.setWithNoReply(computeKey(ListKeyHead + key + "|data|" + last),
						getSeconds(expSec), value);
			}
		} catch (Exception ex) {
			log(ex, Tools.logString(memcachedName, Tools.JVM, "addToList",
					this.key, computeKey(this.key), key));
		}
	}

	/**
	 * 从key为key的链表中，获得最多count个数值
	 * 
	 * @param key
	 *            链表key
	 * @param count
	 *            最多取值
	 * @return 链表key的数据集合
	 */
	public List getFromList(String key, int count) {
		if (!Tools.stringIsNotNull(key) || !isMemcacheCientok()) {
			return null;
		}

		// count is clamped to the range 1..1000.
		if (count <= 0)
			count = 1;
		if (count > 1000) {
			count = 1000;
		}

		try {
			MemcachedClient mc = getMemcachedClient();
			if (mc == null) {
				return null;
			}
			Object lo = mc.get(computeKey(ListKeyHead + key + "|index|last"));
			// Parsed from the text form because the counter is stored as text by incr and by
			// clearList's "0".
			Long last = lo == null ? null : Long.valueOf(lo.toString().trim());
			if (last == null || last.longValue() <= 0) {
				return null;
			}

			Long start = null;
			List<Object> ll = null;
			// The cursor is moved under a lock that lasts 10 s, waiting up to 1 s. If the lock is
			// not obtained, ll stays null and null is returned.
			if (tryLock(ListKeyHead + key + "|index|lock", 10000, 1000)) {
				start = (Long) mc.get(computeKey(ListKeyHead + key
						+ "|index|start"));
				if (start == null || start.longValue() < 0) {
					start = 0l;
				}
				if (last.longValue() > start.longValue()) {
					// Example: start 3, last 10, count 5 gives last 8; the cursor is saved as 8
					// and slots 4..8 are read. Each slot is therefore handed to only one reader.
					if ((last.longValue() - start.longValue()) > count) {
						last = (start.longValue() + count);
					}
					if (last.longValue() > 0) {
						mc.set(computeKey(ListKeyHead + key + "|index|start"),
								24 * 60 * 60 * 10, last);
					}
				}
				// The lock is released before the data read; only the cursor update needs it.
				unLock(ListKeyHead + key + "|index|lock");
				List<String> l = new LinkedList<String>();
				for (long i = start.longValue() + 1l; i <= last.longValue(); i++) {
					l
							.add(computeKey(ListKeyHead + key + "|data|"
									+ Long.valueOf(i)));
				}
				// Missing or expired slots are absent from the returned map, so fewer than count
				// values may come back.
				Map<String, Object> m = mc.get(l);

				ll = new LinkedList<Object>();
				ll.addAll(m.values());

			}

			return ll;

		} catch (Exception ex) {
			log(ex, Tools.logString(memcachedName, Tools.JVM, "getFromList",
					this.key, computeKey(this.key), key));
		}
		return null;
	}

	/**
	 * 清空key对应的链表
	 * 
	 * @param key
	 *            链表key
	 */
	public void clearList(String key) {
		if (!Tools.stringIsNotNull(key) || !isMemcacheCientok()) {
			return;
		}
		try {

			MemcachedClient mc = getMemcachedClient();
			if (mc == null) {
				return;
			}
			// The counter is reset as the text "0" so later incr calls can keep counting from it;
			// both index keys expire after one hour. Existing data slots are not deleted; new adds
			// overwrite them from slot 1.
			mc.setWithNoReply(computeKey(ListKeyHead + key + "|index|last"), 60 * 60,
					"0");
			mc.setWithNoReply(computeKey(ListKeyHead + key + "|index|start"),
					60 * 60, 0L);
		} catch (Exception ex) {
			log(ex, Tools.logString(memcachedName, Tools.JVM, "clearList",
					this.key, computeKey(this.key), key));
		}
	}

	public void log(Exception e, Object... logs) {
		// Only the exception message is passed to the error log, together with the context values.
		UtilLogger.writeErrorLog(null,
				RemoteCache.class.getSimpleName(),
				logs, e == null ? null : e.getMessage());

	}

	/**
	 * Wrapper stored in memcached for values that have timeout names; it is Serializable so the
	 * client can encode it. createTime records when the value was written and pairs it with the
	 * controller.
	 */
	private static class CacheItem implements Serializable {
		private static final long serialVersionUID = 1l;
		Object value;
		Set<String> timeOutKey;
		CacheTimeOutCtrl.UpdateTime createTime;

		private CacheItem(Object value, Set<String> timeOutKey,
				CacheTimeOutCtrl<String> timeOutCtrl) {
			this.value = value;
			// A null set leaves timeOutKey null, and readers then return the value without any
			// staleness check.
			if (timeOutKey != null) {
				this.timeOutKey = timeOutKey;
			}
			this.createTime = new CacheTimeOutCtrl.UpdateTime(System
					.currentTimeMillis(), timeOutCtrl);
		}

	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Demo run: loads the client settings from memcached.conf, then calls incr on a String
		// value and on an Integer value stored through set.
		MemcachedList.initMemcachedList(Tools
				.getResourceFileName("memcached.conf"));
		RemoteCache rc = new RemoteCache("test",30000);
		rc.set("sample", "3");
		System.out.println(rc.incr("sample", 1, 2, 0, false));
		rc.set("sample1", Integer.valueOf(3));
		System.out.println(rc.incr("sample1", 1, 2, 0, false));
	}

}
