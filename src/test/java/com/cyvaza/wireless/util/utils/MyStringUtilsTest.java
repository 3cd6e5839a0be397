package com.cyvaza.wireless.util.utils;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class MyStringUtilsTest {
	@Test
	public void charsetsAndOptions() throws Exception {
		assertEquals("中", MyStringUtils.iso2utf(new String("中".getBytes("UTF-8"), "ISO-8859-1")));
		assertEquals("中", MyStringUtils.iso2gbk(" " + new String("中".getBytes("GBK"), "ISO-8859-1") + " "));
		assertEquals("中", MyStringUtils.myEncode(new String("中".getBytes("UTF-8"), "ISO-8859-1"), "ISO-8859-1", "UTF-8"));
		assertEquals("", MyStringUtils.iso2utf(null));

		String opts = "<option value=\"a\">A</option><option value=\"b\">B</option>";
		List<String[]> l = MyStringUtils.getEnumList(opts, "<option value=\"", "\">", "</option>");
		assertEquals(2, l.size());
		assertArrayEquals(new String[] { "A", "a" }, l.get(0));
		assertArrayEquals(new String[] { "B", "b" }, l.get(1));
		assertTrue(MyStringUtils.getEnumList("<option value=\"a\">A", "<option value=\"", "\">", "</option>").isEmpty());
		assertEquals(2, MyStringUtils.getEnumCount(opts, "<option value="));
		assertEquals(1, MyStringUtils.getEnumCount("a,b,", ","));	// a trailing flag is not counted
		assertEquals(-1, MyStringUtils.getEnumCount(null, "x"));
	}
}
