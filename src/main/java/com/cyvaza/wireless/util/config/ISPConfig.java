/*
 * Maps a mobile number to a carrier code by its first three digits, using a prefix table loaded as
 * comma-separated lines. One instance, made by createISPConfig, registers itself with a
 * ConfigObject as its ConfConfigInterface. refresh(List) rebuilds the table, and each lookup calls
 * check() on that ConfigObject before reading it.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ISPConfig implements ConfConfigInterface {
	private static ISPConfig m_this = null;
	private ConfigObject m_config = null;
	private Map<String,String> m_data;
	
	public final static String CMCC = "cmcc";//移动
	public final static String UNI = "uni";//联通
	public final static String CT = "ct";//电信

	public static ISPConfig getInstance(){
		return m_this;
	}

	private ISPConfig(String filename){
		m_config = new ConfigObject(filename);
		m_config.setConfConfigInterface(this);
	}

	/**
	 * The first call with a non-null filename creates the instance; later calls return it and
	 * ignore their argument, and getInstance returns null until then.
	 */
	public static synchronized ISPConfig createISPConfig(String filename) {
		if(m_this==null&&filename!=null){
			m_this = new ISPConfig(filename);
		}
		return m_this;
	}

	public String getMobileISP(String mobile) {
		if (Tools.isMobileNum(mobile)) {
			m_config.check();
			Map<String, String> m = m_data;
			if (m != null) {
				return m.get(mobile.substring(0,3));
			}
		}
		return null;
	}
	public boolean isCmccMobileNumber(String mobile){
		return CMCC.equals(getMobileISP(mobile));
	}
	public boolean isUniMobileNumber(String mobile){
		return UNI.equals(getMobileISP(mobile));
	}
	public boolean isCtMobileNumber(String mobile){
		return CT.equals(getMobileISP(mobile));
	}

	public void refresh(List lines) {
		Map<String, String> data = new HashMap<String, String>();
		String[] ss = null;
		for(String s : (List<String>)lines){
			// A line " 139,CMCC " becomes key "139" with value "cmcc", which then matches CMCC; a
			// repeated prefix keeps its last line.
			ss = s.trim().toLowerCase().split("\\,");
			if (Tools.arrayIsNotNull(ss, 2)) {
				data.put(ss[0],ss[1]);
			}
		}
		// The map is built apart and swapped in whole, so getMobileISP sees either the old table
		// or the new one.
		m_data = data;
	}

}
