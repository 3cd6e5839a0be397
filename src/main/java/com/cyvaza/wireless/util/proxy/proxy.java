/*
 * Forwards the current servlet request to another URL through a UrlConnect and keeps the remote
 * server's JSESSIONID in the local HTTP session so later calls can reuse it. connect drives the
 * flow: it appends the incoming query string, copies a POST body and headers, attaches a stored
 * session cookie, sends the request, then reads Set-Cookie from the response. Extra headers from
 * addRequestHead and timeouts from setTimeOut take effect only if they are set before connect.
 * Stored ids live in one session attribute map keyed by host plus cookie path, which setSessionID,
 * getSessionID and colectSessionid share.
 */
package com.cyvaza.wireless.util.proxy;

import com.cyvaza.wireless.util.conn.UrlConnect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class proxy {
	private UrlConnect m_connect;
	/**
	 * Custom headers, created lazily by addRequestHead; prepareRequestHead lets them win over
	 * client headers with the exact same key.
	 */
	private Map m_reqhead;
	private HttpServletRequest m_request;
	private HttpServletResponse m_response;
	private static final String Remote_SessionID_Key = "Proxy_Remote_SessionID";

	public proxy(HttpServletRequest request, HttpServletResponse response) {
		this.m_request = request;
		this.m_response = response;
		m_connect = new UrlConnect();
	}

	public void addRequestHead(String key, String value) {
		// The map is created before the argument check, so even an ignored call leaves an empty
		// map behind.
		if (m_reqhead == null) {
			m_reqhead = new HashMap();
		}
		if (key == null || "".equals(key) || value == null) {
			return;
		}
		m_reqhead.put(key, value);
	}

	public void setTimeOut(int conn, int read) {
		m_connect.setTimeout(conn, read);
	}

	public int connect(String sessionurl, String url) {
		if (m_request != null) {
			String par = m_request.getQueryString();
			if (!StringUtils.isBlank(par)) {
				if (url.indexOf('?') > 0) {
					url += "&";
				} else {
					url += "?";
				}
				url += par;
			}
			m_connect.setUrl(url);
			m_connect.setPostBody(getRequestInputByteArray());
			prepareRequestHead();

			// The lookup uses the final URL, query string included; the id is sent as its own
			// Cookie header because prepareRequestHead drops client cookies carrying a JSESSIONID.
			String sessionid = getSessionID(url);
			if (sessionid != null) {
				m_connect.addRequestHeader("Cookie", "JSESSIONID=" + sessionid);
			}
			int res = m_connect.connect();
			// Must run after connect so the response headers exist; only the first JSESSIONID
			// Set-Cookie is saved, because the loop returns on the first match.
			colectSessionid(url);
			return res;
		}
		return -1;
	}

	/**
	 * 获得 JSESSIONID 保存到 session 中，key 为服务器地址+path。
	 * 
	 * @param url
	 */
	private void colectSessionid(String url) {
		String tag = "JSESSIONID=";
		String id = null;
		String path = null;
		for (int i = 0; (id = m_connect.getHeader("Set-Cookie", i)) != null; i++) {
			if (id.toUpperCase().startsWith(tag)) {
				id = id.substring(tag.length());
				path = null;
				int npos = id.indexOf(';');
				// For "ABC123; Path=/app; HttpOnly" the id becomes "ABC123" and the path "/app";
				// with no Path attribute the path stays null and setSessionID stores it under "/".
				if (npos > 0) {
					path = id.substring(npos);
					id = id.substring(0, npos);
					npos = path.toLowerCase().indexOf("path=");
					if (npos >= 0) {
						path = path.substring(npos + 5).split(";")[0].trim();
					} else {
						path = null;
					}
				}
				setSessionID(getUrlServerInfo(url), path, id);
				return;
			}
		}
	}

	private void prepareRequestHead() {
		String key = null;
		String value = null;

		// 添加客户端头信息
		if (m_request != null) {
			Enumeration en = m_request.getHeaderNames();
			if (en != null) {
				while (en.hasMoreElements()) {
					key = (String) en.nextElement();
					// A client header is copied only when no custom header uses the same key;
					// blank values are skipped.
					if (key != null
							&& (m_reqhead == null || m_reqhead.get(key) == null)) {
						value = m_request.getHeader(key);
						if (StringUtils.isBlank(value)) {
							continue;
						}
						// The whole client Cookie header is dropped, other cookies in it included,
						// so the only session cookie sent is the one connect adds from the stored
						// map.
						if ("cookie".equals(key.toLowerCase())
								&& value.toUpperCase().indexOf("JSESSIONID=") >= 0) {
							continue;
						}
						m_connect.addRequestHeader(key, value);
					}
				}
			}
		}
		// 添加自定义 HEAD 信息
		if (m_reqhead != null) {
			Iterator it = m_reqhead.keySet().iterator();
			while (it.hasNext()) {
				key = (String) it.next();
				value = (String) m_reqhead.get(key);
				if (StringUtils.isBlank(value)) {
					continue;
				}
				m_connect.addRequestHeader(key, value);
			}
		}
	}

	/**
	 * get http request body info.
	 * 
	 * @return
	 */
	private byte[] getRequestInputByteArray() {
		// Only POST, in any letter case, has its body read to the end; a read error keeps the
		// bytes gathered so far, and an empty body gives null.
		if (m_request != null
				&& "post".equals(m_request.getMethod().toLowerCase())) {
			ByteArrayOutputStream ibuf = new ByteArrayOutputStream();
			InputStream iin = null;

			try {
				iin = m_request.getInputStream();
			} catch (IOException e1) {
				return null;
			}

			try {
				byte[] buf = new byte[1024];
				int nbyte = 0;
				while ((nbyte = iin.read(buf)) >= 0) {
					if (nbyte > 0) {
						ibuf.write(buf, 0, nbyte);}
				}
			} catch (IOException e) {
				;// do nothing
			}
			if (ibuf.size() > 0) {
				return ibuf.toByteArray();
			}
		}
		return null;
	}

	/**
	 * 获得服务器 jsessionid
	 * 
	 * @param url
	 *            服务器URL
	 * @return
	 */
	public String getSessionID(String url) {
		if (m_request != null && url != null && url.startsWith("http://")) {
			Map m = (Map) m_request.getSession().getAttribute(
					Remote_SessionID_Key);
			if (m != null) {
				url = url.substring(7);
				Iterator it = m.keySet().iterator();
				String key = null;
				while (it.hasNext()) {
					key = (String) it.next();
					if (url.startsWith(key)) {
						return (String) m.get(key);
					}
				}
			}
		}
		return null;
	}

	/**
	 * set jsessionid ,key=servername+path value=jsessionid
	 * 
	 * @param server
	 * @param path
	 * @param sessionid
	 */
	public void setSessionID(String server, String path, String sessionid) {
		if (path == null) {
			path = "/";}
		if (m_request != null && !StringUtils.isBlank(server)) {
			Map m = (Map) m_request.getSession().getAttribute(
					Remote_SessionID_Key);
			if (m == null) {
				m = new HashMap();
				m_request.getSession().setAttribute(Remote_SessionID_Key, m);
			}
			// For example "host:8080" + "/app" gives the key "host:8080/app", which getSessionID
			// later matches as a prefix.
			m.put(server + path, sessionid);
		}
	}

	private String getUrlServerInfo(String sessionurl) {
		if (sessionurl != null && sessionurl.startsWith("http://")) {
			int npos = sessionurl.indexOf('/', 8);
			if (npos > "http://".length()) {
				return sessionurl.substring("http://".length(), npos);
			}
		}
		return null;
	}
}
