/*
 * Named registry of cache-item maps. createCacheList registers a list under a new non-empty name
 * in a static map, and the static putItem and getItem find lists by name and forward to them.
 * Items are stored by their key, and each lookup runs the item's timeout check, so reads drive
 * refreshes.
 */
package com.cyvaza.wireless.util.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 缓存列表对外的总列表接口
 */
public class CacheList {
	/**
	 * A plain HashMap, unlike the synchronized per-list maps.
	 */
	private static Map<String, CacheList> m_listlist = new HashMap<String, CacheList>();
	private Map<String, CacheItem> m_list;
	private String m_name = null;

	private CacheList(String name) {
		m_name = name;
		m_list = Collections
				.synchronizedMap(new HashMap<String, CacheItem>());
	}

	/**
	 * 创建缓存列表
	 * @param name
	 * @return
	 */
	public static CacheList createCacheList(String name) {
		CacheList list = null;
		// A null, empty or already used name gives null, not the existing list.
		if (name != null && !name.equals("") && !m_listlist.containsKey(name)) {
			list = new CacheList(name);
			m_listlist.put(name, list);
		}
		return list;
	}

	/**
	 * 插入元素
	 * @param listname
	 * @param item
	 */
	public static void putItem(String listname, CacheItem item) {
		CacheList list = m_listlist.get(listname);
		if (list != null) {
			list.putItem(item);
		}
	}

	/**
	 * 获取元素
	 * @param listname
	 * @param key
	 * @return
	 */
	public static CacheItem getItem(String listname, String key) {
		CacheList list = m_listlist.get(listname);
		if (list != null) {
			return list.getItem(key);
		}
		return null;
	}

	/**
	 * 获取列表名称
	 * @return
	 */
	public String getListName() {
		return m_name;
	}

	/**
	 * 插入元素
	 * @param item
	 */
	public void putItem(CacheItem item) {
		// Items with a null or empty key are skipped; an item with an existing key replaces the
		// old one.
		if (m_list != null && item != null && item.getKey() != null
				&& !"".equals(item.getKey())) {
			m_list.put(item.getKey(), item);
		}
	}

	/**
	 * 获取元素
	 * @param key
	 * @return
	 */
	public CacheItem getItem(String key) {
		CacheItem item;
		if (m_list != null && key != null) {
			item = m_list.get(key);
			if (item != null) {
				// This may refresh inline or start a background refresh, so the item returned can
				// still hold old data.
				item.checkTimeout();
			}
			return item;
		}
		return null;
	}

	/**
	 * 删除元素
	 * @param key
	 */
	public void removeItem(String key) {
		if (m_list != null && key != null) {
			m_list.remove(key);
		}
	}
}
