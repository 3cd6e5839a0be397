package com.cyvaza.wireless.util.array;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArrayFunctionTest {
	@Test
	public void reverseAndCheck() {
		int[] i = { 1, 2, 3 };
		ArrayFunction.reverse(i);
		assertArrayEquals(new int[] { 3, 2, 1 }, i);
		String[] s = { "a", "b", "c", "d" };
		ArrayFunction.reverse(s);
		assertArrayEquals(new String[] { "d", "c", "b", "a" }, s);
		char[] c = {};
		ArrayFunction.reverse(c);
		assertEquals(0, c.length);
		assertFalse(ArrayFunction.arrayIsNotNull(new String[] { "a", null }, 2));
		assertTrue(ArrayFunction.arrayIsNotNull(new String[] { "a", null }, 1));
		assertFalse(ArrayFunction.arrayIsNotNull(new String[] { "a" }, 2));
		assertFalse(ArrayFunction.arrayIsNotNull(null, 0));
	}
}
