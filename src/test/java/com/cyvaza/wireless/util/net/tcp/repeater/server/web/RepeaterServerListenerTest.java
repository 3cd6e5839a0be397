package com.cyvaza.wireless.util.net.tcp.repeater.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyvaza.wireless.util.net.tcp.repeater.server.ctrl.ServerListTest;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepeaterServerListenerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsAndStopsForwarders() throws Exception {
		ServerSocket echo = ServerListTest.startEcho();
		int port = ServerListTest.freePort();
		final File root = tmp.newFolder("webapp");
		new File(root, "WEB-INF").mkdir();
		Files.write(new File(root, "WEB-INF/repeater.xml").toPath(), ("<servers><server name=\"local\" port=\"" + port
				+ "\" serverIp=\"127.0.0.1\" serverPort=\"" + echo.getLocalPort() + "\" type=\"default\" needcheck=\"false\" maxwait=\"60000\"/></servers>").getBytes());
		final Map<String, Object> attrs = new HashMap<String, Object>();
		final Map<String, String> params = new HashMap<String, String>();
		params.put("RepeaterServerList", "/WEB-INF/repeater.xml");
		params.put("RepeaterServerListLogname", "repeaterlog");
		ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServletContext.class },
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) {
						String n = m.getName();
						if (n.equals("getInitParameter"))
							return params.get(a[0]);
						if (n.equals("getRealPath"))
							return new File(root, (String) a[0]).getAbsolutePath();
						if (n.equals("getAttribute"))
							return attrs.get(a[0]);
						if (n.equals("setAttribute"))
							attrs.put((String) a[0], a[1]);
						return null;
					}
				});
		RepeaterServerListener l = new RepeaterServerListener();
		l.contextInitialized(new ServletContextEvent(ctx));
		Socket s = ServerListTest.connect(port);
		s.getOutputStream().write("hello".getBytes());
		byte[] b = new byte[5];
		new DataInputStream(s.getInputStream()).readFully(b);
		assertEquals("hello", new String(b));
		s.close();

		l.contextDestroyed(new ServletContextEvent(ctx));
		echo.close();
		try {
			new Socket("127.0.0.1", port).close();
			fail("port still open after contextDestroyed");
		} catch (ConnectException e) {
		}
	}
}
