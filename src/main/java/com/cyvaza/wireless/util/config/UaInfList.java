/*
 * Holds terminal UA definitions parsed from the "ua" children of an XML root, each built by
 * UaInf.createUaInf, with a parallel array of their keys. Lookups first call m_config.check(),
 * then scan m_ualist in file order. A definition matches a UA string through UaInf.equals,
 * optionally narrowed to one series, or matches by key. refresh is the XML callback registered
 * with ConfigObject in the constructor, and it replaces both arrays together.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.config.configer.XmlConfigInterface;
import com.cyvaza.wireless.util.config.data.UaInf;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * 全局性配置文件对象：UA列表配置文件<br>
 * 使用ConfigObject做自动刷新支持
 */
public class UaInfList implements XmlConfigInterface {
	/**
	 * 配置文件管理对象
	 */
	private ConfigObject m_config = null;

	/**
	 * 名称
	 */
	private String m_name;

	/**
	 * ua列表
	 */
	private UaInf[] m_ualist;

	/**
	 * key列表
	 */
	private String[] m_keylist;

	/**
	 * 构造
	 * 
	 * @param filename
	 */
	protected UaInfList(String filename) {
		m_config = new ConfigObject(filename);
		m_name = m_config.getName();
		// The name is taken from ConfigObject before the callback is registered.
		m_config.setXmlConfigInterface(this);
	}

	/**
	 * 配置文件名称
	 * 
	 * @return
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * 查找第一个匹配的ua定义<br>
	 * 
	 * @param ua
	 * @return
	 */
	public UaInf getUaDefine(String ua) {
		return getUaDefine(ua, null);
	}

	/**
	 * 查找第一个匹配的ua定义，如果有series，则只匹配该系列<br>
	 * 
	 * @param ua
	 * @param series
	 * @return
	 */
	public UaInf getUaDefine(String ua, String series) {
		// Takes the first entry in file order among all matches, so definition order in the XML
		// decides which one wins.
		UaInf[] uainf = getUaDefineList(ua, series);
		if (uainf != null && uainf.length > 0) {
			return uainf[0];
		} else {
			return null;
		}
	}

	/**
	 * 查找ua定义
	 * 
	 * @param ua
	 * @return
	 */
	public UaInf[] getUaDefineList(String ua) {
		return getUaDefineList(ua, null);
	}

	/**
	 * 查找ua定义
	 * 
	 * @param ua
	 * @param series
	 * @return
	 */
	public UaInf[] getUaDefineList(String ua, String series) {
		// A null ua returns null before check() is ever called.
		if (ua == null) {
			return null;
		}
		m_config.check();
		if (m_ualist != null) {
			List<UaInf> l = new ArrayList<UaInf>();
			for (int i = 0; i < m_ualist.length; ++i) {
				// Matching is decided by UaInf.equals given the raw ua string, not by comparing
				// keys.
				if (m_ualist[i].equals(ua)) {
					if (series != null) {
						// 给定系列时，只保留定义的系列与之相同的项
						if (series.equals(m_ualist[i].getSeries())) {
							l.add(m_ualist[i]);
						}
					} else {
						// 只要ua匹配定义即成立
						l.add(m_ualist[i]);
					}
				}
			}
			if (l.size() > 0) {
				UaInf[] uinf = new UaInf[l.size()];
				l.toArray(uinf);
				return uinf;
			} else {
				// No match gives null rather than an empty array; getUaDefine treats both the
				// same.
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * 检查ua在文件中是否有识别
	 * 
	 * @param ua
	 * @return
	 */
	public boolean haveUa(String ua) {
		return haveUa(ua, null);
	}

	/**
	 * 检查ua在文件中是否有识别
	 * 
	 * @param ua
	 * @param series
	 * @return
	 */
	public boolean haveUa(String ua, String series) {
		if (ua == null) {
			return false;
		}
		m_config.check();
		if (m_ualist != null) {
			for (int i = 0; i < m_ualist.length; ++i) {
				// Same matching rules as getUaDefineList, but it returns on the first hit without
				// building a list.
				if (m_ualist[i].equals(ua)) {
					if (series != null) {
						// 给定系列时，只有定义的系列与之相同才成立
						if (series.equals(m_ualist[i].getSeries())) {
							return true;
						}
					} else {
						// 只要ua匹配定义即成立
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 查找key对应的信息对象
	 * 
	 * @return
	 */
	public UaInf getUaInf(String key) {
		if (key == null) {
			return null;
		}
		m_config.check();
		if (m_ualist != null) {
			for (int i = 0; i < m_ualist.length; ++i) {
				// Keys are compared exactly; if two definitions share a key, the earlier one is
				// returned.
				if (key.equals(m_ualist[i].getKey())) {
					return m_ualist[i];
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * 返回终端key列表
	 * 
	 * @return
	 */
	public String[] getUaKeyList() {
		// Does not call check(), and stays null until a refresh has parsed at least one
		// definition.
		return m_keylist;
	}

	@Override
	public void refresh(Element root) {
		List<?> ess = root.getChildren("ua");
		if (ess == null || ess.size() <= 0) {
			// A file with no ua elements keeps the previously loaded lists.
			return;
		}
		List<UaInf> list = new ArrayList<UaInf>();
		UaInf inf = null;
		for (int i = 0; i < ess.size(); ++i) {
			inf = UaInf.createUaInf((Element) ess.get(i));
			if (inf != null) {
				list.add(inf);
			}
		}
		if (list.size() > 0) {
			String[] names = new String[list.size()];
			UaInf[] inflist = new UaInf[list.size()];
			list.toArray(inflist);
			for (int i = 0; i < inflist.length; ++i) {
				// names[i] holds the key of inflist[i], so the two arrays stay index-aligned.
				names[i] = inflist[i].getKey();
			}
			// Assigned only when at least one definition parsed, so a file of unusable entries
			// also keeps the old data.
			m_ualist = inflist;
			m_keylist = names;
		}
	}
}
