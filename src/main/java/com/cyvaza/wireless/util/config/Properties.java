/*
 * Reads a key/value file through a ConfigObject, registering itself as the receiver with "=" as
 * the separator. refresh(List) receives [key, value] string pairs and rebuilds a map from trimmed,
 * lower-cased keys to every value in file order. Each reader calls m_config.check() first and then
 * reads the current map, so lookups see reloaded data. Instances are cached per file name and
 * encoding, and one process-wide shared instance can be created. The typed getters all derive from
 * getValue, which returns the last value given for a key.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.JavaTools;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Properties implements ConfConfigInterface {
	/**
	 * Set only by the first successful newShareInstance call.
	 */
	private static Properties m_this = null;
	private ConfigObject m_config = null;
	private Map<String, LinkedList<String>> m_data;
	/**
	 * Cache keyed "filename|encode", e.g. "/a.conf|utf-8"; a null encode gives a separate "|null"
	 * key even though it also loads as utf-8.
	 */
	private static Map<String,Properties> fileList = new HashMap<String,Properties>();

	public static Properties getShareInstance() {
		return m_this;
	}

	/**
	 * 
	 * @param filename
	 * @param encode
	 *            文件的编码(Properties为ISO-8859-1)
	 */
	public static Properties newShareInstance(String filename, String encode) {
		// Later calls return the first instance whatever file name or encoding they pass.
		if (m_this == null) {
			synchronized (Properties.class) {
				if (m_this == null) {
					m_this = newInstance(filename, encode);
				}
			}
		}
		return m_this;
	}

	/**
	 *
	 * @param filename
	 * @param encode
	 *            文件的编码(Properties为ISO-8859-1)
	 */
	public static Properties newInstance(String filename, String encode) {
		if (filename != null) {
			// The 9-character "resource:" prefix is matched case-insensitively and stripped before
			// resolving.
			if (filename.toLowerCase().startsWith("resource:")) {
				filename = JavaTools.getResourceFileName(filename.substring(9));
			}
			if (filename!=null) {
				filename = JavaTools.replaceAll(filename, "%20", " ");
			}
		}
		// A missing file gives null and nothing is cached.
		if (FileOperate.fileExists(filename)) {
			Properties p = fileList.get(filename + "|" + encode);
			if (p == null) {
				synchronized (fileList) {
					// Looks up again under the lock so two racing threads do not both create and
					// store an instance.
					p = fileList.get(filename + "|" + encode);
					if (p == null) {
						p = new Properties(filename, encode);
						fileList.put(filename + "|" + encode, p);
					}
				}
			}
			return p;
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param filename
	 * @param encode
	 *            文件的编码(Properties为ISO-8859-1)
	 */
	protected Properties(String filename, String encode) {
		// A null or empty encoding falls back to utf-8.
		if(!JavaTools.stringIsNotNull(encode))encode="utf-8";
		m_config = new ConfigObject(filename, encode);
		m_config.setConfConfigInterface(this, Config_Type_Assignment, "=");
	}

	public boolean hasKey(String key) {
		if (JavaTools.stringIsNotNull(key)) {
			m_config.check();
			// Reads m_data once into a local, since refresh may replace it at any time, so the
			// null check and lookup use the same map.
			Map<String, LinkedList<String>> m = m_data;
			if (m != null) {
				// Lookups trim and lower-case the key, matching how refresh stores keys.
				return m.containsKey(key.trim().toLowerCase());
			}
		}
		return false;
	}

	private LinkedList<String> getValueList(String key) {
		if (JavaTools.stringIsNotNull(key)) {
			m_config.check();
			Map<String, LinkedList<String>> m = m_data;
			if (m != null) {
				return m.get(key.trim().toLowerCase());
			}
		}
		return null;
	}

	public String getValue(String key) {
		LinkedList<String> l = getValueList(key);
		if (l != null && l.size() > 0) {
			// For a key repeated in the file, the last value wins, e.g. a=1 then a=2 gives "2".
			return l.getLast();
		}
		return null;
	}

	public String[] getValues(String key) {
		LinkedList<String> l = getValueList(key);
		if (l != null && l.size() > 0) {
			// Returns every value for the key, in file order.
			String[] vs = new String[l.size()];
			l.toArray(vs);
			return vs;
		}
		return null;
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		String s = getValue(key);
		return (s == null) ? defaultValue : s;
	}

	public int getInt(String key) {
		return getInt(key, -1);
	}

	public int getInt(String key, int defaultValue) {
		return JavaTools.toInt(getValue(key), defaultValue);
	}

	public long getLong(String key) {
		return getLong(key, -1);
	}

	public long getLong(String key, long defaultValue) {
		return JavaTools.toLong(getValue(key), defaultValue);
	}

	public double getDouble(String key) {
		return getDouble(key, -1);
	}

	public double getDouble(String key, double defaultValue) {
		return JavaTools.toDouble(getValue(key), defaultValue);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return JavaTools.toBoolean(getValue(key), defaultValue);
	}

	public long getTimestamp(String key) {
		return getTimestamp(key, null);
	}

	/**
	 * 获取时分秒
	 * 能获取2010-12-21 16:36:41、2010/12/21 16:36:41格式的数据
	 * @param key String
	 * @return long
	 */
	public long getTimestamp(String key,String defaultValue) {
		// When the key is absent, defaultValue is parsed in the same way as a stored value.
		String s = getString(key,defaultValue);
		if (s != null) {
			// Splits on / - space : , and +, e.g. "2010-12-21 16:36:41" gives six parts; a date
			// alone leaves hour, minute and second at 0, and fewer than three parts gives 0.
			String[] slist = s.split("[\\/\\-\\ \\:\\,\\+]");
			if (slist != null && slist.length >= 3) {
				return Tools.getTimeMillis(Tools.toInt(slist[0], 0),
						Tools.toInt(slist[1], 0), Tools.toInt(slist[2], 0),
						Tools.toInt(slist.length > 3 ? slist[3] : null, 0),
						Tools.toInt(slist.length > 4 ? slist[4] : null, 0),
						Tools.toInt(slist.length > 5 ? slist[5] : null, 0));
			}
		}
		return 0l;
	}

	public Map getJsonMap(String key) {
		String s = getString(key);
		if (s != null) {
			return JavaTools.jsonStringToObject(s, java.util.Map.class);
		} else {
			return null;
		}
	}

	public List getJsonList(String key) {
		String s = getString(key);
		if (s != null) {
			return JavaTools.jsonStringToList(s);
		} else {
			return null;
		}
	}

	private final static char[] defaultSplitChar = new char[] { ',' };

	/**
	 * 返回string 使用默认的字符,做分隔获取String的数组
	 * 
	 * @param key
	 *            String
	 * @return String[]
	 */
	public String[] getStringArray(String key) {
		return getStringArray(key, defaultSplitChar);
	}

	/**
	 * 返回string 使用指定的字符,做分隔获取String的数组
	 * 
	 * @param key
	 *            String
	 * @param splitChar
	 *            char[] 指定的分隔字符
	 * @return String[]
	 */
	public String[] getStringArray(String key, char[] splitChar) {
		String str = getString(key);
		// An empty value is treated like a missing one and gives null.
		if (str != null && !"".equals(str)) {
			return JavaTools.splitToList(str, splitChar);
		} else {
			return null;
		}
	}

	public List<String> getKeys() {
		return getKeysStartWith(null);
	}

	public List<String> getValuesStartWith(String key) {
		List<String> ls = getKeysStartWith(key);
		if (ls != null && ls.size() > 0) {
			List<String> ss = new ArrayList<String>();
			String sss = null;
			for (String str : ls) {
				// Each getValue repeats m_config.check() and returns only the last value of each
				// key.
				sss = getValue(str);
				if (sss != null) {
					ss.add(sss);
				}
			}
			// Gives null rather than an empty list.
			return ss.size() > 0 ? ss : null;
		} else {
			return null;
		}
	}

	public List<String> getKeysStartWith(String key) {
		// A null prefix matches every key; a prefix is lower-cased because stored keys are. The
		// method gives null, not an empty list, when there is no data.
		m_config.check();
		Map<String, LinkedList<String>> m = m_data;
		if (m != null) {
			Set<String> s = m.keySet();
			if (s.size() > 0) {
				if (key != null) {
					key = key.trim().toLowerCase();
				}
				List<String> ss = new ArrayList<String>();
				for (String str : s) {
					if (key == null || str.startsWith(key)) {
						ss.add(str);
					}
				}
				return ss;
			}
		}
		return null;
	}

	public void refresh(List lines) {
		// LinkedHashMap keeps keys in the order they first appear in the lines.
		Map<String, LinkedList<String>> data = new LinkedHashMap<String, LinkedList<String>>();
		LinkedList<String> lls = null;
		String key = null;
		for(String[] s : (List<String[]>)lines){
			key = s[0].trim().toLowerCase();
			lls = data.get(key);
			if (lls == null) {
				lls = new LinkedList<String>();
				data.put(key, lls);
			}
			lls.addLast(s[1]);
		}
		// The whole map is swapped in one assignment, so a reader sees either the old map or the
		// new one.
		m_data = data;
	}

}
