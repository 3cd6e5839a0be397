package com.cyvaza.wireless.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class ToolsRequestTest {

	private static MockHttpServletRequest req(String host, int port, String ctx, String uri) {
		MockHttpServletRequest r = new MockHttpServletRequest("GET", uri);
		r.setServerName(host);
		r.setServerPort(port);
		r.setContextPath(ctx);
		return r;
	}

	@Test
	public void requestUrlBookkeeping() {
		MockHttpServletRequest r = req("h", 8080, "/app", "/app/a/b.jsp");
		r.setQueryString("x=1");
		assertEquals("http://h:8080/app/a/b.jsp", Tools.getRequestUrl(r));
		assertEquals("http://h:8080/app/", Tools.getRequestUrlRoot(r));
		assertEquals("http://h:8080", Tools.getServerName(r));
		assertEquals("/c.jsp", Tools.getRelativeUri(r, "../c.jsp"));
		assertEquals("/app/a/c.jsp", Tools.getFullUri(r, "c.jsp"));
		assertEquals("x=1", Tools.getQuerystring(r));
		Tools.fixRequestUrl(r, "../d/");
		assertEquals("http://h:8080/app/d/b.jsp", Tools.getRequestUrl(r));
		assertEquals("d:\\a/", Tools.getPath("d:\\a/b.txt"));
		assertEquals("/a/", Tools.getPath("/a/b.txt"));
	}

	@Test
	public void parameterOverlayAndCharsetRepair() throws Exception {
		MockHttpServletRequest r = req("h", 80, "", "/a.jsp");
		r.addParameter("b", "plain");
		r.addParameter("Name", " ");
		r.addParameter("NAME", "x\ny ");
		r.addParameter("m", "1", "2");
		Tools.setParameter(r, "?a=1&amp;b=%E4%B8%AD");
		assertEquals("中", Tools.getParameter(r, "b"));
		assertEquals("1", Tools.getParameter(r, new String[] {"none", "a"}));
		assertEquals("1", Tools.getHiddenParameter(r, "a"));
		assertEquals("xy", Tools.getNoBlankParameterNoCase(r, "name"));
		assertEquals("2", Tools.getLastParameter(r, "m"));
		assertEquals("x=2", Tools.fixQueryString(req("h", 80, "", "/"), "?_t=1&x=2&p=3&k1=4"));

		// UTF-8 bytes read as ISO-8859-1, no _c_p_
		r = req("h", 80, "", "/a.jsp");
		r.addParameter("q", new String("中文".getBytes("UTF-8"), "ISO-8859-1"));
		assertEquals("中文", Tools.getParameterRightEncode(r, "q"));
		assertEquals("中文", Tools.getRightParameter(r, "q"));
		// GBK client: _c_p_ tells the charset pair
		r = req("h", 80, "", "/a.jsp");
		r.addParameter("q", new String("中文".getBytes("GBK"), "ISO-8859-1"));
		r.addParameter("_c_p_", new String("验".getBytes("GBK"), "ISO-8859-1"));
		assertEquals("中文", Tools.getParameterRightEncode(r, "q"));
	}

	@Test
	public void wapLinks() {
		assertTrue(Tools.isNoJsp("x.png"));
		assertFalse(Tools.isNoJsp("x.jsp"));
		MockHttpServletRequest r = req("h", 80, "", "/a/b.jsp");
		r.setSession(new MockHttpSession(null, "S"));
		String url = Tools.getEncodeURL(r, new MockHttpServletResponse(), "c.jsp?x=1&y=2");
		assertTrue(url, url.matches("http://h/a/c\\.jsp;jsessionid=S\\?x=1&amp;y=2&amp;_t=\\d{5}"));
	}

	@Test
	public void clientIdentity() {
		MockHttpServletRequest r = req("h", 80, "", "/");
		r.setRemoteAddr("10.1.1.1");
		r.addHeader("X-Forwarded-For", "10.0.0.2, 1.2.3.4");
		r.addHeader("X-Up-Calling-Line-ID", "13800138000");
		r.addHeader("User-Agent", "Java/17");
		r.setCookies(new Cookie("ua", "Nokia6600/1.0"));
		assertEquals("1.2.3.4", Tools.getRemoteAddr(r));
		assertEquals("1.2.3.4", Tools.getIpFromHeader(r, "x-forwarded-for"));
		assertEquals("Java/17", Tools.getHeader(r, "USER-AGENT"));
		assertEquals("13800138000", Tools.GetUserMobileNum(r, null));
		assertEquals("Nokia6600/1.0", Tools.GetUserMobileUa(r, null));
		assertFalse(Tools.isKongProxy(r));
		MockHttpServletResponse res = new MockHttpServletResponse();
		Tools.saveUaCookie(r, res, "Nokia6600/1.0");
		Tools.saveMobileCookie(r, res, "13800138001");
		assertNull(res.getCookie("ua"));
		assertEquals("13800138001", res.getCookie("mob").getValue());
	}

	@Test
	public void mobileCookieNeedsOurSignature() {
		MockHttpServletResponse res = new MockHttpServletResponse();
		Tools.saveMobileCookie(req("h", 80, "", "/"), res, "13800138001");
		MockHttpServletRequest r = req("h", 80, "", "/");
		r.setCookies(res.getCookies());
		assertEquals("13800138001", Tools.GetUserMobileNum(r, null));
		// a mob cookie this server did not write is not taken
		r = req("h", 80, "", "/");
		r.setCookies(new Cookie("mob", "13800138002"));
		assertNull(Tools.GetUserMobileNum(r, null));
	}

	@Test
	public void rightVisitTakesForwardedForFromTheGatewayOnly() {
		MockHttpServletRequest r = req("h", 80, "", "/");
		r.setRemoteAddr("1.2.3.4");
		r.addHeader("X-Forwarded-For", "10.0.0.2");
		r.addHeader("User-Agent", "Nokia6600/1.0 (4.09.1)");
		assertFalse(Tools.isRightVisit(r));
		r.setRemoteAddr("211.136.0.1");// cmccip.txt
		assertTrue(Tools.isRightVisit(r));
	}

	@Test
	public void wapRedirect() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		Tools.jumpIt(res, "http://h/x?a=1&amp;b=2", Tools.Jump_Redirect);
		assertEquals("http://h/x?a=1&b=2", res.getRedirectedUrl());

		MockHttpServletRequest r = req("h", 80, "", "/");
		r.addHeader("User-Agent", "Opera Mini");
		res = new MockHttpServletResponse();
		Tools.jumpTo(r, res, "http://h/y?a=1&b=2", false);
		assertEquals("text/vnd.wap.wml;charset=UTF-8", res.getContentType());
		assertTrue(res.getContentAsString().contains("ontimer=\"http://h/y?a=1&amp;b=2\""));

		res = new MockHttpServletResponse();
		assertTrue(Tools.jumpWtbs(res, "http://h/z"));
		assertEquals("application/vnd.wap.wmlc", res.getContentType());
		byte[] b = res.getContentAsByteArray();
		assertEquals(12 + 10 + 13, b.length);
		assertEquals("http://h/z", new String(b, 12, 10, "ISO-8859-1"));
	}

	@Test
	public void sessionEndAndPrint() {
		MockHttpServletRequest r = req("h", 80, "", "/p.jsp");
		MockHttpSession s = (MockHttpSession) r.getSession(true);
		Tools.invalidateSession(r);
		assertTrue(s.isInvalid());
		assertEquals(Boolean.TRUE, r.getAttribute("Request_InvalidateSession"));

		r.addParameter("k", "v");
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			Tools.printRequest(r);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().startsWith("/p.jsp\n"));
		assertTrue(out.toString().contains("=v"));
	}

	public static class Bean {
		Object held;
		List<Object> list;
	}

	@Test
	public void burnObject() {
		List<Object> list = new ArrayList<Object>();
		list.add("x");
		Tools.burnObject(list);
		assertTrue(list.isEmpty());

		Bean bean = new Bean();
		MockHttpServletRequest post = new MockHttpServletRequest("POST", "/");
		bean.held = post;
		bean.list = new ArrayList<Object>(list);
		Tools.burnObject(bean, true);
		assertNull(bean.held);
		assertNull(bean.list);
		assertEquals("POST", post.getMethod());
	}
}
