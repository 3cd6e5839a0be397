/*
 * Sends one HTTP GET or POST through HttpURLConnection and keeps the status, headers and body on
 * the instance for the getters to read afterward. Callers set the URL, query and form parameters,
 * headers, files, proxy, timeouts and an optional cookie store, then call connect(). connect()
 * builds the query string and the form, multipart or raw body, optionally compresses the body,
 * then reads the response and decompresses it. Depending on settings, it retries failed attempts
 * or follows 302 redirects by calling itself again. Each request's inputs persist until
 * resetRequest() or reset() clears them, and the response fields stay until the next connect() or
 * resetResponse() clears them.
 */
package com.cyvaza.wireless.util.conn;

import com.cyvaza.wireless.util.JavaTools;
import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Secret.Md5String;
import com.cyvaza.wireless.util.zip.CompressFunction;
import com.sonalb.net.http.cookie.CookieJar;
import com.sonalb.net.http.cookie.CookieStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONSerializer;

public class UrlConnectWithCookie {
	public static final int	Request_Encode_Gzip	= 1;
	public static final int	Request_Encode_Deflate	= 2;

	/**
	 * Shared by all instances and used only to pick multipart boundaries in finishPostFile().
	 */
	private static final Random	random	= new Random(System.currentTimeMillis());

	private String				m_url				= null;
	private Map<String, String>	m_getpar			= null;
	private Map<String, String>	m_postpar			= null;
	private byte[]				m_postbody			= null;
	private Map<String, String>	m_requestheader		= null;
	private String				m_authorization		= null;
	/**
	 * 900 marks that no request has run since the last reset; connect() sets 510 on entry, 511
	 * when an exception is caught, or otherwise the HTTP status code.
	 */
	private int					m_result			= 900;
	private Map<String, List<String>> m_responseheader = null;
	private byte[]				m_pagebody			= null;
	private String				m_responsemessage	= null;

	/**
	 * Both timeouts are in milliseconds and are passed straight to HttpURLConnection on each
	 * attempt.
	 */
	private int					m_conntimeout		= 1000;
	private int					m_readtimeout		= 5000;
	/**
	 * m_retry is the total number of attempts allowed for a failed request; m_retryTimes counts
	 * the attempts made so far.
	 */
	private int					m_retry;
	private int					m_retryTimes;
	private String				m_proxyName;

	private boolean				m_instanceFollowRedirects	= false;
	private CookieStore			m_cookie;
	/**
	 * Counts redirects already followed, so that connect() stops after nine.
	 */
	private int					m_redirectTimes;
	// 对请求参数进行URL编码时使用的字符集
	private String				m_urlEncode				= "UTF-8";
	/**
	 * 0 sends the body uncompressed; Request_Encode_Gzip or Request_Encode_Deflate picks the
	 * compression in doWithPostBody().
	 */
	private int					m_requestEncode;
	private boolean				noErrorLog;

	public UrlConnectWithCookie() {

	}

	// 对象可以通过reset()再用于请求其他页面(会自动重置request和response信息)
	public void reset(){
		// Headers and authorization are cleared only here, while cookie store, proxy, timeouts,
		// retry count and URL charset are kept for the next request.
		resetRequest();
		resetResponse();
		m_requestheader = null;
		m_authorization = null;
	}

	// 重置request需要的数据
	public void resetRequest(){
		m_url = null;
		m_getpar = null;
		m_postpar = null;
		m_postbody = null;
		// Clearing the boundary keeps the next connect() from sending a multipart Content-Type
		// left over from the previous request.
		boundary = null;
		clearPostFiles();
	}

	// 清理待上传的文件数据
	private void clearPostFiles(){
		if (postFiles != null){
			for (FileData fd : postFiles){
				if (fd != null){
					fd.clear();
				}
			}
			postFiles.clear();
			postFiles = null;
		}
	}

	// 重置response数据
	public void resetResponse(){
		resetResponseSelf();
		m_redirectTimes = 0;
		m_retryTimes = 0;
		m_requestEncode = 0;
	}

	/**
	 * Clears only the response and leaves the retry and redirect counters alone; retries and
	 * redirects use this so their counts keep growing across the recursive connect() calls.
	 */
	private void resetResponseSelf(){
		m_result = 900;
		m_responseheader = null;
		m_pagebody = null;
		m_responsemessage = null;
	}
	
