/*
 * Provides one process-wide map of proxy IP entries read from a line file, where each line holds a
 * key and a value separated by "|". createViaConfig creates the instance from the first non-null
 * filename; viaMap returns null until then. getViaMap runs m_config.check() and returns the map
 * that refresh last built.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 代理ip配置文件，使用ConfigObject做自动刷新支持，以单例方式使用
 */
public class ViaConfig implements ConfConfigInterface {
	/**
	 * 单例对象
	 */
	private static ViaConfig m_this = null;

	/**
	 * 配置文件管理对象
	 */
	private ConfigObject m_config = null;

	/**
	 * 代理ip映射，每行按"|"分隔，转为小写
	 */
	private Map<String, String> m_data;

	/**
	 * 获得实例
	 * 
	 * @return
	 */
	public static ViaConfig getInstance() {
		return m_this;
	}

	/**
	 * 构造
	 * 
	 * @param filename
	 */
	private ViaConfig(String filename) {
		m_config = new ConfigObject(filename);
		m_config.setConfConfigInterface(this);
	}

	/**
	 * 创建实例
	 * 
	 * @param filename
	 * @return
	 */
	synchronized public static ViaConfig createViaConfig(String filename) {
		if (m_this == null && filename != null) {
			// A null filename creates nothing, so a later call with a real filename can still
			// create the instance.
			m_this = new ViaConfig(filename);
		}
		return m_this;
	}

	/**
	 * 获得代理ip信息
	 * 
	 * @return
	 */
	public static Map<String, String> viaMap() {
		if (m_this != null) {
			return m_this.getViaMap();
		} else {
			return null;
		}
	}

	/**
	 * 获得代理ip映射
	 * 
	 * @return
	 */
	public Map<String, String> getViaMap() {
		m_config.check();
		// Callers get the live map object, which the next refresh replaces but does not change.
		return m_data;
	}

	@Override
	public void refresh(List lines) {
		Map<String, String> data = new HashMap<String, String>();
		String[] ss = null;
		for (String s : (List<String>) lines) {
			// The pipe is escaped because split takes a regex: " Key|Value " becomes "key" mapped
			// to "value", and only the first two fields are stored.
			ss = s.trim().toLowerCase().split("\\|");
			if (Tools.arrayIsNotNull(ss, 2)) {
				data.put(ss[0], ss[1]);
			}
		}
		// Always replaced, so an empty line list leaves an empty map rather than keeping old
		// entries.
		m_data = data;
	}
}
