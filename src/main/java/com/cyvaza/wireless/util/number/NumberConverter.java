/*
 * Static helpers that convert numbers between several text forms: a 16-symbol substitute alphabet
 * for hex digits, base 62, and plain hex strings to long, int or byte arrays. They also turn UUIDs
 * into 16-byte arrays and into a short URL-safe Base64 string. The substitute-alphabet conversion
 * rewrites each symbol as the hex digit at the same index and hands the result to HexStringToLong.
 * The byte-array parsers pass two-digit slices to HexStringToInt. The lookup maps are built once
 * in static initializers from the two parallel char arrays and are only read afterwards.
 */
package com.cyvaza.wireless.util.number;

import com.cyvaza.wireless.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

public class NumberConverter {
	/**
	 * Each symbol stands for the hex digit at the same index in Safe_Number_HChar, so 'n' is 0 and
	 * 'p' is 14.
	 */
	public final static char[] Safe_Number_Char = { 'n', 'f', 'd', 'h', 'e',
			'c', '4', 'w', '3', 'y', 'k', 'm', '7', 't', 'p', '5' };
	private final static char[] Safe_Number_HChar = { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Maps a one-character String to its index; both maps are keyed by String, so lookups must
	 * wrap the char with String.valueOf.
	 */
	public final static Map<String, Integer> Safe_Number_Char_Map = initSafe_Number_Char();
	private final static Map<String, Integer> Safe_Number_HChar_Map = initSafe_Number_HChar();

	private static Map<String, Integer> initSafe_Number_Char() {
		Map<String, Integer> m = new HashMap<String, Integer>();
		for (int i = 0; i < Safe_Number_Char.length; i++) {
			m.put(String.valueOf(Safe_Number_Char[i]), i);
		}
		return m;
	}

	private static Map<String, Integer> initSafe_Number_HChar() {
		Map<String, Integer> m = new HashMap<String, Integer>();
		for (int i = 0; i < Safe_Number_HChar.length; i++) {
			m.put(String.valueOf(Safe_Number_HChar[i]), i);
		}
		return m;
	}

	/**
	 * 16进制转10进制
	 */
	public static long safe16ToDec(String number) {
		// Input is lowercased first, so uppercase symbols are accepted; any symbol not in the
		// alphabet makes the whole result 0. Example: "fd" gives indices 1 and 2, which become
		// "12", which is 18.
		if (Tools.stringIsNotNull(number)) {
			number = number.toLowerCase();
			char c = 0;
			StringBuffer s = new StringBuffer();
			Integer ci = 0;
			for (int i = 0; i < number.length(); i++) {
				c = number.charAt(i);
				ci = Safe_Number_Char_Map.get(String.valueOf(c));
				if (ci == null) {
					return 0;
				}
				s.append(Safe_Number_HChar[ci]);
			}
			return HexStringToLong(s.toString());
		}
		return 0;
	}

	/**
	 * 10进制转16进制
	 */
	public static String decToSafe16(long number) {
		// Runs the reverse of safe16ToDec: 18 becomes hex "12", then 'f' and 'd', giving "fd".
		String numStr = Long.toHexString(number).toLowerCase();
		char c = 0;
		StringBuffer s = new StringBuffer();
		Integer ci = 0;
		for (int i = 0; i < numStr.length(); i++) {
			c = numStr.charAt(i);
			ci = Safe_Number_HChar_Map.get(String.valueOf(c));
			if (ci == null) {
				return null;
			}
			s.append(Safe_Number_Char[ci]);
		}
		return s.toString();
	}

	public static String decToN62(String number) {
		return decToN62(Tools.toLong(number));
	}

	public static String decToN62(long number) {
		String nstr = "";
		// Negation of Long.MIN_VALUE overflows back to itself, so that one input still counts as
		// negative below and yields an empty string. Zero also yields an empty string because the
		// loop never runs.
		if (number < 0) {
			number = 0 - number;
		}
		if (number < 0) {
			return nstr;
		} else {
			// Digits are produced least significant first and prepended. Example: 63 gives
			// remainder 1, then 1, so the result is "11".
			while (number > 0) {
				nstr = tranDecTo62(number % 62) + nstr;
				number /= 62;
			}
		}
		return nstr;
	}

	public static long n62ToDec(String number) {
		long l = 0;
		if (number != null) {
			long bei = 1;
			long n = 0;
			// Characters outside 0-9, a-z and A-Z count as digit 0; long overflow wraps silently.
			for (int i = number.length() - 1; i >= 0; i--) {
				n = tran62ToDec(number.charAt(i));
				l += bei * n;
				bei *= 62;
			}
			return l;
		}
		return l;
	}

	/**
	 * Maps 0-9 to digits, 10-35 to 'a'-'z' and 36-61 to 'A'-'Z'; tran62ToDec is its exact inverse.
	 */
	private static char tranDecTo62(long n) {
		if (n >= 0 && n <= 9) {
			return (char) (n + '0');
		} else if (n >= 10 && n <= 35) {
			return (char) (n - 10 + 'a');
		} else if (n >= 36 && n <= 61) {
			return (char) (n - 36 + 'A');
		}
		return '0';
	}

	private static long tran62ToDec(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'a' && c <= 'z') {
			return c - 'a' + 10;
		} else if (c >= 'A' && c <= 'Z') {
			return c - 'A' + 36;
		}
		return 0;
	}

