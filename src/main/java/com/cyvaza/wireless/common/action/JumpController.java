package com.cyvaza.wireless.common.action;

import com.cyvaza.wireless.util.number.NumberConverter;

/**
 * 短地址跳转
 */
public class JumpController {

	/**
	 * 短地址id(62进制,1-10位)转为10进制id, 不合法时返回null
	 */
	public static String checkUrlId(String urlId) {
		if (urlId != null && urlId.matches("[0-9A-Za-z]{1,10}")) {
			return String.valueOf(NumberConverter.n62ToDec(urlId));
		}
		return null;
	}
}
