package com.cyvaza.wireless.util.sort;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.cyvaza.wireless.util.Tools;

public class SortTest {
	private static Map<String, Object> map(String k, Object v) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(k, v);
		return m;
	}

	@Test
	public void sortOnOneKey() {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		l.add(map("a", 3));
		l.add(map("a", 1));
		l.add(map("b", 9));
		l.add(map("a", 2));
		Sorter.sort(l, true, "a");
		assertEquals("[{b=9}, {a=1}, {a=2}, {a=3}]", l.toString());
		Object[] arr = { "b", "c", "a" };
		Sorter.sort(arr, false);
		assertArrayEquals(new Object[] { "c", "b", "a" }, arr);
	}

	@Test
	public void sortOnSeveralKeys() {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		l.add(map("m", map("t", "2013-04-19")));
		l.add(map("m", map("t", "2013-04-20")));
		Tools.sortList(l, new String[][] { { "m.t", "word", "desc" } });
		assertEquals("[{m={t=2013-04-20}}, {m={t=2013-04-19}}]", l.toString());
		List<Map<String, Object>> n = new ArrayList<Map<String, Object>>();
		n.add(map("n", "10"));
		n.add(map("n", "9"));
		Tools.sortList(n, new String[][] { { "n", "num", "asc" } });
		assertEquals("[{n=9}, {n=10}]", n.toString());
		List<Object> empty = new ArrayList<Object>();
		SortObjectByKey s = new SortObjectByKey();
		assertTrue(s.setSortArgDefine(new String[][] { { "a", null, "asc" } }));
		assertFalse(s.setSortArgDefine(new String[][] { { "a", null } }));
		s.setSortData(empty);
		s.putSortResultInList(empty);
		assertEquals(Collections.emptyList(), empty);
	}
}
