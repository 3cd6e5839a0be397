/*
 * Keeps a request-tracking string per thread in a named ThreadLocal, which boundInfo sets, getInfo
 * reads and clean removes, either on the current thread or, through ThreadCloser, on a given
 * thread.
 */
package com.cyvaza.wireless.util.Log;

import com.cyvaza.wireless.util.thread.ThreadCloser;

import org.springframework.core.NamedThreadLocal;

/**
 * 系统标准转移对象
 * 处理一个请求串连的所有线程的对象跟踪标识
 */
public class SystemInfoBound
{

	private final static String BoundKey = SystemInfoBound.class.getName() + "-bound-info";

	/** 线程局部变量 */
	private final static ThreadLocal<String> threadBound = new NamedThreadLocal<String>(BoundKey);

	/**
	 * 设置请求标识
	 */
	public static void boundInfo(String info)
	{
		threadBound.set(info);
		// Passes this class name and the method name "clean" to ThreadCloser after each set.
		ThreadCloser.add(SystemInfoBound.class.getName(), "clean");
	}

	/**
	 * 获取请求标识
	 */
	public static String getInfo()
	{
		// Returns null on a thread where boundInfo was never called or clean has run.
		return threadBound.get();
	}

	/**
	 * 清除线程跟踪的参数
	 */
	public static void clean()
	{
		threadBound.remove();
	}

	/**
	 * 清除线程跟踪的参数
	 */
	public static void clean(Thread t)
	{
		ThreadCloser.removeThreadLocal(threadBound, t);
	}

}
