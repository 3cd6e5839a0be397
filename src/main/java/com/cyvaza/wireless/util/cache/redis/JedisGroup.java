/*
 * Keeps a list of Redis servers parsed from a single string and gives out Jedis connections by
 * server index. createInstance splits the string into host entries and moves any ":port" suffix
 * into the parallel port array. getJedis creates one JedisPool per index lazily under a lock on
 * this and borrows a connection from it. Callers hand that connection back with returnJedis, or
 * with returnBadJedis if it failed. close drops every pool, and later getJedis calls create them
 * again.
 */
package com.cyvaza.wireless.util.cache.redis;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisGroup extends UtilLogger {

	/*
	 * 服务器地址 格式为 ip1:port;ip2:port
	 */

	private String[] addresses;
	// 对应地址的端口号
	private int[] port;
	// 对应的客户端
	private JedisPool[] redisClients;

	private static char[] DefaultSocketAddressSpliter = new char[] { ',', ' ', ';' };

	/**
	 * Each non-null argument is trimmed, then split on comma, space or semicolon, and empty pieces
	 * are skipped. For example "hostA:6379; hostB" gives ["hostA:6379", "hostB"]. Returns null,
	 * not an empty array, when nothing is left.
	 */
	private static String[] toAddresses(String... addresses) {
		List<String> list = new ArrayList<String>();
		for (String add : addresses) {
			if (add != null) {
				String[] addl = Tools.splitToList(Tools.trimBlankAndReturnChar(add), DefaultSocketAddressSpliter);
				for (String addd : addl) {
					if (Tools.stringIsNotNull(addd)) {
						list.add(addd.trim());
					}
				}
			}
		}
		if (list.size() > 0) {
			String[] adds = new String[list.size()];
			list.toArray(adds);
			return adds;
		}
		return null;
	}

	public static JedisGroup createInstance(String addresses) {
		if (addresses != null) {
			String[] addrList = toAddresses(addresses);
			if (addrList != null && addrList.length > 0) {
				JedisGroup jg = new JedisGroup();
				jg.addresses = addrList;
				jg.fixPort();
				return jg;
			}
		}
		return null;
	}

	/**
	 * Splits each entry at its first colon, so "hostA:6379" becomes host "hostA" with port 6379.
	 * An entry with no colon, or one that starts with a colon, keeps port 0, and so does a port
	 * that Tools.toInt cannot parse.
	 */
	private void fixPort() {
		if (port == null) {
			port = new int[addresses.length];
			for (int i = 0; i < addresses.length; i++) {
				int npos = addresses[i].indexOf(':');
				if (npos > 0) {
					port[i] = Tools.toInt(addresses[i].substring(npos + 1), 0);
					addresses[i] = addresses[i].substring(0, npos);
				}
			}
		}
	}

	private JedisGroup() {
		super("JedisGroup");
	}

	/*
	 * 返回地址个数
	 */
	public int size() {
		return addresses != null ? addresses.length : 0;
	}

	public void returnJedis(int index, Jedis js) {
		try {
			if (redisClients != null && index >= 0 && index < redisClients.length) {
				// Errors from the pool are swallowed, so a failed return is silent.
				redisClients[index].returnResource(js);
			}
		} catch (Exception e) {
		}
	}

	public void returnBadJedis(int index, Jedis js) {
		try {
			// The connection is disconnected and closed before the pool is told it is broken. Each
			// step has its own try, so one failure does not skip the next.
			if (js != null && redisClients != null && index >= 0 && index < redisClients.length) {
				if (js.isConnected()) {
					try {
						js.disconnect();
					} catch (Exception ex) {
					}
				}
				try {
					js.close();
				} catch (Exception ex) {
				}
				redisClients[index].returnBrokenResource(js);
			}
		} catch (Exception e) {
		}
	}

	public Jedis getJedis(int index) {

		if (addresses != null && addresses.length > 0) {
			if (index >= 0) {
				if (index >= addresses.length) {
					// An index past the end wraps: with 3 servers, index 7 maps to 1. A negative
					// index returns null.
					index = index % addresses.length;
				}
				try {
					/*
					 * 初始化
					 */
					if (redisClients == null) {
						synchronized (this) {
							if (redisClients == null) {
								redisClients = new JedisPool[addresses.length];
							}
						}
					}
					/*
					 * 创建链接
					 */
					if (redisClients[index] == null) {
						synchronized (this) {
							if (redisClients[index] == null) {
								JedisPoolConfig poolConfig = new JedisPoolConfig();

								poolConfig.setMaxTotal(1000);

								poolConfig.setMaxIdle(64);

								poolConfig.setMaxWaitMillis(2000);

								poolConfig.setTestOnBorrow(false);

								poolConfig.setTestOnReturn(false);

								// 10000 is the connection timeout, and no password is passed.
								redisClients[index] = new JedisPool(poolConfig, addresses[index], port[index], 10000, null);

								System.out.println("Jedis connect: " + addresses[index] + ":" + port[index]);
							}
						}
					}
				} catch (Exception e) {
					log(e, "error on create Jedis");
					// The failed slot is closed and cleared, so the next call for this index tries
					// to build the pool again.
					synchronized (this) {
						if (redisClients[index] != null) {
							try {
								redisClients[index].close();
							} catch (Exception ee) {
							}
							redisClients[index] = null;
						}
					}
				}
				return redisClients[index] == null ? null : redisClients[index].getResource();
			}
		}
		return null;
	}

	public void close() {
		if (redisClients != null) {
			synchronized (this) {
				if (redisClients != null) {
					for (int i = 0; i < redisClients.length; i++) {
						if (redisClients[i] != null) {
							redisClients[i].close();
						}
						redisClients[i] = null;
					}
					// Setting the array to null means the next getJedis builds a new array and new
					// pools.
					redisClients = null;
				}
			}
		}
	}

}
