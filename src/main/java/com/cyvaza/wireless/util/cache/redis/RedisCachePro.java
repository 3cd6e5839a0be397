/*
 * Wraps a named group of Jedis connections as a JSON-encoding cache with string, list, set, hash
 * and counter operations; values are written through Tools.objectToJsonString and read back
 * through Tools.jsonStringToObject. Every public operation follows one path: computeKey turns the
 * caller's key into a namespaced, MD5-based Redis key, getJedis looks up the group by redisName
 * and picks a slot through hashJedisIndex, the command runs while holding the connection's
 * monitor, and the connection goes back through returnJedis or, after an exception,
 * returnBadJedis. Exceptions are logged through the overridden log method and not rethrown, so
 * reads yield null, 0 or false and writes do nothing. A static synchronized map lets instances
 * built with saveInstance be found again by their raw key. When JedisGroupList.getJedisGroup finds
 * no group for redisName, getJedis returns null and every operation is skipped.
 */
package com.cyvaza.wireless.util.cache.redis;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Secret.Md5String;
import com.cyvaza.wireless.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * Extends UtilLogger so that failures can go through writeErrorLog; the constructor names the
 * logger after this class.
 */
public class RedisCachePro extends UtilLogger {
	/**
	 * Registry of instances created with saveInstance set, keyed by the caller's raw key rather
	 * than the namespaced one. A later registration under the same key replaces the earlier one,
	 * and entries stay until removeRedisCacheInstance is called.
	 */
	private static Map<String, RedisCachePro> redisCacheList = Collections
			.synchronizedMap(new HashMap<String, RedisCachePro>());

	/**
	 * Seed for the keys of instances built without a key. It starts at the class-load time in
	 * milliseconds and is pre-incremented once per such instance, so each one gets its own
	 * namespace within the JVM: a seed of 1000 yields getClass().getName() followed by |1001|.
	 */
	private static long defaultId = System.currentTimeMillis();

	/**
	 * Name of the JedisGroup to use; a null or empty name passed to the constructor becomes
	 * "default".
	 */
	private String redisName;

	/**
	 * Namespace prefix that computeKey mixes into every Redis key, so two instances built with the
	 * same key read and write the same entries.
	 */
	private String key;

	/**
	 * Default expiry that getSeconds falls back to when a call passes a non-positive duration; a
	 * value of zero or less means there is no default.
	 */
	private long expMilliseconds;

	public RedisCachePro(String key, long expMilliseconds) {
		this(null, key, expMilliseconds, false);
	}

	public RedisCachePro(String redisName, String key, long expMilliseconds) {
		this(redisName, key, expMilliseconds, false);
	}

	public RedisCachePro(String redisName, String key, long expMilliseconds,
			boolean saveInstance) {
		super(RedisCachePro.class.getSimpleName());

		// Any redisName that Tools.stringIsNotNull rejects routes to the group named "default".
		if (Tools.stringIsNotNull(redisName))
			this.redisName = redisName;
		else
			this.redisName = "default";

		// An empty key gets a generated one and is not registered, even with saveInstance, because
		// the registration sits in the else branch and there is no caller key to look the instance
		// up by.
		if (!Tools.stringIsNotNull(key)) {
			key = new StringBuilder(getClass().getName()).append("|")
					.append(++defaultId).append("|").toString();
		} else if (saveInstance) {
			redisCacheList.put(key, this);
		}
		// Namespace example: the key "user" becomes jywireless_common|user|default|. The last
		// segment is the literal "default" whatever redisName is.
		this.key = new StringBuilder("jywireless_common").append("|")
				.append(key).append("|").append("default")
				.append("|").toString();
		this.expMilliseconds = expMilliseconds;
	}

	public static void removeRedisCacheInstance(String key) {
		redisCacheList.remove(key);
	}

	/**
	 * Returns null when no instance was registered under this key.
	 */
	public static RedisCachePro getRedisCacheInstance(String key) {
		return redisCacheList.get(key);
	}

