package com.cyvaza.wireless.util.cache.redis;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class CacheRedisTest {
	static final String run = "t" + System.nanoTime();

	@BeforeClass
	public static void init() throws Exception {
		JedisGroupList.initJedisGroupList(new File(CacheRedisTest.class.getResource("/cache/redis-test.conf").toURI()).getPath());
	}

	@Test
	public void groups() {
		assertTrue(JedisGroupList.haveJedisGroup(null));
		assertFalse(JedisGroupList.haveJedisGroup("nosuch"));
		JedisGroup g = JedisGroupList.getJedisGroup("Default");
		Jedis j = g.getJedis(0);
		assertEquals("PONG", j.ping());
		g.returnJedis(0, j);

		JedisGroup two = JedisGroup.createInstance("127.0.0.1:6379, 127.0.0.1:6379\r\n");
		assertEquals(2, two.size());
		j = two.getJedis(3);
		assertEquals("PONG", j.ping());
		two.returnBadJedis(1, j);
		two.close();
	}

	@Test
	public void valuesListsSetsCounters() {
		RedisCache rc = new RedisCache(run, 60000);
		rc.set("k", "v", 60000);
		assertEquals("v", rc.get("k"));
		assertTrue(rc.exists("k"));
		assertTrue(rc.updateExp("k", 60000));
		assertTrue(rc.remove("k"));
		assertNull(rc.get("k"));
		rc.set("b", "u_jy_heartbeat,03#5#hello0", 0);
		assertEquals("u_jy_heartbeat,03#5#hello0", rc.get("b"));

		rc.pushLast("l", "a", 60000);
		rc.pushLast("l", "b", 60000);
		rc.pushFirst("l", "z", 60000);
		assertEquals(Arrays.<Object>asList("z", "a", "b"), rc.getListFirst("l", 0, -1));
		assertEquals(3, rc.listSize("l"));
		rc.setListItem("l", 1, "c");
		assertEquals("c", rc.getListItem("l", 1));
		assertEquals(1, rc.removeListValue("l", 0, "z"));
		assertEquals("c", rc.popFirst("l"));
		assertEquals("b", rc.popLast("l"));
		rc.pushLast("l", "d", 60000);
		rc.pushLast("l", "e", 60000);
		rc.pushLast("l", "f", 60000);
		rc.trimListOthers("l", 1, 2);
		assertEquals(Arrays.<Object>asList("e", "f"), rc.getListFirst("l", 0, -1));

		assertTrue(rc.addToSet("s", 60000, "x", "y"));
		assertEquals(2, rc.sizeOfSet("s"));
		assertTrue(rc.isInSet("s", "x"));
		assertTrue(rc.removeFromSet("s", "x"));
		assertEquals(new HashSet<Object>(Arrays.asList("y")), rc.getFromSet("s"));

		assertEquals(6, rc.incr("n", 1, 5, 60000));
		assertEquals(8, rc.incr("n", 2, 5, 60000));
		assertEquals(3, rc.decr("m", 2, 5, 60000));
		assertNull("unknown redis name", new RedisCache("nosuch", run, 60000).get("b"));
	}

	@Test
	public void maps() {
		RedisCache rc = new RedisCache(null, run + "map", 60000, true);
		assertSame(rc, RedisCache.getRedisCacheInstance(run + "map"));
		for (int i = 0; i < 10; i++) {
			assertTrue(rc.putToMap("m", 0, i + "", "v" + i));
		}
		assertEquals(10, rc.sizeOfMap("m"));
		assertEquals("v3", rc.getFromMap("m", "3"));
		assertTrue(rc.isInMap("m", "3"));
		assertTrue(rc.removeFromMap("m", "1", "2", "3"));
		assertEquals(7, rc.sizeOfMap("m"));
		assertFalse(rc.isInMap("m", "3"));
		assertEquals(Arrays.<Object>asList("v4", "v5"), rc.getValuesFromMap("m", "4", "5"));
		assertEquals(7, rc.getFieldsFromMap("m").size());
		assertEquals("v0", rc.getMapFromMap("m").get("0"));
	}

	@Test
	public void proWithHashKey() {
		RedisCachePro rp = new RedisCachePro(run + "pro", 60000);
		rp.set("k", "h", "v", 60000);
		assertEquals("v", rp.get("k", "h"));
		rp.pushFirst("l", "h", Arrays.<Object>asList("a", "b"), 60000);
		assertEquals(Arrays.<Object>asList("b", "a"), rp.getListFirst("l", "h", 0, -1));
		assertEquals(Long.valueOf(1), rp.incr("n", "h"));
		assertEquals(Long.valueOf(2), rp.incr("n", "h"));
		assertTrue(rp.putToMap("m", "h", 0, "f", "x"));
		assertEquals("x", rp.getFromMap("m", "h", "f"));
	}
}
