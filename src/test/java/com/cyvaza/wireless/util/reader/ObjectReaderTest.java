package com.cyvaza.wireless.util.reader;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ObjectReaderTest {
	public static class Bean {
		private String b = "x";
		public String getB() { return b; }
	}

	@Test
	public void nestedValues() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("a", Arrays.asList(Collections.singletonMap("b", "5"), new Bean()));
		m.put("n", 2.5);
		m.put("t", "true");
		m.put("arr", new Object[] { 9L });
		ObjectReader r = new ObjectReader(m);
		assertEquals(5, r.getInt(0, "a", "0", "b"));
		assertEquals(5L, r.getLong(0, "a", "0", "b"));
		assertEquals("x", r.getString(null, "a", "1", "b"));
		assertEquals(2.5, r.getDouble(0, "n"), 0);
		assertTrue(r.getBoolean(false, "t"));
		assertEquals(9L, r.get("arr", "0"));
		assertEquals(7, r.getInt(7, "a", "5", "b"));
		assertEquals(7, r.getInt(7, "x", "y"));
		assertEquals("d", r.getString("d", "a", "x"));
		assertEquals("5", new ObjectReader(Arrays.asList(Arrays.asList("4", "5"))).get(0, 1));
		assertNull(r.get(new int[0]));
	}
}
