package com.cyvaza.wireless.util.userfrom;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.cache.CacheItem;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class UserFromContainerTest {
	private static void set(Class<?> c, Object o, String field, long v) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.setLong(o, v);
	}

	@Test
	public void remembersTrafficSource() throws Exception {
		UserFromContainer c = UserFromContainer.getInstance();
		c.collect("u1", "baidu");
		c.collect("u1", "");
		assertEquals("baidu", c.getFrom("u1"));
		assertNull(c.getFrom("u2"));
		assertNull(c.getFrom(null));

		UserFromContainer s = new UserFromContainer();
		s.collect("idle", "a");
		s.collect("busy", "b");
		Field data = UserFromContainer.class.getDeclaredField("m_data");
		data.setAccessible(true);
		Object idle = ((Map<?, ?>) data.get(s)).get("idle");
		set(CollectUser.class, idle, "startTime", System.currentTimeMillis() - 21 * 60000);
		s.collect("busy", "b");
		assertEquals("a", s.getFrom("idle"));	// the sweep runs at most every 5 min
		set(CollectUser.class, idle, "startTime", System.currentTimeMillis() - 21 * 60000);
		set(CacheItem.class, s, "m_lastfreshtime", 0);	// the 5-min sweep is due
		s.collect("busy", "b");
		assertNull(s.getFrom("idle"));	// idle for more than 20 min
		assertEquals("b", s.getFrom("busy"));
	}
}