	public static boolean isConnectByMyself(HttpServletRequest request){
		return false;
	}

	// 对请求信息进行压缩，如果压缩无效则会还原
	// 不应该也不必对get请求进行压缩
	public void setRequestEncode(int encodeType){
		// connect() resets this to 0 when it runs again after an earlier request, so it must be
		// set again before each connect().
		this.m_requestEncode = encodeType;
	}

	// 设置URL参数编码使用的字符集，默认UTF-8
	public void setUrlEncode(String encode){
		this.m_urlEncode = encode;
	}
	
	public void setProxyName(String proxyName){
		this.m_proxyName = proxyName;
	}
	
	public void setNeedCookie(CookieStore cookie){
		// A null argument starts an empty store; passing an existing store lets several instances
		// send and collect the same cookies.
		if (cookie == null){
			this.m_cookie = new CookieStore();
		}
		else{
			this.m_cookie = cookie;
		}
	}
	public CookieJar getCookieJar(){
		if (this.m_cookie != null){
			return this.m_cookie.getCookieJar();
		}
		return null;
	}

	public UrlConnectWithCookie(String url) {
		setUrl(url);
	}

	public void setUrl(String url){
		m_url = url;
	}

	public String getUrl(){
		return this.m_url;
	}

	private boolean strIsRight(String str) {
		// True only for a non-null, non-empty string.
		if (str != null && !str.equals(""))
			return true;
		return false;
	}

	public void setRequestUserAgent(String value) {
		addRequestHeader("User-Agent", value);
	}

	public void setRequestContentType(String value) {
		addRequestHeader("Content-Type", value);
	}

	public void setRequestAccept(String value) {
		addRequestHeader("Accept", value);
	}

	public void setRequestAcceptLanguage(String value) {
		addRequestHeader("Accept-Language", value);
	}

	public void setRequestAcceptCharset(String value) {
		addRequestHeader("Accept-Charset", value);
	}
	
	public void setRequestAcceptEncoding(String value) {
		addRequestHeader("Accept-Encoding", value);
	}
	
	//非零值将指定连接或响应的超时以毫秒为单位.
	//对连接的超时意味着该连接尝试超时的时间长度已经建立。 0值意味着一个选项是禁用的
	//在读取响应时,读取超时会发生，而套接字输入流读取阻塞。 0意味着一个选项是禁用的。值-1意味着使用默认的超时时间 
	public void setTimeout(int conn,int read){
		m_conntimeout = conn;
		m_readtimeout = read;
	}
	
	public void setRetry(int times){
		m_retry = times;
	}
	
	//是否跟随302重定向读取新地址的内容
	public void setInstanceFollowRedirects(boolean follow){
		m_instanceFollowRedirects = follow;
	}
	
	public void addGetPar(String key, Object value) {
		// An empty key is ignored and a null value removes the key; the LinkedHashMap keeps
		// insertion order, so parameters appear in the URL in the order first added, even when a
		// key is re-added.
		if (strIsRight(key)) {
			if (value == null){
				if (m_getpar != null){
					m_getpar.remove(key);
				}
			}
			else{
				if (m_getpar == null){
					m_getpar = new LinkedHashMap<String, String>();
				}
				m_getpar.put(key, value.toString());
			}
		}
	}

	public void addGetParJson(String key, Object value) {
		// The JSON text is URL-encoded later by getPar(), like any other value.
		addGetPar(key, value == null ? null : JavaTools.objectToJsonString(value));
	}
	public String getGetPar(String key){
		return m_getpar == null ? null : m_getpar.get(key);
	}

	public String getRequestUrl(){
		return m_url == null ? null : fixUrl(m_url, m_getpar);
	}

	public void addPostPar(String key, Object value) {
		if (strIsRight(key)) {
			if (value == null){
				if (m_postpar != null){
					m_postpar.remove(key);
				}
			}
			else{
				if (m_postpar == null){
					m_postpar = new LinkedHashMap<String, String>();
				}
				m_postpar.put(key, value.toString());
			}
		}
	}

	public void addPostParJson(String key, Object value) {
		addPostPar(key, value == null ? null : JavaTools.objectToJsonString(value));
	}
	
