package com.cyvaza.wireless.webcontainner;

import static org.junit.Assert.*;

import com.cyvaza.wireless.common.db.service.backstage.editor.ShortUrlService;
import com.cyvaza.wireless.util.cl.ClassFunction;
import com.cyvaza.wireless.webcontainner.inittest.InitProbe;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class WebContainerTest {

	private static ServletContextEvent event(String... params) {
		MockServletContext ctx = new MockServletContext();
		for (int i = 0; i < params.length; i += 2) {
			ctx.addInitParameter(params[i], params[i + 1]);
		}
		return new ServletContextEvent(ctx);
	}

	@Test
	public void log4jStartsFirstAndShutsDown() {
		ServletContextEvent e = event("log4jConfigLocation", "classpath:log4j.properties", "log4jRefreshInterval", "60000",
				"log4jExposeWebAppRoot", "false");
		Log4jConfigListener l = new Log4jConfigListener();
		l.contextInitialized(e);
		assertNotNull(Logger.getRootLogger().getAppender("product"));
		assertNotNull(Logger.getLogger("error").getAppender("error"));
		l.contextDestroyed(e);
		assertFalse(Logger.getRootLogger().getAllAppenders().hasMoreElements());
		assertFalse(Logger.getLogger("error").getAllAppenders().hasMoreElements());
	}

	@Test
	public void springRootContext() {
		ServletContextEvent e = event("contextConfigLocation", "classpath:applicationContext.xml");
		ContextLoaderListener l = new ContextLoaderListener();
		l.contextInitialized(e);
		assertNotNull(ServiceAwareContextFactory.getBean(ShortUrlService.class));
		assertEquals("", ContextLoaderListener.getContentPath());
		ConfigurableApplicationContext ac = (ConfigurableApplicationContext) ServiceAwareContextFactory.getApplicationContext();
		l.contextDestroyed(e);
		assertFalse(ac.isActive());
	}

	@Test
	public void initAndDestroyMethods() {
		ServletContextEvent e = event("contextInitializedRun", "com.cyvaza.wireless.webcontainner.inittest",
				"contextDestroyedRun", "nothing.here|com.cyvaza.wireless.webcontainner.inittest");
		SystemInitListener l = new SystemInitListener();
		l.contextInitialized(e);
		assertEquals(1, InitProbe.ups);
		assertEquals(0, InitProbe.gated);
		assertEquals(0, InitProbe.downs);
		l.contextDestroyed(e);
		assertEquals(1, InitProbe.downs);
		assertSame(e.getServletContext(), SystemInitListener.servletContext());
		// sub-packages are scanned; an unknown package gives an empty set
		assertTrue(ClassFunction.getClasses("com.cyvaza.wireless.webcontainner").contains(InitProbe.class));
		assertTrue(ClassFunction.getClasses("no.such.pkg").isEmpty());
	}

	@Test
	public void startStopNotice() throws Exception {
		final List<String> got = new ArrayList<String>();
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
		peer.createContext("/notify", x -> {
			synchronized (got) {
				got.add(x.getRequestMethod() + " " + x.getRequestURI());
			}
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		peer.start();
		try {
			WebServerStartNotifyListener l = new WebServerStartNotifyListener();
			l.contextInitialized(event());
			l.contextDestroyed(event());
		} finally {
			peer.stop(0);
		}
		assertEquals(2, got.size());
		assertTrue(got.get(0), got.get(0).matches("GET /notify\\?server=.+&act=tomcat_start"));
		assertTrue(got.get(1), got.get(1).endsWith("&act=tomcat_stop"));
	}

	@Test
	public void methodRunServlet() throws Exception {
		MethodRunServlet s = new MethodRunServlet();
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/methodrun");
		req.addParameter("c", "java.lang.Integer");
		req.addParameter("m", "toHexString");
		req.addParameter("p", "[255]");
		MockHttpServletResponse res = new MockHttpServletResponse();
		s.doGet(req, res);
		assertEquals("\"ff\"", res.getContentAsString());
		assertEquals("application/json;charset=utf-8", res.getContentType());

		req.setParameter("c", "no.such.Clazz");
		res = new MockHttpServletResponse();
		s.doPost(req, res);
		assertEquals("null", res.getContentAsString());

		// only the methods listed in methodrun.allow run
		req.setParameter("c", "java.lang.Integer");
		req.setParameter("m", "parseInt");
		req.setParameter("p", "[\"7\"]");
		res = new MockHttpServletResponse();
		s.doGet(req, res);
		assertEquals("null", res.getContentAsString());
	}

	/** web.xml registers every listener, filter and servlet of the tree, its addresses are local. */
	@Test
	public void webXmlRegistersEverything() throws Exception {
		String xml = FileUtils.readFileToString(new File("src/main/webapp/WEB-INF/web.xml"), "UTF-8");
		Set<String> registered = new TreeSet<String>();
		Matcher m = Pattern.compile("<(?:listener|filter|servlet)-class>([^<]+)<").matcher(xml);
		while (m.find()) {
			registered.add(m.group(1));
		}
		Set<String> inTree = new TreeSet<String>();
		for (Class<?> c : ClassFunction.getClasses("com.cyvaza.wireless")) {
			if (c.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith("/classes/")
					&& (ServletContextListener.class.isAssignableFrom(c) || Filter.class.isAssignableFrom(c)
							|| HttpServlet.class.isAssignableFrom(c))) {
				inTree.add(c.getName());
			}
		}
		assertEquals(16, inTree.size());
		assertEquals(inTree, registered);
		assertTrue(xml.indexOf("Log4jConfigListener") < xml.indexOf("webcontainner.ContextLoaderListener"));
		assertTrue(xml.indexOf("RepeaterServerListener") < xml.indexOf("WebServerStartNotifyListener"));
		m = Pattern.compile("[a-z]+://[^<\"]*").matcher(xml.replaceAll("xmlns[^\"]*\"[^\"]*\"|schemaLocation=\"[^\"]*\"", ""));
		while (m.find()) {
			assertTrue(m.group(), m.group().startsWith("vm://localhost") || m.group().startsWith("http://127.0.0.1"));
		}
	}
}
