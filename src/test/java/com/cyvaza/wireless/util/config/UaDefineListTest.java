package com.cyvaza.wireless.util.config;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.config.data.UaInf;

import java.io.File;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class UaDefineListTest {
	static String root() throws Exception {
		return new File(UaDefineListTest.class.getResource("/httpconfig/udList/ua_def.txt").toURI()).getParent() + "/";
	}

	@Test
	public void handsetFromUserAgent() throws Exception {
		UaDefineList l = new UaDefineList(root(), "ua_def.txt");
		UaInf n73 = l.getUaDefine("nokia", "Mozilla NokiaN73-1");
		assertEquals("N73", n73.getKey());
		assertEquals("Nokia N73", n73.getName());
		assertEquals("s60", n73.getSeries());
		assertEquals("nokia", n73.getValue("brand"));
		assertFalse(l.haveUa("nokia", "Mozilla NokiaN73-1", "s40"));
		assertTrue(l.haveUa("nokia", "Mozilla NokiaN73-1", "s60"));
		assertEquals("6300", l.getUaDefine("nokia", "NOKIA-6300i/2.0", "s40").getName());	// no cnname: the key
		assertTrue(l.haveUa("nokia", "x nokia6300"));
		assertNull(l.getUaDefineList("nokia", "Nokia 6600"));
		assertEquals(1, l.getUaDefineList("nokia", "NokiaN73").length);
		assertFalse(l.haveUa("sony", "Mozilla NokiaN73-1"));
		assertArrayEquals(new String[] { "nokia" }, l.getUaNames());
		UaInfList inf = l.getUaInfList("nokia");
		assertArrayEquals(new String[] { "N73", "6300" }, inf.getUaKeyList());
		assertSame(n73, inf.getUaInf("N73"));
		assertNull(inf.getUaInf("n73"));

		MockServletContext ctx = new MockServletContext();
		UaDefineList c = UaDefineList.createUaDefineListToServletContext(ctx, root(), "ua_def.txt");
		assertSame(c, UaDefineList.createUaDefineListToServletContext(ctx, "/x/", "y"));
		assertSame(c, UaDefineList.getUaDefineListFromServletContext(ctx));
	}
}
