/*
 * Sends objects to a server chosen by name, through one TcpSender cached per name. Each call looks
 * up the address under the configuration key "socketapi.serverlist." plus the name, builds that
 * name's sender on first use, and builds a new one when the configured address no longer matches
 * the cached sender's. request reports whether the write finished, and requestAndReceive returns
 * the converted reply. Both return false or null when the name or its configured address is blank.
 */
package com.cyvaza.wireless.util.net.tcp.mina.client.api;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.net.tcp.mina.client.tcp.TcpSender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcpApiClient {

	private TcpApiClient(){}
	
	public static boolean request(String serverName,Object o){
		TcpSender sender=getTcpSender(serverName);
		if(sender!=null)
			return sender.request(o);
		else
			UtilLogger.writeErrorLog(null,"socketdataapi", serverName,"获取TcpSender 为空...");
		return false;
	}
	
	public static <T> T requestAndReceive(String serverName,Object o,Class<T>valueType,long receiveTimeout){
		TcpSender sender=getTcpSender(serverName);
		if(sender!=null)
			return sender.requestAndReceive(o,valueType,receiveTimeout);
		return null;
	}
	
	/**
	 * Shared by all threads and keyed by server name. Being a ConcurrentHashMap, it lets the first
	 * get run without taking a lock.
	 */
	private static Map<String,TcpSender> senderList=new ConcurrentHashMap<String, TcpSender>();
	
	/**
	 * 获取一个 TcpSender,为空说明获取地址不正确
	 */
	private static TcpSender getTcpSender(String serverName){
		if(Tools.stringIsNotNull(serverName)){
			//获取配置的信息
			String address = WirelessProperties.S().getString("socketapi.serverlist."+serverName);
			if(Tools.stringIsNotNull(address)){
				
				TcpSender sender=senderList.get(serverName);
				if(sender==null){
					// The interned string is one shared monitor per server name, so only one
					// thread builds a sender for that name while other names are not blocked. The
					// second get inside the lock picks up a sender that another thread has just
					// stored.
					synchronized ((TcpApiClient.class.getName()+"|"+serverName).intern()) {
						sender=senderList.get(serverName);
						if(sender==null){
							sender=new TcpSender();
							sender.setAddress(address);
							sender.setConnectTimeout(1000);
							sender.setSendTimeout(1000);
							sender.setReceiveTimeout(5000);
							sender.init();
							senderList.put(serverName,sender);
						}
					}
				}
				//如果地址变更了,关闭
				if(sender!=null && !address.equals(sender.getAddress())){
					TcpSender oldSender=null;
					// Uses the same per-name lock as creation, so a swap and a first-time build
					// cannot interleave.
					synchronized ((TcpApiClient.class.getName()+"|"+serverName).intern()) {
						oldSender=senderList.get(serverName);
						// Another thread may already have put in a sender for the new address; in
						// that case oldSender is cleared so nothing gets closed.
						if(oldSender==null || address.equals(oldSender.getAddress()) ){
							oldSender=null;
						}else{
							sender=new TcpSender();
							sender.setAddress(address);
							sender.setConnectTimeout(1000);
							sender.setSendTimeout(1000);
							sender.setReceiveTimeout(5000);
							sender.init();
							senderList.put(serverName,sender);
						}
					}
					// The old sender is closed after the lock is released, so disposing its
					// connector does not hold up other threads asking for this name.
					if(oldSender!=null){
						oldSender.close();
					}
				}
				return sender;
			}
		}
		return null;
	}
	
}
