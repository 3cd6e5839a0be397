package com.cyvaza.wireless.common.web;

import org.springframework.core.NamedThreadLocal;

/**
 * 用户信息和线程的绑定
 */
public class UserBoundInfo {
	private static final ThreadLocal<Object> threadBound = new NamedThreadLocal<Object>(UserBoundInfo.class.getName() + "-bound-info");

	/**
	 * 清除当前线程的绑定
	 */
	public static void clean() {
		threadBound.remove();
	}
}
