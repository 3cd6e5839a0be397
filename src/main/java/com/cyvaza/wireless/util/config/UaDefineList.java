package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.config.configer.TxtConfigInterface;
import com.cyvaza.wireless.util.config.data.UaInf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * 全局性配置文件对象：UA配置区<br>
 * 配置文件每行是一个UA列表文件名（相对于根路径），每个文件对应一个UaInfList<br>
 * 使用ConfigObject做自动刷新支持<br>
 */
public class UaDefineList implements TxtConfigInterface {
	private static final String Context_Key = "UaDefineList_Context_Key";

	/**
	 * 配置文件管理对象
	 */
	private ConfigObject m_config = null;

	/**
	 * ua文件列表
	 */
	private Map<String, UaInfList> m_list;

	/**
	 * 配置文件目录
	 */
	private String m_rootpath;

	/**
	 * 构造
	 * 
	 * @param rootpath
	 *            根路径
	 * @param filename
	 */
	public UaDefineList(String rootpath, String filename) {
		m_rootpath = rootpath;
		m_config = new ConfigObject(rootpath + filename);
		m_config.setTxtConfigInterface(this);
	}

	/**
	 * 创建或者获取配置对象 优先从servlet上下文中获取，不存在时创建并放入上下文
	 * 
	 * @param context
	 * @param rootpath
	 * @param filename
	 * @return
	 */
	public static UaDefineList createUaDefineListToServletContext(ServletContext context, String rootpath,
			String filename) {
		UaDefineList list = (UaDefineList) context.getAttribute(Context_Key);
		if (list == null) {
			list = new UaDefineList(rootpath, filename);
			context.setAttribute(Context_Key, list);
		}
		return list;
	}

	/**
	 * 从上下文中获取配置对象
	 * 
	 * @param context
	 * @return
	 */
	public static UaDefineList getUaDefineListFromServletContext(ServletContext context) {
		return (UaDefineList) context.getAttribute(UaDefineList.Context_Key);
	}

	/**
	 * 单例对象
	 */
	private static UaDefineList m_this = null;

	/**
	 * 创建或获取单例对象
	 * 
	 * @param rootpath
	 * @param filename
	 * @return
	 */
	public static UaDefineList createShareUaDefineList(String rootpath, String filename) {
		if (m_this == null) {
			m_this = new UaDefineList(rootpath, filename);
		}
		return m_this;
	}

	/**
	 * 获得单例对象
	 * 
	 * @return
	 */
	public static UaDefineList getShareUaDefineList() {
		return m_this;
	}

	/**
	 * 获得UA 文件内容
	 * 
	 * @param name
	 *            文件名称
	 * @return
	 */
	public UaInfList getUaInfList(String name) {
		m_config.check();
		if (m_list != null) {
			return m_list.get(name);
		} else {
			return null;
		}
	}

	/**
	 * 获得和ua匹配的UaInf对象列表，没有匹配时返回null<br>
	 * 
	 * @param name
	 *            UA定义名称
	 * @param ua
	 *            ua 值
	 * @return
	 */
	public UaInf[] getUaDefineList(String name, String ua) {
		return getUaDefineList(name, ua, null);
	}

	/**
	 * 获得和ua匹配的UaInf对象列表，没有匹配时返回null<br>
	 * 
	 * @param name
	 *            UA定义名称
	 * @param ua
	 *            ua 值
	 * @param series
	 *            系列，不为null时只返回该系列的定义
	 * @return
	 */
	public UaInf[] getUaDefineList(String name, String ua, String series) {
		UaInfList list = getUaInfList(name);
		if (list != null) {
			return list.getUaDefineList(ua, series);
		} else {
			return null;
		}
	}

	/**
	 * 获得和ua匹配的第一个UaInf对象<br>
	 * 
	 * @param name
	 *            UA定义名称
	 * @param ua
	 *            ua 值
	 * @return
	 */
	public UaInf getUaDefine(String name, String ua) {
		return getUaDefine(name, ua, null);
	}

	/**
	 * 获得和ua匹配的第一个UaInf对象<br>
	 * 
	 * @param name
	 *            UA定义名称
	 * @param ua
	 *            ua 值
	 * @param series
	 *            系列，不为null时只匹配该系列的定义
	 * @return
	 */
	public UaInf getUaDefine(String name, String ua, String series) {
		UaInfList list = getUaInfList(name);
		if (list != null) {
			return list.getUaDefine(ua, series);
		} else {
			return null;
		}
	}

	/**
	 * 检查ua是否有匹配的定义
	 * 
	 * @param name
	 *            UA定义名称
	 * @param ua
	 *            ua 值
	 * @return
	 */
	public boolean haveUa(String name, String ua) {
		return haveUa(name, ua, null);
	}

	/**
	 * 检查ua是否有匹配的定义
	 * 
	 * @param name
	 *            UA定义名称
	 * @param ua
	 *            ua 值
	 * @param series
	 *            系列，不为null时只匹配该系列的定义
	 * @return
	 */
	public boolean haveUa(String name, String ua, String series) {
		UaInfList list = getUaInfList(name);
		if (list != null) {
			return list.haveUa(ua, series);
		} else {
			return false;
		}
	}

	/**
	 * 返回所有UA名称列表
	 * 
	 * @return
	 */
	public String[] getUaNames() {
		m_config.check();
		if (m_list != null && m_list.size() > 0) {
			String[] l = new String[m_list.size()];
			m_list.keySet().toArray(l);
			return l;
		} else {
			return null;
		}
	}

	@Override
	public void refresh(InputStream in) {
		if (m_rootpath != null) {
			InputStreamReader read = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(read);
			String strbuf = null;
			UaInfList inf = null;
			try {
				Map<String, UaInfList> list = new HashMap<String, UaInfList>();
				while ((strbuf = reader.readLine()) != null) {
					if (strbuf.length() > 1) {
						inf = new UaInfList(m_rootpath + strbuf);
						list.put(inf.getName(), inf);
					}
				}
				if (list.size() > 0) {
					m_list = list;
				}
			} catch (IOException e) {
			}
			try {
				reader.close();
				read.close();
			} catch (IOException e) {
			}
		}
		if (m_list == null) {
			m_list = new HashMap<String, UaInfList>();
		}
	}
}
