package com.cyvaza.wireless.util.sitechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void checksSiteFromCommandLine() throws Exception {
		final List<String> via = new ArrayList<String>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				via.add(ex.getRequestHeaders().getFirst("Via"));
				String page = ex.getRequestURI().getPath().endsWith("a.wml")
						? "<?xml version=\"1.0\"?><wml><card id=\"a\" ontimer=\"b.wml\"><timer value=\"1\"/><p>a</p></card></wml>"
						: "<?xml version=\"1.0\"?><wml><card id=\"b\"><p>some badword here</p></card></wml>";
				// a.wml 用 gzip、b.wml 用 deflate 压缩（请求头接受这两种）
				boolean a = ex.getRequestURI().getPath().endsWith("a.wml");
				ex.getResponseHeaders().set("Content-Encoding", a ? "gzip" : "deflate");
				ex.sendResponseHeaders(200, 0);
				OutputStream o = a ? new GZIPOutputStream(ex.getResponseBody()) : new DeflaterOutputStream(ex.getResponseBody());
				o.write(page.getBytes("UTF-8"));
				o.close();
			}
		});
		http.start();
		int port = http.getAddress().getPort();
		try {
			File words = tmp.newFile("net-words.txt");
			Files.write(words.toPath(), "badword\n\nother\n".getBytes());
			File in = tmp.newFile("net-sites.txt");
			Files.write(in.toPath(), ("m1|s1|name%201|http%3A%2F%2F127.0.0.1%3A" + port + "%2Fa.wml\nm2|s2|x|ftp%3A%2F%2Fno\n").getBytes());
			File outDir = tmp.newFolder("out");
			File stdout = tmp.newFile("stdout.txt");
			String from = new SimpleDateFormat("HH:mm:ss").format(new Date());
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
					"-Dsun.net.http.allowRestrictedHeaders=true", "-cp", System.getProperty("java.class.path"),
					Checker.class.getName(), words.getAbsolutePath(), outDir.getAbsolutePath() + File.separator)
					.redirectInput(in).redirectOutput(stdout).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			String to = new SimpleDateFormat("HH:mm:ss").format(new Date());

			assertEquals("m1|s1|name 1|http://127.0.0.1:" + port + "/a.wml|1|1|badword\n", new String(Files.readAllBytes(stdout.toPath())));
			assertTrue(new String(Files.readAllBytes(new File(outDir, "m1.s1.wml").toPath())).contains("badword"));
			assertEquals(2, via.size());
			assertEquals("HTTP/1.1 ZJHZ-PS-WAP3-GW309(infoX-WISG, Huawei Technologies)", via.get(0));
			// debug.log 的时间是 HH:mm:ss
			String t = Files.readAllLines(new File(outDir, "debug.log").toPath()).get(0).substring(0, 8);
			assertTrue(t, t.compareTo(from) >= 0 && t.compareTo(to) <= 0);
		} finally {
			http.stop(0);
		}
	}
}
