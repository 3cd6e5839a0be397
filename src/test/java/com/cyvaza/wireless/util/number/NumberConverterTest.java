package com.cyvaza.wireless.util.number;

import static org.junit.Assert.*;

import org.junit.Test;

public class NumberConverterTest {
	@Test
	public void conversions() {
		assertEquals("ZZ", NumberConverter.decToN62(3843));
		assertEquals(62, NumberConverter.n62ToDec("10"));
		assertEquals(3843, NumberConverter.n62ToDec(NumberConverter.decToN62("3843")));
		assertEquals("55", NumberConverter.decToSafe16(255));
		assertEquals(255, NumberConverter.safe16ToDec("55"));
		assertArrayEquals(new byte[] { 2, 1 }, NumberConverter.HexStringToByteArray("0102"));
		assertArrayEquals(new byte[] { 1, 2 }, NumberConverter.HexStringToByteArrayHeightFirst("0102"));
		assertEquals("01AB", NumberConverter.byteArrayToHexString(new byte[] { 1, (byte) 0xAB }));
		assertEquals(0x1A2BL, NumberConverter.HexStringToLong("1A2B"));
		assertEquals(0x1A2B, NumberConverter.HexStringToInt("1A2B"));
	}

	@Test
	public void uuids() {
		String u = NumberConverter.UUID();
		assertEquals(16, NumberConverter.asBytes(u).length);
		String s = NumberConverter.UUIDShort();
		assertTrue(s, s.matches("[A-Za-z0-9_-]{22}"));
		assertNotEquals(s, NumberConverter.UUIDShort());
	}
}