	/**
	 * HexString转ByteArray
	 */
	public static byte[] HexStringToByteArray(String str) {
		if (Tools.stringIsNotNull(str)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int i = str.length();

			// Pairs are taken from the end, so the output is low-order byte first, and an odd
			// leading digit becomes a byte of its own. Example: "1A2B3" gives B3, A2, 01.
			while (i > 0) {
				out.write(HexStringToInt(str.substring(i - 2 > 0 ? i - 2 : 0,
						i)));
				i -= 2;
			}

			try {
				out.flush();
			} catch (IOException e) {
			}

			try {
				out.close();
			} catch (IOException e) {
			}
			return out.toByteArray();
		}
		return null;
	}

	public static byte[] HexStringToByteArrayHeightFirst(String str) {
		if (Tools.stringIsNotNull(str)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			int i = 0;

			while (i < str.length()) {
				// Pairs are taken from the start, so a trailing odd digit becomes its own byte.
				// Example: "1A2B3" gives 1A, 2B, 03.
				out.write(HexStringToInt(str.substring(i,
						i + 2 <= str.length() ? i + 2 : i + 1)));
				i += 2;
			}

			try {
				out.flush();
			} catch (IOException e) {
			}

			try {
				out.close();
			} catch (IOException e) {
			}
			return out.toByteArray();
		}
		return null;
	}

	/**
	 * HexString转Long
	 */
	public static long HexStringToLong(String str) {
		long nn = 0;
		if (Tools.stringIsNotNull(str)) {
			str = str.toUpperCase();

			// The whole string must be hex, or the result stays 0. For letters, 'A' & 0x0F is 1,
			// and adding 9 gives 10. Past 16 digits the shift count wraps modulo 64.
			if (str.matches("[0-9A-F]+")) {
				long n = 0;
				int i = str.length() - 1;
				int j = 0;

				while (i >= 0) {
					n = str.charAt(i);
					if (n >= '0' && n <= '9') {
						n &= 0x0F;
					} else if (n >= 'A' && n <= 'F') {
						n = (n & 0x0F) + 9;
					} else {
						n = 0;
					}
					nn += n << j;
					i--;
					j += 4;
				}
			}
		}

		return nn;
	}

	public static String byteArrayToHexString(byte[] byteBuf) {
		StringBuffer strbuf = new StringBuffer();

		String temp = "";

		for (int i = 0; i < byteBuf.length; i++) {

			// Masking with 0xFF stops negative bytes from sign-extending; single digits get a
			// leading zero, so -1 gives "FF" and 5 gives "05".
			temp = Integer.toHexString(0xFF & byteBuf[i]).toUpperCase();

			if (temp.length() == 1) {

				strbuf.append("0");

			}

			strbuf.append(temp.toUpperCase());

		}

		return strbuf.toString();
	}

	/**
	 * HexString转Integer（结果截为16位）
	 */
	public static int HexStringToInt(String str) {
		int nn = 0;
		if (Tools.stringIsNotNull(str)) {
			str = str.toUpperCase();

			if (str.matches("[0-9A-F]+")) {
				int n = 0;
				int i = str.length() - 1;
				int j = 0;

				while (i >= 0) {
					n = str.charAt(i);
					if (n >= '0' && n <= '9') {
						n &= 0x0F;
					} else if (n >= 'A' && n <= 'F') {
						n = (n & 0x0F) + 9;
					} else {
						n = 0;
					}
					nn += n << j;
					i--;
					j += 4;
				}
			}
		}

		// The char cast keeps only the low 16 bits, so "12345" gives 0x2345.
		return (char) nn;
	}

	/**
	 * <p>
	 * 生成UUID。
	 * 
	 * @return UUId
	 */
	public static String UUID() {
		return java.util.UUID.randomUUID().toString();
	}

	/**
	 * <p>
	 * 将16进制表示次的UUID转换为byte数组。
	 * 
	 * @param id
	 *            UUId字符串
	 * @return 对应此UUid的byte数组
	 */
	public static byte[] asBytes(String id) {
		java.util.UUID uuid = java.util.UUID.fromString(id);

		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();

		byte[] buffer = new byte[16];

		// The bytes come out big-endian. For i of 8 to 15 the shift count is negative, but Java
		// masks a long shift count to six bits, so -8 acts as 56.
		for (int i = 0; i < 8; i++) {
			buffer[i] = (byte) (msb >>> 8 * (7 - i));
		}
		for (int i = 8; i < 16; i++) {
			buffer[i] = (byte) (lsb >>> 8 * (7 - i));
		}

		return buffer;
	}

	/**
	 * <p>
	 * 生成短的UUID
	 * 
	 * @return 短的UUId
	 */
	public static String UUIDShort() {
		java.util.UUID uuid = java.util.UUID.randomUUID();
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();

		byte[] buffer = new byte[16];
		// bei steps from 56 down to -64; the same six-bit masking makes the second half read lsb
		// big-endian. The 16 bytes encode to 22 unpadded URL-safe Base64 characters.
		for (int i = 0, bei = 56; i < 16; bei -= 8, i++) {
			buffer[i] = (byte) ((i < 8 ? msb : lsb) >>> bei);
		}

		return Base64.encodeBase64URLSafeString(buffer);
	}

	public static void main(String[] args) {
	}
}
