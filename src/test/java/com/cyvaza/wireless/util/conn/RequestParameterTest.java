package com.cyvaza.wireless.util.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

public class RequestParameterTest {
	@Test
	public void queryStringModel() {
		RequestParameter rp = new RequestParameter("http://h/p?a=1&amp;b=%E4%B8%AD&c=");
		assertEquals("1", rp.getParameter("a"));
		assertEquals("中", rp.getParameter("b"));
		assertNull(rp.getParameter("c"));
		assertEquals("1", rp.getParameterNoCase("A"));
		assertNull(rp.getParameter("A"));
		assertEquals("a=1&b=中", rp.toQueryString());
		assertEquals("a=1&b=%E4%B8%AD", rp.toQueryStringUrlEncode());
		assertEquals("http://h/p?a=1&b=%E4%B8%AD", rp.addQueryStringToUrl());
		assertEquals("http://x/?k=v&a=1&b=%E4%B8%AD", rp.addQueryStringToUrl("http://x/?k=v"));
		rp.setParameter("d", "x&y=z w");
		assertEquals("x&y=z w", new RequestParameter(rp.addQueryStringToUrl()).getParameter("d"));

		assertEquals("v", new RequestParameter(Collections.singletonMap("k", "v")).getParameter("k"));
	}

	@Test
	public void pParameterExpands() {
		RequestParameter src = new RequestParameter("x=1&y=中文");
		src.setParameter("w", "a&b=c");
		String p = src.toQueryStringPValue();
		assertFalse(p.contains("="));
		RequestParameter rp = new RequestParameter("p=" + p + "&z=2");
		assertEquals("1", rp.getParameter("x"));
		assertEquals("中文", rp.getParameter("y"));
		assertEquals("2", rp.getParameter("z"));
		assertEquals("a&b=c", rp.getParameter("w"));
		assertEquals(p, rp.getParameter("p"));
	}
}
