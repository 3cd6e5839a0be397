package com.cyvaza.wireless.util.ip.location.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QQIpLocTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private int le(long v, int n) {
		int at = out.size();
		for (int i = 0; i < n; i++)
			out.write((int) (v >> (8 * i)));
		return at;
	}

	private int str(String s) throws Exception {
		int at = out.size();
		out.write(s.getBytes("GBK"));
		out.write(0);
		return at;
	}

	private byte[] patch(byte[] b, int at, long v, int n) {
		for (int i = 0; i < n; i++)
			b[at + i] = (byte) (v >> (8 * i));
		return b;
	}

	@Test
	public void findsEveryRecordForm() throws Exception {
		le(0, 4);
		le(0, 4);
		// 共享的字符串区
		int cB = str("CountryB");
		str("AreaB");
		int cC = str("CountryC");
		int cD = str("CountryD");
		int aD = str("AreaD");
		int redirD = out.size();
		out.write(0x02);
		le(cD, 3);
		out.write(0x02);
		le(aD, 3);
		// 记录：内联 / 0x01 / 0x02 / 0x01->0x02
		int r1 = le(0x010000FFL, 4);
		str("北京");
		str("AreaA");
		int r2 = le(0x020000FFL, 4);
		out.write(0x01);
		le(cB, 3);
		int r3 = le(0x030000FFL, 4);
		out.write(0x02);
		le(cC, 3);
		str("AreaC");
		int r4 = le(0x040000FFL, 4);
		out.write(0x01);
		le(redirD, 3);
		// 索引
		int first = out.size();
		long[][] idx = { { 0x01000000L, r1 }, { 0x02000000L, r2 }, { 0x03000000L, r3 }, { 0x04000000L, r4 } };
		for (long[] e : idx) {
			le(e[0], 4);
			le(e[1], 3);
		}
		byte[] dat = patch(patch(out.toByteArray(), 0, first, 4), 4, first + 21, 4);
		File f = tmp.newFile("QQWry.dat");
		Files.write(f.toPath(), dat);

		QQIpLoc loc = QQIpLoc.createInstance(f.getAbsolutePath());
		assertEquals("北京 AreaA", loc.find("1.0.0.9").toString());
		assertEquals("CountryB AreaB", loc.find("2.0.0.255").toString());
		assertEquals("CountryC AreaC", loc.find("3.0.0.0").toString());
		assertEquals("CountryD AreaD", loc.find("4.0.0.1").toString());
		assertNull(loc.find("4.0.1.0"));
		assertNull(loc.find("0.9.9.9"));
		assertNull(loc.find("abc"));
	}
}
