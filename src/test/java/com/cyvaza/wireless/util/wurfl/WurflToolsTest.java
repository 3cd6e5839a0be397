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
		// real User-Agents of other makes fall back to the matchers' generic ids
		String[] others = { "Nokia6600/1.0 (4.09.1) SymbianOS/7.0s Series60/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0",
				"Mozilla/5.0 (X11; Linux x86_64; rv:109.0) Gecko/20100101 Firefox/115.0",
				"Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1",
				"Opera/9.80 (J2ME/MIDP; Opera Mini/5.0.18635/1030; U; en) Presto/2.4.15",
				"BlackBerry9000/4.6.0.167 Profile/MIDP-2.0 Configuration/CLDC-1.1 VendorID/102",
				"MOT-V3/0E.41.C3R MIB/2.2.1 Profile/MIDP-2.0 Configuration/CLDC-1.1",
				"Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)" };
		for (String ua : others)
			assertFalse(ua, html5(ua));
		assertFalse(html5(""));
	}
}
