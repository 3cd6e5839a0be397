/*
 * Stand-in for the WeChat Work (企业微信) API at https://qyapi.weixin.qq.com/cgi-bin, which a test or a local run must not
 * reach: a JDK HttpServer on 127.0.0.1 serving /cgi-bin/gettoken, /cgi-bin/message/send and /cgi-bin/media/upload,
 * keeping count of the tokens it issued and the messages and media it received.
 */
package com.cyvaza.wireless.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WeixinApiStandIn {
	private static final String TOKEN = "STANDIN-TOKEN";
	private static final String BAD_TOKEN = "{\"errcode\":40014,\"errmsg\":\"invalid access_token\"}";

	private final HttpServer server;
	private final List<String> messages = new ArrayList<String>();
	private final List<byte[]> uploads = new ArrayList<byte[]>();
	private int tokenRequests;
	private boolean print;

	private WeixinApiStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static WeixinApiStandIn start(int port) throws IOException {
		return new WeixinApiStandIn(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized List<String> getSentMessages() {
		return new ArrayList<String>(messages);
	}

	public synchronized List<byte[]> getUploads() {
		return new ArrayList<byte[]>(uploads);
	}

	public synchronized int getTokenRequests() {
		return tokenRequests;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = read(ex.getRequestBody());
		boolean post = "POST".equals(ex.getRequestMethod());
		boolean goodToken = TOKEN.equals(q.get("access_token"));
		String answer = null;
		synchronized (this) {
			if ("/cgi-bin/gettoken".equals(path)) {
				tokenRequests++;
				answer = notEmpty(q.get("corpid")) && notEmpty(q.get("corpsecret"))
						? "{\"errcode\":0,\"errmsg\":\"ok\",\"access_token\":\"" + TOKEN + "\",\"expires_in\":7200}"
						: "{\"errcode\":40013,\"errmsg\":\"invalid corpid\"}";
			} else if (post && "/cgi-bin/message/send".equals(path)) {
				answer = BAD_TOKEN;
				if (goodToken) {
					String msg = new String(body, "UTF-8");
					messages.add(msg);
					if (print) {
						System.out.println(msg);
					}
					answer = "{\"errcode\":0,\"errmsg\":\"ok\"}";
				}
			} else if (post && "/cgi-bin/media/upload".equals(path)) {
				answer = BAD_TOKEN;
				if (goodToken && "image".equals(q.get("type"))) {
					uploads.add(body);
					answer = "{\"errcode\":0,\"errmsg\":\"\",\"type\":\"image\",\"media_id\":\"STANDIN-MEDIA-" + uploads.size()
							+ "\",\"created_at\":\"" + System.currentTimeMillis() / 1000 + "\"}";
				}
			}
		}
		byte[] out = answer == null ? new byte[0] : answer.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int n = p.indexOf('=');
				if (n > 0) {
					m.put(p.substring(0, n), URLDecoder.decode(p.substring(n + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		WeixinApiStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
		s.print = true;
		System.out.println("WeChat Work API stand-in on http://127.0.0.1:" + s.getPort() + "/cgi-bin");
	}
}
