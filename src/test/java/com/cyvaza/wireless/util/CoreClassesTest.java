package com.cyvaza.wireless.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.Secret.Md5String;
import com.cyvaza.wireless.util.conn.RequestParameter;
import com.cyvaza.wireless.util.status.Status;
import com.cyvaza.wireless.util.words.EncodeString;
import com.cyvaza.wireless.util.zip.CompressFunction;

import org.junit.Test;

public class CoreClassesTest {

	@Test
	public void statusKeepsStopRequest() {
		Status s = new Status();
		assertTrue(s.isWaitting());
		s.commandStop();
		s.setRunning();
		assertTrue(s.isRunning() && s.isCommandStop());
		s.setStopped();
		assertTrue(s.isStopped() && !s.isRunning());
	}

	@Test
	public void md5Hex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5String.md5("abc"));
		assertNull(Md5String.md5(null));
	}

	@Test
	public void queryInOneParameter() {
		RequestParameter p = new RequestParameter("a=1&b=" + Tools.encodePar("中文"));
		String v = p.toQueryStringPValue();
		assertTrue(v, v.matches("[0-9]+"));
		assertEquals("a=1&b=%E4%B8%AD%E6%96%87", EncodeString.decodeFromNumberString(v, null));
		assertEquals("中文", new RequestParameter("p=" + v).getParameter("b"));
		assertNull(EncodeString.decodeFromNumberString("12", null));
		assertNull(EncodeString.decodeFromNumberString("abc", null));
		assertNull(EncodeString.decodeFromNumberString("256", null));
	}

	@Test
	public void compressRoundTrips() {
		byte[] b = "hello hello hello 中文".getBytes();
		assertArrayEquals(b, CompressFunction.unGZip(CompressFunction.gZip(b)));
		assertArrayEquals(b, CompressFunction.unDeflate(CompressFunction.deflate(b)));
		assertFalse(new String(CompressFunction.deflate(b)).contains("hello"));
		assertNull(CompressFunction.unGZip("plain".getBytes()));
		assertNull(CompressFunction.gZip(new byte[0]));
	}

	@Test
	public void shippedSettings() {
		WirelessProperties s = WirelessProperties.S();
		assertSame(s, WirelessProperties.getShareInstance());
		assertEquals(2, s.getInt("memcache.connection.poolsize", 0));
		assertEquals(7, s.getInt("no.such.key", 7));
	}
}
