/*
 * Loads a pipe-separated world IP file into the IpLoc table, one row per range with start, end,
 * country and area fields. The constructor registers this object as the line-parsing callback of a
 * ConfigObject. refresh(List) adds each row with four fields and then calls over so lookups
 * through find can run. Creation is a lazily built singleton, and the default file is the
 * worldip.txt resource.
 */
package com.cyvaza.wireless.util.ip.location.world;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;
import com.cyvaza.wireless.util.ip.location.IpLoc;

import java.util.Iterator;
import java.util.List;

/**
 * WorldIpLoc:世界ip库管理，实现根据UserIp查询区域<br>
 */
public class WorldIpLoc extends IpLoc implements ConfConfigInterface{

	/**
	 * 本对象唯一实例
	 */
	private static WorldIpLoc m_this = null;
	/**
	 * 配置文件对象
	 */
	private ConfigObject m_config = null;
	
	/**
	 * WorldIpLoc:构造函数 <br>
	 */
	private WorldIpLoc ( final String fileName ) {
		m_config = new ConfigObject(fileName);
		m_config.setConfConfigInterface(this, 2, "\\|");
	}

	/**
	 * createDefaultInstance: 使用默认世界IP库文件初始化Worldip库 (单例模式)<br>
	 * @return WorldIpLoc: IP库 <br>
	 */
	public static WorldIpLoc createDefaultInstance(){
		final String fileName = Tools.getResourceFileName("worldip.txt");
		return createInstance(fileName);
	}
	
	/**
	 * createInstance: 初始化Worldip库 (单例模式)<br>
	 * @param fileName 世界IP库文件名 <br>
	 * @return WorldIpLoc: IP库 <br>
	 */
	public static WorldIpLoc createInstance ( final String fileName ) {
		if (m_this == null) {
			// The double null check means only one instance is built; later fileName arguments are
			// ignored.
			synchronized (WorldIpLoc.class.getName()) {
				if (m_this == null) {
					m_this = new WorldIpLoc(fileName);
				}
			}
		}
		return m_this;
	}

	/**
	 * getInstance: 获取WorldIpLoc初始化完成的单例对象<br>
	 * @return WorldIpLoc <br>
	 */
	public static WorldIpLoc getInstance () { return m_this; }

	/**
	 * @see com.cyvaza.wireless.util.config.configer.ConfConfigInterface#refresh(java.util.List)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void refresh ( final List lines ) {
		//Step 1.增加ip库记录
		for ( Iterator iterator = lines.iterator(); iterator.hasNext(); ) {
			final String [] ss = (String[]) iterator.next();
			// Rows that fail the four-field check are skipped, not rejected.
			if (Tools.arrayIsNotNull(ss, 4)) {
				add(ss[0], ss[1], ss[2], ss[3]);
			}
		}
		//Step 2.所有ip装载完毕
		over();
	}

	/**
	 * Manual demo that loads a local file and prints the location found for one IP.
	 */
	public static void main ( String [ ] args ) {
		WorldIpLoc loc = createInstance("D:\\worldip.txt");
		IPLocation result = loc.find("124.193.193.25");
		System.out.println(result);
	}

}
