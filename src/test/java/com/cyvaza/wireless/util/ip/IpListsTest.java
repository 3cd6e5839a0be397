package com.cyvaza.wireless.util.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IpListsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String file(String name, String text, String cs) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(cs));
		return f.getAbsolutePath();
	}

	@Test
	public void namedWhiteList() throws Exception {
		String f = file("net-iplist.txt", "# 注释\n1.2.3.0,1.2.3.255,office\nbad,line\n5.6.7.8,5.6.7.9\n", "gb2312");
		IpSegmentList.createIpSegmentList("net_white", f);
		assertTrue(IpSegmentList.isIn("net_white", "1.2.3.4"));
		assertEquals("office", IpSegmentList.getArea("net_white", "1.2.3.4"));
		assertTrue(IpSegmentList.isIn("net_white", "5.6.7.9"));
		assertFalse(IpSegmentList.isIn("net_white", "1.2.4.0"));
		assertNull(IpSegmentList.getArea("net_white", "x"));
		assertFalse(IpSegmentList.isIn("net_none", "1.2.3.4"));
	}

	@Test
	public void sessionTimeoutByIp() throws Exception {
		LimitedIpSegmentList l = new LimitedIpSegmentList(file("net-limited.txt", "default 30\n1.2.3.4 60\n9.0.0.0 9.0.0.255 90\n", "GBK"));
		assertEquals(60, l.getSessionTimeoutByIp("1.2.3.4"));
		assertEquals(90, l.getSessionTimeoutByIp("9.0.0.7"));
		assertEquals(30, l.getSessionTimeoutByIp("1.2.3.5"));
		assertEquals(-1, l.getSessionTimeoutByIp("1.2.3"));
	}

	@Test
	public void temporaryBan() {
		BadIpList b = BadIpList.getInstance();
		assertFalse(b.addIp("7.7.7.7", 0));
		assertTrue(b.addIp("7.7.7.7", 5));
		assertTrue(b.isIn("7.7.7.7"));
		assertTrue(b.reportStateString().contains("7.7.7.7 left "));
		b.removeIp("7.7.7.7");
		assertFalse(b.isIn("7.7.7.7"));
	}
}
