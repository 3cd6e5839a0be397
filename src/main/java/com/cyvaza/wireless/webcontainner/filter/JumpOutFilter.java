/*
 * Redirects or forwards requests by rules read at init from a file of space-separated lines: an IP
 * set, server name, URI prefix and target. doFilter invalidates the session, resets the response,
 * tries the rules in order through checkConfig and logs the result to jumplog. It then redirects
 * to an external target, forwards to a "!"-prefixed internal path, continues the chain for a bare
 * "!", or forwards to index.jsp when nothing matches.
 */
package com.cyvaza.wireless.webcontainner.filter;

import com.cyvaza.wireless.util.Log.LogString;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigLineList;
import com.cyvaza.wireless.util.ip.IpSegmentList;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 跳转过滤器
 * 
 */
public class JumpOutFilter implements Filter {
	private FilterConfig m_config = null;
	private ConfigLineList m_jumpconfig; // 跳转配置

	// 请求uri
	public static final String Request_Uri = new StringBuilder(JumpOutFilter.class.getName()).append(".Request_Uri").toString();

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hrequest = (HttpServletRequest) request;
		Tools.invalidateSession(hrequest);
		response.resetBuffer();
		response.reset();
		// 循环请求地址和配置的地址，如果符合则跳转到对应地址
		String ip = Tools.getRemoteAddr(hrequest);
		String uri = hrequest.getRequestURI();
		// A local request for the root returns with the reset, empty response and is not logged.
		if ("127.0.0.1".equals(ip) && "/".equals(uri)) {
			return;
		}
		String sessionid = hrequest.getRequestedSessionId();

		String servername = request.getServerName(); // 域名

		String par = hrequest.getQueryString();

		String url = null; // 跳转地址

		if (m_jumpconfig != null) {
			String[] lines = m_jumpconfig.getList();
			if (lines != null && lines.length > 0) {
				for (int i = 0; i < lines.length; i++) {
					// The first matching line wins; a line with fewer than four space-separated
					// fields never matches.
					url = checkConfig(lines[i].split(" "), uri, servername, ip, par, sessionid);
					if (url != null) {
						break;
					}
				}
			}
			lines = null;
		}

		// 写入日志
		Logger.getLogger("jumplog").info(new LogString().append(ip).append(servername).append(uri).append(par).append(sessionid).append(url));

		if (url != null) {
			if (url.startsWith("!")) {// 内部跳转
				if (url.length() > 1) {
					request.setAttribute(Request_Uri, uri);
					uri = url.substring(1);
					request.getRequestDispatcher(uri).forward(request, response);
				} else {
					chain.doFilter(request, response);
				}
			} else {
				((HttpServletResponse) response).sendRedirect(url);
			}
		} else {
			// Unmatched requests, including those when no config file was given, are forwarded to
			// index.jsp relative to the current path.
			request.getRequestDispatcher("index.jsp").forward(request, response);
		}
		uri = null;
		sessionid = null;
		servername = null;
		ip = null;

		par = null;
		url = null;
	}

	// 请求路径
	public static String requestUri(HttpServletRequest request) {
		return (String) request.getAttribute(Request_Uri);
	}

	// 检查配置
	private String checkConfig(String[] jumpinf, String uri, String servername, String ip, String par, String sessionid) {
		String jumpurl = null; // 跳转地址
		if (jumpinf != null && jumpinf.length >= 4) {

			String ipname = jumpinf[0]; // ip名称
			String server = jumpinf[1]; // 域名
			String key = jumpinf[2]; // 跳转入口
			String url = jumpinf[3]; // 跳转地址
			if (Tools.stringIsNotNull(key) && Tools.stringIsNotNull(url)) {
				// Blank IP or server fields act as the wildcard *.
				if (!Tools.stringIsNotNull(ipname)) {
					ipname = "*";
				}
				if (!Tools.stringIsNotNull(server)) {
					server = "*";
				}
				// 检查域名，ip和入口是否匹配
				if (("*".equals(server) || server.equals(servername)) && uri.startsWith(key) && ("*".equals(ipname) || IpSegmentList.isIn(ipname, ip))) {
					if (!url.startsWith("!")) {// 不是内部跳转就继续
						// 取跳转路径，如果跳转路径结尾像一个文件或者有给出参数，那么只跳转到这里，
						// 否则跳转到后面接上入口路径
						int npos = url.lastIndexOf('/');
						if ((npos > 0 && url.substring(npos).indexOf('.') > 0) || url.indexOf('?') > 0) {
							jumpurl = url;
						} else {
							jumpurl = url + uri.substring(key.length());
						}

						// 补上参数
						if (url.indexOf('?') < 0) {
							// 原地址保持sessionid
							if ((uri.endsWith(".jsp") || uri.endsWith("j.jump")) && Tools.stringIsNotNull(sessionid)) {
								jumpurl += ";jsessionid=" + sessionid;
							}
							if (par != null) {
								jumpurl = jumpurl + "?" + par;
							}
						}
					} else {
						// Internal targets come back unchanged, with neither the URI remainder nor
						// the query string added.
						jumpurl = url;
					}
				}
			}
			ipname = null;
			server = null;
			key = null;
			url = null;
		}
		jumpinf = null;
		return jumpurl;
	}

	public void init(FilterConfig config) throws ServletException {
		m_config = config;
		// 读配置
		String configfile = m_config.getInitParameter("configfile");
		if (configfile != null) {
			// Without a configfile parameter the rule list stays null and every request goes to
			// index.jsp.
			m_jumpconfig = ConfigLineList.createConfigLineList(m_config.getServletContext().getRealPath(configfile));
		}
	}
}
