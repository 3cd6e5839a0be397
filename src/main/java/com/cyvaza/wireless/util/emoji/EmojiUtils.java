package com.cyvaza.wireless.util.emoji;

/**
 * 表情编码工具
 */
public class EmojiUtils {
	/**
	 * 把文本中的\\uXXXX转义换成对应字符，其余文字不变
	 * 
	 * @param s 含转义的文本
	 * @return java字符串，s为null时返回null
	 */
	public static String unicode2Utf8(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u' && isHex(s.substring(i + 2, i + 6))) {
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String h) {
		return h.matches("[0-9a-fA-F]{4}");
	}
}
