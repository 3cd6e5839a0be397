/*
 * Singleton that reads init.xml from a config root URL through a ConfigObject and, on each
 * refresh, walks the root's child tags. It turns each tag's path attribute into a full path and
 * hands it to the matching list or config factory. The three create methods share one instance:
 * the first call fixes the root and server address, and later calls only run check() again. For
 * most tags only the first entry is used, while ip, mobile and txtconfig take every entry.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.chpush.ChannelToken;
import com.cyvaza.wireless.util.config.configer.XmlConfigInterface;
import com.cyvaza.wireless.util.ip.IpSegmentList;
import com.cyvaza.wireless.util.mobile.MobileList;
import com.cyvaza.wireless.util.mobile.MobileRegion;
import com.cyvaza.wireless.util.words.WordsFilter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * @description 初始化配置类,所有配置文件的启始管理类，管理的类有ip,mobile,ua,from,fromsignal等等<br>
 * 			该配置文件为xml，内容格式为<br>
 * 		<![CDATA[
 		<?xml version="1.0" encoding="gbk"?>
        <config>
            <ip path="ip.txt"/>
            <mobile path="mobile.gbk.txt"/>
            <ua path="udList/ua_bg_def.xml"/>
            <from path="udList/terminal_def.xml"/>
            <fromsignal path="signal/terminal_signal.xml"/>
            <badwords path="badword/text01.txt"/>
            <txtconfig path="config/test01.txt"/>
            <txtconfig path="config/test02.txt"/>
            <txtconfig path="config/test03.txt"/>
            <via path="ipConfig/viaSegmentConfig.txt"/>
            <isp path="ipConfig/ispConfig.txt"/>
            <mobileregion path="mobileList/mobileRgeionList.txt"/>
            <channelsys path="init/channelSys.xml"/>
         </config>
         ]]>
 		<br>单标签为较多，每个单标签有一个参数<br>
 		path就是对应相应配置文件的路径，路径可以为以http://开头的地址，也可以为相对本xml文件的相对路径<br>
 		子类例子格式分别参考其子类
 */
public class ConfigInit implements XmlConfigInterface{
	private ConfigObject m_config = null;
	private String m_rootpath;
	
	private static ConfigInit m_this = null;
	private String m_serverIp;
	
	private ConfigInit(String serverIp,String rootpath,String filename){
		m_rootpath = rootpath;
		m_serverIp = serverIp;
		m_config = new ConfigObject(m_rootpath+filename);
		// Registers this object as the XML handler, so the root of init.xml reaches
		// refresh(Element) below.
		m_config.setXmlConfigInterface(this);
	}
	/**
	 * 创建测试环境的配置对象
	 * @return 返回创建的配置对象
	 */
	public synchronized static ConfigInit createTestConfigInit(){
		if(m_this == null) {
			m_this = new ConfigInit("10.0.0.57","http://10.0.0.57/httpconfig/","init.xml");
		}
		m_this.check();
		return m_this;
	}
	/**
	 * 创建线上环境的配置对象
	 * @return 返回创建的配置对象
	 */
	public synchronized static ConfigInit createOnlineConfigInit(){
		if(m_this == null) {
			m_this = new ConfigInit("10.2.1.111","http://10.2.1.111/httpconfig/","init.xml");
		}
		m_this.check();
		return m_this;
	}
	/**
	 * 根据指定的配置服务器地址创建配置对象
	 * @param ip 用来同步远程配置文件的服务器地址，可以带端口，例如"host:port"，不含"http://"
	 * @return 返回创建的配置对象
	 */
	public synchronized static ConfigInit createConfigInit(String ip){
		int npos;
		String rip = ip;
		npos = rip.indexOf(':');
		if(npos > 0) rip = rip.substring(0, npos);
		// If an instance already exists, the ip argument is ignored and only check() runs.
		if(m_this == null) {
			m_this = new ConfigInit(rip,"http://"+ip+"/httpconfig/","init.xml");
		}
		m_this.check();
		return m_this;
	}
	
	public static String getServerIp(){
		// Returns null until one of the create methods has run.
		return m_this!=null?m_this.m_serverIp:null;
	}
	
	public static ConfigInit getConfigInit(){
		return m_this;
	}
	
	public void check() {
		m_config.check();
	}
	
	@Override
	public void refresh(Element root) {
		String[] p;
		List<String> l;
		// Stays at p = null until a ua or from entry is split below.
		if(root == null) return;
		
		p = null;
		l = getChildren(root,"ip");						//IP白名单文件
		for(String fileName:l) {
			IpSegmentList.createIpSegmentList(ConfigObject.computeFileName(fileName),fileName);
		}
		l = getChildren(root,"mobile");					//手机白名单文件
		for(String fileName:l) {
			MobileList.addMobileList(ConfigObject.computeFileName(fileName),fileName);
		}
		l = getChildren(root,"ua");						//UA白名单文件
		for(String fileName:l) {
			// The directory part and the bare file name are passed separately; see splitPath for
			// how they are split.
			p = splitPath(fileName);
			UaDefineList.createShareUaDefineList(p[0], p[1]);
			
			// The break keeps only the first ua entry; any later ones are ignored.
			break;
		}
		l = getChildren(root,"badwords");				//非法词库
		for(String fileName:l) {
			WordsFilter.init(fileName);
			break;
		}
		l = getChildren(root,"from");					//来源白名单文件
		for(String fileName:l) {
			p = splitPath(fileName);
			TerminalDefineList.createTerminalDefineListToShare(p[0], p[1]);
			break;
		}
		l = getChildren(root,"fromsignal");				//渠道设置
		for(String fileName:l) {
			TerminalSignalList.initInstance(fileName);
			break;
		}
		l = getChildren(root,"txtconfig");				//不需要解析的Txt配置
		for(String fileName:l) {
			// Every txtconfig entry gets its own ConfigLineList, registered under its file's name.
			ConfigLineList.createConfigLineList(fileName);
		}
		l = getChildren(root,"via");				//VIA拦截配置
		for(String fileName:l) {
			ViaConfig.createViaConfig(fileName);
			break;
		}
		l = getChildren(root,"isp");				//ISP区域配置
		for(String fileName:l) {
			ISPConfig.createISPConfig(fileName);
			break;
		}
		l = getChildren(root,"mobileregion");				//手机号区域配置
		for(String fileName:l) {
			MobileRegion.initInstance(fileName);
			break;
		}
		l = getChildren(root,"channelsys");				//推送消息渠道配置
		for(String fileName:l) {
			ChannelToken.initInstance(fileName);
			break;
		}
		
	}
	private String[] splitPath(String path) {
		String[] p = new String[2];
		p[1] = path;
		int npos = path.lastIndexOf('/');
		if(npos >= 0) {
			path = path.substring(0,npos+1);
			p[1] = p[1].substring(npos+1);
		}
		p[0] = path;
		return p;
	}
	
	private List<String> getChildren(Element root,String key) {
		List<String> res = new ArrayList<String>();
		String path;
		List<?> l = root.getChildren(key);
		if(l != null && l.size() > 0) {
			Element e = null;
			path = null;
			for(int i=0;i<l.size();i++) {
				e = (Element)l.get(i);
				if(e != null) {
					path = e.getAttributeValue("path");
					// Elements whose path fails Tools.stringIsNotNull are skipped, so the returned
					// list may be empty but is never null.
					if(Tools.stringIsNotNull(path)) {
						if(path.startsWith("http://")) res.add(path);
						else res.add(m_rootpath+path);						
					}
				}
			}
		}
		return res;
	}
}