	// index[0] and jg[0] receive the chosen pool slot and group so callers can return the connection
	protected Jedis getJedis(String key, String skey, String hashKey,
			int[] index, JedisGroup[] jg) {
		// Null comes back when no group exists for redisName, when the group has zero slots, or
		// when fetching from the slot throws (which is logged). Every caller then skips its
		// command.
		jg[0] = JedisGroupList.getJedisGroup(redisName);
		if (jg[0] != null) {
			int l = jg[0].size();
			if (l > 0) {
				index[0] = hashJedisIndex(key, skey, hashKey, l);

				try {
					return jg[0].getJedis(index[0]);
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "getJedis", redisName,
							index[0]);
				}
			} else {
				return null;
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * Picks the slot from the hashed Redis key only; key and hashKey are passed so that a subclass
	 * can override the routing. Example: an skey.hashCode() of -7 with size 4 gives 7 % 4 = slot
	 * 3. The same skey maps to the same slot while the group size stays the same, so reads reach
	 * the slot that writes used.
	 */
	protected int hashJedisIndex(String key, String skey, String hashKey, int size){
		return Math.abs(skey.hashCode()) % size;
	}
	
	
	/**
	 * The stored key is W_RedisCache.class| followed by the MD5 of this.key, "|" and the caller's
	 * key. The instance namespace is therefore part of every key, and hashKey plays no part in it.
	 */
	private String computeKey(String key) {
		return new StringBuilder("W_RedisCache.class").append("|")
				.append(Md5String.md5(new StringBuilder(this.key).append("|")
						.append(key).toString())).toString();
	}

	/**
	 * Converts a duration to whole seconds for SETEX and EXPIRE. A non-positive duration falls
	 * back to expMilliseconds, and if that is also non-positive the result is 0, meaning no
	 * expiry. Positive values are truncated, with a floor of 1 so they still expire: 500 ms gives
	 * 1, 1500 ms gives 1 and 60000 ms gives 60.
	 */
	private int getSeconds(long milliseconds) {
		if (milliseconds <= 0 && expMilliseconds > 0)
			milliseconds = expMilliseconds;

		if (milliseconds <= 0) {
			return 0;
		} else {
			int returnval = (int) (milliseconds / 1000);
			if (returnval <= 0)
				returnval = 1;

			return returnval;
		}
	}

	/**
	 * Returns the decoded value, or null when the key is empty, no connection is available, the
	 * key is absent or the command fails.
	 */
	public Object get(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					String s = null;
					// The command runs under the connection's monitor so that threads holding the
					// same Jedis object do not interleave commands on it.
					synchronized (jd) {
						s = jd.get(skey);
					}
					// The connection is handed back before decoding, so it is held only for the
					// Redis round trip.
					jg[0].returnJedis(ind[0], jd);
					if (s == null) {
						return null;
					} else
						return Tools.jsonStringToObject(s);
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "get", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * A zero duration stores with no expiry, while a negative one goes through getSeconds and
	 * picks up expMilliseconds: -1 with a default of 60000 ms stores with SETEX and 60 seconds.
	 */
	public void set(String key, String hashKey, Object value,
			long milliseconds) {
		if (Tools.stringIsNotNull(key)) {
			if (value != null) {
				String skey = computeKey(key);

				int[] ind = new int[1];
				JedisGroup[] jg = new JedisGroup[1];

				Jedis jd = getJedis(key, skey, hashKey, ind, jg);
				if (jd != null) {
					try {
						int sec = milliseconds == 0 ? 0 : getSeconds(milliseconds);
						synchronized (jd) {
							if (sec > 0) {
								jd.setex(skey, sec, Tools.objectToJsonString(value));
							} else
								jd.set(skey, Tools.objectToJsonString(value));
						}
						jg[0].returnJedis(ind[0], jd);
					} catch (Exception e) {
						log(e, redisName, Tools.JVM, "set", ind[0], key, skey, hashKey);
						jg[0].returnBadJedis(ind[0], jd);
					}
				}
			} else {
				// A null value deletes the key instead of storing anything.
				remove(key, hashKey);
			}
		}
	}

	/**
	 * Unlike set, a zero duration here also falls back to expMilliseconds. When getSeconds yields
	 * 0, no EXPIRE is sent and false is returned. The result is true only when Redis reports that
	 * the timeout was set, which needs the key to exist.
	 */
	public boolean updateExp(String key, String hashKey, long milliseconds) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					Long n = null;
					int sec = getSeconds(milliseconds);
					if (sec > 0) {
						synchronized (jd) {
							n = jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0], jd);
					if (n != null && n > 0)
						return true;
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "set", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return false;
	}

	/**
	 * Returns true only when DEL removed the key; an absent key gives false.
	 */
	public boolean remove(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					Long l = 0L;
					synchronized (jd) {
						l = jd.del(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (l != null && l > 0)
						return true;
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "del", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return false;
	}

	/**
	 * Returns false both for a missing key and when no connection or command succeeds, so false
	 * does not prove that the key is absent.
	 */
	public boolean exists(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					Boolean ok = null;
					synchronized (jd) {
						ok = jd.exists(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (ok != null)
						return ok;
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "exists", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return false;
	}

	/**
	 * Takes and removes the head element of the list; the result is null when the list is empty or
	 * missing.
	 */
	public Object popFirst(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					String s = null;
					synchronized (jd) {
						s = jd.lpop(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (s == null)
						return null;
					else
						return Tools.jsonStringToObject(s);
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "lpop", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * Takes and removes the tail element, with the same null cases as popFirst.
	 */
	public Object popLast(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					String s = null;
					synchronized (jd) {
						s = jd.rpop(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (s == null)
						return null;
					else
						return Tools.jsonStringToObject(s);
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "rpop", key, skey, redisName);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		} else {
			return null;
		}

		return null;
	}

	public void pushFirst(String key, String hashKey, Object value,
			long milliseconds) {
		if (Tools.stringIsNotNull(key) && value != null) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					int sec = milliseconds == 0 ? 0 : getSeconds(milliseconds);
					synchronized (jd) {
						jd.lpush(skey, Tools.objectToJsonString(value));
						// The expiry is reapplied to the whole list on each push, so a list that
						// keeps receiving items keeps living. With a zero duration, EXPIRE is not
						// sent and any existing expiry stays as it was.
						if (sec > 0) {
							jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0], jd);
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "lpush", key, skey, redisName);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}
	}

	/**
	 * The values are encoded in list order and sent in one LPUSH, which inserts them one after
	 * another at the head, so [a, b, c] ends up as c, b, a at the front of the list.
	 */
	public void pushFirst(String key, String hashKey, List<Object> values,
			long milliseconds) {
		if (Tools.stringIsNotNull(key) && values != null && values.size() > 0) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					int sec = milliseconds == 0 ? 0 : getSeconds(milliseconds);
					String[] stringValues = new String[values.size()];
					for (int i = 0; i < stringValues.length; i++) {
						stringValues[i] = Tools.objectToJsonString(values
								.get(i));
					}
					synchronized (jd) {
						jd.lpush(skey, stringValues);
						if (sec > 0) {
							jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0], jd);
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "lpush", key, skey, redisName);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}
	}

	/**
	 * Appends at the tail with RPUSH; expiry handling is the same as in pushFirst.
	 */
	public void pushLast(String key, String hashKey, Object value,
			long milliseconds) {
		if (Tools.stringIsNotNull(key) && value != null) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					int sec = milliseconds == 0 ? 0 : getSeconds(milliseconds);
					synchronized (jd) {
						jd.rpush(skey, Tools.objectToJsonString(value));
						if (sec > 0) {
							jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0], jd);
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "rpush", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}
	}

	/**
	 * start and end are LRANGE indexes, both inclusive, and negative values count from the tail:
	 * (0, -1) reads the whole list and (0, 9) reads the first ten. A missing key gives an empty
	 * list, not null.
	 */
	public List<Object> getListFirst(String key, String hashKey, long start,
			long end) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					List<String> s = null;
					synchronized (jd) {
						s = jd.lrange(skey, start, end);
					}
					jg[0].returnJedis(ind[0], jd);
					if (s != null) {
						List<Object> l = new ArrayList<Object>(s.size());
						for (int i = 0; i < s.size(); i++) {
							l.add(Tools.jsonStringToObject(s.get(i)));
						}
						return l;
					}
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "lrange", key, skey, redisName);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * Overwrites the element at index with LSET. An index outside the list makes Redis reply with
	 * an error, which lands in the catch, and the connection goes back through returnBadJedis.
	 */
	public void setListItem(String key, String hashKey, long index, Object value) {
		if (Tools.stringIsNotNull(key) && value != null) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					synchronized (jd) {
						jd.lset(skey, index, Tools.objectToJsonString(value));
					}
					jg[0].returnJedis(ind[0], jd);
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "lrem", key, skey, redisName);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}
	}

	/**
	 * A negative index counts from the tail, with -1 as the last element; an out-of-range index
	 * gives null.
	 */
	public Object getListItem(String key, String hashKey, long index) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					String s = null;
					synchronized (jd) {
						s = jd.lindex(skey, index);
					}
					jg[0].returnJedis(ind[0], jd);
					if (s == null)
						return null;
					else
						return Tools.jsonStringToObject(s);
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "lindex", key, skey, redisName);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return null;
	}

	/**
	 * Elements are matched by their JSON text, so a value matches only if it encodes to exactly
	 * the stored string. count follows LREM: a positive count removes up to count matches from the
	 * head, a negative one from the tail, and 0 removes every match. Returns the number removed.
	 */
	public long removeListValue(String key, String hashKey, long count,
			Object value) {
		if (Tools.stringIsNotNull(key) && value != null) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					Long n = null;
					synchronized (jd) {
						n = jd.lrem(skey, count,
								Tools.objectToJsonString(value));
					}
					jg[0].returnJedis(ind[0], jd);
					if (n == null)
						return 0;
					else
						return n;
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "lrem", key, skey, redisName);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return 0;
	}

	/**
	 * Keeps only elements start..end (inclusive) with LTRIM. Because of the start < end guard, a
	 * call with start equal to end, or one such as (0, -1), sends nothing, since 0 < -1 is false.
	 */
	public void trimListOthers(String key, String hashKey, long start, long end) {
		if (start < end) {
			if (Tools.stringIsNotNull(key)) {
				String skey = computeKey(key);

				int[] ind = new int[1];
				JedisGroup[] jg = new JedisGroup[1];

				Jedis jd = getJedis(key, skey, hashKey, ind, jg);
				if (jd != null) {
					try {
						synchronized (jd) {
							jd.ltrim(skey, start, end);
						}
						jg[0].returnJedis(ind[0], jd);
					} catch (Exception e) {
						log(e, redisName, Tools.JVM, "ltrim", key, skey, redisName);
						jg[0].returnBadJedis(ind[0], jd);
					}
				}
			}
		}
	}

	/**
	 * A missing list counts as length 0, the same as a failed call.
	 */
	public long listSize(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					Long n = null;
					synchronized (jd) {
						n = jd.llen(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (n == null)
						return 0;
					else
						return n;
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "llen", key, skey, redisName);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return 0;
	}

	/**
	 * Values are JSON-encoded before a connection is taken. The result is true only when SADD
	 * added at least one new member, so re-adding existing members gives false, though the expiry
	 * is still refreshed.
	 */
	public boolean addToSet(String key, String hashKey, long milliseconds,
			Object... values) {
		if (Tools.stringIsNotNull(key) && values != null && values.length > 0) {
			String skey = computeKey(key);

			String[] vs = new String[values.length];
			for (int i = 0; i < vs.length; i++) {
				if (values[i] != null)
					vs[i] = Tools.objectToJsonString(values[i]);
			}

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				Long n = null;
				try {
					int sec = milliseconds == 0 ? 0 : getSeconds(milliseconds);
					synchronized (jd) {
						n = jd.sadd(skey, vs);
						if (sec > 0)
							jd.expire(skey, sec);
					}
					jg[0].returnJedis(ind[0], jd);
					if (n != null && n > 0) {
						return true;
					}
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "sadd", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return false;
	}

	/**
	 * Returns true when at least one of the encoded members was removed.
	 */
	public boolean removeFromSet(String key, String hashKey, Object... values) {
		if (Tools.stringIsNotNull(key) && values != null && values.length > 0) {
			String skey = computeKey(key);

			String[] vs = new String[values.length];
			for (int i = 0; i < vs.length; i++) {
				if (values[i] != null)
					vs[i] = Tools.objectToJsonString(values[i]);
			}

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				Long n = null;
				try {
					synchronized (jd) {
						n = jd.srem(skey, vs);

					}
					jg[0].returnJedis(ind[0], jd);
					if (n != null && n > 0) {
						return true;
					}
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "srem", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return false;
	}

	/**
	 * A missing set gives 0, as does a failed call.
	 */
	public long sizeOfSet(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				Long n = null;
				try {
					synchronized (jd) {
						n = jd.scard(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (n != null)
						return n;
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "scard", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return 0;
	}

	/**
	 * Membership is tested on the JSON text of value, the same encoding that addToSet stores.
	 */
	public boolean isInSet(String key, String hashKey, Object value) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				Boolean b = null;
				try {
					synchronized (jd) {
						b = jd.sismember(skey, Tools.objectToJsonString(value));
					}
					jg[0].returnJedis(ind[0], jd);
					if (b != null)
						return b;
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "sismember", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return false;
	}

	/**
	 * An empty or missing set yields null rather than an empty set. Decoded members go into a
	 * HashSet, so stored strings that decode to equal objects collapse into one.
	 */
	public Set<Object> getFromSet(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				Set<String> s = null;
				try {
					synchronized (jd) {
						s = jd.smembers(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (s != null && s.size() > 0) {
						Set<Object> so = new HashSet<Object>(s.size());
						for (String ss : s) {
							so.add(Tools.jsonStringToObject(ss));
						}
						return so;
					}
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "smembers", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return null;
	}

	/**
	 * HSET returns 1 for a new field and 0 for an overwritten one, and the n >= 0 test treats both
	 * as success. The expiry applies to the whole hash, not to the single field.
	 */
	public boolean putToMap(String key, String hashKey, long milliseconds,
			String field, Object value) {
		if (Tools.stringIsNotNull(key, field) && value != null) {
			String skey = computeKey(key);

			String vs = Tools.objectToJsonString(value);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				Long n = null;
				try {
					int sec = milliseconds == 0 ? 0 : getSeconds(milliseconds);
					synchronized (jd) {
						n = jd.hset(skey, field, vs);
						if (sec > 0)
							jd.expire(skey, sec);
					}
					jg[0].returnJedis(ind[0], jd);
					if (n != null && n >= 0) {
						return true;
					}
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "hset", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return false;
	}

	/**
	 * Entries with an empty field name or a null value are dropped before sending; if none remain,
	 * no command is sent and false is returned. HMSET replies with a status string, so any
	 * non-null reply counts as success.
	 */
	public boolean putToMap(String key, String hashKey, long milliseconds,
			Map<String, Object> values) {
		if (Tools.stringIsNotNull(key) && values != null && values.size() > 0) {
			String skey = computeKey(key);

			Map<String, String> m = new HashMap<String, String>();
			for (Map.Entry<String, Object> en : values.entrySet()) {
				if (Tools.stringIsNotNull(en.getKey()) && en.getValue() != null) {
					m.put(en.getKey(), Tools.objectToJsonString(en.getValue()));
				}
			}
			if (m.size() > 0) {
				int[] ind = new int[1];
				JedisGroup[] jg = new JedisGroup[1];

				Jedis jd = getJedis(key, skey, hashKey, ind, jg);
				if (jd != null) {
					String n = null;
					try {
						int sec = milliseconds == 0 ? 0 : getSeconds(milliseconds);
						synchronized (jd) {
							n = jd.hmset(skey, m);
							if (sec > 0)
								jd.expire(skey, sec);
						}
						jg[0].returnJedis(ind[0], jd);
						if (n != null) {
							return true;
						}
					} catch (Exception e) {
						log(e, redisName, Tools.JVM, "hmset", ind[0], key, skey, hashKey);
						jg[0].returnBadJedis(ind[0], jd);
					}
				}
			}
		}

		return false;
	}

	/**
	 * Empty field names are filtered out first, and nothing is sent if none remain. Returns true
	 * when HDEL removed at least one field.
	 */
	public boolean removeFromMap(String key, String hashKey, String... fields) {
		if (Tools.stringIsNotNull(key) && fields != null && fields.length > 0) {
			List<String> ls = new ArrayList<String>(fields.length);
			for (String s : fields) {
				if (Tools.stringIsNotNull(s)) {
					ls.add(s);
				}
			}

			if (ls.size() > 0) {
				String[] vs = new String[ls.size()];
				ls.toArray(vs);

				String skey = computeKey(key);

				int[] ind = new int[1];
				JedisGroup[] jg = new JedisGroup[1];

				Jedis jd = getJedis(key, skey, hashKey, ind, jg);
				if (jd != null) {
					Long n = null;
					try {
						synchronized (jd) {
							n = jd.hdel(skey, vs);
						}
						jg[0].returnJedis(ind[0], jd);
						if (n != null && n > 0) {
							return true;
						}
					} catch (Exception e) {
						log(e, redisName, Tools.JVM, "hdel", ind[0], key, skey, hashKey);
						jg[0].returnBadJedis(ind[0], jd);
					}
				}
			}
		}

		return false;
	}

	/**
	 * A missing hash gives 0, as does a failed call.
	 */
	public long sizeOfMap(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				Long n = null;
				try {
					synchronized (jd) {
						n = jd.hlen(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (n != null) {
						return n;
					}
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "hlen", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return 0;
	}

	/**
	 * Both key and field must pass Tools.stringIsNotNull, or false is returned without contacting
	 * Redis.
	 */
	public boolean isInMap(String key, String hashKey, String field) {
		if (Tools.stringIsNotNull(key, field)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				Boolean b = null;
				try {
					synchronized (jd) {
						b = jd.hexists(skey, field);
					}
					jg[0].returnJedis(ind[0], jd);
					if (b != null)
						return b;
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "hexists", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return false;
	}

	/**
	 * Returns null when the field or the hash is missing; otherwise returns the decoded value.
	 */
	public Object getFromMap(String key, String hashKey, String field) {
		if (Tools.stringIsNotNull(key, field)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				String s = null;
				try {
					synchronized (jd) {
						s = jd.hget(skey, field);
					}
					jg[0].returnJedis(ind[0], jd);
					if (s == null) {
						return null;
					} else
						return Tools.jsonStringToObject(s);
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "hget", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return null;
	}

	/**
	 * With usable field names, HMGET returns the values in the same order as the fields. With
	 * none, HVALS returns every value of the hash in Redis's order. An empty or missing hash gives
	 * null.
	 */
	public List<Object> getValuesFromMap(String key, String hashKey,
			String... fields) {
		if (Tools.stringIsNotNull(key)) {
			String[] vs = null;
			if (fields != null && fields.length > 0) {
				List<String> ls = new ArrayList<String>(fields.length);
				for (String s : fields) {
					if (Tools.stringIsNotNull(s)) {
						ls.add(s);
					}
				}

				if (ls.size() > 0) {
					vs = new String[ls.size()];

					ls.toArray(vs);
				}
			}

			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				List<String> s = null;
				try {
					synchronized (jd) {
						if (vs != null) {
							s = jd.hmget(skey, vs);
						} else {
							s = jd.hvals(skey);
						}
					}
					jg[0].returnJedis(ind[0], jd);
					if (s != null && s.size() > 0) {
						List<Object> so = new ArrayList<Object>(s.size());
						for (String ss : s) {
							so.add(Tools.jsonStringToObject(ss));
						}
						return so;
					}
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "hmget&hvals", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return null;
	}

	/**
	 * Returns the raw field names without decoding them, or null when the hash is empty or
	 * missing.
	 */
	public Set<String> getFieldsFromMap(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				Set<String> s = null;
				try {
					synchronized (jd) {
						s = jd.hkeys(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (s != null && s.size() > 0) {
						return s;
					}
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "hkeys", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return null;
	}

	/**
	 * Field names stay as strings while values are decoded. Returns null for an empty or missing
	 * hash.
	 */
	public Map<String, Object> getMapFromMap(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				Map<String, String> s = null;
				try {
					synchronized (jd) {
						s = jd.hgetAll(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (s != null && s.size() > 0) {
						Map<String, Object> m = new HashMap<String, Object>(
								s.size());
						for (Map.Entry<String, String> en : s.entrySet()) {
							if (en.getKey() != null)
								m.put(en.getKey(),
										Tools.jsonStringToObject(en.getValue()));
						}
						return m;
					}
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "hgetAll", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}

		return null;
	}
	
	/**
	 * INCR creates a missing key at 0 before adding one, so the first call returns 1. The counter
	 * is kept as Redis's plain integer text rather than going through objectToJsonString, and this
	 * method sets no expiry.
	 */
	public Long incr(String key, String hashKey) {
		if (Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);

			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];

			Jedis jd = getJedis(key, skey, hashKey, ind, jg);
			if (jd != null) {
				try {
					Long s = null;
					synchronized (jd) {
						s = jd.incr(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if (s == null) {
						return null;
					} else
						return s;
				} catch (Exception e) {
					log(e, redisName, Tools.JVM, "get", ind[0], key, skey, hashKey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}
		return null;
	}
	

	/**
	 * Only the exception's message reaches writeErrorLog, not the exception itself, while msg
	 * carries the context values each caller passes.
	 */
	@Override
	public void log(Exception e, Object... msg) {
		writeErrorLog(null, RedisCachePro.class.getSimpleName(), msg,
				e == null ? null : e.getMessage());
	}

	/**
	 * Loads the group configuration from the redis.conf resource through JedisGroupList and prints
	 * a marker; it runs no cache operations.
	 */
	public static void main(String[] pars) {
		JedisGroupList.initJedisGroupList(Tools
				.getResourceFileName("redis.conf"));
		
		System.out.println("over");
	}
}
