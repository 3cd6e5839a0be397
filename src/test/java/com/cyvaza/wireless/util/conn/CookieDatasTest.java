package com.cyvaza.wireless.util.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CookieDatasTest {
	@Test
	public void cookieTableByDomainAndPath() {
		CookieDatas cd = new CookieDatas();
		assertNull(cd.getCookie("http://127.0.0.1:8080/"));
		cd.dowithCookie("127.0.0.1:8080", "a=1; Path=/x; HttpOnly");
		assertEquals("a=1", cd.getCookie("http://127.0.0.1:8080/x/y"));
		assertNull(cd.getCookie("http://127.0.0.1:8080/"));
		cd.dowithCookie("127.0.0.1:8080", "b=2");
		assertEquals("b=2", cd.getCookie("http://127.0.0.1:8080/"));
		assertEquals("a=1", cd.getCookie("http://127.0.0.1:8080/x/y"));
		cd.dowithCookie("127.0.0.1:8080", "a=3; path=/x");
		assertEquals("a=3", cd.getCookie("http://127.0.0.1:8080/x"));
		assertNull(cd.getCookie("127.0.0.1:8080/x"));
	}

	@Test
	public void headerWithoutValueIsSkipped() {
		CookieDatas cd = new CookieDatas();
		cd.dowithCookie("h", "a=1");
		cd.dowithCookie("h", "bad; Path=/x");
		assertEquals("a=1", cd.getCookie("http://h/x/y"));
	}
}
