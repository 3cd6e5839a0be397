/*
 * Wraps a named group of Jedis connections as a namespaced cache that stores values as JSON
 * strings in plain keys, lists, sets and hashes. Every data operation follows the same path.
 * computeKey namespaces and hashes the caller's key, and getJedis picks a connection from the
 * group by that hashed name. The Redis command then runs while holding the connection's monitor,
 * and the connection goes back through returnJedis on success or returnBadJedis when an exception
 * is caught. Failures are logged through the overridden log method and come back as null, false or
 * 0 rather than as exceptions. A static registry lets callers look up instances by their raw key.
 */
package com.cyvaza.wireless.util.cache.redis;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Secret.Md5String;
import com.cyvaza.wireless.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * All state is per instance except the static registry and the key counter; the superclass only
 * receives the "RedisCache" name, and log is overridden below.
 */
public class RedisCache extends UtilLogger {
	/**
	 * Registry keyed by the caller's raw key, before the prefix is added. Only the four-argument
	 * constructor adds to it, and only with saveInstance true and a non-empty key. A later
	 * registration under the same key replaces the earlier one. The synchronized wrapper
	 * serializes single put, get and remove calls across threads.
	 */
	private static Map<String, RedisCache> redisCacheList = Collections.synchronizedMap(new HashMap<String, RedisCache>());
	/**
	 * Counter for generated namespaces, seeded with the start time so generated keys differ
	 * between runs; the constructor increments it before use.
	 */
	private static long defaultId = System.currentTimeMillis();
	/**
	 * Name of the JedisGroup looked up on every call; a null or empty name becomes "default".
	 */
	private String redisName;
	/**
	 * Namespace for every Redis name this instance builds; computeKey hashes it together with each
	 * caller key.
	 */
	private String key;
	/**
	 * Fallback expiry that getSeconds uses when a call passes a non-positive time; zero or
	 * negative here means there is no fallback.
	 */
	private long expMilliseconds;
	
    /**
     * Uses the "default" group and never registers the instance.
     */
    public RedisCache(String key,long expMilliseconds) {
        this(null,key,expMilliseconds,false);
    }
	
	public RedisCache(String redisName,String key,long expMilliseconds) {
		this(redisName,key,expMilliseconds,false);
	}
	
	/**
	 * saveInstance only takes effect when key is non-empty. Generated keys are never registered,
	 * so such an instance cannot be found later through getRedisCacheInstance.
	 */
	public RedisCache(String redisName,String key,long expMilliseconds,boolean saveInstance) {
		super("RedisCache");
		
		if(Tools.stringIsNotNull(redisName)) {
			this.redisName = redisName;
		}else {
			this.redisName = "default";
		}
		
		if(!Tools.stringIsNotNull(key)) {
			// Example: with defaultId at 1000, the generated key ends in "|1001|", so instances
			// built one after another without a key get separate namespaces.
			key = this.getClass().getName() + "|" + (++defaultId) + "|";
		}else {
			if(saveInstance) {
				redisCacheList.put(key, this);
			}
		}
		// The fixed prefix and suffix are part of what computeKey hashes, so changing them leaves
		// every entry written earlier unreachable.
		this.key = "jywireless_common|" + key + "|default|";
        this.expMilliseconds = expMilliseconds;
	}
	
	/**
	 * Only drops the registry entry; data already stored in Redis is untouched.
	 */
	public static void removeRedisCacheInstance(String key) {
		redisCacheList.remove(key);
	}
	
	/**
	 * Returns null when nothing was registered under key.
	 */
	public static RedisCache getRedisCacheInstance(String key) {
		return redisCacheList.get(key);
	}
	
