package com.cyvaza.wireless.util.net.tcp.mina.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.stubs.RemoteApiStandIn;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteApiSocketClientTest {

	static RemoteApiStandIn server;
	public static final AtomicInteger pings = new AtomicInteger();

	public static String hello(String s, int n) {
		return "hi " + s + " " + n;
	}

	public static Integer answer() {
		return 42;
	}

	public static void ping() {
		pings.incrementAndGet();
	}

	/** 在配置 socketapi.serverlist.local 指定的端口启动远程API替身（已启动则复用） */
	public static RemoteApiStandIn standIn() throws Exception {
		if (server == null) {
			String addr = WirelessProperties.S().getString("socketapi.serverlist.local");
			server = RemoteApiStandIn.start(Integer.parseInt(addr.substring(addr.indexOf(':') + 1)));
		}
		return server;
	}

	@BeforeClass
	public static void start() throws Exception {
		standIn();
	}

	@AfterClass
	public static void stop() {
		server.stop();
		server = null;
	}

	@Test
	public void callsStaticMethodRemotely() throws Exception {
		String cls = RemoteApiSocketClientTest.class.getName();
		int before = server.getCalls();
		assertEquals("hi x 1", RemoteApiSocketClient.requestAndReceive("local", cls, "hello", new Object[] { "x", 1 }, String.class, 5000));
		assertEquals(before + 1, server.getCalls());
		// 非 String 的回复需要 codec 的 accept
		assertEquals(Integer.valueOf(42), RemoteApiSocketClient.requestAndReceive("local", cls, "answer", null, Integer.class, 5000));
		assertEquals(before + 2, server.getCalls());
		// 只发不收
		assertTrue(RemoteApiSocketClient.request("local", cls, "ping", null));
		for (int i = 0; i < 100 && pings.get() == 0; i++)
			Thread.sleep(50);
		assertEquals(1, pings.get());
	}
}
