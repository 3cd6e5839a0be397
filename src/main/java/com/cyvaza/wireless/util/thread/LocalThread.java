/*
 * Keeps a per-thread map so code on one thread can pass data along without parameters.
 * setToCurrentThread writes or removes entries and getFromCurrentThread reads them, both ignoring
 * null keys.
 */
package com.cyvaza.wireless.util.thread;

import com.cyvaza.wireless.util.Tools;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.NamedThreadLocal;

/**
 * 绑定在当前线程上的HashMap数据,用来快速传递参数和结果
 */
public class LocalThread {
	/**
	 * NamedThreadLocal takes this name, the Tools class name plus "-bound-info", for its toString.
	 */
	private static final ThreadLocal<Map<Object,Object>> threadLocalBound =new NamedThreadLocal<Map<Object,Object>>(new StringBuilder(Tools.class.getName()).append("-bound-info").toString());
	/**
	 * 存入一个数据对象到当前线程中,value为null时移除
	 * @param key	关键字KEY
	 * @param value	关联数据对象
	 */
	public static void setToCurrentThread(Object key,Object value){
		if (key != null) {
			Map<Object, Object> m = threadLocalBound.get();
			if (m == null) {
				// A removal with no map yet returns early rather than creating an empty map.
				if (value == null)return;
				m = new HashMap<Object, Object>();
				threadLocalBound.set(m);
			}
			if (value == null)m.remove(key);else m.put(key, value);
		}
	}
	/**
	 * 获取一个在线程中的数据对象
	 * @param key	关键字KEY
	 * @return	关联数据对象
	 */
	public static Object getFromCurrentThread(Object key){
		if (key != null) {
			Map<Object, Object> m = threadLocalBound.get();
			// Without a map for this thread, the result is null.
			if (m != null)return m.get(key);
		}
		return null;
	}
}
