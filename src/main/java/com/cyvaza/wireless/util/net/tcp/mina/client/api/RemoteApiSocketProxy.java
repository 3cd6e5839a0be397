/*
 * Routes calls on a proxied object using RemoteApiMethod annotations: class-level values win, and
 * method-level values only fill what is still empty. Missing values then get defaults: the server
 * from a leading String argument, the method name from the Java method, run type "remote" and a
 * 30000 ms timeout. The call then runs the original method, a named local class method, or a
 * logged socket request.
 */
package com.cyvaza.wireless.util.net.tcp.mina.client.api;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.method.CacheMethod;
import com.cyvaza.wireless.util.net.tcp.mina.client.api.annotations.RemoteApiMethod;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodProxy;

public class RemoteApiSocketProxy extends CacheMethod {
	
	private static final long serialVersionUID = 1L;

	private static final Log log=Log.newInstance().init("socketapi", null, "socketapierror");

	/**
	 * A null target yields null rather than a proxy.
	 */
	public static Object newObject(Object runClass){
		if(runClass!=null)
			return new RemoteApiSocketProxy(runClass).getObject();
		return null;
	}
	
	public RemoteApiSocketProxy(Object _runClass) {
		super(_runClass);
	}
	
	public static final String _METHODNAME="method";
	public static final String _PARAMS="parameters";

	protected Object interceptSub(Object runClass, Method runMethod, Object[] parameters, MethodProxy methodProxy) throws Throwable {
		if( runClass!=null && runMethod!=null && methodProxy !=null){
			
			//计算真正的 类名和方法名和执行机
			String serverName=null;
			String apiClass=null;
			String apiMethod=null;
			String runType=null;
			// Zero means unset. Any value at or below zero is replaced by the method annotation's
			// timeout, then by 30000.
			long timeout=0;
			Object res=null;
			
			//类的信息
			RemoteApiMethod cpam = runClass.getClass().getAnnotation(RemoteApiMethod.class);
			if(cpam!=null){
				apiClass=cpam.className();//这个类
				serverName=cpam.serverName();
				timeout=cpam.timeout();
				runType=cpam.runType();
			}
			
			//方法的信息
			RemoteApiMethod mpam = runMethod.getAnnotation(RemoteApiMethod.class);
			if(mpam!=null){
				if(!Tools.stringIsNotNull(serverName))
					serverName=mpam.serverName();
				if(!Tools.stringIsNotNull(apiClass))
					apiClass=mpam.className();//这个类
				if(!Tools.stringIsNotNull(runType))
					runType=mpam.runType();
				
				if(timeout<=0)
					timeout=mpam.timeout();
				
				// The remote method name comes only from the method annotation, never from the
				// class annotation.
				apiMethod=mpam.methodName();
			}
			
			//如果没有服务器名字,取第一个参数
			if(!Tools.stringIsNotNull(serverName) && parameters!=null && parameters.length>0 && parameters[0] instanceof String)
				serverName=(String)parameters[0];
			
			//如果没指定方法名字
			if(!Tools.stringIsNotNull(apiMethod))
				apiMethod=runMethod.getName();
			
			//如果没指定 运行方式
			if(!Tools.stringIsNotNull(runType))
				runType="remote";
			
			//如果没有设置超时,默认设置一个
			if(timeout<=0)
				timeout=30000;
			
			//如果参数信息没有获取全,调用原来的方法
			if(!Tools.stringIsNotNull(serverName,apiClass,apiMethod)){
				// With no annotations at all, apiClass stays empty, so the real method runs on the
				// target unchanged.
				return runMethod.invoke(runClass,parameters);
			}
			
			//如果不要求远程执行
			if(!"remote".equalsIgnoreCase(runType.trim())){
				// Any run type other than "remote", compared trimmed and ignoring case, runs the
				// named class method in this process.
				return Tools.runClassMethod(apiClass,apiMethod,parameters);
			}
			
			//计时
			long t=System.currentTimeMillis();
			//远程调用
			res = RemoteApiSocketClient.requestAndReceive(serverName, apiClass, apiMethod, parameters,Object.class, timeout);
			log.info(serverName,apiClass,apiMethod,System.currentTimeMillis()-t,parameters,res);
			return res;
		}
		
		// Reached only when the target, method or method proxy is null.
		return null;
	}

}
