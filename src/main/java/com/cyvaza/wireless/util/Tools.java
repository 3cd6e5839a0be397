/*
 * Static helpers for servlet requests on a WML/WAP site. The request URL and query string are
 * cached as request attributes, and fixRequestUrl can later rewrite the cached URL. Parameters are
 * read first from an override map kept in the Parameter_In_Request attribute (filled by
 * setParameter) and then from the real request, with getParameterRightEncode repairing character
 * encoding. URLs are resolved and decorated with a _t value and jsessionid, then sent as a
 * redirect, a WML card or a binary wmlc page. Caller IP, mobile number and user agent come from
 * headers or cookies, with the mobile cookie checked against an HMAC cookie.
 */
package com.cyvaza.wireless.util;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.conn.UrlConnect;
import com.cyvaza.wireless.util.ip.IpSegmentList;
import com.cyvaza.wireless.util.ip.location.world.CmccIpLoc;
import com.cyvaza.wireless.util.jspRun.JspFunction;
import com.cyvaza.wireless.util.words.EncodeString;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javassist.Modifier;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class Tools extends JavaTools {
	
	/**
	 * Suffixes that isNoJsp treats as static files. The endsWith match is case-sensitive, so
	 * getEncodeURL lowercases the URL before checking.
	 */
	public static final String fileextlist[] = {
			".zip",".jpg",".gif",".png",".wbmp",".jar",".jad",".mid",".txt",".btxt",
			".csv",".wml",".css",".rar",".xml",".avi",".3gp",".wmv",".wma",".ogg",
			".pdb",".mtf",".rng",".thm",".tsk",".sdt",".cab",".hme",
			".sis",".utz",".umd",".nth",".sisx",".swf"
	};

	public static final String WML_CONTENT_TYPE = "text/vnd.wap.wml;charset=UTF-8";

	/**
	 * Prologue and head for WML pages written by jumpIt, which also writes the card and the
	 * closing </wml> tag itself. The head's max-age=0 meta asks the browser not to cache the page.
	 */
	public static final String WML_DOC_TYPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n<wml>\n" +
			"<head>\n<meta forua=\"true\" http-equiv=\"Cache-Control\" content=\"max-age=0\"/>\n</head>\n";
	
	/**
	 * fixQueryString strips this parameter name, together with _t, p and _cmidn, from the query
	 * strings it rebuilds.
	 */
	public static final String Mobile_Par = "k1";
	
	public static final String Kong_Src_Parameter_Name[] = {"k_fwp","k_fcp","k_fbk","k_fwm","k_ftp","k_fad","k_fin","k_flo","k_fde","k_fsw","k_fkz","k_flk","k_f"}; 
	
	public static final String Mon_Src_Parameter_Name[] = {"chanid"};
	public static final String Other_Src_Parameter_Name[] = {"from","src"};
	public static final String Sub_Src_Parameter_Name[] = {"wmchannel","sfrom","subfrom"};
	
	public static final String From_Signal_Parameter_Name[] = {"eigen"};
	
	/**
	 * Not instantiable; every member is static.
	 */
	private Tools() {}
	
	/**
	 * Attribute names for the cached URL and query string. The URL attribute can be overwritten by
	 * fixRequestUrl, so later getRequestUrl calls return the rewritten URL.
	 */
	private static final String UrlKey = "_UserRequestUrl_Inf_";
	private static final String QueryKey = "_UserRequestQuery_Inf_";
	
	/**
	 * jumpWtbs writes these two byte sequences before and after the target URL bytes to form a
	 * wmlc response body.
	 */
	private static final byte[] wtbsPrefix = {1,4,106,0,127,(byte)231,85,3,109,0,38,3};
	private static final byte[] wtbsSuffix = {0,1,3,119,101,108,99,111,109,101,0,1,1};
	private static final String Jump_WTBS_ContentType = "application/vnd.wap.wmlc";

	/**
	 * The Cookie_* keys are request attributes recording a value already written as a cookie in
	 * this request, so a second save call adds no duplicate cookie. mob, mobs and ua are the
	 * cookie names themselves.
	 */
	private static final String Cookie_Mobile_Key = "Cookie_urmobile";
	private static final String Cookie_Ua_Key = "Cookie_urmobileua";
	private static final String Cookie_Mobile_Cookie_Key = "mob";
	private static final String Cookie_Mobile_Sign_Cookie_Key = "mobs";
	private static final String Cookie_Ua_Cookie_Key = "ua";
	private static final String Request_Mobile_Key = "Request_urmobile";
	private static final String Request_Ua_Key = "Request_urmobileua";

	/**
	 * Request attribute holding a Map<String,String> of parameter overrides. setParameter creates
	 * it lazily, and getHiddenParameter and fixQueryString read it.
	 */
	private static final String Parameter_In_Request = "Parameter_In_Request";

	/**
	 * jumpTo treats any jump type of zero or below as a request to choose one automatically.
	 */
	public static final int Jump_Forward = 1;
	public static final int Jump_Timer = 2;
	public static final int Jump_Redirect = 3;

	/**
	 * The client sends this parameter with a known single-character value. getParameterRightEncode
	 * converts it with candidate encodings until it matches, then applies the winning conversion
	 * to the real value.
	 */
	public static final String CheckParameterEncodeName = "_c_p_";
	public static final String CheckParameterEncodeValue = "\u9a8c";

	/**
	 * The first stored value wins, so a URL rewritten by fixRequestUrl is never replaced here. If
	 * getRequestURL throws, the attribute stays unset.
	 */
	public static void saveRequestUrl(HttpServletRequest request) {
		if (request.getAttribute(UrlKey) == null) {
			try {
				request.setAttribute(UrlKey, request.getRequestURL().toString());
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Lazily fills the cache, so the first caller pays for building the URL and later callers read
	 * the attribute.
	 */
	public static String getRequestUrl(HttpServletRequest request) {
		String url = (String) request.getAttribute(UrlKey);
		if (url == null) {
			saveRequestUrl(request);
			url = (String) request.getAttribute(UrlKey);
		}
		
		return url;
	}
	
	public static String getRequestUrlRoot(HttpServletRequest request) {
		String url = null;
		if (request != null) {
			StringBuffer strbuf = request.getRequestURL();
			if (strbuf != null) {
				url = strbuf.toString();
				int npos = url.indexOf("://");
				if (npos > 0) {
					npos = url.indexOf('/', npos + 3);
					if (npos > 0) {
						url = url.substring(0, npos);
						return url + request.getContextPath() + "/";
					}
				}
			}
		}
		
		return url;
	}
	
	public static void fixRequestUrl(HttpServletRequest request, String path) {
		String url = getRequestUrl(request);
		if (url == null || "".equals(url)) {
			return;
		}
		String urlbak = url;
		int npos = url.lastIndexOf('/');
		String filename = "";
		if (npos >= 0) {
			filename = url.substring(npos + 1);
			urlbak = url.substring(0, npos + 1);
		}
		if (!urlbak.endsWith("/")) {
			urlbak += "/";
		}
		// Counts every "../" occurrence anywhere in path; i moves past each match so the same one
		// is not counted twice.
		int backtimes = 0;
		int i = 0;
		while ((i = path.indexOf("../", i)) >= 0) {
			i += 3;
			backtimes ++;
		}
		if (backtimes > 0) {
			// Each pass drops the trailing slash and cuts back to the previous one. The length > 7
			// guard stops the climb before it reaches the scheme part.
			for (int i1 = 0; i1 < backtimes && urlbak.length() > 7; i1 ++) {
				urlbak = urlbak.substring(0, urlbak.length() - 1);
				npos = urlbak.lastIndexOf('/');
				if (npos > 0) {
					urlbak = urlbak.substring(0, npos + 1);
				}
			}
		}

		int begin = path.lastIndexOf('.');
		if (begin < 0) {
			begin = 0;
		}
		String[] strlist = path.split("\\/");
		if (strlist != null && strlist.length > 0) {
			path = "";
			for (int i1 = 0; i1 < strlist.length; i1 ++) {
				// Empty and dot-only segments are skipped, because the upward moves were already
				// applied to urlbak above.
				if (strlist[i1] == null || "".equals(strlist[i1]) || strlist[i1].matches("[.]+")) {
					continue;
				}
				path += strlist[i1] + "/";
			}
			urlbak += path;
		}
		urlbak += filename;
		
		// The attribute is written only when the result differs, so an unchanged URL leaves the
		// cache alone.
		if (!url.equals(urlbak)) {
			request.setAttribute(UrlKey, urlbak);
		}
	}
	
	/**
	 * A request without a query string leaves the attribute unset, so the lookup repeats on every
	 * call.
	 */
	public static void saveQueryString(HttpServletRequest request) {
		if (request.getAttribute(QueryKey) == null) {
			String qs = request.getQueryString();
			if (qs != null) {
				request.setAttribute(QueryKey, qs);
			}
		}
	}

	public static String getQuerystring(HttpServletRequest request) {
		saveQueryString(request);
		String qs = (String) request.getAttribute(QueryKey);
		
		// Callers get "" rather than null when there is no query.
		return qs == null ? "" : qs;
	}

	/**
	 * Returns the directory part including its trailing separator, taking whichever of / or \
	 * comes last. For example, a/b\c.txt gives a/b\. A separator only at index 0 yields "" because
	 * of the npos > 0 test.
	 */
	public static String getPath(String fullName) {
		String value = "";
		if (fullName != null) {
			int npos = Math.max(fullName.lastIndexOf('/'), fullName.lastIndexOf('\\'));
			if (npos > 0) {
				value = fullName.substring(0, npos + 1);
			}
		}
		
		return value;
	}

	public static String getFullUri(HttpServletRequest request, String newUri) {
		try {
			// Resolves against the request URI including the context path: /app/dir/p.jsp with
			// ../x.jsp gives /app/x.jsp. getPath drops any query or fragment in newUri, and a
			// malformed URI gives null.
			URI uri = new URI(request.getRequestURI());
			return uri.resolve(newUri).getPath();
		} catch (URISyntaxException e) {
			return null;
		}
	}

	public static String getRelativeUri(HttpServletRequest request, String newUri) {
		try {
			String u = request.getRequestURI();
			String path = request.getContextPath();
			// The context prefix is removed first, so /app/dir/p.jsp with ../x.jsp gives /x.jsp. A
			// context path of length 0 or 1 is left in place.
			if (path != null && path.length() > 1) {
				if (u.startsWith(path)) {
					u = u.substring(path.length());
				}
			}
			URI uri = new URI(u);
			return uri.resolve(newUri).getPath();
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Resolves url against the cached request URL, where an empty url means the current page, and
	 * passes it through response.encodeURL. Page URLs then get a cache-busting _t value and a
	 * jsessionid, static files lose any jsessionid, and the result always comes back with &
	 * escaped as &amp;.
	 */
	public static String getEncodeURL(HttpServletRequest request, HttpServletResponse response, String url) {
		URL requesturl = null;
		if (request != null && response != null && url != null) {
			String requrl = getRequestUrl(request);
			if (url.equals("")) {
				url = requrl;
			}
			if (requrl != null) {
				try {
					requesturl = new URL(requrl);
					if (requesturl != null) {
						// Relative forms such as ../a.jsp or ?x=1 become absolute here, based on
						// the request URL.
						url = new URL(requesturl, url).toString();
						url = response.encodeURL(url);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (url != null) {
			String lower = url.toLowerCase();
			// The jsessionid position is found in the lowercased copy, so the suffix test ignores
			// the session part. npos is also reused below to decide whether a jsessionid must be
			// added or stripped.
			int npos = lower.indexOf(";jsessionid=");
			if (npos > 0) {
				lower = lower.substring(0, npos);
			}
			if (! isNoJsp(lower)) {
				if (url.substring(7).indexOf('/') < 0) {
					url += "/";
				}
				if (url.indexOf("_t=") < 0) {
					// Uses the last five digits of the current time in milliseconds. A time ending
					// in 12345 adds _t=12345 through addParToUrl, and only if no _t= is present
					// yet.
					String curtime = String.valueOf(System.currentTimeMillis());
					curtime = "_t=" + curtime.substring(curtime.length() - 5);
					
					url = addParToUrl(url, curtime);
				}
				
				if (npos < 0 && requesturl != null) {
					if (url.startsWith("http://" + requesturl.getHost())) {
						npos = url.indexOf("?");
						if (npos > 0) {
							url = url.substring(0, npos) + ";jsessionid=" + request.getSession().getId() + url.substring(npos);
						} else {
							url += ";jsessionid=" + request.getSession().getId();
						}
					}
				}
			} else if (npos > 0) {
				url = url.substring(0, npos);
			}
			// Unescaping first keeps already-escaped ampersands from being doubled.
			// a=1&amp;b=2&c=3 ends as a=1&amp;b=2&amp;c=3.
			url = replaceAll(url, "&amp;", "&");
			url = replaceAll(url, "&", "&amp;");
		}
		
		return url;
	}

	public static boolean isNoJsp(String url) {
		boolean value = false;
		for (int i = 0; i < fileextlist.length; i ++) {
			if (url.endsWith(fileextlist[i])) {
				value = true;
				break;
			}
		}
		
		return value;
	}
	
	/**
	 * Returns the first cookie whose name matches, or null when the request has no cookies. The
	 * name must be non-null.
	 */
	public static Cookie getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		Cookie cookie = null;
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i ++) {
				if (name.equals(cookies[i].getName())) {
					cookie = cookies[i];
					break;
				}
			}
		}
		
		return cookie;
	}
	
	/**
	 * Accepts any non-blank agent unless, after trimming, it starts with "java" in any letter
	 * case.
	 */
	public static boolean isRightUa(String ua) {
		if (ua != null && !"".equals(ua = ua.trim()) && !ua.toLowerCase().startsWith("java")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 请求头中带有remoteIp时视为经由代理进入
	 * @param request
	 * @return
	 */
	public static boolean isKongProxy(HttpServletRequest request) {
		if (request.getHeader("remoteIp") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the agent only when stringIsNotNull accepts it.
	 */
	public static void saveUaInRequest(HttpServletRequest request, String ua) {
		if (stringIsNotNull(ua)) {
			request.setAttribute(Request_Ua_Key, ua);
		}
	}
	
	public static void saveUaCookie(HttpServletRequest request, HttpServletResponse response, String ua) {
		// Values of one character or less are ignored. The request attribute makes repeat calls in
		// one request no-ops, and a cookie is added only when the incoming ua cookie is missing or
		// different. The attribute is set even if adding the cookie threw.
		if (request != null && response != null && ua != null 
				&& ua.length() > 1) {
			if (ua.equals(request.getAttribute(Cookie_Ua_Key))) {
				return;
			}
			try {
				Cookie cookie = getCookie(request, Cookie_Ua_Cookie_Key);
				if (cookie == null || !ua.equals(cookie.getValue())) {
					cookie = new Cookie(Cookie_Ua_Cookie_Key, ua);
					response.addCookie(cookie);
				}
			} catch (Exception e) {
			}
			
			request.setAttribute(Cookie_Ua_Key, ua);
		}
	}
	
	public static void saveMobileInRequest(HttpServletRequest request, String mobile) {
		// Only values that isMobileNum accepts are recorded.
		if (isMobileNum(mobile)) {
			request.setAttribute(Request_Mobile_Key, mobile);
		}
	}
	
	public static void saveMobileCookie(HttpServletRequest request, HttpServletResponse response, String mobile) {
		if (request != null && response != null 
				&& isMobileNum(mobile)) {
			if (mobile.equals(request.getAttribute(Cookie_Mobile_Key))) {
				return;
			}
			try {
				Cookie cookie = getCookie(request, Cookie_Mobile_Cookie_Key);
				// Both the mob cookie and its mobs signature are rewritten when the number cookie
				// is missing or different, or when the existing signature does not verify. A
				// forged or stale pair is therefore replaced.
				if (cookie == null || !mobile.equals(cookie.getValue()) || !isSignedMobile(request, mobile)) {
					cookie = new Cookie(Cookie_Mobile_Cookie_Key, mobile);
					response.addCookie(cookie);
					response.addCookie(new Cookie(Cookie_Mobile_Sign_Cookie_Key, signMobile(mobile)));
				}
			} catch (Exception e) {
			}
			
			request.setAttribute(Cookie_Mobile_Key, mobile);
		}
	}

	/**
	 * Reads only the override map. The value is trimmed, and an empty result becomes null, so
	 * callers can fall back with a plain null test.
	 */
	public static String getHiddenParameter(HttpServletRequest request, String name) {
		String value = null;
		if (name != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) request.getAttribute(Parameter_In_Request);
			if (map != null) {
				value = map.get(name);
			}
			if (value != null) {
				value = value.trim();
			}
			if ("".equals(value)) {
				value = null;
			}
		}
		
		return value;
	}

	public static String getParameter(HttpServletRequest request, String[] names) {
		String value = null;
		if (names != null && names.length > 0) {
			// Tries names in array order and stops at the first non-null value, whether it came
			// from the override map or the request.
			for (int i = 0; i < names.length && value == null; i ++) {
				value = getParameter(request, names[i]);
			}
		}
		
		return value;
	}
	
	public static String getParameter(HttpServletRequest request, String name) {
		String value = null;
		if (name != null) {
			// Override values take precedence over the real parameter. The real parameter is
			// returned untrimmed and may be "".
			value = getHiddenParameter(request, name);
			if (value == null) {
				value = request.getParameter(name);
			}
		}
		
		return value;
	}
	
	public static String getNoBlankParameterNoCase(HttpServletRequest request, String name) {
		String value = null;
		if (name != null) {
			name = name.toLowerCase();
			// Matches parameter names ignoring case. Each matching value is cleaned by
			// removeNoReadChar and removeWrongChar, and CR/LF are stripped.
			Enumeration<String> en = request.getParameterNames();
			if (en != null) {
				while (en.hasMoreElements()) {
					String key = en.nextElement();
					if (key != null && key.toLowerCase().equals(name)) {
						value = request.getParameter(key);
						if (value != null) {
							value = removeWrongChar(removeNoReadChar(value));
							value = replaceAll(value, "\r", "");
							value = replaceAll(value, "\n", "").trim();
							if (stringIsNotNull(value)) {
								break;
							}
						}
						// A blank match is discarded so the scan can go on to another name that
						// differs only in case. If nothing non-blank is found, null is returned.
						value = null;
					}
				}
			}
		}
		
		return value;
	}
	
	public static String getRequestParameterIgnoreCase(HttpServletRequest request, String key) {
		String value = null;
		Enumeration<String> en = request.getParameterNames();
		if (en != null) {
			while (en.hasMoreElements()) {
				String k = en.nextElement();
				// Same case-insensitive scan as above, but the value is not cleaned or trimmed;
				// only a value that stringIsNotNull rejects is skipped.
				if (k != null && k.equalsIgnoreCase(key)) {
					value = request.getParameter(k);
					if (stringIsNotNull(value)) {
						break;
					}
					value = null;
				}
			}
		}
		
		return value;
	}

	public static String getRightParameter(HttpServletRequest request, String name) {
		String value = null;
		if (name != null) {
			value = getHiddenParameter(request, name);
			if (value == null) {
				// The fallback goes through getParameterRightEncode, so request values get the
				// encoding repair while override values do not.
				value = getParameterRightEncode(request, name);
			}

			if (value != null) {
				value = value.trim();
			}
			if ("".equals(value)) {
				value = null;
			}
		} 
		
		return value;
	}

	@SuppressWarnings("unchecked")
	public static void setParameter(HttpServletRequest request, String name, String value) {
		// A null value removes the override, and an empty value is ignored, leaving any earlier
		// override in place. Values containing % are decoded with decodePar before they are
		// stored.
		if (request != null && name != null && ! "".equals(name)) {
			Map<String, String> map = (Map<String, String>) request.getAttribute(Parameter_In_Request);
			if (map == null) {
				map = new HashMap<String, String>();
				
				request.setAttribute(Parameter_In_Request, map);
			}
			if (value == null) {
				map.remove(name);
			} else if (! "".equals(value)) {
				if (value.indexOf('%') >= 0) {
					value = decodePar(value);
				}
				map.put(name, value);
			}
		}
	}
	
	/**
	 * Accepts a full URL or a bare query, unescapes &amp;, and stores each pair as an override.
	 * Trace: p.jsp?a=1&amp;b=&=x&c=3 stores a=1 and c=3. b= is skipped because = is the last
	 * character, and =x is skipped because its name is empty.
	 */
	public static void setParameter(HttpServletRequest request, String qstring) {
		if (qstring != null) {
			
			qstring = replaceAll(qstring, "&amp;", "&");
			
			int npos = qstring.indexOf('?');
			if (npos >= 0) {
				qstring = qstring.substring(npos + 1);
			}
			String[] qlist = qstring.split("\\&");
			if (qlist != null && qlist.length > 0) {
				
				int len = 0;
				for (int i = 0; i < qlist.length; i ++) {
					if (qlist[i] == null) {
						continue;
					}
					len = qlist[i].length();
					if (len > 0) {
						npos = qlist[i].indexOf('=');
						if (npos > 0 && npos < len - 1) {
							setParameter(request, qlist[i].substring(0, npos), qlist[i].substring(npos + 1));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Header names are compared in lowercase, and the first matching header's value is returned. A
	 * null request or name gives null.
	 */
	public static String getHeader(HttpServletRequest request, String name) {
		if (request != null && name != null) {
			name = name.toLowerCase();
			Enumeration<String> enumer = request.getHeaderNames();
			if (enumer != null) {
				String key = null;
				while (enumer.hasMoreElements()) {
					key = enumer.nextElement();
					if (name.equals(key.toLowerCase())) {
						
						return request.getHeader(key);
					}
				}
			}
		}
		
		return null;
	}
	
	public static boolean isRightVisit(HttpServletRequest request) {
		// Local connections skip every check below and always pass.
		if (! UrlConnect.isConnectByMyself(request)){// 非本机访问
			String via = getHeader(request, "Via");
			// With no Via header, a visit passes only if getRemoteAddr is an address that
			// CmccIpLoc.isCmccIp accepts and some X-Forwarded-For entry starts with 10. Entries
			// are not trimmed, so one with a leading space never matches.
			if (via == null){
				boolean ok = false;
				// 只信任移动网关转发来的 X-Forwarded-For
				String forwardIp = CmccIpLoc.isCmccIp(getRemoteAddr(request)) ? getHeader(request, "X-Forwarded-For") : null;
				if (forwardIp != null) {
					String[] forwardIpList = forwardIp.split(",");// 可能有多个
					if (forwardIpList != null && forwardIpList.length > 0) {
						for (String part : forwardIpList) {
							if (part != null && part.startsWith("10.")) {
								ok = true;
								break;
							}
						}
					}
				}
				if (! ok) {
					return false;
				}
			} else if (via.length() < 10) {
				if (request.getHeader("userId") == null) {
					return false;
				}
			} else if (via.toLowerCase().indexOf("bytemobile osn webproxy") >= 0){
				return false;
			}
			
			String ua = getHeader(request, "user-agent");
			// A missing user agent passes this stage. A present one is rejected if it contains the
			// two blocked tokens; otherwise it passes if it contains maui_wap or ucweb or has at
			// least 12 characters. A 9-character agent such as nokia6300 is rejected.
			if (stringIsNotNull(ua)) {
				ua = ua.toLowerCase();
				if (ua.indexOf("windows ") >= 0
						|| ua.indexOf("m3gate") >= 0) {
					// 禁止windows手机浏览器和所有m3gate
					return false;
				} 
				if (ua.indexOf("maui_wap") >= 0 || ua.indexOf("ucweb") >= 0 || (ua.length() >= 12)) {
					// 对于合法用户代理访问
				} else {
					return false;
				}
			}

			// Callers in the vipip segment list are refused even when every earlier check passed.
			if (IpSegmentList.isIn("vipip", request)) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Looks in order at the last MISC_MID request value, then the header of that name, then
	 * getParameter, which prefers the override map. A blank final result becomes null.
	 */
	public static String getMid(HttpServletRequest request) {
		String mid = null;
		String[] mids = request.getParameterValues("MISC_MID");
		if (mids != null && mids.length > 0) {
			mid = mids[mids.length - 1];
		}
		if (! stringIsNotNull(mid)) {
			mid = getHeader(request, "MISC_MID");
		}
		if (! stringIsNotNull(mid)) {
			mid = getParameter(request, "MISC_MID");
		}
		
		return (stringIsNotNull(mid)) ? mid : null;
	}
	
	public static String getLastParameter(HttpServletRequest request, String name) {
		// 对于存在多个相同参数名是时, 获取最后一个值.
		String value = null;
		String[] values = request.getParameterValues(name);
		if (values != null && values.length > 0) {
			value = values[values.length - 1];
		}
		
		return value;
	}
	
	/**
	 * The shorter overloads default to checkurl true, automatic jump type (-1) and no back URL.
	 */
	public static void jumpTo(HttpServletRequest request, HttpServletResponse response, String url) 
			throws ServletException, IOException {
		jumpTo(request, response, url, true);
	}
	
	public static void jumpTo(HttpServletRequest request, HttpServletResponse response, String url, boolean checkurl) 
			throws ServletException, IOException {
		jumpTo(request, response, url, -1, checkurl);
	}

	public static void jumpTo(HttpServletRequest request, HttpServletResponse response, String url, int jumptype, boolean checkurl) 
			throws ServletException, IOException {
		jumpTo(request, response, url, jumptype, checkurl, null);
	}
	
	public static void jumpTo(HttpServletRequest request, HttpServletResponse response, String url, int jumptype, boolean checkurl, String backurl) 
			throws ServletException, IOException {
		if (url != null) {
			if (checkurl) {
				// With checkurl set, the URL gets the getEncodeURL treatment: it is made absolute,
				// given _t and jsessionid, and &-escaped.
				url = getEncodeURL(request, response, url);
			}
			// Automatic choice: an HTTP redirect by default. Agents containing "opera" get a timer
			// card. Callers in the wtbsip segment, or requests carrying a userId header, get a
			// forward card.
			if (jumptype <= 0) {
				String ip = getRemoteAddr(request);
				String ua = getHeader(request, "user-agent");
				if (ua != null) {
					ua = ua.toLowerCase();
				}

				jumptype = Jump_Redirect;
				if (ua != null && ua.indexOf("opera") >= 0) {
					jumptype = Jump_Timer;
				} else if (IpSegmentList.isIn("wtbsip", ip) || request.getHeader("userId") != null) {
					jumptype = Jump_Forward;
				}
			}
			jumpIt(response, url, jumptype, backurl);
		}
	}
	
	public static void jumpIt(HttpServletResponse response, String url, int type) 
			throws IOException {
		jumpIt(response, url, type, null);
	}

	/**
	 * Does nothing once the response is committed. Any buffered output is discarded first. The
	 * redirect receives the URL with plain &, while the WML cards need it re-escaped as &amp;.
	 */
	public static void jumpIt(HttpServletResponse response, String url, int type, String backurl) 
			throws IOException {
		if (! response.isCommitted()) {
			url = replaceAll(url, "&amp;", "&");
			try {
				response.resetBuffer();
			} catch (Exception e) {
			}
			if (Jump_Redirect == type) {
				response.sendRedirect(url);
			} else {
				url = replaceAll(url, "&", "&amp;");
				response.setContentType(WML_CONTENT_TYPE);
				PrintWriter out = response.getWriter();
				out.println(WML_DOC_TYPE);
				// A timer card follows the URL after a timer value of 1, which WML counts in
				// tenths of a second. Both card types also navigate at once on forward entry
				// through onenterforward.
				if (Jump_Timer == type) {
					out.print("<card id=\"card1\" title=\"\" ontimer=\"");
					out.print(url);
					out.println("\"><timer value=\"1\"/>");
				} else {
					out.println("<card id=\"card1\" title=\"\" >");
				}
				out.print("<onevent type=\"onenterforward\"><go href=\"");
				out.print(url);
				out.println("\"></go></onevent>");
				// backurl, when given, becomes the target of onenterbackward, so returning to this
				// card moves on rather than showing it.
				if (backurl != null) {
					backurl = replaceAll(backurl, "&amp;", "&");
					backurl = replaceAll(backurl, "&", "&amp;");
					out.print("<onevent type=\"onenterbackward\"><go href=\"");
					out.print(backurl);
					out.println("\"/></onevent>");
				}
				out.println("</card>");
				out.println("</wml>");
				out.flush();
				out.close();
			}

			// Commits the response, so later jump calls on it become no-ops.
			response.flushBuffer();
		}
	}

	public static String getIpFromHeader(HttpServletRequest request, String key) {
		String ip = getHeader(request, key);
		if (ip != null) {// 可能有多个ip
			int npos = ip.lastIndexOf(',');
			if (npos > 0) {
				ip = ip.substring(npos + 1).trim();
			}
			if (! isIpString(ip)) {
				ip = null;
			}
		}
		
		return ip;
	}

	public static String getRemoteAddr(HttpServletRequest request) {
		if (request != null) {
			String ip = request.getHeader("kongzhong-source-ip");
			if (! isIpString(ip)) {
				ip = request.getHeader("remoteIp");
			}
			if (! isIpString(ip)) {
				ip = request.getRemoteAddr();
			}
			// When the address so far is invalid or starts with one of these internal or listed
			// prefixes, the last X-Forwarded-For entry replaces it, but only if that entry is
			// valid and not a 10. or 192.168. address.
			if (! isIpString(ip) || ip.startsWith("61.135.154.") || ip.startsWith("192.168.") || ip.startsWith("10.")) {
				String sip = getIpFromHeader(request, "X-Forwarded-For");
				if (isIpString(sip) && ! (sip.startsWith("10.") || sip.startsWith("192.168."))) {
					ip = sip;
				}
			}
			if (! isIpString(ip)) {
				ip = "127.0.0.1";
			}
			
			return ip;
		}
		
		return null;
	}
	
	/**
	 * Returns true only after the whole body was written and flushed. A committed response or an
	 * IOException gives false. The URL is encoded with the platform default charset.
	 */
	public static boolean jumpWtbs(HttpServletResponse response, String url) 
			throws ServletException, IOException {
		boolean jump = false;
		if (! response.isCommitted()) {
			try {
				response.resetBuffer();
			} catch (Exception e) {
			}
			response.setContentType(Jump_WTBS_ContentType);
			try {
				OutputStream out = response.getOutputStream();
				out.write(wtbsPrefix);
				out.write(url.getBytes());
				out.write(wtbsSuffix);
				
				out.flush();
				out.close();

				response.flushBuffer();
				
				jump = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return jump;
	}
	
	public static String getParameterRightEncode(HttpServletRequest request, String key) {
		String value = request.getParameter(key);
		// Purely alphanumeric or empty values skip the conversion and only get the cleanup at the
		// end.
		if (value != null && !value.equals("") && ! value.matches("[0-9a-zA-Z]+")) {
			String check = request.getParameter(CheckParameterEncodeName);
			String strbuf = tranToUTF16(value);
			// If tranToUTF16 changes the value, that result is used and the check parameter is
			// ignored. Otherwise, a check value already equal to the expected character means the
			// value is taken as correct.
			if (! strbuf.equals(value)) {
				value = strbuf;
			} else if (check != null) {
				if (! CheckParameterEncodeValue.equals(check)) {
					if (CheckParameterEncodeValue.equals(encodeString(check, null, "utf-8"))) {
						// 客户端也是utf8编码
						value = encodeString(value, null, "utf-8");
					} else if (CheckParameterEncodeValue.equals(tranToUTF16(check))) {
						// 客户端为gb2312编码
						value = tranToUTF16(value);
					} else {
						// Tries every from/to pair in EncodeString.Encode_Str, from ascending and
						// to descending, and applies the first pair that turns the check value
						// into the expected character. If no pair matches, the value is left
						// unchanged.
						outer:
						for (int i = 0; i < EncodeString.Encode_Str.length; i ++) {
							for (int j = EncodeString.Encode_Str.length - 1; j >=0; j --) {
								if (CheckParameterEncodeValue.equals(encodeString(check, EncodeString.Encode_Str[i], EncodeString.Encode_Str[j]))) {
									value = encodeString(value, EncodeString.Encode_Str[i], EncodeString.Encode_Str[j]);
									break outer;
								}
							}
						}
					}
				}
			} else {
				// With no check parameter, the value is converted with encodeString from
				// iso-8859-1 to utf-8.
				value = encodeString(value, "iso-8859-1", "utf-8");
			}
		}
		
		if (value != null) {
			value = removeWrongChar(value);
			
			value = removeNoReadChar(value).trim();
			String strbuf = replaceAll(value, "\r\n", "");
			strbuf = replaceAll(strbuf, "\n", "");
			strbuf = replaceAll(strbuf, " ", "");
			// A value made only of spaces and line breaks comes back as "" rather than null.
			if ("".equals(strbuf)) {
				value = "";
			}
		}
		
		return value;
	}

	/**
	 * Normalizes the query to an &-prefixed form and appends override entries whose name is not
	 * already present. It then removes _t, p, k1 and _cmidn, strips the leading &, and returns
	 * null if nothing is left. For example, ?a=1&amp;_t=5 with override b=2 gives a=1&b=2.
	 */
	public static String fixQueryString(HttpServletRequest request, String query) {        
		if (query == null && request != null) {
			query = request.getQueryString();
		}
		if (query == null) {
			query = "";
		}
		if (! "".equals(query)) {
			query = replaceAll(query, "&amp;", "&");				
			if (query.startsWith("?")) {
				query = query.substring(1);
			}
			if (! query.startsWith("&")) {
				query = "&" + query;
			}
		}
        if (request != null) {
        	
            @SuppressWarnings("unchecked")
			Map<String, String> parlist = (Map<String, String>) request.getAttribute(Parameter_In_Request);
            if (parlist != null && parlist.size() > 0) {
            	StringBuffer strbuf = new StringBuffer();
            	if (query != null) {
            		strbuf.append(query);
            	}
                for (Map.Entry<String, String> en : parlist.entrySet()) {
                    String key = en.getKey();
                    // The "&key=" test relies on the leading & added above. Entries come out in
                    // HashMap order, and null values are skipped.
                    if (key != null && ! "".equals(key) && query.indexOf("&" + key + "=") < 0) {
                    	if(en.getValue() != null){
                        strbuf.append("&").append(key).append("=")
                              .append(en.getValue());  
                         }
                    }
                }
                query = strbuf.toString();
            }
        }

		if (! "".equals(query)) {
			// 去除参数_t, p, k1, _cmidn
			query = removeParString(query, "_t");
			query = removeParString(query, "p");
			query = removeParString(query, Mobile_Par);
			query = removeParString(query, "_cmidn");
		}
		if (query.startsWith("&")) {
			query = query.substring(1);
		}
		if ("".equals(query)) {
			query = null;
		}
		
		return query;
	}
	
	public static void runJsp(ServletContext context, String uri, String key, Object data) {
		JspFunction.runJsp(context, uri, key, data);
	}
	
	public static void runJsp(ServletContext context, String uri, Object data) {
		JspFunction.runJsp(context, uri, data);
	}
	
	public static void invalidateSession(HttpServletRequest request) {
		if (request != null) {
			request.setAttribute("Request_InvalidateSession", true);
			// The flag attribute is set before invalidation, and getSession(false) never creates a
			// new session just to invalidate it.
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.setMaxInactiveInterval(1);
				session.invalidate();
			}
		}
	}
	
	public static String GetUserMobileNum(HttpServletRequest request, HttpServletResponse response) {
		String mobile = null;
		if (request != null) {
			// The header value wins. The mob cookie is used only if its mobs signature verifies,
			// and a valid number longer than 11 characters keeps only its last 11.
			mobile = getHeader(request, "X-Up-Calling-Line-ID");
			if (! isMobileNum(mobile)) {
				Cookie cookie = getCookie(request, Cookie_Mobile_Cookie_Key);
				if (cookie != null && isSignedMobile(request, cookie.getValue())) {
					mobile = cookie.getValue();
				}
			}
			if (! isMobileNum(mobile)) {
				mobile = null;
			} else {
				if (mobile.length() > 11) {
					mobile = mobile.substring(mobile.length() - 11);
				}
			}
		}
		
		return mobile;
	}
	
	// 号码 cookie 须带本站签名 (cookie mobs, 密钥 mobile.cookie.key)
	private static boolean isSignedMobile(HttpServletRequest request, String mobile) {
		// Recomputes the HMAC for the given number and compares it byte by byte with the mobs
		// cookie using MessageDigest.isEqual. A missing cookie, a null cookie value or a failed
		// signing all give false.
		Cookie sign = getCookie(request, Cookie_Mobile_Sign_Cookie_Key);
		String s = signMobile(mobile);
		return sign != null && sign.getValue() != null && s != null && MessageDigest.isEqual(s.getBytes(), sign.getValue().getBytes());
	}

	private static String signMobile(String mobile) {
		try {
			// Hex HMAC-SHA-256 of the number, keyed by mobile.cookie.key. Any exception, such as a
			// missing key, yields null.
			return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, WirelessProperties.S().getString("mobile.cookie.key")).hmacHex(mobile);
		} catch (Exception e) {
			return null;
		}
	}

	public static String GetUserMobileUa(HttpServletRequest request, HttpServletResponse response) {
		String ua = null;
		if (request != null) {
			// The header is used when isRightUa accepts it; otherwise the ua cookie is tried. Null
			// is returned when neither passes.
			ua = getHeader(request, "user-agent");
			if (! isRightUa(ua)) {
				Cookie cookie = getCookie(request, Cookie_Ua_Cookie_Key);
				if (cookie != null) {
					ua = cookie.getValue();
				}
			}
		}
		
		return (isRightUa(ua)) ? ua : null;
	}

	public static String getServerName(HttpServletRequest request) {
		String url = request.getRequestURL().toString();
		int npos = url.indexOf('/', url.indexOf("://") + 3);
		if (npos < 0) {
			npos = url.indexOf(';');
		}
		if (npos < 0) {
			npos = url.indexOf('?');
		}
		if (npos < 0) {
			npos = url.indexOf('&');
		}
		if (npos > 0) {
			return url.substring(0, npos);
		}
		
		return url;
	}
	
	/**
	 * Prints the URI, query, every header and the first value of every parameter to standard
	 * output in one block.
	 */
	public static void printRequest(HttpServletRequest request) {
		StringBuffer logStr = new StringBuffer();
		logStr.append(request.getRequestURI()).append(request.getQueryString() != null ? "?" + request.getQueryString() : "").append('\n');

		Enumeration<?> en = request.getHeaderNames();
		if (en != null) {
			while(en.hasMoreElements()){
				String s=(String)en.nextElement();
				logStr.append("HEAD：").append(s).append("=").append(request.getHeader(s)).append('\n');
			} 
		}
		en = request.getParameterNames();
		if (en != null) {
			while(en.hasMoreElements()){
				String s=(String)en.nextElement();
				logStr.append("参数：").append(s).append("=").append(request.getParameter(s)).append('\n');
			} 
		}
		System.out.println(logStr);
	}
	
	// 清空Object中的变量和数据
	public static void burnObject(Object o) {
		// Shallow form: fields or elements are nulled, but the objects they held are left
		// untouched.
		burnObject(o, false);
	}
	/**
	 * Scalar wrappers and String are left alone. Arrays have each element set to null, and maps
	 * and collections are cleared. Any other object has every non-final, non-static field set to
	 * null through reflection, walking superclasses up to but not including Object.
	 */
	public static void burnObject(Object target, boolean burnDeepInside) {
		if (target != null) {
			Class clazz = target.getClass();
			
			if (! (clazz == byte.class || clazz == short.class || clazz == int.class || clazz == long.class || clazz == float.class
					|| clazz == double.class || clazz == char.class
					|| clazz == Byte.class || clazz == Short.class || clazz == Integer.class || clazz == Long.class || clazz == Float.class
					|| clazz == Double.class || clazz == Character.class
					|| clazz == String.class)) {

				if (clazz.isArray()) {
					int len = Array.getLength(target);
					for (int i = 0; i < len; i ++) {
						// In deep mode each element is burned shallowly before being nulled, so
						// recursion never goes past one level.
						if (burnDeepInside) {
							burnObject(Array.get(target, i), false);
						}
						Array.set(target, i, null);
					}
				} else if (target instanceof Map) {
					for (Object item : ((Map)target).values()) {
						if (burnDeepInside) {
							burnObject(item, false);
						}
					}
					((Map)target).clear();
				} else if (target instanceof Collection) {
					for (Object item : (Collection)target) {
						if (burnDeepInside) {
							burnObject(item, false);
						}
					}
					((Collection)target).clear();
				} else {
					try {
						int modifier = 0;

						Field[] declared;

						boolean burnInto = true;
						Object obuf = null;
						// Fields are read per class because getDeclaredFields does not return
						// inherited ones.
						do {
							declared = clazz.getDeclaredFields();
							if (declared != null) {
								for (Field field : declared) {
									modifier = field.getModifiers();
									
									// 不处理final和static字段
									if (! (Modifier.isFinal(modifier) 
											|| Modifier.isStatic(modifier))) {
										if (! field.isAccessible()) {
											field.setAccessible(true);
										}
										
										// Only non-null fields are touched. A failure to null one
										// field is ignored, so the walk goes on to the rest.
										obuf = field.get(target);
										if (obuf != null) {
											try {
												field.set(target, null);
											} catch (Exception e) {
											}
											
											// Deep recursion is skipped for @Resource fields, for
											// fields declared with a javax.servlet type, and for
											// values whose class directly implements a
											// javax.servlet interface. This leaves container-owned
											// objects intact.
											if (burnDeepInside) {
												burnInto = true;
												Resource resource = field.getAnnotation(Resource.class);
												if (resource != null) {
													burnInto = false;
												}
												// 基本类型和数组没有包
												Package fieldPackage = field.getType().getPackage();
												if (fieldPackage != null && fieldPackage.getName().startsWith("javax.servlet")) {
													burnInto = false;
												}
												{
													Class[] interfaces = obuf.getClass().getInterfaces();
													if (interfaces != null && interfaces.length > 0) {
														for (Class iface : interfaces) {
															if (iface.getPackage().getName().startsWith("javax.servlet")) {
																burnInto = false;
																break;
															}
														}
													}
												}
												if (burnInto) {
													burnObject(obuf, false);
												}
											}
										}
									}
								}
							}
						} while ((clazz = clazz.getSuperclass()) != null && clazz != Object.class);
						obuf = null;
					} catch (Exception e) {
					}
				}
			}
			// Only clears the local parameter; the caller's reference is unaffected.
			target = null;
		}
	}

	/**
	 * Prints one fixed epoch-millisecond value formatted through getTimeString with the given
	 * pattern.
	 */
	public static void main(String[] args) {
		System.out.println(getTimeString(1448330222000l, "yyyy-MM-dd HH:mm:ss SSS"));
	}
	
}
