package com.cyvaza.wireless.util.cache.field;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.io.Serializable;

import org.junit.Test;

import com.cyvaza.wireless.util.cache.field.annotations.CacheClassFieldData;

public class CacheClassFieldTest {

	static class O {
		Integer a = 5;
		String s = "x";
		int p = 3;
		static int st = 1;
		@CacheClassFieldData(cacheTheField = false)
		String skip = "no";
	}

	@CacheClassFieldData(cacheAllField = false)
	static class Picked {
		@CacheClassFieldData
		String s = "y";
		int p = 4;
	}

	@Test
	public void snapshotChangeAndPush() {
		O o = new O();
		ClassFieldCache c = new ClassFieldCache(o);
		assertEquals(new HashSet<String>(Arrays.asList("a", "s", "p")), c.getDataMap().keySet());
		assertFalse(c.isChanged());
		o.s = "z";
		assertTrue(c.isChanged());
		c.update();
		assertFalse(c.isChanged());
		Map<String, Serializable> m = new HashMap<String, Serializable>();
		m.put("a", 7);
		m.put("s", "w");
		m.put("p", 9);
		c.pushToClass(m);
		assertEquals(Integer.valueOf(7), o.a);
		assertEquals("w", o.s);
		assertEquals(9, o.p);

		assertEquals(new HashSet<String>(Arrays.asList("s")), new ClassFieldCache(new Picked()).getDataMap().keySet());
	}
}
