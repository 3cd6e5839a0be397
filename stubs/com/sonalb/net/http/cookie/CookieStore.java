/*
 * Stand-in for the jCookie library's com.sonalb.net.http.cookie.CookieStore, which no registry serves.
 * Only the members UrlConnectWithCookie calls; the cookies live in a private java.net.CookieManager.
 */
package com.sonalb.net.http.cookie;

import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class CookieStore {
	private final CookieManager manager = new CookieManager();

	/** adds the stored cookies for u as one Cookie header; call before connect */
	public void setRequestCookie(HttpURLConnection c, URL u) {
		try {
			Map<String, List<String>> h = manager.get(u.toURI(), c.getRequestProperties());
			StringBuilder sb = new StringBuilder();
			for (List<String> values : h.values()) {
				for (String v : values) {
					if (sb.length() > 0) sb.append("; ");
					sb.append(v);
				}
			}
			if (sb.length() > 0) c.addRequestProperty("Cookie", sb.toString());
		} catch (Exception e) {
		}
	}

	/** keeps the cookies of the answer; call after getResponseCode */
	public void collectCookie(HttpURLConnection c, URL u) {
		try {
			manager.put(u.toURI(), c.getHeaderFields());
		} catch (Exception e) {
		}
	}

	public CookieJar getCookieJar() {
		CookieJar jar = new CookieJar();
		jar.addAll(manager.getCookieStore().getCookies());
		return jar;
	}
}
