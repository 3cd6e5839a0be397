/*
 * Wraps a servlet response so that the body, status, error message and redirect target the servlet
 * produces are held in memory instead of being sent. writeToResponse later replays them onto a
 * real response. initOut builds the stream and the writer once; the writer writes into the stream,
 * so getByteArray flushes the writer first. Status, error and redirect calls never reach the
 * wrapped response and are only recorded in fields.
 */
package com.cyvaza.wireless.webcontainner.filter.data.buffer;

import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response buffer tofer If a sendRedirect method is called, is using the
 * location property to save the url address
 * 
 */
public class BufferResponse extends HttpServletResponseWrapper {
	/**
	 * 0 means no status was set; getStatus reports it as 200.
	 */
	private int m_status = 0;
	private BufferServletOutputStream m_out = null;
	private BufferPrintWriter m_writer = null;
	private String m_encoding = "utf-8";
	private String m_msg;
	/**
	 * Non-null means a redirect was requested; writeToResponse then sends only the redirect.
	 */
	private String m_location;
	/**
	 * Copy kept by setContentType, used when the wrapped response's value fails
	 * Tools.stringIsNotNull.
	 */
	private String contentType;

	/**
	 * Constructor
	 */
	public BufferResponse(HttpServletResponse response) throws IOException {
		super(response);
		this.initOut();
		// initOut has already created the buffer, so reset clears the wrapped response and then
		// only empties that buffer.
		this.reset();
	}

	/**
	 * 仅仅对输出内容做重置<br>
	 * 不更改encoding等参数
	 */
	public void resetOutPut() {
		// Clears status, message, redirect and buffered bytes but keeps the encoding, content type
		// and the writer.
		this.m_status = 0;
		this.m_msg = null;
		this.m_location = null;
		if (this.m_out != null) {
			this.m_out.reset();
		}
	}

	/**
	 * 资源回收
	 */
	public void recycle() {
		// After this, getWriter and getOutputStream return null.
		this.m_encoding = null;
		this.m_msg = null;
		this.m_location = null;
		if (this.m_writer != null) {
			this.m_writer.close();
			this.m_writer = null;
		}
		if (this.m_out != null) {
			this.m_out.reset();
			try {
				this.m_out.close();
			} catch (IOException ioex) {
			}
			this.m_out = null;
		}
	}

	/**
	 * 初始化m_out&&m_writer
	 */
	private void initOut() {
		this.m_encoding = super.getCharacterEncoding();
		// The first call creates the stream and the writer; later calls from reset and resetBuffer
		// only empty the stream, so objects handed out earlier keep working.
		if (this.m_out == null) {
			this.m_out = new BufferServletOutputStream(this);
			this.m_writer = new BufferPrintWriter(this.m_out, this.m_encoding);
		} else {
			this.m_out.reset();
		}
	}

	/**
	 * 重载
	 */
	public String getContentType() {
		return Tools.stringIsNotNull(super.getContentType()) ? super.getContentType() : this.contentType;
	}

	/**
	 * 重载
	 */
	public void setContentType(String contentType) {
		super.setContentType(contentType);
		this.contentType = super.getContentType();
		// reset encoding by new contentType
		this.setCharacterEncoding(super.getCharacterEncoding());
	}

	/**
	 * 重载
	 */
	public void setCharacterEncoding(String encoding) {
		// A null or empty encoding is ignored and the previous one is kept.
		if (encoding == null || encoding.equals("")) {
			return;
		}
		super.setCharacterEncoding(encoding);
		// Stored lower-cased, e.g. "UTF-8" becomes "utf-8", while the wrapped response and the
		// writer get the original string.
		this.m_encoding = encoding.toLowerCase();
		this.m_writer.setCharacterEncoding(encoding);
	}

	/**
	 * 重载
	 */
	public String getCharacterEncoding() {
		String encode = super.getCharacterEncoding();
		if (encode == null || encode.equals("")) {
			// Falls back to the locally kept encoding when the wrapped response has none.
			return this.m_encoding;
		} else {
			return encode;
		}
	}

