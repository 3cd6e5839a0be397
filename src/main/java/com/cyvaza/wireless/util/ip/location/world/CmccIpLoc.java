/*
 * Loads a whitelist of IP ranges, one start|end pair per row, into the IpLoc table and answers
 * whether an IP falls inside it. The constructor registers this object as the line-parsing
 * callback of a ConfigObject, using a regex for a literal pipe as the separator. refresh(List)
 * adds each qualifying row under the label "cmcc" and then calls over. isCmccIp creates the
 * default instance on demand.
 */
package com.cyvaza.wireless.util.ip.location.world;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;
import com.cyvaza.wireless.util.ip.location.IpLoc;

import java.util.Iterator;
import java.util.List;

/**
 * CmccIpLoc:Cmcc白名单ip库管理,查询网段,是否cmccip<br>
 */
public class CmccIpLoc extends IpLoc implements ConfConfigInterface{

	/**
	 * 本对象唯一实例
	 */
	private static CmccIpLoc m_this = null;
	/**
	 * 配置文件对象
	 */
	private ConfigObject m_config = null;
	
	/**
	 * CmccIpLoc:构造函数 <br>
	 */
	private CmccIpLoc ( final String fileName ) {
		m_config = new ConfigObject(fileName);
		// "\\|" is a regex, so rows split on the literal '|' character.
		m_config.setConfConfigInterface(this, 2, "\\|");
	}

	/**
	 * createDefaultInstance: 使用默认cmccip文件初始化cmccip库 (单例模式)<br>
	 * @return CmccIpLoc: IP库 <br>
	 */
	public static CmccIpLoc createDefaultInstance(){
		final String fileName = Tools.getResourceFileName("cmccip.txt");
		return createInstance(fileName);
	}
	
	/**
	 * createInstance: 初始化cmccip库 (单例模式)<br>
	 * @param fileName cmccip文件名<br>
	 * @return CmccIpLoc: IP库 <br>
	 */
	public static CmccIpLoc createInstance ( final String fileName ) {
		if (m_this == null) {
			// The second null check inside the lock lets only one instance be built; later
			// fileName arguments are ignored.
			synchronized (CmccIpLoc.class.getName()) {
				if (m_this == null) {
					m_this = new CmccIpLoc(fileName);
				}
			}
		}
		return m_this;
	}

	/**
	 * getInstance: 获取CmccIpLoc初始化完成的单例对象<br>
	 * @return CmccIpLoc<br>
	 */
	public static CmccIpLoc getInstance () { return m_this; }

	/**
	 * @see com.cyvaza.wireless.util.config.configer.ConfConfigInterface#refresh(java.util.List)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void refresh ( final List lines ) {
		//Step 1.增加ip库记录
		for ( Iterator iterator = lines.iterator(); iterator.hasNext(); ) {
			// Each list element is a row already split into fields.
			final String [] ss = (String[]) iterator.next();
			if (Tools.arrayIsNotNull(ss, 2)) {
				// Country and area are both fixed to "cmcc", so any stored range carries a
				// non-null area.
				add(ss[0], ss[1], "cmcc", "cmcc");
			}
		}
		//Step 2.所有ip装载完毕
		over();
	}
	
	/**
	 * isCmccIp:判断是否是cmcc白名单ip<br>
	 * @param ip ip地址<br>
	 * @return boolean: 是否是白名单Ip <br>
	 */
	public static boolean isCmccIp ( final String ip ) {
		if (Tools.isIpString(ip)) {
			CmccIpLoc loc = m_this;
			// Without a prior createInstance call, the default cmccip.txt resource is loaded here.
			if (loc == null) {
				loc = createDefaultInstance();
			}
			IPLocation iploc = loc.find(ip);
			// A non-null area means the IP matched one of the whitelist ranges.
			return (iploc != null && iploc.getArea() != null) ? true : false;
		}
		return false;
	}
	
	public static void main ( String [ ] args ) {
		System.out.println(isCmccIp("111.161.62.191"));
	}

}
