package com.cyvaza.wireless.util.words;

import java.nio.charset.Charset;

/**
 * 把字符串编码成只含数字的串(每个字节3位十进制), 以便放进一个url参数
 */
public class EncodeString {
	public static final String[] Encode_Str = {"iso-8859-1", "utf-8", "gbk", "gb2312", "big5"};

	private static Charset charset(String enc) {
		return Charset.forName(enc == null ? "utf-8" : enc);
	}

	public static String encodeToNumberString(String s, String enc) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(charset(enc))) {
			int v = b & 0xff;
			sb.append((char) ('0' + v / 100)).append((char) ('0' + v / 10 % 10)).append((char) ('0' + v % 10));
		}
		return sb.toString();
	}

	public static String decodeFromNumberString(String s, String enc) {
		if (s == null || s.length() % 3 != 0 || !s.matches("[0-9]*")) return null;
		byte[] b = new byte[s.length() / 3];
		for (int i = 0; i < b.length; i++) {
			int v = Integer.parseInt(s.substring(i * 3, i * 3 + 3));
			if (v > 255) return null;
			b[i] = (byte) v;
		}
		return new String(b, charset(enc));
	}
}
