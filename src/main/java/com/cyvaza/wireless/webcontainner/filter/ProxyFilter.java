/*
 * Relays a request to a backend when a line of the space-separated config file matches its IP,
 * server name and URI prefix. doFilter finds the first matching line. proxy then opens an
 * HttpURLConnection, copies the request headers and any POST body, and copies the backend's
 * status, headers and body back to the client. Requests with no matching line continue down the
 * chain. Each relay is logged to proxylog with method, duration, URL and any exception; proxy
 * returns that exception rather than throwing it.
 */
package com.cyvaza.wireless.webcontainner.filter;

import com.cyvaza.wireless.util.Log.LogString;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigLineList;
import com.cyvaza.wireless.util.ip.IpSegmentList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 代理过滤器
 * 
 */
public class ProxyFilter implements Filter {
	private FilterConfig m_config = null;
	private ConfigLineList m_jumpconfig; // 跳转配置

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hrequest = (HttpServletRequest) request;
		// 循环请求地址和配置的地址，如果符合则跳转到对应地址
		String ip = Tools.getRemoteAddr(hrequest);
		String uri = hrequest.getRequestURI();
		String servername = hrequest.getServerName(); // 域名

		String url = null; // 跳转地址
		if (m_jumpconfig != null) {
			String[] lines = m_jumpconfig.getList();
			if (lines != null && lines.length > 0) {
				for (int i = 0; i < lines.length; i++) {
					// Rules are tried in file order and the first proxy URL found wins.
					url = checkConfig(lines[i].split(" "), uri, servername, ip);
					if (url != null) {
						break;
					}
				}
			}
			lines = null;
		}

