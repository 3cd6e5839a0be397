/*
 * Keeps a process-wide map from lower-cased, trimmed group names to JedisGroup instances built
 * from a config file whose lines are split on "=". The single instance registers itself with
 * ConfigObject as the receiver of parsed lines in refresh, and each lookup first calls check on
 * the config so that file changes can rebuild the map. Blank names resolve to the default group.
 */
package com.cyvaza.wireless.util.cache.redis;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JedisGroupList implements ConfConfigInterface {

	public static final String Default_Memcache_Key = "default";

	private Map<String, JedisGroup> jedisGroupList = new HashMap<String, JedisGroup>();

	private ConfigObject m_config = null;

	private static JedisGroupList m_this;

	private JedisGroupList(String fileName) {
		m_config = new ConfigObject(fileName);
		m_config.setConfConfigInterface(this, 1, "=");
	}

	public static void initJedisGroupList(String fileName) {
		// Only the first call creates the instance; file names passed in later calls are ignored.
		if (m_this == null) {
			m_this = new JedisGroupList(fileName);
		}
	}

	private static void checkChanged() {
		if (m_this != null) {
			m_this.m_config.check();
		}
	}

	public static JedisGroup getJedisGroup(String key) {
		if (m_this != null) {
			checkChanged();
			if (!Tools.stringIsNotNull(key)) {
				key = Default_Memcache_Key;
			}
			return m_this.jedisGroupList.get(key.toLowerCase().trim());
		}
		return null;
	}

	public static boolean haveJedisGroup(String key) {
		if (m_this != null) {
			checkChanged();
			if (!Tools.stringIsNotNull(key)) {
				key = Default_Memcache_Key;
			}
			return m_this.jedisGroupList.containsKey(key.toLowerCase().trim());
		}
		return false;
	}

	@Override
	public void refresh(List lines) {
		Map<String, JedisGroup> mem = new HashMap<String, JedisGroup>();
		JedisGroup jedisGroup = null;
		for (String[] conf : (List<String[]>) lines) {
			if (Tools.arrayIsNotNull(conf, 2)) {
				conf[0] = conf[0].toLowerCase().trim();
				// When a name repeats, the first line wins; a line whose group fails to build is
				// logged and skipped.
				if (!mem.containsKey(conf[0])) {
					try {
						jedisGroup = JedisGroup.createInstance(conf[1]);
						if (jedisGroup != null) {
							mem.put(conf[0], jedisGroup);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The new map is published before the old groups are closed, and close errors are dropped
		// so that every old group still gets closed.
		Map<String, JedisGroup> oldmem = jedisGroupList;
		jedisGroupList = mem;
		if (oldmem != null) {
			if (oldmem.size() > 0) {
				for (JedisGroup j : oldmem.values()) {
					try {
						j.close();
					} catch (Exception ex) {
					}
				}
				oldmem.clear();
			}
			oldmem = null;
		}
	}

}
