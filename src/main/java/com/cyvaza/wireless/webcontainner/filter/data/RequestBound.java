/*
 * Binds an HttpServletRequest to the current thread through a named ThreadLocal, so code without a
 * request parameter can fetch it with getRequest. boundRequest stores the request and passes this
 * class name and the method name "clean" to ThreadCloser. The two clean methods drop the binding,
 * either for the current thread or for a given thread.
 */
package com.cyvaza.wireless.webcontainner.filter.data;

import com.cyvaza.wireless.util.thread.ThreadCloser;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.NamedThreadLocal;

/**
 * 请求和线程bound类 基于ThreadLocal
 */
public class RequestBound {
	private static final String BoundKey = RequestBound.class.getName() + "-bound-info";
	private static final ThreadLocal<HttpServletRequest> threadBound = new NamedThreadLocal<HttpServletRequest>(RequestBound.BoundKey);

	/**
	 * bound
	 * 
	 * @param request
	 */
	public static void boundRequest(HttpServletRequest request) {
		RequestBound.threadBound.set(request);
		ThreadCloser.add(RequestBound.class.getName(), "clean");
	}

	/**
	 * 获取当前thread绑定的request
	 * 
	 * @return
	 */
	public static HttpServletRequest getRequest() {
		// Returns null when nothing was bound on this thread or after clean ran.
		return RequestBound.threadBound.get();
	}

	/**
	 * 清楚当前线程
	 */
	public static void clean() {
		RequestBound.threadBound.remove();
	}
	
	/**
	 * 清楚制定线程
	 */
	public static void clean(Thread thread) {
		// Clears the binding held by another thread, which remove() on the current thread cannot
		// reach.
		ThreadCloser.removeThreadLocal(RequestBound.threadBound, thread);
	}
}