		if (url != null) {// 跳转
			long t = System.currentTimeMillis();
			// t covers the whole relay, so the log records its duration in milliseconds.
			Exception ee = proxy(hrequest, (HttpServletResponse) response, url);

			// 写入跳转日志
			Logger.getLogger("proxylog").info(new LogString().append(ip).append(servername).append(hrequest.getMethod()).append(System.currentTimeMillis() - t).append(uri).append(hrequest.getQueryString()).append(url).append(ee));
		} else {
			chain.doFilter(request, response);
		}
	}

	// 检查配置
	private String checkConfig(String[] jumpinf, String uri, String servername, String ip) {
		String proxyurl = null; // 跳转地址
		if (jumpinf != null && jumpinf.length >= 4) {

			String ipname = jumpinf[0]; // ip名称
			String server = jumpinf[1]; // 域名
			String key = jumpinf[2]; // 跳转入口
			String url = jumpinf[3]; // 跳转地址
			if (Tools.stringIsNotNull(key) && Tools.stringIsNotNull(url)) {
				if (!Tools.stringIsNotNull(ipname)) {
					ipname = "*";
				}
				if (!Tools.stringIsNotNull(server)) {
					server = "*";
				}
				// 检查域名,key和ip是否匹配
				if (("*".equals(server) || server.equals(servername)) && uri.startsWith(key) && ("*".equals(ipname) || IpSegmentList.isIn(ipname, ip))) {
					proxyurl = url + uri.substring(key.length());
				}
			}
			ipname = null;
			server = null;
			key = null;
			url = null;
		}
		jumpinf = null;
		return proxyurl;
	}

	// 代理
	private Exception proxy(HttpServletRequest request, HttpServletResponse response, String url) {
		// 清除session和返回缓冲
		Tools.invalidateSession(request);
		response.resetBuffer();
		// The session is invalidated and the client response is cleared before anything is
		// relayed.
		response.reset();

		// Once set, the backend status has been copied to the client, so a later failure is only
		// returned and logged, not sent as a 500.
		boolean over = false; // 原生的response是否已经用过
		Exception ee = null;

		String qString = request.getQueryString();
		HttpURLConnection urlconn = null;
		try {
			URL requrl = new URL(url + (qString == null ? "" : "?" + qString));
			if (requrl != null) {
				urlconn = (HttpURLConnection) requrl.openConnection();
				// Backend redirects are handed to the client instead of being followed; connecting
				// may take up to 3 s and each read up to 30 s.
				urlconn.setInstanceFollowRedirects(false);
				urlconn.setConnectTimeout(3000);
				urlconn.setReadTimeout(30000);
				urlconn.setUseCaches(false);

				// 请求头信息
				Enumeration<?> en = request.getHeaderNames();
				if (en != null) {
					String key = null;
					String value = null;
					while (en.hasMoreElements()) {
						key = (String) en.nextElement();
						if (key != null) {
							value = request.getHeader(key);
							// Headers with blank values are skipped, and a repeated request header
							// contributes only the first value getHeader returns.
							if (!StringUtils.isBlank(value)) {
								urlconn.addRequestProperty(key, value);
							}
						}
					}
				}

				String method = request.getMethod();
				urlconn.setRequestMethod(method);
				urlconn.setDoInput(true);

				// 发送请求
				if ("post".equalsIgnoreCase(method)) {
					urlconn.setDoOutput(true);
					int len = request.getContentLength();
					// The body is copied only when a positive Content-Length is declared, so a
					// POST with no declared length sends no body.
					if (len > 0) {
						urlconn.setDoOutput(true); // post请求
						ServletInputStream rin = null;
						OutputStream rout = null;
						try {
							byte[] b = new byte[2048];
							rin = request.getInputStream();
							rout = urlconn.getOutputStream();
							int nbyte = 0; // 读取的字节数
							int allnbyte = 0; // 已读取字节数
							while (ee == null && allnbyte < len && (nbyte = rin.read(b)) > 0) {
								try {
									rout.write(b, 0, nbyte);
									allnbyte += nbyte;
								} catch (Exception e) {
									ee = e;
									break;
								}
							}
						} catch (Exception e) {
							ee = e;
						} finally {
							if (rin != null) {
								rin.close();
							}
							if (rout != null) {
								rout.close();
							}
						}
					}
				}

				// 接收后端服务器响应
				if (ee == null) {
					// 请求
					urlconn.connect();

					// getResponseCode sends the request if needed and reads the status; for a
					// status of 400 or more the body is read from the error stream.
					int status = urlconn.getResponseCode();
					response.setStatus(status);
					over = true;

					// 响应头信息
					Map<String, List<String>> hmap = urlconn.getHeaderFields();
					List<String> ls = null;
					String hkey = null;
					// Entries with a null key, such as the status line, are skipped, and each
					// non-blank value is added, so repeated headers keep all their values.
					for (Map.Entry<String, List<String>> men : hmap.entrySet()) {
						hkey = men.getKey();
						if (Tools.stringIsNotNull(hkey)) {
							ls = men.getValue();
							for (String hs : ls) {
								if (Tools.stringIsNotNull(hs)) {
									response.addHeader(hkey, hs);
								}
							}
						}

					}

					// 响应数据
					InputStream in = status >= 400 ? urlconn.getErrorStream() : urlconn.getInputStream();
					if (in != null) {
						// When toInt yields a negative length, the copy is capped at 256 * 1024 *
						// 1024 - 1 = 268,435,455 bytes.
						int len = Tools.toInt(urlconn.getHeaderField("Content-Length"));
						if (len < 0) {
							len = 256 * 1024 * 1024 - 1;
						}
						int num = 0; // 本次读取字节数量
						int allnum = 0; // 累积读取数量
						OutputStream brbuf = response.getOutputStream();

						byte[] buffer = new byte[2048];
						try {
							// Copying stops at the length limit or when read returns 0 or -1; a
							// read error is stored in ee, and the streams are still flushed and
							// closed.
							while (allnum < len && (num = in.read(buffer)) > 0) {
								brbuf.write(buffer, 0, num);
								allnum += num;
							}
						} catch (Exception e) {
							ee = e;
						} finally {
							try {
								brbuf.flush();
								brbuf.close();
							} catch (Exception e) {
							}

							try {
								in.close();
							} catch (Exception e) {
							}

							try {
								response.flushBuffer();
							} catch (Exception e) {
							}
						}

						in = null;
					}
					urlconn.getContentLength();
				}
			}
		} catch (Exception e) {
			ee = e;
		} finally {
			if (urlconn != null) {
				try {
					urlconn.disconnect();
				} catch (Exception e) {
				}
			}
		}

		// 回复错误
		if (ee != null && !over) {
			// A 500 carrying the exception message is sent only when no backend status was copied
			// to the client.
			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ee.getMessage());
			} catch (Exception e) {
			}
		}

		return ee;
	}

	public void init(FilterConfig config) throws ServletException {
		m_config = config;
		// 读配置
		String configfile = m_config.getInitParameter("configfile");
		if (configfile != null) {
			// Without a configfile parameter the rule list stays null and every request passes
			// down the chain.
			m_jumpconfig = ConfigLineList.createConfigLineList(m_config.getServletContext().getRealPath(configfile));
		}
	}
}
