/*
 * Keeps named Properties objects in one shared registry, keyed by the trimmed, lower-cased name,
 * with static typed getters over it. getPropertiesFromFile loads a file on first request and
 * registers it under the file name, while addProperties can register a file under any name. The
 * static getters only read what is already registered and never load a file.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.map.CacheMap;

import java.util.Map;

public class PropertyList {
	private Map<String,Properties> m_data;
	
	public PropertyList(){
		m_data = new CacheMap<String,Properties>();
	}
	
	private static PropertyList m_this = new PropertyList();

	public static PropertyList getInstance(){
		return m_this;
	}
	
	/**
	 * The unlocked lookup serves the common case, and the second lookup inside the lock keeps two
	 * threads from both loading the same file.
	 */
	public Properties getPropertiesFromFile(String fileName,String encode) {
		Properties p = getProperties(fileName);
		if(p==null){
			synchronized (this) {
				p = getProperties(fileName);
				if(p==null){
					p = addProperties(fileName,fileName,encode);
				}
			}
		}
		return p;
	}
	
	/**
	 * For example, addProperties(" App ", "a.properties", "UTF-8") stores under "app", so
	 * getProperties("APP") finds it. If Properties.newInstance returns null, nothing is stored and
	 * null is returned, so a later call tries the file again.
	 */
	public Properties addProperties(String propName,String fileName,String encode){
		if(Tools.stringIsNotNull(propName, fileName)){
			Properties p = Properties.newInstance(fileName, encode);
			if(p!=null){
				m_data.put(propName.trim().toLowerCase(), p);
			}
			return p;
		}else{
			return null; 
		}
	}

	public Properties getProperties(String propName){
		if(Tools.stringIsNotNull(propName)){
			return m_data.get(propName.trim().toLowerCase());
		}else{
			return null; 
		}
	}
	
	public static String getString(String propName, String key){
		Properties p = m_this.getProperties(propName);
		if(p!=null){
			return p.getString(key);
		}
		return null;
	}
	
	public static String getString(String propName, String key,String defaultValue){
		Properties p = m_this.getProperties(propName);
		if(p!=null){
			return p.getString(key,defaultValue);
		}
		return defaultValue;
	}

	/**
	 * When the name is not registered this returns -1, which a caller cannot tell from a stored
	 * -1; the one-argument long and double getters do the same, and the one-argument getBoolean
	 * gives false.
	 */
	public static int getInt(String propName, String key){
		Properties p = m_this.getProperties(propName);
		if(p!=null){
			return p.getInt(key);
		}
		return -1;
	}
	
	public static int getInt(String propName, String key,int defaultValue){
		Properties p = m_this.getProperties(propName);
		if(p!=null){
			return p.getInt(key,defaultValue);
		}
		return defaultValue;
	}

	public static long getLong(String propName, String key){
		Properties p = m_this.getProperties(propName);
		if(p!=null){
			return p.getLong(key);
		}
		return -1;
	}
	
	public static long getLong(String propName, String key,long defaultValue){
		Properties p = m_this.getProperties(propName);
		if(p!=null){
			return p.getLong(key,defaultValue);
		}
		return defaultValue;
	}

	public static double getDouble(String propName, String key){
		Properties p = m_this.getProperties(propName);
		if(p!=null){
			return p.getDouble(key);
		}
		return -1;
	}
	
	public static double getDouble(String propName, String key,double defaultValue){
		Properties p = m_this.getProperties(propName);
		if(p!=null){
			return p.getDouble(key,defaultValue);
		}
		return defaultValue;
	}

	public static boolean getBoolean(String propName, String key){
		Properties p = m_this.getProperties(propName);
		if(p!=null){
			return p.getBoolean(key);
		}
		return false;
	}
	
	public static boolean getBoolean(String propName, String key,boolean defaultValue){
		Properties p = m_this.getProperties(propName);
		if(p!=null){
			return p.getBoolean(key,defaultValue);
		}
		return defaultValue;
	}

}
