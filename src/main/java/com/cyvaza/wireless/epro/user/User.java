package com.cyvaza.wireless.epro.user;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;

import javax.servlet.http.HttpServletRequest;

/**
 * 访问用户(记录点击)
 */
public class User {
	private static final Log log = Log.newInstance().init("userlog", null, null);
	private String ip;
	private String from;
	private String subFrom;
	private String click;
	private String token;
	private String newPage;
	private String newPageExtra;

	public static User getFromRequestex(HttpServletRequest request) {
		User u = new User();
		u.ip = Tools.getRemoteAddr(request);
		return u;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubFrom(String subFrom) {
		this.subFrom = subFrom;
	}

	public void setClick(String click) {
		this.click = click;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setNewPage(String url, String extra) {
		this.newPage = url;
		this.newPageExtra = extra;
	}

	/**
	 * 记录用户行为: type|ip|from|subFrom|click|token|newPage|extra
	 */
	public void log(String type, String extra) {
		log.info(type, ip, from, subFrom, click, token, newPage, extra);
	}
}