	/**
	 * toString
	 */
	public String toString() {
		try {
			return this.getText();
		} catch (UnsupportedEncodingException e) {
			// Returns "" when the stored encoding is not supported.
			return "";
		}
	}

	/**
	 * get encoding
	 * 
	 * @return
	 */
	public String getEncoding() {
		return this.m_encoding;
	}

	/**
	 * 返回以文本方式获得Response的内容
	 * 
	 * @return Response的内容
	 * @throws UnsupportedEncodingException
	 */
	public String getText() throws UnsupportedEncodingException {
		if (this.m_encoding == null) {
			// With no encoding, the platform default charset decodes the bytes.
			return new String(this.getByteArray());
		} else {
			return new String(this.getByteArray(), this.m_encoding);
		}
	}

	/**
	 * 返回以二进制方式获得Response的内容
	 * 
	 * @return Response的内容
	 */
	public byte[] getByteArray() {
		try {
			// The writer is flushed first so its pending characters reach m_out before the bytes
			// are read; IOExceptions are ignored.
			this.m_writer.flush();
			this.m_out.flush();
		} catch (IOException e) {
		}

		return this.m_out.getByteArray();
	}

	/**
	 * Clear the buffer
	 */
	public void resetBuffer() {
		super.resetBuffer();
		// Empties the wrapped buffer, then the in-memory one.
		this.initOut();
	}

	/**
	 * Clear the buffer
	 */
	public void reset() {
		super.reset();
		this.initOut();
	}

	/**
	 * getOutputStream override
	 * 
	 * @return a BufferServletOutputStream object used to save the Repsonse
	 *         Object
	 * @throws IOException
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		// Always returns the in-memory buffer, never the wrapped stream.
		return this.m_out;
	}

	/**
	 * returns the PrintWriter object that writes to m_out
	 * 
	 * @return PrintWriter object
	 * @throws IOException
	 */
	public PrintWriter getWriter() throws IOException {
		return this.m_writer;
	}

	/**
	 * Close the output stream, resource recovery
	 * 
	 * @exception IOException
	 */
	public void close() throws IOException {
		if (this.m_writer != null) {
			this.m_writer.close();
			this.m_writer = null;
		}
		if (this.m_out != null) {
			this.m_out.reset();
			this.m_out.close();
			this.m_out = null;
		}
	}

	/**
	 * reflected status
	 */
	public void setStatus(int status) {
		// Not forwarded to the wrapped response; the code waits in m_status until writeToResponse.
		this.m_status = status;
	}

	/**
	 * reflected status
	 */
	public void setStatus(int status, String msg) {
		this.m_status = status;
		this.m_msg = msg;
	}

	/**
	 * reflected status
	 */
	public void sendError(int sc) throws IOException {
		// Only records the code; nothing is sent and the wrapped response stays uncommitted.
		this.m_status = sc;
	}

	/**
	 * reflected status
	 */
	public void sendError(int sc, String msg) throws IOException {
		this.m_status = sc;
		this.m_msg = msg;
	}

	/**
	 * reflected
	 */
	public void sendRedirect(String location) throws IOException {
		this.m_location = location;
		// Any redirect reports 302, and the stored location is passed through
		// Tools.encodeParForUrl.
		this.m_status = HttpServletResponse.SC_MOVED_TEMPORARILY;
		if (this.m_location != null) {
			this.m_location = Tools.encodeParForUrl(this.m_location);
		}
	}

