package com.cyvaza.wireless.util.cache.stream;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheByteStreamTest {

	@Test
	public void fifoOfBytes() {
		ByteCacheOutputStream b = new ByteCacheOutputStream();
		b.write(new byte[] { 0, 0 });
		b.write(new byte[] { 9, 0, 5, 1, 2 }, 1, 3);
		assertEquals(5, b.size());
		assertArrayEquals(new byte[] { 0, 0, 5 }, b.readBytes(1, 3));
		assertEquals(5, b.readInt(0));
		assertEquals(5, b.size());
		assertEquals(5, b.getInt());
		assertEquals(1, b.size());
		b.write(new byte[] { 0, 0, 0, 0, 0, 0, 1, 2 });
		b.remove(1);
		assertEquals(258, b.getShort() + b.getShort() + b.getShort() + b.getShort());
		b.write(new byte[] { 0, 0, 0, 0, 0, 0, 1, 0 });
		assertEquals(256L, b.getLong());
		assertNull(b.getBytes(1));
		b.write(new byte[] { 1 });
		b.reset();
		assertEquals(0, b.size());
		b.close();
		assertNull(b.readBytes(0, 1));
	}

	@Test
	public void readPastTheEnd() {
		ByteCacheOutputStream b = new ByteCacheOutputStream();
		b.write(new byte[] { 1, 2 });
		assertNull(b.readBytes(3, 1));
		assertEquals(0, b.readInt(3));
	}
}
