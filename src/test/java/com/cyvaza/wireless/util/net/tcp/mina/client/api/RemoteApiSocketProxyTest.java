package com.cyvaza.wireless.util.net.tcp.mina.client.api;

import static org.junit.Assert.assertEquals;

import com.cyvaza.wireless.stubs.RemoteApiStandIn;
import com.cyvaza.wireless.util.net.tcp.mina.client.api.annotations.RemoteApiMethod;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteApiSocketProxyTest {

	private static final String T = "com.cyvaza.wireless.util.net.tcp.mina.client.api.RemoteApiSocketClientTest";

	public static class Api {
		@RemoteApiMethod(serverName = "local", className = T, methodName = "hello")
		public String remote(String s, int n) { return "not remote"; }

		@RemoteApiMethod(serverName = "local", className = T, methodName = "hello", runType = "local")
		public String local(String s, int n) { return "not local"; }

		// 未设 serverName：取第一个 String 参数作服务器名
		@RemoteApiMethod(className = T, methodName = "hello")
		public String byArg(String server, int n) { return "not remote"; }
	}

	static RemoteApiStandIn server;

	@BeforeClass
	public static void start() throws Exception {
		server = RemoteApiSocketClientTest.standIn();
	}

	@AfterClass
	public static void stop() {
		RemoteApiSocketClientTest.stop();
	}

	@Test
	public void runsAnnotatedMethodsRemotely() {
		Api api = (Api) RemoteApiSocketProxy.newObject(new Api());
		int before = server.getCalls();
		assertEquals("hi x 1", api.remote("x", 1));
		assertEquals(before + 1, server.getCalls());
		assertEquals("hi y 2", api.local("y", 2));
		assertEquals(before + 1, server.getCalls());
		assertEquals("hi local 3", api.byArg("local", 3));
		assertEquals(before + 2, server.getCalls());
	}
}
