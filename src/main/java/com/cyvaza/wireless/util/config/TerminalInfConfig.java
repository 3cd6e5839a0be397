/*
 * Keeps terminal definitions read from an XML file in a map keyed by terminal name, and one
 * instance is shared per servlet context under a fixed attribute key. Each lookup calls
 * m_config.check() first, and that check can call back into refresh(Element) to rebuild the map.
 * getTerminal adds a fallback to the main-from definition for unknown names.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.config.configer.XmlConfigInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.jdom.Element;

/**
 * 全局性配置文件对象：终端信息配置 使用ConfigObject做自动刷新支持<br>
 * 读取配置时先通过ConfigObject检查是否需要刷新
 */
public class TerminalInfConfig implements XmlConfigInterface {
	private static final String Context_Key = "TerminalInfConfig_Context_Key";
	/**
	 * 配置文件管理对象
	 */
	private ConfigObject m_config = null;

	/**
	 * 终端集合
	 */
	private Map<String, TerminalInf> m_terminal;

	/**
	 * 创建或者获取配置对象 优先从servlet上下文中获取，不存在时创建并放入上下文
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	public static TerminalInfConfig createTerminalInfConfigToServletContext(ServletContext context, String filename) {
		TerminalInfConfig config = (TerminalInfConfig) context.getAttribute(Context_Key);
		if (config == null) {
			config = new TerminalInfConfig(filename);
			context.setAttribute(Context_Key, config);
		}
		return config;
	}

	/**
	 * 从上下文中获取配置对象
	 * 
	 * @param context
	 * @return
	 */
	public static TerminalInfConfig getTerminalInfConfigFromServletContext(ServletContext context) {
		return (TerminalInfConfig) context.getAttribute(TerminalInfConfig.Context_Key);
	}

	/**
	 * 构造
	 * 
	 * @param filename
	 */
	public TerminalInfConfig(String filename) {
		m_config = new ConfigObject(filename);
		// Registers this object as the callback that receives the parsed root element whenever the
		// file is reloaded.
		m_config.setXmlConfigInterface(this);
	}

	/**
	 * 配置文件名称
	 * 
	 * @return
	 */
	public String getName() {
		return m_config.getName();
	}

	/**
	 * 获得终端link
	 * 
	 * @param name
	 * @return
	 */
	public String getTerminalLink(String name) {
		TerminalInf inf = getTerminal(name);
		if (inf != null) {
			return inf.getALink();
		} else {
			return null;
		}
	}

	/**
	 * 获得终端定义<br>
	 * 如果不存在name的定义，且name不是mainfrom，<br>
	 * 返回mainfrom的定义对象，否则返回null<br>
	 * 
	 * @param name
	 * @return
	 */
	public TerminalInf getTerminal(String name) {
		TerminalInf inf = getTerminalex(name);
		if (inf == null) {
			// An unknown name such as "pc" returns the main-from entry, but an unknown main-from
			// name itself returns null rather than looking itself up again.
			if (TerminalDefineList.isMainFrom(name) == false) {
				inf = getTerminalex(TerminalDefineList.MAIN_FROM);
			}
		}
		return inf;
	}

	private TerminalInf getTerminalex(String name) {
		if (name == null || name.equals("")) {
			return null;
		}
		// Lookups upper-case the name, so a terminal is found only if refresh stored its name in
		// upper case.
		name = name.toUpperCase();
		// The check runs before m_terminal is read because it may replace the map.
		m_config.check();
		if (m_terminal != null) {
			return m_terminal.get(name);
		} else {
			return null;
		}
	}

	/**
	 * 检查是否有终端定义
	 * 
	 * @param name
	 * @return
	 */
	public boolean haveTerminal(String name) {
		if (name == null || name.equals("")) {
			return false;
		}
		name = name.toUpperCase();
		m_config.check();
		if (m_terminal != null) {
			return m_terminal.containsKey(name);
		} else {
			return false;
		}
	}

	@Override
	public void refresh(Element root) {
		List<?> ess = root.getChildren("terminal");
		// With no terminal elements, the previous map is kept, and it stays null if nothing was
		// ever loaded.
		if (ess == null || ess.size() <= 0) {
			return;
		}
		Map<String, TerminalInf> ter = new HashMap<String, TerminalInf>();
		TerminalInf t = null;
		for (int i = 0; i < ess.size(); ++i) {
			t = TerminalInf.createTerminalInf((Element) ess.get(i));
			if (t != null) {
				// If two elements share a name, the later one wins.
				ter.put(t.getName(), t);
			}
		}
		// The new map replaces the old one only after it is fully built.
		m_terminal = ter;
	}
}
