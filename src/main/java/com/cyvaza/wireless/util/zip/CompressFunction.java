package com.cyvaza.wireless.util.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * gzip/deflate 压缩和解压, 失败返回null
 */
public class CompressFunction {

	public static byte[] gZip(byte[] data) {
		return compress(data, true);
	}

	public static byte[] deflate(byte[] data) {
		return compress(data, false);
	}

	public static byte[] unGZip(byte[] data) {
		return uncompress(data, true);
	}

	public static byte[] unDeflate(byte[] data) {
		return uncompress(data, false);
	}

	private static byte[] compress(byte[] data, boolean gzip) {
		if (data == null || data.length == 0) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputStream z = gzip ? new GZIPOutputStream(out) : new DeflaterOutputStream(out);
			z.write(data);
			z.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] uncompress(byte[] data, boolean gzip) {
		if (data == null || data.length == 0) return null;
		InputStream in = new ByteArrayInputStream(data);
		try {
			in = gzip ? new GZIPInputStream(in) : new InflaterInputStream(in);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			try { in.close(); } catch (Exception e2) {}
			return null;
		}
	}
}
