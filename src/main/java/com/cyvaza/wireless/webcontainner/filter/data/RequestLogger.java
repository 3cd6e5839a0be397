/*
 * Creates one error logger per request and makes it findable in two ways: the constructor stores
 * the instance as a request attribute and also binds it to the current thread. Later code gets it
 * back with getFromRequest or getFromThread, and recycle undoes both bindings. errorLog writes one
 * line built from the remote address, protocol, method, host, URI, query string, requested session
 * id and current session id, followed by an optional message and throwable.
 */
package com.cyvaza.wireless.webcontainner.filter.data;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Log.LogString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.NamedThreadLocal;

/**
 * 请求logger
 * 
 */
public class RequestLogger {
	private static final String KEY = RequestLogger.class.getName() + "_RequestKey";
	/**
	 * Shared by every instance; the constructor calls init on it again for each request, always
	 * with the same argument.
	 */
	public static final Log logger = Log.newInstance();
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private static final ThreadLocal<RequestLogger> requestBound = new NamedThreadLocal<RequestLogger>(RequestLogger.class.getName() + "-bound-info");

	/**
	 * init
	 * 
	 * @param request
	 * @param response
	 */
	public RequestLogger(HttpServletRequest request, HttpServletResponse response) {
		RequestLogger.logger.init(",,userrequesterror");
		this.request = request;
		this.response = response;
		this.request.setAttribute(RequestLogger.KEY, this);

		// A new instance replaces any earlier one bound to this thread, so the earlier one is only
		// reachable through its request attribute.
		RequestLogger.requestBound.set(this);
	}

	/**
	 * get logger instance by request
	 * 
	 * @param request
	 * @return
	 */
	public static RequestLogger getFromRequest(HttpServletRequest request) {
		if (request != null) {
			// Null when no logger was built for this request.
			return (RequestLogger) request.getAttribute(RequestLogger.KEY);
		}
		return null;
	}

	/**
	 * get logger instance by thread
	 * 
	 * @return
	 */
	public static RequestLogger getFromThread() {
		return RequestLogger.requestBound.get();
	}

	/**
	 * get log string
	 * 
	 * @return
	 */
	private LogString getLogString(int status, String contentType) {
		LogString log = new LogString();
		log.append(this.request.getRemoteAddr());
		// Secure requests are labelled "HTTPS" instead of the protocol string, e.g. "HTTP/1.1".
		log.append(this.request.isSecure() ? "HTTPS" : this.request.getProtocol());
		log.append(this.request.getMethod());
		log.append(this.request.getServerName());
		log.append(this.request.getRequestURI());
		log.append(this.request.getQueryString());
		log.append(this.request.getRequestedSessionId());
		// getSession(false) returns null instead of creating a session, so logging never starts
		// one; the value is null when no session exists.
		log.append(this.request.getSession(false) != null ? this.request.getSession(false).getId() : null);
		return log;
	}

	/**
	 * 记录error log
	 * 
	 * @param errorMessage
	 * @param e
	 */
	public void errorLog(int status, String contentType, String errorMessage, Throwable e) {
		// The message is appended after "|" only when it is not null, and e is passed to the
		// logger as the throwable.
		RequestLogger.logger.error(this.getLogString(status, contentType).toString() + (errorMessage != null ? "|" + errorMessage : ""), e);
	}

	/**
	 * 回收资源
	 */
	public void recycle() {
		// The request is already null if recycle ran before.
		if (this.request != null) {
			this.request.removeAttribute(RequestLogger.KEY);
		}
		this.request = null;
		this.response = null;
		// Removes only the current thread's binding, so recycle must run on the thread that built
		// the logger.
		RequestLogger.requestBound.remove();
	}

	public HttpServletRequest getRequest() {
		return this.request;
	}

	public HttpServletResponse getResponse() {
		return this.response;
	}
}