	public void setPostBody(byte[] body) {
		// A raw body is sent as-is instead of the encoded form parameters; finishPostFile()
		// replaces it when files are pending.
		m_postbody = body;
	}
	public String getPostPar(String key){
		return m_postpar == null ? null : m_postpar.get(key);
	}

	private String boundary;
	private List<FileData> postFiles;
	/**
	 * Holds one pending upload until finishPostFile() writes it into the multipart body.
	 */
	private class FileData{
		private String name;
		private String type;
		private byte[] data;
		
		private void clear(){
			data = null;
			type = null;
			name = null;
		}
	}
	public void addPostFile(String fileName, String contentType, byte[] fileData){
		// Files with an empty name or no data are dropped without notice; a missing content type
		// becomes an empty string.
		if (JavaTools.stringIsNotNull(fileName) && fileData != null && fileData.length > 0) {
			if (!JavaTools.stringIsNotNull(contentType)) {
				contentType = "";
			}
			if (postFiles == null){
				postFiles = new LinkedList<FileData>();
			}
			FileData fd = new FileData();
			fd.name = fileName;
			fd.type = contentType;
			fd.data = fileData;
			postFiles.add(fd);
		}
	}
	
	public void finishPostFile(){
		if (postFiles != null && postFiles.size() > 0){
			// The boundary is ten dashes plus the first 22 characters of an MD5 of a random
			// number, so each request gets a fresh one.
			String pboundary = "----------" + Md5String.md5(random.nextLong() +"").substring(0,22);
			byte[] splitString = null;
			byte[] stopString = null;
			byte[] returnString = null;
			try {
				// Boundary lines are written as GBK bytes, as are the part headers below.
				splitString = ("--" + pboundary + "\r\n").getBytes("GBK");
				returnString = "\r\n".getBytes("GBK");
				stopString = ("--" + pboundary + "--\r\n").getBytes("GBK");
			} catch (Exception e1) {
				
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try{
				// Each form parameter with a non-empty key and a non-null value becomes its own
				// text part, with name and value passed through JavaTools.encodePar.
				if (m_postpar != null && m_postpar.size() > 0){
					String s = null;
					String value = null;
					for (String key : m_postpar.keySet()) {
						if (JavaTools.stringIsNotNull(key)){
							value = m_postpar.get(key);
							if (value != null){
								out.write(splitString);
								s = "Content-Disposition: form-data; name=\"" + JavaTools.encodePar(key) + "\"\r\n\r\n";
								out.write(s.getBytes("GBK"));
								out.write(JavaTools.encodePar(value).getBytes("GBK"));
								out.write(returnString);
							}
						}
					}
				}
				if (postFiles != null && postFiles.size() > 0){
					String s = null;
					for (FileData fd : postFiles){
						out.write(splitString);
						// Every file part uses the fixed field name "file"; only the filename
						// differs.
						s = "Content-Disposition: form-data; name=\"file\"; filename=\"" + JavaTools.encodePar(fd.name) + "\"\r\nContent-Type: " + fd.type + "\r\n\r\n";
						out.write(s.getBytes("GBK"));
						out.write(fd.data);
						out.write(returnString);
					}
				}
				out.write(stopString);
			}catch(Exception e){
				
			}
			// Write errors above are swallowed, and whatever was written still becomes the body;
			// setting boundary here is what makes connect() send the multipart Content-Type.
			try{
				out.close();
				m_postbody = out.toByteArray();
				boundary = pboundary;
			}catch(Exception e){
				
			}
		}
	}

	public String getRequestPostString(){
		// Returns the same form string a non-multipart POST would send, with keys unencoded and
		// values encoded in m_urlEncode.
		return getPar(m_postpar);
	}

	public void addRequestHeader(String key, Object value) {
		// Stored headers are applied in doWithHeader() after connect() adds its own Content-Type,
		// so a header set here replaces that value.
		if (strIsRight(key)) {
			if (value == null){
				if (m_requestheader != null){
					m_requestheader.remove(key);
				}
			}
			else{
				if (m_requestheader == null){
					m_requestheader = new LinkedHashMap<String, String>();
				}
				m_requestheader.put(key, value.toString());
			}
		}
	}

	public void setAuthorization(String username, String password) {
		if (username != null && password != null) {
			// The "user:password" string is turned into bytes with the platform default charset
			// before Base64 encoding.
			m_authorization = "Basic " + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
		}
	}

	public void setAuthorization(String authorization) {
		if (authorization != null) {
			m_authorization = authorization;
			// A value lacking the scheme gets it, e.g. "abc" becomes "Basic abc"; "basic abc" is
			// kept unchanged.
			if (!m_authorization.toLowerCase().startsWith("basic ")) {
				m_authorization = "Basic " + m_authorization;
			}
		}
	}

	public void setCanReceiveCompressedBody() {
		addRequestHeader("accept-encoding", "deflate,gzip");
	}

	public int connect() {
		return connect(true);
	}

	public int connect(boolean needBody) {
		// Running connect() again on a used instance clears the old response and zeroes the retry,
		// redirect and compression settings.
		if (m_result != 900) {
			resetResponse();
		}

		// 510 is what connect() returns when m_url is null or no connection object was obtained.
		m_result = 510;

		if (m_url != null) {
			HttpURLConnection urlconn = null;
			OutputStream out = null;
			InputStream in = null;
			ByteArrayOutputStream brbuf = null;
			String urlname = fixUrl(m_url, m_getpar);
			// The host part is passed to collectResponseHeader, which does not use it.
			String domain = getDomain(m_url);
			URL url = null;
			URL realurl = null;
			try {
				url = new URL(urlname);
				if (url != null) {
					realurl = url;
					Proxy proxy = null;
					if (m_proxyName != null){
						String proxyServer = m_proxyName;
						int proxyPort = 0;
						// "proxy.host:8080" gives host "proxy.host" and port 8080; "proxy.host" or
						// a port that parses to 0 or below uses port 80; ":8080" has its colon at
						// index 0, so the whole string is taken as the host.
						int npos = m_proxyName.lastIndexOf(':');
						if (npos > 0){
							proxyServer = m_proxyName.substring(0, npos);
							proxyPort = JavaTools.toInt(m_proxyName.substring(npos + 1));
						}
						if (proxyPort <= 0){
							proxyPort = 80;
						}
						proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));
					}
					String poststr = null;
					// The form string is built only when no multipart body has been prepared yet.
					if (boundary == null){
						poststr = getPar(m_postpar);
					}
					if (proxy != null){
						urlconn = (HttpURLConnection) url.openConnection(proxy);
					}
					else{
						urlconn = (HttpURLConnection) url.openConnection();
					}

					if (urlconn != null) {
						urlconn.setInstanceFollowRedirects(false);// 必须设置false, 否则会自动重定向到Location的URL
						urlconn.setConnectTimeout(m_conntimeout);
						urlconn.setReadTimeout(m_readtimeout);
						urlconn.setUseCaches(false);

						if (this.m_authorization != null) {
							urlconn.addRequestProperty("Authorization", m_authorization);
						}

						// When files are pending, this replaces m_postbody with the multipart
						// body; doWithPostBody() then sends that body even though poststr is
						// non-empty.
						finishPostFile();
						// Content-Type precedence: multipart when a boundary exists, then
						// URL-encoded form, then octet-stream for a raw body.
						if (boundary != null){
							urlconn.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
						}
						else if (JavaTools.stringIsNotNull(poststr)) {
							urlconn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						}
						else if (m_postbody != null){
							urlconn.addRequestProperty("Content-Type", "application/octet-stream");
						}
						
						if (m_cookie != null){
							this.m_cookie.setRequestCookie(urlconn, realurl);
						}

						// setRequestProperty overwrites values added earlier with
						// addRequestProperty under the same name.
						doWithHeader(urlconn, m_requestheader);
						urlconn.setDoInput(true);

						// Any form string or body makes the request a POST; otherwise it is a GET.
						if (JavaTools.stringIsNotNull(poststr) || m_postbody != null) {
							urlconn.setRequestMethod("POST");
							byte[] bytebuf = doWithPostBody(poststr, urlconn);
							if (bytebuf != null && bytebuf.length > 0){
								urlconn.setDoOutput(true);

								urlconn.addRequestProperty("Content-Length", bytebuf.length + "");
								if (bytebuf != null && bytebuf.length > 0) {
									out = urlconn.getOutputStream();
									if (out != null) {
										out.write(bytebuf);
										out.flush();
										out.close();
										out = null;
									}
								}
							}
							else{
								// A POST whose body came out empty still declares a zero length.
								urlconn.addRequestProperty("Content-Length", "0");
							}

						} else {
							urlconn.setRequestMethod("GET");
						}

						urlconn.connect();
						JavaTools.sleep(1);

						m_result = urlconn.getResponseCode();
						collectResponseHeader(domain, urlconn);
						if (m_cookie != null){
							this.m_cookie.collectCookie(urlconn, realurl);
						}
						m_responsemessage = urlconn.getResponseMessage();
						if (needBody){
							try {
								in = (m_result >= 400 ? urlconn.getErrorStream() : urlconn.getInputStream());
								if (in != null) {
									int len = JavaTools.toInt(urlconn.getHeaderField("Content-Length"));
									if (len < 0){
										// Used when the header is absent or not a number, capping
										// the read at 268,435,455 bytes.
										len = 1024 * 1024 * 256 - 1;
									}
									brbuf = new ByteArrayOutputStream();
									byte[] buffer = new byte[2048];
									try{
										int num = 0;
										// 读到流结束或达到Content-Length为止
										while((num = in.read(buffer)) > 0){
											brbuf.write(buffer, 0, num);
											if (brbuf.size() >= len){
												break;
											}
										}
									}catch(Exception e1){
										// Emptying the buffer makes the finally block keep no
										// partial body.
										brbuf.reset();
										throw e1;
									}
									in.close();
									in = null;
								}
							} catch (Exception e) {
								errorLog(urlname, e);
								m_result = 511;
							}
						}
						urlconn.disconnect();
						urlconn = null;
					}
				}

			} catch (MalformedURLException e) {
				errorLog(urlname, e);
				m_result = 511;
			} catch (IOException e) {
				errorLog(urlname, e);
				m_result = 511;
			} catch (Exception e) {
				errorLog(urlname, e);
				m_result = 511;
			} finally {
				if (brbuf != null) {
					if (brbuf.size() > 0) {
						// The body is decompressed here according to the response
						// Content-Encoding, so getBody() returns plain bytes.
						m_pagebody = getUngzippedContent(brbuf.toByteArray());
					}
					try{brbuf.close();}catch(IOException e){}
				}
				if (out != null){
					try{out.close();}catch(IOException e){}
					out = null;
				}
				if (in != null){
					try{in.close();}catch(IOException e){}
					in = null;
				}
				if (urlconn != null) {
					urlconn.disconnect();
				}
			}
			
			// With m_retry 3, failed attempts raise the count to 1 and 2 and retry, and the third
			// stops, giving three attempts in total; m_retry 0 or 1 gives no retry.
			m_retryTimes++;
			if ((this.m_result == 510 || this.m_result == 511) && this.m_retry > 0 && m_retryTimes < this.m_retry){
				resetResponseSelf();
				// The retry goes through connect(), which keeps the counters because
				// resetResponseSelf() has restored 900.
				return connect();
			}
			else{
				// Only 302 is followed, at most nine times, and only when following redirects was
				// enabled.
				if (this.m_instanceFollowRedirects && this.m_result == 302 && m_redirectTimes < 9){
					String location = this.getHeader("Location");
					if (JavaTools.stringIsNotNull(location)){
						if (location.startsWith("/")){
							String urldomain = getUrlHttpDomain(urlname);
							if (urldomain != null){
								location = urldomain + location;
							}
						}
						location = fixLocation(location);
						// Parameters, body and files are dropped, so the redirected request is a
						// GET; headers, authorization and cookies stay.
						this.resetRequest();
						this.resetResponseSelf();
						this.setUrl(location);
						m_redirectTimes++;
						return connect();
					}
				}
			}

		}

