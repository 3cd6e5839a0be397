package com.cyvaza.wireless.util.conn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A JDK HttpServer on 127.0.0.1 for the http area's tests: records each request, answers through an Answer. */
public class HttpTestPeer {
	public interface Answer {
		void answer(HttpExchange ex, Req r) throws IOException;
	}

	public static class Req {
		public String method;
		public String uri;
		public Headers headers;
		public byte[] body;

		public String body() throws IOException {
			return new String(body, "UTF-8");
		}
	}

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final List<Req> requests = new ArrayList<Req>();

	public HttpTestPeer(int port, final Answer a) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(pool);
		server.createContext("/", ex -> {
			Req r = new Req();
			r.method = ex.getRequestMethod();
			r.uri = ex.getRequestURI().toString();
			r.headers = ex.getRequestHeaders();
			r.body = read(ex.getRequestBody());
			synchronized (requests) {
				requests.add(r);
			}
			a.answer(ex, r);
			ex.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public List<Req> requests() {
		synchronized (requests) {
			return new ArrayList<Req>(requests);
		}
	}

	public Req last() {
		List<Req> l = requests();
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** answers code with the body; headers come as name, value pairs; length 0 sends the body chunked */
	public static void reply(HttpExchange ex, int code, byte[] body, boolean chunked, String... headers) throws IOException {
		for (int i = 0; i + 1 < headers.length; i += 2) {
			ex.getResponseHeaders().add(headers[i], headers[i + 1]);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : (chunked ? 0 : body.length));
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void reply(HttpExchange ex, int code, String body, String... headers) throws IOException {
		reply(ex, code, body.getBytes("UTF-8"), false, headers);
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}
}
