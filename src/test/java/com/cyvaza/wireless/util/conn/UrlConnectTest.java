package com.cyvaza.wireless.util.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyvaza.wireless.util.JavaTools;

import net.sf.json.JSONObject;

public class UrlConnectTest {
	private static HttpTestPeer peer;

	@BeforeClass
	public static void start() throws Exception {
		peer = new HttpTestPeer(0, (ex, r) -> {
			String p = ex.getRequestURI().getPath();
			if (p.equals("/big")) {
				byte[] b = new byte[10000];
				Arrays.fill(b, (byte) 'x');
				HttpTestPeer.reply(ex, 200, b, true);
			} else if (p.equals("/gz") || p.equals("/df")) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				java.io.OutputStream z = p.equals("/gz") ? new GZIPOutputStream(bo) : new DeflaterOutputStream(bo);
				z.write("压缩 text".getBytes("UTF-8"));
				z.close();
				HttpTestPeer.reply(ex, 200, bo.toByteArray(), false, "Content-Encoding", p.equals("/gz") ? "gzip" : "deflate");
			} else if (p.equals("/login")) {
				HttpTestPeer.reply(ex, 200, "in", "Set-Cookie", "sid=abc; Path=/");
			} else if (p.equals("/r")) {
				HttpTestPeer.reply(ex, 302, "", "Set-Cookie", "r=1; Path=/", "Location", "/b");
			} else if (p.equals("/a") || p.equals("/loop")) {
				HttpTestPeer.reply(ex, 302, "", "Location", p.equals("/a") ? "/b" : "/loop");
			} else if (p.equals("/b")) {
				HttpTestPeer.reply(ex, 200, "page b");
			} else if (p.equals("/404")) {
				HttpTestPeer.reply(ex, 404, "none");
			} else if (p.equals("/part")) {
				ex.sendResponseHeaders(200, 10000);
				ex.getResponseBody().write(new byte[100]);
				ex.getResponseBody().flush();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			} else if (p.equals("/slow")) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				HttpTestPeer.reply(ex, 200, "late");
			} else if (p.equals("/json")) {
				HttpTestPeer.reply(ex, 200, "{\"a\":[1,2]}");
			} else {
				HttpTestPeer.reply(ex, 200, "答复", "X-Test", "t");
			}
		});
	}

	@AfterClass
	public static void stop() {
		peer.stop();
	}

	@Test
	public void getWithParameters() throws Exception {
		UrlConnect c = new UrlConnect(peer.url("/p"));
		c.addGetPar("b", "中");
		assertEquals(200, c.connect());
		assertEquals("/p?b=%E4%B8%AD", peer.last().uri);
		assertEquals("GET", peer.last().method);
		assertEquals(200, c.getResult());
		assertEquals("答复", c.getBodyString("utf-8"));
		assertArrayEquals("答复".getBytes("UTF-8"), c.getBody());
		assertEquals("t", c.getHeader("x-TEST"));
		assertEquals("t", c.getHeader("X-Test", 0));
		assertTrue(Arrays.asList(c.getHeaderNames()).contains("X-test"));
		assertEquals("OK", c.getMessage());
		c.addResponseHead("X-test", "u");
		c.addResponseHead("X-New", "v");
		assertEquals("u", c.getHeader("X-Test", 1));
		assertEquals("v", c.getHeader("X-New"));
	}

	@Test
	public void formPost() throws Exception {
		UrlConnect c = new UrlConnect(peer.url("/p"));
		c.addPostPar("a", 1);
		assertEquals(200, c.connect());
		HttpTestPeer.Req r = peer.last();
		assertEquals("POST", r.method);
		assertEquals("application/x-www-form-urlencoded", r.headers.getFirst("Content-Type"));
		assertEquals("a=1", r.body());
	}

	@Test
	public void rawBodyPostHasOneContentType() throws Exception {
		UrlConnect c = new UrlConnect(peer.url("/p"));
		c.setPostBody("{\"k\":1}".getBytes("UTF-8"));
		c.setRequestContentType("application/json");
		c.addRequestHeader("X-Caller", "me");
		assertEquals(200, c.connect());
		HttpTestPeer.Req r = peer.last();
		assertEquals(Collections.singletonList("application/json"), r.headers.get("Content-Type"));
		assertEquals("me", r.headers.getFirst("X-Caller"));
		assertEquals("{\"k\":1}", r.body());
	}

	@Test
	public void multipartUpload() throws Exception {
		UrlConnect c = new UrlConnect(peer.url("/p"));
		c.addPostPar("k", "v");
		c.addPostFile("a.txt", "text/plain", "file-bytes".getBytes("UTF-8"));
		assertEquals(200, c.connect());
		HttpTestPeer.Req r = peer.last();
		String type = r.headers.getFirst("Content-Type");
		assertTrue(type, type.matches("multipart/form-data; boundary=-{10}[0-9a-f]{22}"));
		String body = r.body();
		String boundary = type.substring(type.indexOf('=') + 1);
		assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"k\"\r\n\r\nv\r\n"));
		assertTrue(body.contains("name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile-bytes\r\n"));
		assertTrue(body.endsWith("--" + boundary + "--\r\n"));
	}

	@Test
	public void bodyWithoutContentLength() {
		UrlConnect c = new UrlConnect(peer.url("/big"));
		assertEquals(200, c.connect());
		assertNull(c.getHeader("Content-Length"));
		assertEquals(10000, c.getBody().length);
	}

	@Test
	public void compressedBodiesBothWays() throws Exception {
		for (String p : new String[] { "/gz", "/df" }) {
			UrlConnect c = new UrlConnect(peer.url(p));
			c.setCanReceiveCompressedBody();
			assertEquals(200, c.connect());
			assertEquals("deflate,gzip", peer.last().headers.getFirst("Accept-Encoding"));
			assertEquals("压缩 text", c.getBodyString("utf-8"));
		}
		UrlConnect c = new UrlConnect(peer.url("/p"));
		c.addPostPar("a", 1);
		c.setRequestEncode(UrlConnect.Request_Encode_Gzip);
		assertEquals(200, c.connect());
		HttpTestPeer.Req r = peer.last();
		assertEquals("gzip", r.headers.getFirst("Content-Encoding"));
		assertEquals("a=1", new String(HttpTestPeer.read(new GZIPInputStream(new ByteArrayInputStream(r.body))), "UTF-8"));
	}

	@Test
	public void cookiesKeptAcrossRequestsAndRedirects() {
		UrlConnect c = new UrlConnect(peer.url("/login"));
		c.setNeedCookie(null);
		assertEquals(200, c.connect());
		c.reset();
		c.setUrl(peer.url("/page"));
		assertEquals(200, c.connect());
		assertEquals("sid=abc", peer.last().headers.getFirst("Cookie"));
		assertEquals("sid", c.getCookieJar().get(0).getName());

		UrlConnect r = new UrlConnect(peer.url("/r"));
		r.setNeedCookie(null);
		r.setInstanceFollowRedirects(true);
		assertEquals(200, r.connect());
		assertEquals("/b", peer.last().uri);
		assertEquals("r=1", peer.last().headers.getFirst("Cookie"));
	}

	@Test
	public void follow302AtMostNineHops() {
		UrlConnect c = new UrlConnect(peer.url("/a"));
		c.setInstanceFollowRedirects(true);
		assertEquals(200, c.connect());
		assertEquals("page b", c.getBodyString("utf-8"));
		assertTrue(c.getUrl().endsWith("/b"));

		int before = peer.requests().size();
		c = new UrlConnect(peer.url("/loop"));
		c.setInstanceFollowRedirects(true);
		assertEquals(302, c.connect());
		assertEquals(10, peer.requests().size() - before);
	}

	@Test
	public void basicAuthProxyAndTimeouts() {
		UrlConnect c = new UrlConnect(peer.url("/p"));
		c.setAuthorization("u", "p");
		c.connect();
		assertEquals("Basic dTpw", peer.last().headers.getFirst("Authorization"));
		c = new UrlConnect(peer.url("/p"));
		c.setAuthorization("dTpw");
		c.connect();
		assertEquals("Basic dTpw", peer.last().headers.getFirst("Authorization"));

		c = new UrlConnect("http://upstream.test/x");
		c.setProxyName(peer.url("").substring(7));
		assertEquals(200, c.connect());
		assertEquals("http://upstream.test/x", peer.last().uri);

		c = new UrlConnect(peer.url("/slow"));
		c.setNoErrorLog();
		c.setTimeout(1000, 300);
		assertEquals(511, c.connect());
	}

	@Test
	public void failureCodesAndRetry() throws Exception {
		assertEquals(510, new UrlConnect().connect());

		UrlConnect c = new UrlConnect(peer.url("/404"));
		c.setNoErrorLog();
		assertEquals(404, c.connect(false));
		int before = peer.requests().size();
		c.setRetry(3);
		assertEquals(404, c.connect());
		assertEquals("none", c.getBodyString("UTF-8"));
		assertEquals(1, peer.requests().size() - before);

		c = new UrlConnect(peer.url("/part"));
		c.setNoErrorLog();
		c.setTimeout(1000, 300);
		c.setRetry(3);
		before = peer.requests().size();
		assertEquals(511, c.connect());
		assertNull(c.getBody());
		assertEquals(3, peer.requests().size() - before);

		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		c = new UrlConnect("http://127.0.0.1:" + port + "/");
		c.setNoErrorLog();
		c.setRetry(2);
		assertEquals(511, c.connect());
	}

	@Test
	public void jsonAnswersAndParameters() throws Exception {
		UrlConnect c = new UrlConnect(peer.url("/json"));
		c.addGetParJson("g", Collections.singletonMap("x", 1));
		c.addPostParJson("q", Arrays.asList(1, 2));
		assertEquals(200, c.connect());
		Map<?, ?> m = (Map<?, ?>) c.getResultAsObject();
		assertTrue(m.get("a") instanceof List);
		assertEquals(2, ((List<?>) m.get("a")).size());
		assertTrue(c.getResultAsJson() instanceof JSONObject);
		HttpTestPeer.Req r = peer.last();
		String g = URLDecoder.decode(r.uri.substring(r.uri.indexOf("g=") + 2), "UTF-8");
		assertEquals(1, ((Map<?, ?>) JavaTools.jsonStringToObject(g)).get("x"));
		assertEquals(Arrays.asList(1, 2), JavaTools.jsonStringToObject(URLDecoder.decode(r.body().substring(2), "UTF-8")));
	}
}
