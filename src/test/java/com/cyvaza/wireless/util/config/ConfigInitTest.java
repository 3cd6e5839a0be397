package com.cyvaza.wireless.util.config;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.chpush.ChannelToken;
import com.cyvaza.wireless.util.words.WordsFilter;
import com.cyvaza.wireless.util.words.WordsList;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The init.xml bootstrap over HTTP; the only test class that builds the JVM-wide singleton lists. */
public class ConfigInitTest {
	private static HttpServer server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		final File root = new File(ConfigInitTest.class.getResource("/httpconfig/init.xml").toURI()).getParentFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/httpconfig/", ex -> {
			File f = new File(root, ex.getRequestURI().getPath().substring("/httpconfig/".length()));
			byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
			ex.close();
		});
		server.start();
		base = "127.0.0.1:" + server.getAddress().getPort();
		ConfigInit.createConfigInit(base);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void bootstrapsAllSiteLists() {
		assertSame(ConfigInit.getConfigInit(), ConfigInit.createConfigInit(base));
		assertEquals("127.0.0.1", ConfigInit.getServerIp());
		assertTrue(ConfigLineList.isIn("test01", "l2"));
		assertFalse(ConfigLineList.isIn("test01", "l3"));
		assertEquals("N73", UaDefineList.getShareUaDefineList().getUaDefine("nokia", "Mozilla NokiaN73-1").getKey());
		assertEquals("<a href=\"/m\">Main</a><br />\n",
				TerminalDefineList.getTerminalDefineListFromShare().getTerminalLink("term", "other"));
		ConfigInit.getConfigInit().check();
	}

	@Test
	public void viaMap() {
		assertEquals(Collections.singletonMap("127.0.0.9", "proxy-a"), ViaConfig.viaMap());
		assertSame(ViaConfig.getInstance(), ViaConfig.createViaConfig("/elsewhere.txt"));
	}

	@Test
	public void mobileToCarrier() {
		ISPConfig isp = ISPConfig.getInstance();
		assertEquals("cmcc", isp.getMobileISP("13912345678"));
		assertTrue(isp.isCmccMobileNumber("13912345678"));
		assertTrue(isp.isCtMobileNumber("13312345678"));
		assertFalse(isp.isUniMobileNumber("13312345678"));
		assertNull(isp.getMobileISP("13012345678"));
		assertNull(isp.getMobileISP("123"));
	}

	@Test
	public void channelToSignal() {
		assertEquals("77", TerminalSignalList.tranToSignal("CHANA"));
		assertNull(TerminalSignalList.getInstance().getSignal("chanb"));
		assertNull(TerminalSignalList.getInstance().getSignal(null));
	}

	@Test
	public void badWords() {
		WordsList w = WordsFilter.init(null);
		assertSame(w, WordsFilter.init("/elsewhere.txt"));
		assertArrayEquals(new String[] { "bad1", "bad2" }, w.getWords());
		assertEquals("words", w.getName());
	}

	@Test
	public void pushChannelSettings() {
		ChannelToken t = ChannelToken.getInstance();
		assertEquals("u", t.getTokenInf("alpha").getUserName());
		assertTrue(t.getTokenInf("c1").isTest());
		assertNull(t.getTokenInf("nopass"));
		assertEquals("http://127.0.0.1/push", t.getServerUrl());
		assertEquals("http://127.0.0.1/check", t.getValidateInsertUrl());
		assertNull(t.getServerUrlTest());
		assertEquals("cp", t.getCpId("s1"));
		assertEquals(200, t.getServiceInf("g1").getPrice());
		assertEquals("g1", t.getServiceInfWithPrice(ChannelToken.SERVICE_TYPE_GAME, 200, null).get(0).getName());
		assertNull(t.getServiceInfWithPrice(ChannelToken.SERVICE_TYPE_GAME, 200, new HashSet<String>(Arrays.asList("s2"))));
		assertNull(t.getServiceInfWithPrice(ChannelToken.SERVICE_TYPE_PACKAGE, 200, null));
	}
}
