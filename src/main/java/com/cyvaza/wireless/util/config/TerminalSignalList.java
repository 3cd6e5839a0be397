/*
 * Maps channel names to signal codes read from a space-separated line file, kept as one lazily
 * created instance per process. initInstance must run first; until then getInstance and
 * tranToSignal return null. Each getSignal call runs m_config.check(), then looks the channel up
 * in lowercase in the map that refresh builds, the callback registered with ConfigObject in the
 * constructor.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置文件对象：终端信号接入编号列表配置<br>
 * 使用ConfigObject做自动刷新支持
 */
public class TerminalSignalList implements ConfConfigInterface {
	/**
	 * 配置文件管理对象
	 */
	private ConfigObject m_config = null;

	/**
	 * 渠道到信号的映射，键为小写渠道名
	 */
	private Map<String, String> m_data;

	/**
	 * 构造 私有
	 * 
	 * @param filename
	 */
	private TerminalSignalList(String filename) {
		m_config = new ConfigObject(filename);
		// Registers this object as the line callback, so ConfigObject can hand lines to refresh.
		m_config.setConfConfigInterface(this);
	}

	/**
	 * 单例对象
	 */
	private static TerminalSignalList m_this = null;

	/**
	 * 初始化单例对象
	 */
	synchronized public static TerminalSignalList initInstance(String filename) {
		if (m_this == null) {
			// Only the first filename given is used; later calls return the existing instance and
			// ignore their argument.
			m_this = new TerminalSignalList(filename);
		}
		return m_this;
	}

	/**
	 * 获得单例对象 can be null
	 * 
	 * @return
	 */
	public static TerminalSignalList getInstance() {
		return m_this;
	}

	/**
	 * 使用单例的转换方法
	 * 
	 * @param channel
	 * @return
	 */
	public static String tranToSignal(String channel) {
		TerminalSignalList s = TerminalSignalList.getInstance();
		if (s != null) {
			return s.getSignal(channel);
		} else {
			return null;
		}
	}

	/**
	 * 获得渠道对应的信号
	 * 
	 * @param channel
	 * @return
	 */
	public String getSignal(String channel) {
		if (Tools.stringIsNotNull(channel)) {
			m_config.check();
			if (m_data != null) {
				// Keys are stored lowercased by refresh, so "WAP" and "wap" both find the same
				// entry.
				return m_data.get(channel.toLowerCase());
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public void refresh(List lines) {
		if (lines != null && lines.size() > 0) {
			Map<String, String> m = new HashMap<String, String>();
			String[] strl = null;
			for (int i = 0; i < lines.size(); ++i) {
				// Splits on one space: "wap S01 extra" gives key "wap" and value "S01", and the
				// extra token is ignored; a later line with the same key overwrites an earlier
				// one.
				strl = ((String) lines.get(i)).split(" ");
				if (strl != null && strl.length >= 2) {
					if (Tools.stringIsNotNull(strl[0]) && Tools.stringIsNotNull(strl[1])) {
						m.put(strl[0].toLowerCase(), strl[1]);
					}
				}
			}
			// The whole map is replaced in one assignment rather than edited in place.
			m_data = m;
		}
		// An empty or null line list keeps the previous map; before any data, an empty map is
		// installed so lookups find nothing instead of seeing null.
		if(m_data == null){
			m_data=new HashMap<String, String>();
		}
	}
}
