package com.cyvaza.wireless.util.Secret;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class Md5String {
	/**
	 * @return 小写的32位md5(utf-8)
	 */
	public static String md5(String s) {
		return s == null ? null : DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
	}
}
