/*
 * Stores cookies per domain-plus-path key and returns the cookie header string for a URL.
 * dowithCookie parses a Set-Cookie style string and, whenever a new key appears, rebuilds a sorted
 * key array. getCookie then scans that array by prefix to find the longest matching key.
 */
package com.cyvaza.wireless.util.conn;

import com.cyvaza.wireless.util.Tools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CookieDatas {
	private Map<String, CookieData> cookies = new ConcurrentHashMap<String, CookieData>();

	private CookieDatas.SortedString[] cookieKeys = null;

	public String getCookie(String url) {
		if (url != null
				&& this.cookieKeys != null) {
			int npos = url.indexOf("://");
			if (npos > 0) {
				url = url.substring(npos + 3);

				// The array is copied to a local variable because freshCookieKeys swaps in a whole
				// new array. Iteration therefore stays on one consistent snapshot.
				CookieDatas.SortedString[] keys = this.cookieKeys;
				if (keys != null) {
					// keys are sorted longest first, so the most specific match wins
					for (CookieDatas.SortedString s : keys)
						if (url.startsWith(s.str)) {
							CookieData c = this.cookies
									.get(s.str);
							if (c != null) {
								return c.getCookieString();
							}
						}
				}

				return null;
			}
		}
		return null;
	}

	/**
	 * Only the first non-empty segment is stored as the cookie, and "path=" is matched
	 * case-insensitively. Other attributes are ignored. For example, domain "a.com" with "sid=42;
	 * Path=/app; HttpOnly" stores sid=42 under key "a.com/app". Without a path the key is
	 * "a.com/".
	 */
	public void dowithCookie(String domain, String cookieString) {
		if (cookieString != null) {
			String[] s = cookieString.split("\\;");
			String data = null;
			String path = null;
			for (String ss : s) {
				if (ss != null) {
					ss = ss.trim();
					if (!"".equals(ss)) {
						if (data == null) {
							data = ss;
						} else if (ss.toLowerCase().startsWith("path=")) {
							path = ss.substring(5);
						}
					}
				}
			}
			if (data != null && data.indexOf('=') > 0) {
				path = (path == null ? "/" : path);
				CookieData c = this.cookies.get(domain
						+ path);
				if (c == null) {
					synchronized (this) {
						c = this.cookies.get(domain
								+ path);
						if (c == null) {
							c = new CookieData();

							this.cookies.put(domain + path, c);

							// The key array is rebuilt only when a key is added, inside the lock,
							// so concurrent additions cannot produce a stale array.
							freshCookieKeys();
						}
					}
				}
				c.put(data);
			}
		}
	}

	private void freshCookieKeys() {
		if (this.cookies.size() > 0) {
			Set<String> ss = this.cookies.keySet();
			String[] keys = new String[ss.size()];
			this.cookies.keySet().toArray(
					keys);

			CookieDatas.SortedString[] s = new CookieDatas.SortedString[keys.length];
			for (int i = 0; i < keys.length; i++) {
				s[i] = new CookieDatas.SortedString(keys[i]);
			}
			Arrays.sort(s);
			this.cookieKeys = s;
		} else {
			this.cookieKeys = null;
		}
	}

	private class CookieData {
		private Map<String, String> cookies = new ConcurrentHashMap<String, String>();

		private CookieData() {
		}

		/**
		 * Pairs are joined as "k=v" with "; " between them, in the map's iteration order rather
		 * than arrival order.
		 */
		private String getCookieString() {
			StringBuffer strbuf = new StringBuffer();
			for (Map.Entry<String, String> en : this.cookies.entrySet()) {
				if (strbuf.length() > 0)
					strbuf.append("; ");
				strbuf.append(String.valueOf(en.getKey())).append("=")
						.append(en.getValue());
			}

			return strbuf.toString();
		}

		/**
		 * Splits at the first '=', so "sid=" stores an empty value, and a string starting with '='
		 * is ignored.
		 */
		private void put(String cookieString) {
			if (cookieString != null) {
				int npos = cookieString.indexOf('=');
				if (npos > 0)
					put(cookieString.substring(0, npos),
							cookieString.substring(npos + 1));
			}
		}
		private void put(String key, String value) {
			if (Tools.stringIsNotNull(key))
				if (value == null) {
					synchronized (this) {
						if (this.cookies != null)
							this.cookies.remove(key);
					}
				} else
					synchronized (this) {
						if (this.cookies == null) {
							this.cookies = new HashMap<String, String>();
						}
						this.cookies.put(key, value);
					}
		}
	}

	private class SortedString implements Comparable<SortedString> {
		String str;

		private SortedString(String str) {
			this.str = str;
		}

		// longer strings first, equal lengths in natural order
		@Override
		public int compareTo(CookieDatas.SortedString o) {
			if (o != null) {
				int n = this.str.length() - o.str.length();
				if (n == 0) {
					return this.str.compareTo(o.str);
				}

				// Negating the length difference puts longer keys first. For example, "a.com/app"
				// (9) against "a.com/" (6) gives n=3 and returns -3.
				return 0 - n;
			}

			return -1;
		}
	}
}
