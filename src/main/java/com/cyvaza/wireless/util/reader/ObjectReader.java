/*
 * Wraps one object and reads nested values from it by a sequence of keys through
 * Tools.getObjectByKeys. Each typed getter hands the found value and its default to the matching
 * Tools conversion.
 */
package com.cyvaza.wireless.util.reader;

import com.cyvaza.wireless.util.Tools;

/**
 * 描述：按键路径读取对象中的值
 */
public class ObjectReader{
	private Object o;

	public ObjectReader() {
	}

	public ObjectReader(Object o) {
		setObject(o);
	}

	public void setObject(Object o) {
		this.o = o;
	}

	public int getInt(int defaultValue,String ...keys ) {
		return Tools.toInt(get(keys), defaultValue);
	}

	public long getLong(long defaultValue,String ...keys) {
		return Tools.toLong(get(keys), defaultValue);
	}
	
	public boolean getBoolean(boolean defaultValue,String ...keys) {
		return Tools.toBoolean(get(keys), defaultValue);
	}
	
	public String getString(String defaultValue, String ...keys) {
		return Tools.toString(get(keys), defaultValue);
	}

	public double getDouble(double defaultValue,String ...keys) {
		return Tools.toDouble(get(keys), defaultValue);
	}

	/**
	 * Integer keys become their decimal strings, so get(0, 2) looks up the path "0", "2"; no keys
	 * gives null without consulting the object.
	 */
	public Object get(int ...keys) {
		if(keys==null || keys.length<=0)
			return null;
		String[] skeys = new String[keys.length];
		for(int i=0;i<keys.length;i++)
			skeys[i] = String.valueOf(keys[i]);
		return get(skeys);
	}
	
	public Object get(String ...keys) {
		
		return Tools.getObjectByKeys(o, keys);
	}
	
	public void set(Object value,String ...keys){
		
	}
}
