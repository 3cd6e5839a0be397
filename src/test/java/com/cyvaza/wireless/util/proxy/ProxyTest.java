package com.cyvaza.wireless.util.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.cyvaza.wireless.util.conn.HttpTestPeer;

public class ProxyTest {
	private HttpTestPeer peer;

	@After
	public void stop() {
		peer.stop();
	}

	@Test
	public void forwardsAndKeepsRemoteSession() throws Exception {
		peer = new HttpTestPeer(0, (ex, r) -> HttpTestPeer.reply(ex, 200, "ok", "Set-Cookie",
				"JSESSIONID=abc; Path=/app; HttpOnly"));
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/local");
		req.setQueryString("q=1");
		req.addHeader("X-Client", "c1");
		req.addHeader("Cookie", "JSESSIONID=local");
		proxy p = new proxy(req, new MockHttpServletResponse());
		p.addRequestHead("X-Extra", "e");
		p.setTimeOut(1000, 3000);
		String url = peer.url("/app/x");
		assertEquals(200, p.connect(null, url));
		HttpTestPeer.Req r = peer.last();
		assertEquals("/app/x?q=1", r.uri);
		assertEquals("c1", r.headers.getFirst("X-Client"));
		assertEquals("e", r.headers.getFirst("X-Extra"));
		assertNull(r.headers.getFirst("Cookie"));
		assertEquals("abc", p.getSessionID(url));

		MockHttpServletRequest req2 = new MockHttpServletRequest("GET", "/local");
		req2.setSession(req.getSession());
		assertEquals(200, new proxy(req2, new MockHttpServletResponse()).connect(null, url));
		assertEquals("JSESSIONID=abc", peer.last().headers.getFirst("Cookie"));
	}
}
