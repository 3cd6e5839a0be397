package com.cyvaza.wireless.util.reader;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JspReaderTest {
	private static byte[] run(byte[] in, String... args) throws Exception {
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(in));
			System.setOut(new PrintStream(out, true));
			JspReader.main(args);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		return out.toByteArray();
	}

	@Test
	public void charsetConverterAndUrlEncoder() throws Exception {
		assertEquals("中文\n", new String(run("中文\n".getBytes("GBK"), "-f", "gbk", "-t", "utf-8"), "UTF-8"));
		assertEquals("a+b%26c", new String(run(new byte[0], "-s", "a b&c", "-e", "utf-8"), "UTF-8"));
		assertEquals("%D6%D0%CE%C4%0A", new String(run("中文\n".getBytes("UTF-8"), "-f", "iso-8859-1", "-t", "utf-8", "-e", "gbk"), "UTF-8"));
		assertArrayEquals("中文".getBytes("GBK"), run(new byte[0], "-s", "中文", "-f", "gbk"));
		assertEquals("x\ny", new String(run("x\ny".getBytes("UTF-8"), "-f", "utf-8", "-t", "utf-8", "-e"), "UTF-8"));	// an option without a value is ignored
	}
}
