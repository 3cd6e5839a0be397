package com.cyvaza.wireless.webcontainner.filter.data.buffer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * ContentFilter使用的请求包装
 */
public class BufferRequest extends HttpServletRequestWrapper {

	public BufferRequest(HttpServletRequest request) {
		super(request);
	}

	/**
	 * 资源回收(无需释放的资源)
	 */
	public void recycle() {
	}
}