	/**
	 * 刷新缓存
	 */
	public void flushBuffer() {
		// Only moves the writer's data into the memory buffer; the wrapped response is untouched
		// and errors are ignored.
		if (this.m_writer != null) {
			try {
				this.m_writer.flush();
			} catch (Exception e) {
			}
		}
		if (this.m_out != null) {
			try {
				this.m_out.flush();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 获取返回状态码
	 * 
	 * @return
	 */
	public int getStatus() {
		// Zero or negative means unset, e.g. a response that never called setStatus reports 200.
		return this.m_status <= 0 ? 200 : this.m_status;
	}

	/**
	 * 输出到response
	 * 
	 * @param response
	 * @param body
	 *            不为null时直接使用，不进行二次消耗<br>
	 *            适用于原样转发等场合
	 * @param request
	 * @param debugResponseFilePath
	 */
	public void writeToResponse(HttpServletResponse response, byte[] body, HttpServletRequest request, String debugResponseFilePath) {
		// Cases are checked in order: a redirect wins over any status, then a status of 400 or
		// more becomes sendError and the buffered body is dropped, otherwise status, headers and
		// body are copied. For example, sendError(404) followed by written content sends
		// sendError(404) with no body.
		if (this.m_location != null) {
			// The redirect is skipped if the real response is already committed.
			if (!response.isCommitted()) {
				try {
					response.sendRedirect(this.m_location);
				} catch (Exception ex) {
					ex.fillInStackTrace();
				}
			}
		} else if (this.getStatus() >= 400) {
			try {
				if (this.m_msg == null) {
					response.sendError(this.getStatus());
				} else {
					response.sendError(this.getStatus(), this.m_msg);
				}

			} catch (Exception ex) {
			}
		} else {
			response.setStatus(this.getStatus());
			if (this.getCharacterEncoding() != null) {
				response.setCharacterEncoding(this.getCharacterEncoding());
			}
			if (this.getContentType() != null) {
				response.setContentType(this.getContentType());
			}
			// The no-cache headers are left out only when the request attribute "Request_Is_Api"
			// reads as true, with false as the default.
			if (!Tools.toBoolean(request.getAttribute("Request_Is_Api"), false)) {
				response.setHeader("Cache-Control", "no-cache");
				response.setHeader("Pragma", "no-cache");
			}

			// write content
			if (body == null) {
				// A body supplied by the caller is used as is; otherwise the buffer is read.
				body = this.getByteArray();
			}
			// An empty or missing body still sets Content-Length to 0.
			if (body != null && body.length > 0) {
				response.setContentLength(body.length);
				ServletOutputStream out = null;
				try {
					out = response.getOutputStream();
					out.write(body);
				} catch (Exception ex) {
				}
			} else {
				response.setContentLength(0);
			}
			//output response
			if (debugResponseFilePath != null) {
				// Builds a debug record of time, URL with query, status, encoding, content type
				// and body, appended to a file per day and per session.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				try {
					bout.write(("time: " + Tools.getTimeString("yyyy-MM-dd HH:mm:ss SSS") + "\n").getBytes());
					bout.write(("url: " + request.getRequestURL() + (request.getQueryString() != null ? "?" + request.getQueryString() : "") + "\n").getBytes());
					bout.write(("status: " + this.getStatus() + "\n").getBytes());
					bout.write(("encoding: " + this.getCharacterEncoding() + "\n").getBytes());
					bout.write(("contenttype: " + this.getContentType() + "\n").getBytes());
					if (body != null) {
						bout.write("body:\n".getBytes());
						bout.write(body);
						bout.write("\n".getBytes());
					}

					bout.write("\n".getBytes());
				} catch (Exception e) {
				}
				try {
					bout.flush();
				} catch (Exception e) {
				}
				try {
					bout.close();
				} catch (Exception e) {
				}
				if (bout.size() > 0) {
					// Requests without a session all share the file "default.res".
					String sessionid = request.getSession(false) == null ? "default" : request.getSession(false).getId();
					// The path is concatenated without a separator, so "/logs/" with session "abc"
					// gives "/logs/" + yyyyMMdd + "/abc.res".
					String filename = debugResponseFilePath + Tools.getTimeString("yyyyMMdd") + "/" + sessionid + ".res";
					FileOperate.createDirectorysOfTheFile(filename);
					Tools.appendFileBytes(filename, bout.toByteArray());
				}
			}
		}
	}
}
