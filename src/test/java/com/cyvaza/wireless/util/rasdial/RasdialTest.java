package com.cyvaza.wireless.util.rasdial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 通过 stubs/bin/rasdial 替身（surefire 把 stubs/bin 放在 PATH 最前）拨号与断开 */
public class RasdialTest {

	@Test
	public void connectAndDisconnect() {
		String name = "net-vpn-" + System.nanoTime();
		StringBuffer err = new StringBuffer();
		assertFalse(Rasdial.connect(name, "u", "bad", err));
		assertTrue(err.toString(), err.indexOf("691") >= 0);
		assertTrue(Rasdial.connect(name, "u", "p", null));
		assertTrue(Rasdial.disconnect(name, null));
		err.setLength(0);
		assertFalse(Rasdial.disconnect(name, err));
		assertTrue(err.toString(), err.indexOf("没有连接") >= 0);
	}

	@Test
	public void passwordWithSymbolsIsOneArgument() {
		String name = "net-vpn-" + System.nanoTime();
		assertTrue(Rasdial.connect(name, "u", "p|q\"r", null));
		assertTrue(Rasdial.disconnect(name, null));
	}
}
