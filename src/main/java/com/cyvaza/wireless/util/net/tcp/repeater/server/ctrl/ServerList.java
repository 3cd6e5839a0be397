/*
 * Keeps a map of named ServerInf entries, built from the "server" elements of an XML file through
 * the refresh callback that is registered on a ConfigObject. One instance can be stored in a
 * ServletContext attribute and shared from there. On each refresh, entries whose local port is
 * unchanged are reused and those that were dropped or moved are stopped. updateServer and
 * checkServer call m_config.check() before they read the map. Every read or swap of the map
 * happens under the instance lock.
 */
package com.cyvaza.wireless.util.net.tcp.repeater.server.ctrl;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Log.LogString;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.XmlConfigInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.jdom.Element;

public class ServerList implements XmlConfigInterface {
	public static Log log=Log.newInstance();
	private static final String Context_Key="CMWAP_ServerList_Context_Key";
	
	private ConfigObject m_config=null;
	private Map<String, ServerInf> m_serverList=null;
	
	public ServerList(String filename){
		this.m_config=new ConfigObject(filename);
		this.m_config.setXmlConfigInterface(this);
		this.m_config.check();
	}
	
	/**
	 * An instance already in the context is reused and reloaded, and filename is then ignored;
	 * only the first call creates the instance and stores it.
	 */
	public static ServerList createServerListToServletContext(String filename,ServletContext context){
		ServerList list=getServerListFromServletContext(context);
		if(list==null){
			list=new ServerList(filename);
			context.setAttribute(Context_Key, list);
		}else{
			list.m_config.reload();
		}
		return list;
	}
	
	public static ServerList getServerListFromServletContext(ServletContext context){
		return (ServerList)context.getAttribute(Context_Key);
	}
	
	/**
	 * A new map is filled and only swapped in at the end. An entry needs a non-empty name and a
	 * port from 1025 to 65535, so port "80" is logged as an error and skipped. A repeated name
	 * keeps the first element and logs the rest.
	 */
	public synchronized void refresh(Element root) {
		Map<String, ServerInf> m=Collections.synchronizedMap(new HashMap<String,ServerInf>());
		List<Element> ess = root.getChildren("server");
		if(ess != null && ess.size() > 0){
			for(Element es : ess){
				String name = es.getAttributeValue("name");
				int port=Tools.toInt(es.getAttributeValue("port"));
				if(Tools.stringIsNotNull(name)&&port>1024&&port<=65535){
					if(!m.containsKey(name)){
						//没有被重复创建，开始更新
						ServerInf inf=null;
						//如果原来有，直接向下配置属性
						if(this.m_serverList!=null){
							inf=this.m_serverList.get(name);
							if(inf!=null){
								//如果属性有变化，则需要重新创建，然后关闭原来的
								if(inf.getLocalPort()!=port){
									inf.stop();
									inf=null;
								}
							}
						}
						if(inf==null){
							//还没有
							inf=new ServerInf(name, port);
						}
						// Both reused and new entries take the remaining settings from their
						// element.
						inf.refresh(es);
						m.put(name, inf);
					}else{
						log.error("代理服务器“"+name+"”重复设置");
					}
				}else{
					log.error("代理服务器“"+name+"”，端口："+port+"，设置错误");
				}
			}
		}
		//关闭已删除的
		if(this.m_serverList!=null){
			for(ServerInf inf:this.m_serverList.values()){
				if(!m.containsKey(inf.getName())){
					inf.stop();
				}
			}
			this.m_serverList.clear();
		}
		this.m_serverList=m;
		//启动线程
		for(ServerInf inf:this.m_serverList.values()){
			if(inf.getStatus().isWaitting())
				inf.startRun();
		}
	}
	
	public void removeAllServer(){
		log.debug("closeserver|关闭所有服务器");
		synchronized(this){
			for(ServerInf inf:m_serverList.values()){
				inf.stop();
			}
		}
		//处理完毕后再清除
		log.debug("closeserver|关闭所有服务器执行完毕");
		synchronized(this){
			m_serverList.clear();
		}
	}
	
	public void updateServer(String name,String ip,String port){
		this.updateServer(name, ip, Tools.toInt(port));
	}
	
	public void updateServer(String name,String ip,int port){
		
		log.debug("update|服务器信息更新|"+name+"|"+ip+"|"+port);
		this.m_config.check();
		// The remote port only needs to be 1 to 65535, unlike the local port rule in refresh.
		// Unknown names are ignored.
		if(m_serverList!=null&&Tools.stringIsNotNull(name)&&Tools.isIpString(ip)&&port>0&&port<=65535){
			try{
				synchronized(this){
					ServerInf inf=this.m_serverList.get(name);
					if(inf!=null){
						inf.refreshRemoteIpAndPort(ip,port);
					}
				}
			}catch(Exception e){
				log.error("update|"+name+"|"+ip+"|"+port, e);
			}
		}
	}
	
	public void checkServer(){
		log.debug("checkstart");
		this.m_config.check();
		if(this.m_serverList!=null){
			boolean flag=false;
			// The cutoff is 300000 ms (five minutes) before now. isTimeout is checked against it.
			long timeoutTime=System.currentTimeMillis()-300000;//300秒未更新即为超时
			synchronized(this){
				for(ServerInf inf:this.m_serverList.values()){
					try{
						//检查死链
						inf.cleanDeadPipe();
						if(inf.isNeedCheckServerIsALive()){
							log.debug("check|"+inf.getName());
							flag=inf.isTimeout(timeoutTime);
							//如果超时
							if(flag){
								String remoteState="IP及端口未配置";
								//判断目标主机存活
								if(inf.remoteIpAndPortIsRight()){
									try{
										Socket s=new Socket();
										//linger
										s.setSoLinger(true, 1000);
										s.setSoTimeout(1000);
										s.setKeepAlive(false);
										s.setTcpNoDelay(true);
										s.connect(new InetSocketAddress(inf.getRemoteIp(), inf.getRemotePort()), 1000);
										if(s.isConnected())
											remoteState="可通讯";
										else
											
											remoteState="通讯失败";
										try{
											s.close();
										}catch(Exception ee){
										}
									}catch (UnknownHostException e) {
										remoteState="UnknownHost";
									}catch (IOException e) {
										remoteState="链接失败";
									}
								}
								log.error(LogString.newInstance().append("服务器",
										inf.getName(),inf.getLocalPort(),
										Tools.getTimeString(inf.getLastFresh(), "yyyy-MM-dd HH:mm:ss,SSS"),
										"状态报告超时",
										remoteState));
							}
						}
					}catch(Exception e){
						log.error("checkServer|"+(inf==null?"null":inf.getName()),e);
					}
				}
			}
		}
		log.debug("checkover");
	}
	
	/**
	 * Returns the map object itself, not a copy. A later refresh swaps in a new map, and
	 * removeAllServer clears this one.
	 */
	public Map<String, ServerInf> getServerList(){
		synchronized(this){
			return this.m_serverList;
		}
	}
}
