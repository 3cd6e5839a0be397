package com.cyvaza.wireless.util.net.tcp.mina.client.api;

import java.util.HashMap;
import java.util.Map;

public class RemoteApiSocketClient {
	
	private RemoteApiSocketClient(){}

	/**
	 * @param serverName 服务器配置名字
	 * @param className 远端 method所在的类的名字
	 * @param methodName 远端 method的名字
	 * @param parameters 远端 method的参数,可以填null
	 */
	public static boolean request(String serverName,String className,String methodName,Object[]parameters){
		return TcpApiClient.request(serverName,makeData(className,methodName,parameters));
	}
	
	/**
	 * @param serverName 服务器配置名字
	 * @param className 远端 method所在的类的名字
	 * @param methodName 远端 method的名字
	 * @param parameters 远端 method的参数,可以填null
	 * @param receiveTimeout 要求获取返回值,这个参数是超时时间
	 */
	public static <T> T requestAndReceive(String serverName,String className,String methodName,Object[]parameters,Class<T>valueType,long receiveTimeout){
		return TcpApiClient.requestAndReceive(serverName,makeData(className,methodName,parameters),valueType,receiveTimeout);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////// 不对外提供接口
	private static Map<String,Object> makeData(String className,String methodName,Object[]parameters){
		Map<String,Object> m=new HashMap<String, Object>();
		m.put("c", className);
		m.put("m", methodName);
		m.put("p", parameters);
		return m;
	}
	
	
	

}
