package com.cyvaza.wireless.util.signs;

import static org.junit.Assert.*;

import org.junit.Test;

public class TranslateSignsTest {
	@Test
	public void parseAndBuild() {
		TranslateSigns t = new TranslateSigns("x");
		t.tran("gt:1C:b", true);
		assertTrue(t.isFunction('g'));
		assertEquals("t", t.getString(0));
		assertEquals(100, t.getNumber(1));
		assertEquals("b", t.getString(2));
		assertNull(t.getString(3));

		TranslateSigns b = new TranslateSigns(null);
		b.setFunction('g');
		b.addString("t");
		b.addNumber(100);
		b.addNumber("62");
		assertEquals("gt:1C:10", b.toSigns(true));
		assertEquals("t:1C:10", b.toSigns(false));

		TranslateSigns e = new TranslateSigns("ab:1C::");
		assertEquals("1C", e.getString(1));
		assertNull(e.getString(2));
	}
}
