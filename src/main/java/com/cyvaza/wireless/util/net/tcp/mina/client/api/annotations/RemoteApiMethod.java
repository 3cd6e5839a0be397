/*
 * Marks types or methods with the server, remote class, remote method, timeout and run type for
 * the socket proxy. Empty strings and a zero timeout mean unset.
 */
package com.cyvaza.wireless.util.net.tcp.mina.client.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RemoteApiMethod {
	
	/**
	 * 服务器配置名字
	 */
	String serverName () default "";
	
	/**
	 * 远端类名字
	 */
	String className () default "";
	
	/**
	 * 远端方法名字
	 */
	String methodName () default "";
	
	/**
	 * 一些远端执行 数据回传的方式，需要指定超时时间
	 */
	long timeout () default 0;
	
	/**
	 * 是远端执行还是本地执行,默认 为 remote
	 */
	String runType () default "";

}
