package com.cyvaza.wireless.webcontainner.filter;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.thread.ThreadCloser;
import com.cyvaza.wireless.webcontainner.ContextLoaderListener;
import com.cyvaza.wireless.webcontainner.filter.data.ThreadCloseReceiver;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

public class WebFilterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void spring() {
		MockServletContext ctx = new MockServletContext();
		ctx.addInitParameter("contextConfigLocation", "classpath:applicationContext.xml");
		new ContextLoaderListener().contextInitialized(new ServletContextEvent(ctx));
	}

	static StringWriter capture(String logger) {
		StringWriter w = new StringWriter();
		Logger.getLogger(logger).addAppender(new WriterAppender(new PatternLayout("%m%n"), w));
		return w;
	}

	private static MockHttpServletResponse run(Filter f, MockHttpServletRequest req, FilterChain chain) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		f.doFilter(req, res, chain);
		return res;
	}

	/** a filter with its rule file (webapp-relative name, resolved by getRealPath) */
	private <T extends Filter> T withRules(T f, String rules) throws Exception {
		File dir = tmp.newFolder();
		FileUtils.writeStringToFile(new File(dir, "rules.txt"), rules + "\n", "GB2312");
		MockFilterConfig cfg = new MockFilterConfig(new MockServletContext("file:" + dir.getAbsolutePath()));
		cfg.addInitParameter("configfile", "/rules.txt");
		f.init(cfg);
		return f;
	}

	@Test
	public void contentFilterBuffersAndSqueezes() throws Exception {
		ContentFilter f = new ContentFilter();
		MockFilterConfig cfg = new MockFilterConfig();
		cfg.addInitParameter("debugResponseFilePath", tmp.getRoot().getAbsolutePath());
		f.init(cfg);
		MockHttpServletResponse res = run(f, new MockHttpServletRequest("GET", "/a.jsp"), (q, s) -> {
			assertEquals("/static", q.getAttribute("ctxs"));
			s.setContentType("text/html;charset=UTF-8");
			s.getWriter().print("<p>  a  </p>\n\n\n<b>");
		});
		assertEquals("<p> a </p>\n<b>", res.getContentAsString());
		assertEquals(res.getContentAsByteArray().length, res.getContentLength());
		assertEquals("no-cache", res.getHeader("Cache-Control"));
		assertEquals("no-cache", res.getHeader("Pragma"));
		String dump = FileUtils.readFileToString(new File(tmp.getRoot(), Tools.getTimeString("yyyyMMdd") + "/default.res"), "UTF-8");
		assertTrue(dump, dump.contains("status: 200"));

		// API mode: no no-cache headers, the session the chain opened is dropped
		final List<MockHttpSession> opened = new ArrayList<MockHttpSession>();
		res = run(f, new MockHttpServletRequest("GET", "/api"), (q, s) -> {
			opened.add((MockHttpSession) ((HttpServletRequest) q).getSession(true));
			q.setAttribute("Request_Is_Api", true);
			s.getWriter().print("{}");
		});
		assertNull(res.getHeader("Cache-Control"));
		assertTrue(opened.get(0).isInvalid());

		// errors: 404 and exceptions go to 500.jsp with a userrequesterror line, other 4xx to /index.jsp
		StringWriter log = capture("userrequesterror");
		res = run(f, new MockHttpServletRequest("GET", "/nope.jsp"), (q, s) -> ((HttpServletResponse) s).sendError(404));
		assertEquals("/WEB-INF/jsp/500.jsp", res.getForwardedUrl());
		assertTrue(log.toString().contains("/nope.jsp"));
		MockHttpServletRequest thrown = new MockHttpServletRequest("GET", "/t.jsp");
		res = run(f, thrown, (q, s) -> {
			throw new IllegalStateException("boom");
		});
		assertEquals(500, thrown.getAttribute("ErrorStatus"));
		assertEquals("/WEB-INF/jsp/500.jsp", res.getForwardedUrl());
		res = run(f, new MockHttpServletRequest("DELETE", "/methodrun"), (q, s) -> ((HttpServletResponse) s).sendError(405));
		assertEquals("/index.jsp", res.getRedirectedUrl());
		// /static/ passes untouched
		MockHttpServletRequest st = new MockHttpServletRequest("GET", "/static/x.css");
		res = run(f, st, (q, s) -> s.getWriter().print("a  \n\n b"));
		assertEquals("a  \n\n b", res.getContentAsString());
		assertNull(st.getAttribute("ctx"));
	}

	static final List<String> closed = new ArrayList<String>();

	public static void closeProbe(Thread t) {
		closed.add("closed");
	}

	@Test
	public void watchdogInterruptsLongRequests() throws Exception {
		RequestThreadWatchFilter watch = new RequestThreadWatchFilter();
		watch.init(new MockFilterConfig());
		assertTrue(RequestThreadWatchFilter.haveCache());
		StringWriter log = capture("requestthreaderror");
		final List<String> events = new ArrayList<String>();
		final ThreadCloseReceiver mine = (t, r, start) -> events.add("receiver");
		ContentFilter content = new ContentFilter();
		content.init(new MockFilterConfig());
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/slow.jsp");
		try {
			// an earlier request on this thread has bound its ThreadCloser already
			run(watch, new MockHttpServletRequest("GET", "/first.jsp"), (q, s) -> ThreadCloser.add(WebFilterTest.class.getName(), "closeProbe"));
			run(watch, req, new MockFilterChain(new javax.servlet.http.HttpServlet() {
				protected void doGet(HttpServletRequest q, HttpServletResponse s) {
					RequestThreadWatchFilter.setThreadMaxLiveTime(q, 1000);
					RequestThreadWatchFilter.addThreadCloseReceiver(q, mine);
					assertTrue(RequestThreadWatchFilter.getThreadCloseReceiver(q).contains(content));
					RequestThreadWatchFilter.setToCurrentThread("k", "v");
					ThreadCloser.add(WebFilterTest.class.getName(), "closeProbe");
					long t = System.currentTimeMillis();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						events.add("interrupted " + (System.currentTimeMillis() - t < 5000));
						Tools.sleep(500);
						events.add("kept " + RequestThreadWatchFilter.getFromCurrentThread("k"));
					}
				}
			}, content));
			// the next request on the same thread gets its own per-thread cache
			run(watch, new MockHttpServletRequest("GET", "/next.jsp"), (q, s) -> {
				RequestThreadWatchFilter.setToCurrentThread("k", "w");
				events.add("seen " + RequestThreadWatchFilter.getFromThread(Thread.currentThread(), "k"));
			});
		} finally {
			watch.destroy();
		}
		assertEquals("[receiver, interrupted true, kept v, seen w]", events.toString());
		assertEquals("[closed]", closed.toString());
		assertTrue(log.toString(), log.toString().startsWith("ThreadRunTimeout|"));
	}

	@Test
	public void removeSessionFilter() throws Exception {
		final List<MockHttpSession> opened = new ArrayList<MockHttpSession>();
		run(new RemoveSessionFilter(), new MockHttpServletRequest("GET", "/index.jsp"),
				(q, s) -> opened.add((MockHttpSession) ((HttpServletRequest) q).getSession(true)));
		assertTrue(opened.get(0).isInvalid());
	}

	@Test
	public void jumpOutRules() throws Exception {
		StringWriter log = capture("jumplog");
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/a/c.jsp");
		req.setQueryString("x=1");
		req.setRequestedSessionId("S");
		MockHttpServletResponse res = run(withRules(new JumpOutFilter(), "# redirect\n* * /a http://127.0.0.1:8080/b"), req, new MockFilterChain());
		assertEquals("http://127.0.0.1:8080/b/c.jsp;jsessionid=S?x=1", res.getRedirectedUrl());
		assertTrue(log.toString().contains("/a/c.jsp"));

		req = new MockHttpServletRequest("GET", "/a/c.jsp");
		res = run(withRules(new JumpOutFilter(), "* nohost /a http://x/\n* * /a !/t.jsp"), req, new MockFilterChain());
		assertEquals("/t.jsp", res.getForwardedUrl());
		assertEquals("/a/c.jsp", JumpOutFilter.requestUri(req));

		MockFilterChain chain = new MockFilterChain();
		run(withRules(new JumpOutFilter(), "* * /a !"), new MockHttpServletRequest("GET", "/a/c.jsp"), chain);
		assertNotNull(chain.getRequest());
		// no rule: the index page
		res = run(withRules(new JumpOutFilter(), "* * /b !"), new MockHttpServletRequest("GET", "/a/c.jsp"), new MockFilterChain());
		assertEquals("index.jsp", res.getForwardedUrl());
	}

	@Test
	public void proxyFilter() throws Exception {
		HttpServer back = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		back.createContext("/", x -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = x.getRequestBody();
			for (int b; (b = in.read()) >= 0;) body.write(b);
			x.getResponseHeaders().add("X-Back", x.getRequestMethod() + " " + x.getRequestURI());
			x.sendResponseHeaders(201, body.size());
			x.getResponseBody().write(body.toByteArray());
			x.close();
		});
		back.createContext("/gone", x -> {
			x.sendResponseHeaders(404, 4);
			x.getResponseBody().write("gone".getBytes());
			x.close();
		});
		back.start();
		try {
			StringWriter log = capture("proxylog");
			ProxyFilter f = withRules(new ProxyFilter(), "* * /proxy/ http://127.0.0.1:" + back.getAddress().getPort() + "/");
			MockHttpServletRequest req = new MockHttpServletRequest("POST", "/proxy/echo");
			req.setQueryString("q=1");
			req.setContent("hello".getBytes());
			MockHttpServletResponse res = run(f, req, new MockFilterChain());
			assertEquals(201, res.getStatus());
			assertEquals("POST /echo?q=1", res.getHeader("X-Back"));
			assertEquals("hello", res.getContentAsString());
			assertTrue(log.toString().contains("/proxy/echo"));

			// an error status comes back with its body
			res = run(f, new MockHttpServletRequest("GET", "/proxy/gone"), new MockFilterChain());
			assertEquals(404, res.getStatus());
			assertEquals("gone", res.getContentAsString());

			MockFilterChain chain = new MockFilterChain();
			run(f, new MockHttpServletRequest("GET", "/other"), chain);
			assertNotNull(chain.getRequest());
		} finally {
			back.stop(0);
		}
	}

	@Test
	public void shortUrlWithUserKeyCookie() throws Exception {
		StringWriter shortLog = capture("shorturl");
		StringWriter userLog = capture("userlog");
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/s/1c");
		req.setServerName("127.0.0.1");
		req.setQueryString("clk=a");
		MockHttpServletResponse res = run(new ShortUrlFilter(), req, new MockFilterChain());
		assertEquals("http://127.0.0.1:8080/index.jsp?from=sms&clk=a", res.getRedirectedUrl());
		Cookie uk = res.getCookie("w_uk");
		assertTrue(uk.getValue().startsWith(Tools.getTimeString("yyyyMMdd")));
		assertEquals("/", uk.getPath());
		assertNull(uk.getDomain());
		assertTrue(userLog.toString(), userLog.toString().startsWith("shorturl|127.0.0.1|sms|null|a|null|http://127.0.0.1:8080/index.jsp?from=sms&clk=a|null"));

		req = new MockHttpServletRequest("GET", "/s/1c");
		req.setCookies(new Cookie("w_uk", "abc"));
		res = run(new ShortUrlFilter(), req, new MockFilterChain());
		assertNull(res.getCookie("w_uk"));
		assertTrue(shortLog.toString().contains("|abc|"));

		res = run(new ShortUrlFilter(), new MockHttpServletRequest("GET", "/s/zz"), new MockFilterChain());
		assertNull(res.getRedirectedUrl());
		assertEquals(200, res.getStatus());
		assertEquals("", res.getContentAsString());
	}
}
