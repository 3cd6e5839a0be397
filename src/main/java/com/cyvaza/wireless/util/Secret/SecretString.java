/*
 * Builds an MD5 token from a secret key and the current time window, so that a value made now can
 * be checked again later within the same window. Extra strings can be fed in with addSecret before
 * getResult or getResultLast; these then append the key and a window number and produce the digest
 * as hex or octal text. The MessageDigest is held across calls, and digest() clears it after each
 * result.
 */
package com.cyvaza.wireless.util.Secret;

import java.security.MessageDigest;

public class SecretString {

	private MessageDigest m_md = null;

	/**
	 * Length of one time window in milliseconds; the default 600000 is ten minutes.
	 */
	private long time_for_last; // 过时时间

	private String secret_key;

	public static final int RESULT_TYPE_HEX = 0;

	public static final int RESULT_TYPE_OCTAL = 1;

	private int m_resulttype = RESULT_TYPE_HEX;

	public SecretString() {

		try {
			// 指定算法名称
			m_md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			System.err.println("MD5初始化失败");
			e.printStackTrace(System.err);
		}
		this.secret_key = this.getClass().getName();
		this.time_for_last = 600000;
	}

	/**
	 * 重置
	 */
	public void reset() {
		m_md.reset();
	}

	/**
	 * 设置过时时间，单位毫秒
	 * 
	 * @param time
	 */
	public void setTimeForLast(long time) {
		if (time > 0) {
			time_for_last = time;
		}
	}

	/**
	 * 设置密码
	 * 
	 * @param key
	 */
	public void setSecret_key(String key) {
		if (key != null && !key.equals("")) {
			secret_key = key;
		}
	}

	/**
	 * 设置返回结果类型
	 * 
	 * @param type
	 *            RESULT_TYPE_*
	 */
	public void setResultType(int type) {
		m_resulttype = type;
	}

	/*
	 * 取得加密后的字符串
	 */
	public String md5str() {
		byte key[] = m_md.digest();

		StringBuffer strbuf = new StringBuffer();
		String temp = "";
		for (int i = 0; i < key.length; i++) {
			if (m_resulttype == RESULT_TYPE_HEX) {
				// Masking with 0x00ff reads the byte as unsigned, so -1 gives "FF" and 10 gives
				// "A", which is padded to "0A".
				temp = Integer.toHexString(0x00ff & key[i]).toUpperCase();
				if (temp.length() == 1) {
					strbuf.append("0");
				}
			} else {
				// Octal digits are not padded, so the result length can differ from byte to byte.
				temp = Integer.toOctalString(0x00ff & key[i]).toUpperCase();
			}
			strbuf.append(temp.toUpperCase());
		}
		return strbuf.toString();
	}

	/**
	 * 加密串 lowercase mode
	 * 
	 * @param secr
	 */
	public void addSecret(String secr) {
		if (secr != null && !secr.equals("")) {
			// The "|" prefix separates the parts, and lowercasing makes "Key" and "key" give the
			// same digest.
			m_md.update(("|" + secr).toLowerCase().getBytes());
		}
	}

	/**
	 * 加密串 lowercase mode
	 * 
	 * @param secr
	 */
	public void addSecret(String[] secr) {
		if (secr != null) {
			for (int i = 0; i < secr.length; i++) {
				addSecret(secr[i]);
			}
		}
	}

	public String toString() {
		return getResult();
	}

	/*
	 * 你只用这个方法就可以 ---------------------------------------
	 */
	public String getResult() {
		addSecret(secret_key);
		// The window number is the integer quotient; with 600000, times 1200000 and 1799999 both
		// give 2.
		addSecret(String.valueOf(System.currentTimeMillis() / time_for_last));
		return md5str();
	}

	public String getResultLast() {
		return getResultLast(1);
	}

	public String getResultLast(long times) {
		addSecret(secret_key);
		// A times of 1 gives the token of the window before, e.g. to accept a value that has just
		// gone out of date.
		addSecret(String
				.valueOf((System.currentTimeMillis() / time_for_last) - times));
		return md5str();
	}

	/**
	 * 过期的时间 - 0-1
	 */
	public double timeOutTime() {
		// Gives the share of the current window still left; with a 600000 window at time 1500000,
		// the window ends at 1800000, so the result is 0.5.
		return ((1 + System.currentTimeMillis() / time_for_last)
				* time_for_last - System.currentTimeMillis()) / (double) time_for_last;
	}

	/*
	 * 一个简洁的工具。 从字符串的尾部取得一部分出来 -------------------------------------------------------
	 */
	public String pickString(String text, int num) {
		if (text != null) {
			// Keeps the last num characters, e.g. "ABCDEF" with 2 gives "EF".
			if (text.length() > num) {
				return text.substring(text.length() - num);// 从字符串的尾部截取num个字符
			} else {
				return text;
			}
		} else {
			return text;
		}
	}
}
