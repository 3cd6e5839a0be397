package com.cyvaza.wireless.util.jspRun.servlet;

import com.cyvaza.wireless.webcontainner.filter.data.RequestBound;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 运行jsp用的request: 包装当前线程绑定的request(容器的include需要真实的request),
 * 属性只存在自己的map里, 不影响原request
 */
public class FakeServletRequest extends HttpServletRequestWrapper {
	private final ServletContext context;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public FakeServletRequest(ServletContext context) {
		super(RequestBound.getRequest());
		this.context = context;
	}

	public Object getAttribute(String name) {
		Object o = attributes.get(name);
		return o != null ? o : super.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		Set<String> names = new LinkedHashSet<String>(attributes.keySet());
		names.addAll(Collections.list(super.getAttributeNames()));
		return Collections.enumeration(names);
	}

	public void setAttribute(String name, Object o) {
		attributes.put(name, o);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void clear() {
		attributes.clear();
	}

	public RequestDispatcher getRequestDispatcher(String uri) {
		return context.getRequestDispatcher(uri);
	}

	public ServletContext getServletContext() {
		return context;
	}
}
