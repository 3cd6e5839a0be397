package com.cyvaza.wireless.util.jspRun.servlet;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * 运行jsp用的response: 所有线程共用, 输出全部丢弃, 不保存任何状态
 */
public class FakeServletResponse implements HttpServletResponse {
	private static final OutputStream NULL = new OutputStream() {
		public void write(int b) {
		}

		public void write(byte[] b, int off, int len) {
		}
	};

	private static final ServletOutputStream OUT = new ServletOutputStream() {
		public void write(int b) {
		}

		public void write(byte[] b, int off, int len) {
		}

		public boolean isReady() {
			return true;
		}

		public void setWriteListener(WriteListener l) {
		}
	};

	public PrintWriter getWriter() {
		return new PrintWriter(NULL);
	}

	public ServletOutputStream getOutputStream() {
		return OUT;
	}

	public String getCharacterEncoding() {
		return "UTF-8";
	}

	public String getContentType() {
		return null;
	}

	public int getStatus() {
		return 200;
	}

	public boolean isCommitted() {
		return false;
	}

	public int getBufferSize() {
		return 0;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	public String encodeUrl(String url) {
		return url;
	}

	public String encodeRedirectUrl(String url) {
		return url;
	}

	public boolean containsHeader(String name) {
		return false;
	}

	public String getHeader(String name) {
		return null;
	}

	public Collection<String> getHeaders(String name) {
		return Collections.emptyList();
	}

	public Collection<String> getHeaderNames() {
		return Collections.emptyList();
	}

	public void setCharacterEncoding(String charset) {
	}

	public void setContentLength(int len) {
	}

	public void setContentLengthLong(long len) {
	}

	public void setContentType(String type) {
	}

	public void setBufferSize(int size) {
	}

	public void flushBuffer() {
	}

	public void resetBuffer() {
	}

	public void reset() {
	}

	public void setLocale(Locale loc) {
	}

	public void addCookie(Cookie cookie) {
	}

	public void sendError(int sc, String msg) {
	}

	public void sendError(int sc) {
	}

	public void sendRedirect(String location) {
	}

	public void setDateHeader(String name, long date) {
	}

	public void addDateHeader(String name, long date) {
	}

	public void setHeader(String name, String value) {
	}

	public void addHeader(String name, String value) {
	}

	public void setIntHeader(String name, int value) {
	}

	public void addIntHeader(String name, int value) {
	}

	public void setStatus(int sc) {
	}

	public void setStatus(int sc, String sm) {
	}
}
