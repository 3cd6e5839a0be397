package com.cyvaza.wireless.util.wurfl;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class WurflToolsTest {
	private static final MockServletContext CONTEXT = new MockServletContext("file:src/main/webapp");

	private static boolean html5(String ua) {
		MockHttpServletRequest r = new MockHttpServletRequest(CONTEXT);
		r.addHeader("User-Agent", ua);
		return WurflTools.canHtml5(r);
	}

	@Test
	public void canHtml5() {
		assertTrue(html5("Mozilla/5.0 (iPhone; CPU iPhone OS 6_0_1 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A525 Safari/8536.25"));
		assertFalse(html5("Nokia6600/1.0"));
		assertFalse(html5(""));
	}
}
