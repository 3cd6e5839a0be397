package com.cyvaza.wireless.util.cookie;

import static org.junit.Assert.*;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CookieManagerTest {

	@Test
	public void cookieBookkeepingAndUserKey() {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/");
		req.setServerName("www.example.com");
		req.setCookies(new Cookie("a", "1"));
		com.cyvaza.wireless.webcontainner.cookie.CookieManager cm = new com.cyvaza.wireless.webcontainner.cookie.CookieManager();
		cm.setRequestCookies(req);
		cm.setCookie("a", "1");
		cm.setCookie("b", "2");
		assertEquals("2", cm.getSendCookie("b"));
		assertEquals("1", cm.getRequestCookie("a"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		cm.sendCookie(res);
		assertEquals(1, res.getCookies().length);
		Cookie b = res.getCookie("b");
		assertEquals("example.com", b.getDomain());
		assertEquals("/", b.getPath());
		assertEquals(Integer.MAX_VALUE, b.getMaxAge());

		cm.removeCookie("a");
		res = new MockHttpServletResponse();
		cm.sendCookie(res);
		assertEquals(0, res.getCookie("a").getMaxAge());

		// w_uk user key
		assertNull(cm.getCookieId());
		String k1 = cm.createUserKey(), k2 = cm.createUserKey();
		assertNotEquals(k1, k2);
		cm.setCookieId(k1);
		assertEquals(k1, cm.getCookieId());
		cm.recycle();
		assertNull(cm.getCookie("a"));
	}

	@Test
	public void removedCookieIsNoLongerRead() {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/");
		req.setCookies(new Cookie("a", "1"));
		CookieManager cm = new CookieManager();
		cm.setRequestCookies(req);
		cm.removeCookie("a");
		assertNull(cm.getCookie("a"));
	}
}