		return m_result;
	}

	// 域名后缺少"/"时补上，如 http://host?a=1 变为 http://host/?a=1
	private String fixLocation(String location){
		if (location != null && location.startsWith("http://")){
			int npos = location.indexOf('/', 7);
			if (npos <= 0){
				npos = location.indexOf(';');
				if (npos <= 0){
					npos = location.indexOf('?');
					if (npos <= 0){
						npos = location.indexOf('&');
					}
				}
				if (npos > 0){
					location = location.substring(0, npos) + "/" + location.substring(npos);
				}
			}
		}
		return location;
	}
	
	private void errorLog(String url, Exception e) {
		if (!noErrorLog) {
			System.err.println(Log.errorString(url, e));
		}
	}

	private byte[] doWithPostBody(String poststr, HttpURLConnection urlconn) {
		// The form string is encoded as GBK and stored in m_postbody, so it counts as the body
		// from here on.
		if (m_postbody == null) {
			try {
				m_postbody = poststr.getBytes("GBK");
			} catch (Exception e) {

			}
		}
		byte[] bytebuf = null;
		if (m_postbody != null && m_postbody.length > 0){
			// 根据设置决定是否要对传进去的数据进行压缩
			if (m_requestEncode > 0) {
				switch (m_requestEncode) {
				case Request_Encode_Gzip:
					bytebuf = CompressFunction.gZip(m_postbody);
					// Content-Encoding is added only when compression returned data; otherwise the
					// uncompressed body goes out with no such header.
					if (bytebuf != null && bytebuf.length > 0) {
						urlconn.addRequestProperty("Content-Encoding", "gzip");
					}
					break;
				case Request_Encode_Deflate:
					bytebuf = CompressFunction.deflate(m_postbody);
					if (bytebuf != null && bytebuf.length > 0) {
						urlconn.addRequestProperty("Content-Encoding", "deflate");
					}
					break;
				default:
					break;
				}
			}
			// 压缩失败，或者没有要求压缩，就使用没有压缩的身体部分
			if (bytebuf == null || bytebuf.length <= 0) {
				bytebuf = m_postbody;
			}
		}
		return bytebuf;
	}

	private void doWithHeader(HttpURLConnection urlconn, Map<String, String> header) {
		if (urlconn != null && header != null && header.size() > 0) {
			for (Map.Entry<String, String> en : header.entrySet()) {
				// Entries with an empty key or value are skipped.
				if (JavaTools.stringIsNotNull(en.getKey(), en.getValue())) {
					urlconn.setRequestProperty(en.getKey(), en.getValue());
				}
			}
		}
	}

	private String fixUrl(String url, Map<String, String> par) {
		String parstr = getPar(par);
		if (!parstr.equals("")) {
			int npos = url.indexOf('?');
			if (npos > 0) {
				if (!url.endsWith("?")) {
					url += "&";
				}
			} else {
				url += "?";
			}
			url += parstr;
		}
		return url;
	}

	private String getDomain(String url) {
		if (url != null) {
			int npos = url.indexOf("://");
			if (npos > 0) {
				url = url.substring(npos + 3);
				npos = url.indexOf('/');
				if (npos > 0) {
					url = url.substring(0, npos);
				}
				npos = url.indexOf(';');
				if (npos > 0) {
					url = url.substring(0, npos);
				}
				npos = url.indexOf('?');
				if (npos > 0) {
					url = url.substring(0, npos);
				}
				npos = url.indexOf('&');
				if (npos > 0) {
					url = url.substring(0, npos);
				}
				return url;
			}
		}
		return null;
	}
	
	private String getUrlHttpDomain(String url){
		if (url != null) {
			int npos = url.indexOf("://");
			if (npos > 0) {
				npos = url.indexOf('/', npos + 3);
				if (npos > 0) {
					return url.substring(0, npos);
				}
				else{
					return url;
				}
			}
		}
		return null;
	}

	private String getPar(Map<String, String> m) {
		// Keys are written unencoded and values encoded with m_urlEncode; entries with an empty
		// key or null value are skipped, and the leading "&" is dropped.
		if (m != null && m.size() > 0) {
			StringBuffer par = new StringBuffer();
			for (Map.Entry<String, String> en : m.entrySet()) {
				if (JavaTools.stringIsNotNull(en.getKey()) && en.getValue() != null) {
					par.append("&").append(en.getKey()).append("=").append(JavaTools.encodePar(en.getValue(), this.m_urlEncode));
				}
			}
			return par.length() > 0 ? par.substring(1) : "";
		}
		return "";
	}

	private void collectResponseHeader(String domain, HttpURLConnection urlconn) {
		// Copying into a HashMap gives a mutable map, since HttpURLConnection returns an
		// unmodifiable one.
		m_responseheader = new HashMap<String, List<String>>(urlconn.getHeaderFields());
	}
	public void addResponseHead(String key, String value){
		if (m_responseheader == null){
			m_responseheader = new HashMap<String, List<String>>();
		}
		List<String> l = m_responseheader.get(key);
		// The list is copied before adding because lists taken from HttpURLConnection cannot be
		// modified.
		l = (l == null ? new ArrayList<String>() : new ArrayList<String>(l));
		m_responseheader.put(key, l);
		l.add(value);
	}

	public int getResult() {
		return m_result;
	}
	
	public void setBody(byte[] body){
		this.m_pagebody = body;
	}

	public byte[] getBody() {
		return m_pagebody;
	}

	public String getBodyString() {
		return getBodyString(null);
	}
	public String getBodyString(String encode) {
		// A null charset decodes with the platform default; an unsupported charset name returns
		// null.
		if (m_pagebody != null) {
			if (encode != null){
				try{
					return new String(m_pagebody, encode);
				}catch(UnsupportedEncodingException e){
					return null;
				}
			}
			else{
				return new String(m_pagebody);
			}
		}
		return null;
	}
	
	public Object getResultAsJson() {
		// The body is read as UTF-8; parse failures return null rather than throwing.
		String res = getBodyString("utf-8");
		if (res != null){
			try{
				return JSONSerializer.toJSON(res);
			}catch(Exception e){
				return null;
			}
		}
		return null;
	}
	
	public Object getResultAsObject() {
		String res = getBodyString("utf-8");
		if (res != null){
			try{
				return JavaTools.jsonStringToObject(res);
			}catch(Exception e){
				return null;
			}
		}
		return null;
	}

	public Map<String, List<String>> getHeader() {
		return m_responseheader;
	}

	public String[] getHeaderNames() {
		// Names come from HttpURLConnection and can include a null key for the status line.
		if (m_responseheader != null && m_responseheader.size() > 0) {
			String[] list = new String[m_responseheader.size()];
			m_responseheader.keySet().toArray(list);
			return list;
		}
		return null;
	}

	public String getHeader(String key, int index) {
		if (m_responseheader != null) {
			// The key is first matched case-insensitively against the stored names, so "location"
			// finds "Location".
			key = fixHeadKey(key);
			List<String> s = m_responseheader.get(key);
			if (s != null && index < s.size()){
				return s.get(index);
			}
		}
		return null;
	}
	
	public String getHeader(String key) {
		return getHeader(key, 0);
	}

	public String getResponseServer() {
		return getHeader("Server");
	}

	public String getResponseDate() {
		return getHeader("Date");
	}

	public String getResponseContentType() {
		return getHeader("Content-Type");
	}
	
	public String fixHeadKey(String key){
		if (key != null){
			// Returns the stored spelling of a header name that equals the key ignoring case, or
			// the key unchanged when none matches.
			String[] keys = this.getHeaderNames();
			if (keys != null && keys.length > 0){
				for (String s : keys){
					if (key.equalsIgnoreCase(s)){
						return s;
					}
				}
				return key;
			}
		}
		return key;
	}

	public String getMessage() {
		return m_responsemessage;
	}

	private byte[] getUngzippedContent(byte[] body) {
		// Gzip is tried before deflate; if decompression yields nothing, the raw bytes are kept.
		if (body != null && body.length > 0) {
			String encode = getHeader("content-encoding");
			if (encode != null) {
				if (encode.toLowerCase().indexOf("gzip") >= 0) {
					byte[] buf = CompressFunction.unGZip(body);
					if (buf != null && buf.length > 0) {
						return buf;
					}
				} else
					if (encode.toLowerCase().indexOf("deflate") >= 0) {
						byte[] buf = CompressFunction.unDeflate(body);
						if (buf != null && buf.length > 0) {
							return buf;
						}
					}
			}
		}
		return body;
	}
	
	public void setNoErrorLog(){
		noErrorLog = true;
	}

	public static void main(String[] args){
		// Sends a multipart POST with one text file and one field, then prints the status and
		// body.
		UrlConnect conn = new UrlConnect("http://test.example/w/test/post.jsp");
		conn.setInstanceFollowRedirects(false);
		conn.setTimeout(1000, 5000);
		byte[] a = new byte[10];
		for (int i = 0; i < a.length; i++){
			a[i] = (byte)(i + '0');
		}
		conn.addPostFile("a.txt", "text/plain", a);
		conn.addPostPar("a", 11231231);
		System.out.println(conn.connect());
		System.out.println();
		System.out.println();
		System.out.println();
		System.out.println(conn.getBodyString());
	}
}
