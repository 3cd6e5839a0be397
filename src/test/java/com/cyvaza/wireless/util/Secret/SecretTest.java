package com.cyvaza.wireless.util.Secret;

import static org.junit.Assert.*;

import org.junit.Test;

public class SecretTest {
	@Test
	public void desRoundTrip() {
		DesEncrypt a = new DesEncrypt();
		a.setKey("k1");
		String enc = a.getEncString("中文abc");
		assertEquals("中文abc", a.getDesString(enc));
		DesEncrypt b = new DesEncrypt();
		b.setKey("k1");
		assertEquals(enc, b.getEncString("中文abc"));
		assertEquals("中文abc", b.getDesString(enc));

		DesEncrypt d = new DesEncrypt();
		d.setKey("DECODE_KEY_PLACEHOLDER");
		String token = d.getEncString("a long token that needs more than seventy six base64 characters, so a line break");
		assertTrue(token.contains("\n"));
		assertEquals("a long token that needs more than seventy six base64 characters, so a line break", DesEncrypt.decode(token));
	}

	@Test
	public void rollingToken() {
		SecretString s = new SecretString();
		String r = s.getResult();
		assertTrue(r, r.matches("[0-9A-F]{32}"));
		if (s.timeOutTime() > 0.01)
			assertEquals(r, new SecretString().getResult());
		assertNotEquals(r, new SecretString().getResultLast(1));
		SecretString k = new SecretString();
		k.setSecret_key("other");
		assertNotEquals(r, k.getResult());
		SecretString o = new SecretString();
		o.setResultType(SecretString.RESULT_TYPE_OCTAL);
		o.setTimeForLast(1000);
		assertTrue(o.getResult().matches("[0-7]+"));
	}
}