	/**
	 * Returns a borrowed connection and reports, through the one-element arrays jg and index,
	 * which group and slot it came from. Callers need both to hand the connection back to the same
	 * place. Returns null when the group is unknown, has no members, or borrowing throws; the
	 * throw is logged. jg[0] may already be set when null is returned. The unhashed key is passed
	 * through only for subclasses; the default hashJedisIndex ignores it.
	 */
	protected Jedis getJedis(String key,String skey,int[] index,JedisGroup[] jg) {
		jg[0] = JedisGroupList.getJedisGroup(redisName);
		if(jg[0]!=null) {
			int l = jg[0].size();
			if (l > 0) {
				// Routing depends only on the hashed name and the group size, so a caller key
				// reaches the same member only while the size stays the same.
				index[0] = hashJedisIndex(key, skey, l);				
				try {
					return jg[0].getJedis(index[0]);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"getJedis",redisName,index[0]);
				}			
			}
		}
		
		return null;
	}
	
	/**
	 * Example: a name whose String hash is 7, in a group of 3 members, goes to index 1.
	 */
	protected int hashJedisIndex(String key,String skey,int size) {
		return Math.abs(skey.hashCode()) % size;
	}
	
	/**
	 * The caller's key is joined to the namespace and MD5-hashed. Equal caller keys under
	 * different namespaces therefore become different Redis names, and every read and write must
	 * go through this method to find them.
	 */
	private String computeKey(String key) {
		return "W_RedisCache.class|" + Md5String.md5(this.key + "|" + key);
	}
	
	/**
	 * Converts milliseconds to whole seconds for SETEX and EXPIRE. Non-positive input falls back
	 * to expMilliseconds; if that is also non-positive, the result is 0, meaning no expiry.
	 * Positive results are truncated but never drop below 1: 60000 gives 60, 1500 gives 1, and 300
	 * gives 1 rather than 0.
	 */
	private int getSeconds(long milliseconds) {
        if(milliseconds<=0){
    		if( expMilliseconds>0 ){
    			milliseconds = expMilliseconds;
    		}
        }
        if(milliseconds<=0){
        	return 0;
        }else {
        	milliseconds = milliseconds / 1000;
        	if( milliseconds <= 0 ){
        		milliseconds = 1;
        	}
        	return (int)milliseconds;
        }
	}
	
	/**
	 * Returns the decoded value, or null when key is empty, no connection is available, the key is
	 * absent, or the call fails.
	 */
	public Object get(String key) {
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);			
			if(jd!=null) {
				try {
					String s = null;
					// Locking the connection serializes commands from any threads that reach the
					// same Jedis object, whose single request/response stream must not interleave;
					// every data method uses this pattern.
					synchronized(jd) {
						s = jd.get(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if(s==null) {
						return null;
					}
					return Tools.jsonStringToObject(s);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"get",ind[0],key,skey);
					// After any exception the connection goes back through returnBadJedis instead
					// of returnJedis, the failure is logged, and the method falls through to its
					// default result.
					jg[0].returnBadJedis(ind[0], jd);
				}
			}				
		}
		
		return null;
	}
	
	/**
	 * A null value deletes the key instead of storing anything. A milliseconds of 0 stores with no
	 * expiry even when the instance has a default; a negative value uses the default. Example:
	 * with a 60000 default, set(k,v,-1) expires in 60 s, while set(k,v,0) never expires.
	 */
	public void set(String key,Object value,long milliseconds) {
		if(Tools.stringIsNotNull(key)) {
			if(value!=null) {
				String skey = computeKey(key);	
				int[] ind = new int[1];
				JedisGroup[] jg = new JedisGroup[1];
				Jedis jd = getJedis(key, skey, ind, jg);
				if(jd!=null) {
					try {
						int sec = (milliseconds==0) ? 0 : getSeconds(milliseconds);
						synchronized(jd) {
							if(sec>0) {
								// SETEX writes the value and the expiry in one command; the plain
								// SET branch also clears any expiry the key had before.
								jd.setex(skey, sec, Tools.objectToJsonString(value));
							}else {
								jd.set(skey, Tools.objectToJsonString(value));
							}
						}
						jg[0].returnJedis(ind[0], jd);
					}catch(Exception e) {
						this.log(e, redisName,Tools.JVM,"set",ind[0],key,skey);
						jg[0].returnBadJedis(ind[0], jd);					
					}
				}	
			}else {
				remove(key);
			}
		}
	}
	
    /**
     * Resets the expiry of an existing key without touching its value. Unlike set, 0 goes through
     * getSeconds, so both 0 and negative values use the instance default. When that default is
     * unset, no command is sent and the result is false. Returns true only when Redis reports that
     * the key existed and took the new expiry.
     */
    public boolean updateExp(String key, long milliseconds){
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);				
			if(jd!=null) {
				try {
					Long n = null;
					int sec = getSeconds(milliseconds);
					if( sec>0 ){
						synchronized(jd) {
							n = jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0], jd);
					if(n!=null && n>0) {
						return true;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"set",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}
		
		return false;
    }
	
	/**
	 * True only when DEL reports a removed key; an absent key, a missing connection or an error
	 * all give false.
	 */
	public boolean remove(String key) {
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);				
			if(jd!=null) {
				try {
					Long l = 0L;
					synchronized(jd) {
						l = jd.del(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if(l!=null && l>0) {
						return true;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"del",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * A null reply and any failure both read as false, so false cannot tell a missing key from an
	 * unreachable server.
	 */
	public boolean exists(String key) {
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);			
			if(jd!=null) {
				try {
					Boolean ok = null;
					synchronized(jd) {
						ok = jd.exists(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if(ok==null) {
						return false;
					}
					return ok;
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"exists",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Removes and returns the head element, decoded from JSON; null when the list is empty or
	 * absent.
	 */
	public Object popFirst(String key) {
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);									
			if(jd!=null) {
				try {
					String s = null;
					synchronized(jd) {
						s = jd.lpop(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if(s==null) {
						return null;
					}
					return Tools.jsonStringToObject(s);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"lpop",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);								
				}
			}				
		}
		return null;
	}
	
	/**
	 * Tail counterpart of popFirst; pushFirst with popLast, or pushLast with popFirst, makes the
	 * list a FIFO queue.
	 */
	public Object popLast(String key) {
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);									
			if(jd!=null) {
				try {
					String s = null;
					synchronized(jd) {
						s = jd.rpop(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if(s==null) {
						return null;
					}
					return Tools.jsonStringToObject(s);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"rpop",key,skey,redisName);
					jg[0].returnBadJedis(ind[0], jd);								
				}
			}				
		}
		return null;
	}
	
	/**
	 * Inserts at the head. A non-zero time resets the expiry of the whole list, so each push
	 * extends the lifetime of every element already in it. Zero leaves any existing expiry in
	 * place; a negative value uses the instance default.
	 */
	public void pushFirst(String key,Object value,long milliseconds) {
		if(Tools.stringIsNotNull(key)&&value!=null) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				try {
					int sec = milliseconds==0 ? 0 : getSeconds(milliseconds);
					synchronized(jd) {
						jd.lpush(skey,Tools.objectToJsonString(value));
						if(sec>0) {
							jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0], jd);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"lpush",key,skey,redisName);
					jg[0].returnBadJedis(ind[0], jd);									
				}
			}
		}
	}
	
	/**
	 * Same as pushFirst but appends at the tail, with the same expiry rules.
	 */
	public void pushLast(String key,Object value,long milliseconds) {
		if(Tools.stringIsNotNull(key)&&value!=null) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				try {
					int sec = milliseconds==0 ? 0 : getSeconds(milliseconds);
					synchronized(jd) {
						jd.rpush(skey,Tools.objectToJsonString(value));
						if(sec>0) {
							jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0], jd);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"rpush",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);				
				}
			}
		}
	}
	
	/*
	 * 从首到最后，遍历
	 */
	public List<Object> getListFirst(String key,long start,long end) {
		// start and end are inclusive positions counted from the head, and negative positions
		// count from the tail: (0, -1) returns every element, and (0, 9) returns at most the first
		// ten. Elements are decoded one by one. An absent key gives an empty list, while a missing
		// connection or an error gives null.
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				try {
					List<String> s = null;
					synchronized(jd) {
						s = jd.lrange(skey, start, end);
					}
					jg[0].returnJedis(ind[0], jd);
					if(s!=null) {
						List<Object> l = new ArrayList<Object>(s.size());
						for(int i=0;i<s.size();i++) {
							l.add(Tools.jsonStringToObject(s.get(i)));
						}							
						return l;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"lrange",key,skey,redisName);
					jg[0].returnBadJedis(ind[0], jd);								
				}
			}
		}
		
		return null;
	}
	
	/*
	 * 从首到最后，修改某个位置值
	 */
	public void setListItem(String key,long index,Object value) {
		// Overwrites the element at index (negative counts from the tail) with the JSON form of
		// value; a null value is ignored. An index outside the list, or a missing key, makes Redis
		// reply with an error, which lands in the catch block and is only logged.
		if(Tools.stringIsNotNull(key)&&value!=null) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				try {
					synchronized(jd) {
						jd.lset(skey, index, Tools.objectToJsonString(value));
					}
					jg[0].returnJedis(ind[0], jd);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"lrem",key,skey,redisName);
					jg[0].returnBadJedis(ind[0], jd);								
				}
			}
		}
	}
	
	/*
	 * 从首到最后，获取指定位置值
	 * index可以有负值，-1表示最后位置
	 */
	public Object getListItem(String key,long index) {
		// Reads one element without removing it; an index outside the list gives null.
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				try {
					String s = null;
					synchronized(jd) {
						s = jd.lindex(skey, index);
					}
					jg[0].returnJedis(ind[0], jd);
					if(s==null) {
						return null;
					}
					return Tools.jsonStringToObject(s);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"lindex",key,skey,redisName);
					jg[0].returnBadJedis(ind[0], jd);								
				}
			}
		}
		
		return null;
	}
	
	/*
	 * 从首到最后，删除,必须对比
	 */
	public long removeListValue(String key,long count,Object value) {
		// count sets direction and limit. A positive count removes up to that many matches from
		// the head, a negative one up to its absolute value from the tail, and 0 removes every
		// match. Matching compares stored JSON text, so value must serialize to exactly the string
		// that was pushed. Returns the number removed, or 0 on failure.
		if(Tools.stringIsNotNull(key)&&value!=null) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				try {
					Long n = null;
					synchronized(jd) {
						n = jd.lrem(skey, count, Tools.objectToJsonString(value));
					}
					jg[0].returnJedis(ind[0], jd);
					if(n!=null) {
						return n;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"lrem",key,skey,redisName);
					jg[0].returnBadJedis(ind[0], jd);								
				}
			}
		}
		
		return 0L;
	}
	
	/*
	 * 从首到最后，留下指定index值的内容
	 */
	public void trimListOthers(String key,long start,long end) {
		// Only ranges with a numerically larger end pass this check. So (0, 9) keeps the first ten
		// elements, but tail-relative ends such as (0, -1) and single-element ranges such as (3,
		// 3) send nothing.
		if(start<end&&Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				try {
					synchronized(jd) {
						jd.ltrim(skey, start, end);
					}
					jg[0].returnJedis(ind[0], jd);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"ltrim",key,skey,redisName);
					jg[0].returnBadJedis(ind[0], jd);								
				}
			}
		}
	}
	
	/*
	 * 获取指定元素列表的长度
	 */
	public long listSize(String key) {
		// Length of the list; 0 for an absent key, a missing connection or a failure.
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				try {
					Long n = null;
					synchronized(jd) {
						n = jd.llen(skey);
					}
					jg[0].returnJedis(ind[0], jd);
					if(n==null) {
						return 0L;
					}
					return n;
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"llen",key,skey,redisName);
					jg[0].returnBadJedis(ind[0], jd);								
				}
			}
		}
		
		return 0L;
	}
	
	/*
	 * 往集合添加元素，可以添加多个
	 */
	public boolean addToSet(String key,long milliseconds,Object... values) {
		// Each non-null value is encoded separately, and identical encodings collapse into one
		// member. Returns true only when at least one member was new, so re-adding existing
		// members returns false even though the expiry was still refreshed. Zero milliseconds
		// leaves the expiry alone; a negative value uses the instance default.
		if(Tools.stringIsNotNull(key)&&values!=null&&values.length>0) {
			String skey = computeKey(key);
			String[] vs = new String[values.length];
			for(int i=0;i<vs.length;i++) {
				if(values[i]!=null) {
					vs[i] = Tools.objectToJsonString(values[i]);
				}
			}
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				Long n = null;
				try {
					int sec = (milliseconds==0) ? 0 : getSeconds(milliseconds);
					synchronized(jd) {
						n = jd.sadd(skey, vs);
						if(sec>0) {
							jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0],jd);
					if(n!=null&&n>0) {
						return true;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"sadd",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}
		}
		
		return false;
	}

	/*
	 * 往集合删除元素，可以删除多个
	 */
	public boolean removeFromSet(String key,Object... values) {
		// Members are matched by their JSON text; returns true when at least one was removed.
		if(Tools.stringIsNotNull(key)&&values!=null&&values.length>0) {
			String skey = computeKey(key);
			String[] vs = new String[values.length];
			for(int i=0;i<vs.length;i++) {
				if(values[i]!=null) {
					vs[i] = Tools.objectToJsonString(values[i]);
				}
			}
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				Long n = null;
				try {
					synchronized(jd) {
						n = jd.srem(skey, vs);
					}
					jg[0].returnJedis(ind[0],jd);
					if(n!=null&&n>0) {
						return true;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"srem",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}
		}
		
		return false;
	}
	
	/*
	 * 获取集合中元素的个数
	 */
	public long sizeOfSet(String key) {
		// Member count; 0 for an absent set, a missing connection or a failure.
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				Long n = null;
				try {
					synchronized(jd) {
						n = jd.scard(skey);
					}
					jg[0].returnJedis(ind[0],jd);
					return (n!=null) ? n.longValue() : 0;
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"scard",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}
		}
		
		return 0;
	}
	
	/*
	 * 判断一个元素是否在集合中存在
	 */
	public boolean isInSet(String key,Object value) {
		// value is encoded as in addToSet, so membership means equal JSON text, not equals() on
		// the object.
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				Boolean b = null;
				try {
					synchronized(jd) {
						b = jd.sismember(skey, Tools.objectToJsonString(value));
					}
					jg[0].returnJedis(ind[0],jd);
					return (b!=null) ? b.booleanValue() : false;
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"sismember",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}
		}
		
		return false;
	}
	
	/*
	 * 获取集合中所有元素
	 */
	public Set<Object> getFromSet(String key) {
		// Returns decoded members in no fixed order. Returns null, not an empty set, when the set
		// is empty, absent or unreadable. Decoded objects that are equal merge in the HashSet.
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				Set<String> s = null;
				try {
					synchronized(jd) {						
						s = jd.smembers(skey);
					}
					jg[0].returnJedis(ind[0],jd);
					if(s!=null&&s.size()>0) {
						Set<Object> so = new HashSet<Object>(s.size());
						Iterator<String> ite = s.iterator();
						while(ite.hasNext()) {
							so.add(Tools.jsonStringToObject(ite.next()));
						}
						return so;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"smembers",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}
		}
		
		return null;
	}
	
	/*
	 * 往map中添加某个key的值
	 */
	public boolean putToMap(String key,long milliseconds,String field,Object value) {
		// Key and field must be non-empty and value non-null. HSET replies 1 for a new field and 0
		// for an overwrite, and the n>=0 test accepts both, so true means the write went through.
		// The expiry applies to the whole hash, not to the field.
		if(Tools.stringIsNotNull(key,field)&&value!=null) {
			String skey = computeKey(key);
			String vs = Tools.objectToJsonString(value);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				Long n = null;
				try {
					int sec = milliseconds==0 ? 0 : getSeconds(milliseconds);
					synchronized(jd) {
						n = jd.hset(skey, field, vs);
						if(sec>0) {
							jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0], jd);
					if(n!=null&&n>=0) {
						return true;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"hset",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}				
				
		}
		
		return false;
	}
	
	/*
	 * 往map中添加多个key的值
	 */
	public boolean putToMap(String key,long milliseconds,Map<String,Object> values) {
		// Entries with an empty field name or a null value are dropped before sending. If none
		// remain, nothing is sent and the result is false. HMSET replies with a status string, so
		// any non-null reply counts as success.
		if(Tools.stringIsNotNull(key)&&values!=null&&values.size()>0) {
			String skey = computeKey(key);
			Map<String,String> m = new HashMap<String,String>();
			Iterator<Entry<String,Object>> ite = values.entrySet().iterator();
			while(ite.hasNext()) {
				Entry<String,Object> en = ite.next();
				if(Tools.stringIsNotNull(en.getKey())&&en.getValue()!=null) {
					m.put(en.getKey(), Tools.objectToJsonString(en.getValue()));
				}
			}
			if(m.size()>0) {
				int[] ind = new int[1];
				JedisGroup[] jg = new JedisGroup[1];
				Jedis jd = getJedis(key, skey, ind, jg);					
				if(jd!=null) {
					String n = null;
					try {
						int sec = milliseconds==0 ? 0 : getSeconds(milliseconds);
						synchronized(jd) {
							n = jd.hmset(skey, m);
							if(sec>0) {
								jd.expire(skey, sec);
							}
						}
						jg[0].returnJedis(ind[0], jd);
						if(n!=null) {
							return true;
						}
					}catch(Exception e) {
						this.log(e, redisName,Tools.JVM,"hmset",ind[0],key,skey);
						jg[0].returnBadJedis(ind[0], jd);
					}
				}
			}
		}
		
		return false;
	}
	
	/*
	 * 删除map中某个fields，至少删除一个
	 */
	public boolean removeFromMap(String key,String... fields) {
		// Empty field names are dropped first; true only when at least one named field existed and
		// was deleted.
		if(Tools.stringIsNotNull(key)&&fields!=null&&fields.length>0) {
			List<String> ls = new ArrayList<String>(fields.length);
			for(String s : fields) {
				if(Tools.stringIsNotNull(s)) {
					ls.add(s);
				}
			}
			if(ls.size()>0) {
				String[] vs = new String[ls.size()];
				ls.toArray(vs);
				String skey = computeKey(key);
				int[] ind = new int[1];
				JedisGroup[] jg = new JedisGroup[1];
				Jedis jd = getJedis(key, skey, ind, jg);					
				if(jd!=null) {
					Long n = null;
					try {
						synchronized(jd) {
							n = jd.hdel(skey, vs);
						}
						jg[0].returnJedis(ind[0],jd);
						if(n!=null&&n>0) {
							return true;
						}
					}catch(Exception e) {
						this.log(e, redisName,Tools.JVM,"hdel",ind[0],key,skey);
						jg[0].returnBadJedis(ind[0], jd);
					}				
				}
			}
		}
		
		return false;
	}
	
	/*
	 * 获取map中fields个数
	 */
	public long sizeOfMap(String key) {
		// Number of fields; 0 for an absent hash, a missing connection or a failure.
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				Long n = null;
				try {
					synchronized(jd) {
						n = jd.hlen(skey);
					}
					jg[0].returnJedis(ind[0],jd);
					return (n!=null) ? n.longValue() : 0;
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"hlen",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}
		}
		
		return 0;
	}
	
	/*
	 * 判断map中fields是否存在
	 */
	public boolean isInMap(String key,String field) {
		// Both names must be non-empty; a failure reads as false, the same as a missing field.
		if(Tools.stringIsNotNull(key,field)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				Boolean b = null;
				try {
					synchronized(jd) {
						b = jd.hexists(skey, field);
					}
					jg[0].returnJedis(ind[0],jd);
					return (b!=null) ? b.booleanValue() : false;
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"hexists",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}
		}
		
		return false;
	}
	
	/*
	 * 获取map中fields值
	 */
	public Object getFromMap(String key,String field) {
		// Returns the decoded field value; null when the field or hash is absent or the call
		// fails.
		if(Tools.stringIsNotNull(key,field)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				String s = null;
				try {
					synchronized(jd) {
						s = jd.hget(skey, field);
					}
					jg[0].returnJedis(ind[0],jd);
					if(s==null) {
						return null;
					}
					return Tools.jsonStringToObject(s);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"hget",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}				
		}
		
		return null;
	}
	
	/*
	 * 获取map中某几个fields值
	 */
	public List<Object> getValuesFromMap(String key,String... fields) {
		// With at least one non-empty field name, HMGET returns values in the order of the
		// filtered names. With none, HVALS returns every value in Redis order. Empty results
		// become null.
		if(Tools.stringIsNotNull(key)) {
			String[] vs = null;
			if(fields!=null&&fields.length>0) {
				List<String> ls = new ArrayList<String>(fields.length);
				for(String s : fields) {
					if(Tools.stringIsNotNull(s)) {
						ls.add(s);
					}
				}
				if(ls.size()>0) {
					vs = new String[ls.size()];
					ls.toArray(vs);
				}
			}
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				List<String> s = null;
				try {
					synchronized(jd) {
						if(vs!=null) {
							s = jd.hmget(skey,vs );
						}else {
							s = jd.hvals(skey);
						}
					}
					jg[0].returnJedis(ind[0],jd);
					if(s!=null&&s.size()>0) {
						List<Object> so = new ArrayList<Object>(s.size());
						Iterator<String> ite = s.iterator();
						while(ite.hasNext()) {
							so.add(Tools.jsonStringToObject(ite.next()));
						}
						return so;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"hmget&hvals",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}				
		}
		
		return null;
	}
	
	/*
	 * 获取map中所有的fields
	 */
	public Set<String> getFieldsFromMap(String key) {
		// Field names are returned as stored, not JSON-decoded; null when the hash is empty or on
		// failure.
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				Set<String> s = null;
				try {
					synchronized(jd) {						
						s = jd.hkeys(skey);
					}
					jg[0].returnJedis(ind[0],jd);
					if(s!=null&&s.size()>0) {
						return s;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"hkeys",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}
		}
		
		return null;
	}
	
	/*
	 * 获取map中所有的fields和values
	 */
	public Map<String,Object> getMapFromMap(String key) {
		// Values are decoded while field names stay raw strings; entries with a null name are
		// skipped, and an empty or absent hash gives null.
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);					
			if(jd!=null) {
				Map<String,String> s = null;
				try {
					synchronized(jd) {						
						s = jd.hgetAll(skey);
					}
					jg[0].returnJedis(ind[0],jd);
					if(s!=null&&s.size()>0) {
						Map<String,Object> m = new HashMap<String,Object>(s.size());
						Iterator<Entry<String,String>> ite = s.entrySet().iterator();
						while(ite.hasNext()) {
							Entry<String,String> en = ite.next();
							if(en.getKey()!=null) {
								m.put(en.getKey(), Tools.jsonStringToObject(en.getValue()));
							}
						}
						return m;
					}
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"hgetAll",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}				
			}
		}
		
		return null;
	}
	
	/**
	 * SETNX seeds a missing key with initValue, then INCRBY adds num and returns the new total; an
	 * existing key keeps its value and only gets num added. Example: on a missing key, incr(k, 3,
	 * 10, 0) stores 10 and returns 13, and a second call returns 16. Returns 0 when key is empty,
	 * no connection is available or a command fails, so 0 is ambiguous. A non-zero time resets the
	 * expiry on every call.
	 */
	public long incr(String key,long num,long initValue,long milliseconds) {
		long n = 0;
		
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);
			
			if(jd!=null) {
				try {
					int sec = milliseconds==0 ? 0 : getSeconds(milliseconds);
					// The commands are separate round trips; the lock only orders them among
					// threads sharing this connection, not among other clients of the same server.
					synchronized(jd) {
						jd.setnx(skey, String.valueOf(initValue));
						n = jd.incrBy(skey, num);
						if(sec>0) {
							jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0],jd);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"incrBy",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}			
		}
		
		return n;		
	}
	
	/**
	 * Mirror of incr using DECRBY. Example: on a missing key, decr(k, 3, 10, 0) stores 10 and
	 * returns 7, and the next call returns 4. Failures also give 0.
	 */
	public long decr(String key,long num,long initValue,long milliseconds) {
		long n = 0;
		
		if(Tools.stringIsNotNull(key)) {
			String skey = computeKey(key);
			
			int[] ind = new int[1];
			JedisGroup[] jg = new JedisGroup[1];
			Jedis jd = getJedis(key, skey, ind, jg);
			
			if(jd!=null) {
				try {
					int sec = milliseconds==0 ? 0 : getSeconds(milliseconds);
					synchronized(jd) {
						// a missing key starts from initValue
						jd.setnx(skey, String.valueOf(initValue));
						n = jd.decrBy(skey, num);
						if(sec>0) {
							jd.expire(skey, sec);
						}
					}
					jg[0].returnJedis(ind[0],jd);
				}catch(Exception e) {
					this.log(e, redisName,Tools.JVM,"decrBy",ind[0],key,skey);
					jg[0].returnBadJedis(ind[0], jd);
				}
			}			
		}
		
		return n;		
	}
	
	/**
	 * Every failure in this class ends here. It is written to the error log under the "RedisCache"
	 * tag with the message arguments and only the exception's message; a null exception logs null
	 * in that slot.
	 */
	@Override
	public void log(Exception e,Object... msg) {
		UtilLogger.writeErrorLog(null,"RedisCache",msg,(e==null)?null:e.getMessage());
	}
	
	/**
	 * Manual demo: loads the group configuration from a redis.conf resource, writes ten fields
	 * named "0" to "9" into one hash, and prints sizes, lookups and contents before and after
	 * deleting fields 1 to 3.
	 */
	public static void main(String[] pars) {
		JedisGroupList.initJedisGroupList(Tools.getResourceFileName("redis.conf"));
		// "test" becomes the key namespace and the group is "default"; the 60000 ms default does
		// not apply below, because putToMap is called with 0, which means no expiry.
		RedisCache rc = new RedisCache("test",60000);
		rc.remove("demousertest");
		
		String k = "demousertestmap";
		for(int i=0;i<10;i++){
			rc.putToMap(k,0,i+"","u_jy_heartbeat,03#5#hello"+i);
		}
		String s = null;
		Map<String,Object> m = null;
		Set<String> l = null;
		List<Object> ll = null;
		
		System.out.println("start");
		
		System.out.println("map size: "+rc.sizeOfMap(k));
		
		System.out.println("第3个："+rc.getFromMap(k,"3"));
		System.out.println("3 is in map："+rc.isInMap(k,"3"));
		
		System.out.println("values:");
		m = rc.getMapFromMap(k);
		for(Entry<String,Object> en : m.entrySet()){
			System.out.println(en.getKey()+":"+en.getValue());
		}
		
		System.out.println("fields:");
		l = rc.getFieldsFromMap(k);
		for(String s1:l){
			System.out.println(s1);
		}
		
		System.out.println("values(1,2,3):");
		ll = rc.getValuesFromMap(k,"1","2","3");
		for(Object s1:ll){
			System.out.println(s1);
		}
		
		System.out.println("values all:");
		ll = rc.getValuesFromMap(k);
		for(Object s1:ll){
			System.out.println(s1);
		}
		
		System.out.println("remove 1，2，3");
		// With only the ten demo fields present, the size then reads 7 and field "3" reads null,
		// while "4" and "0" remain.
		rc.removeFromMap(k,"1","2","3");
		
		System.out.println("map size: "+rc.sizeOfMap(k));
		
		System.out.println("第3个："+rc.getFromMap(k,"3"));
		System.out.println("第4个："+rc.getFromMap(k,"4"));
		System.out.println("第0个："+rc.getFromMap(k,"0"));
		
		System.out.println("values:");
		m = rc.getMapFromMap(k);
		for(Entry<String,Object> en : m.entrySet()){
			System.out.println(en.getKey()+":"+en.getValue());
		}
		
		System.out.println("over");
	}
}
