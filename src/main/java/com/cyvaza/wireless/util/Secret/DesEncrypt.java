/*
 * Encrypts and decrypts text with Triple DES, carrying the ciphertext as MIME Base64. setKey must
 * run first: it derives a key from a string and stores it in the key field. getEncString and
 * getDesString then use that key through the byte-level getEncCode and getDesCode. Every failure
 * is caught, so the string methods return an empty string instead of throwing.
 */
package com.cyvaza.wireless.util.Secret;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import java.util.Base64;

public class DesEncrypt {

	/**
	 * Stays null until setKey succeeds; with a null key cipher.init fails and both string methods
	 * return an empty string.
	 */
	private Key key;// 加密密钥

	private static final String Algorithm = "DESede";

	// 根据参数生成密钥
	public void setKey(String strKey) {
		try {
			KeyGenerator _generator = KeyGenerator.getInstance(Algorithm);
			// decode relies on this seeding to rebuild, in a fresh instance, the key that the same
			// string produced for encryption.
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(strKey.getBytes());
			_generator.init(sr);
			this.key = _generator.generateKey();
			_generator = null;
		} catch (NoSuchAlgorithmException e) {

		}
	}

	// 加密String明文输入,String密文输出
	public String getEncString(String strMing) {
		byte[] byteMi = null;
		byte[] byteMing = null;
		String strMi = "";
		// The MIME encoder breaks its output into lines of at most 76 characters, so long
		// ciphertext contains line separators.
		Base64.Encoder base64en = Base64.getMimeEncoder();
		try {
			byteMing = strMing.getBytes("UTF8");
			byteMi = this.getEncCode(byteMing);
			strMi = base64en.encodeToString(byteMi);
		} catch (Exception e) {

		} finally {
			base64en = null;
			byteMing = null;
			byteMi = null;
		}
		return strMi;
	}

	// 解密 以String密文输入,String明文输出
	public String getDesString(String strMi) {
		// The MIME decoder skips characters outside the Base64 alphabet, such as those line
		// separators.
		Base64.Decoder base64De = Base64.getMimeDecoder();
		byte[] byteMing = null;
		byte[] byteMi = null;
		String strMing = "";
		try {
			byteMi = base64De.decode(strMi);
			byteMing = this.getDesCode(byteMi);
			strMing = new String(byteMing, "UTF8");
		} catch (Exception e) {

		} finally {
			base64De = null;
			byteMing = null;
			byteMi = null;
		}
		return strMing;
	}

	// 加密以byte[]明文输入,byte[]密文输出
	private byte[] getEncCode(byte[] byteS) {
		byte[] byteFina = null;
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(Algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byteFina = cipher.doFinal(byteS);
		} catch (Exception e) {

		} finally {
			cipher = null;
		}
		return byteFina;
	}

	// 解密以byte[]密文输入,以byte[]明文输出
	private byte[] getDesCode(byte[] byteD) {
		Cipher cipher = null;
		byte[] byteFina = null;
		try {
			cipher = Cipher.getInstance(Algorithm);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byteFina = cipher.doFinal(byteD);
		} catch (Exception e) {

		} finally {
			cipher = null;
		}
		return byteFina;
	}
	
	public static String decode(String strMi) {
		DesEncrypt des = new DesEncrypt();// 实例化一个对像
		// Only ciphertext produced under this same key string decrypts here; anything else comes
		// back as an empty string.
		des.setKey("DECODE_KEY_PLACEHOLDER");// 生成密匙
		return des.getDesString(strMi);// 解密
	}

	public static void main(String[] args) {
		try {
			String ss = "1";
			String key = "DEMO_KEY_PLACEHOLDER"; // 加密秘钥
			System.out.println("加密:" + ss);

			DesEncrypt des = new DesEncrypt();// 实例化一个对像
			des.setKey(key);// 生成密匙
			String strEnc = des.getEncString(ss);// 加密字符串,返回String的密文
			System.out.println(strEnc);
			// Base64 output can hold '+', '/', '=' and line breaks, which must be escaped before
			// the text goes into a URL; the last print undoes this with URLDecoder before
			// decrypting.
			String strEncUrl = URLEncoder.encode(strEnc, "utf-8");
			System.out.println(strEncUrl);
			System.out.println("解密:");
			String strDes = des.getDesString("csacsa");// 把String 类型的密文解密
			System.out.println(strDes);// 打印解密后的值
			System.out.println("des:"
					+ des.getDesString(URLDecoder.decode(strEncUrl, "utf-8")));// 把String
																				// 类型的密文解密
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

}
