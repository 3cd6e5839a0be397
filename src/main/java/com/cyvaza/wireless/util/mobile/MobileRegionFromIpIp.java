/*
 * Looks up the province, city and optional type for a mobile number, keyed by its first seven
 * digits, from a tab-separated table read through ConfigObject, which is handed this object as its
 * callback. refresh turns parsed rows into a map of small index records plus three string lists,
 * and get resolves those indexes back to strings. Before each lookup, get calls check on the
 * config and then reads the current tables.
 */
package com.cyvaza.wireless.util.mobile;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileRegionFromIpIp extends UtilLogger implements ConfConfigInterface
{
	private MobileRegionFromIpIp(String fileName) {
		super("MobileRegionFromIpIp");
		m_config = new ConfigObject(fileName, "utf-8");
		m_config.setConfConfigInterface(this, 2, "\\\t");
	}
 	
	/**
	 * Unlike createInstance, this builds a separate instance that is not stored in m_this.
	 */
	public static MobileRegionFromIpIp newInstance(String fileName) {
		synchronized (MobileRegionFromIpIp.class.getName() + "|" + fileName)
		{
			return new MobileRegionFromIpIp(fileName);
		}
	}

	/**
	 * Only the first creating call's fileName is used; later calls return the existing shared
	 * instance whatever file they name.
	 */
	public static MobileRegionFromIpIp createInstance(String fileName) {
		if ( m_this == null) {
			synchronized (MobileRegionFromIpIp.class.getName())
			{
				if ( m_this == null) {
					m_this = new MobileRegionFromIpIp(fileName);
				}
			}
		}
		return m_this;
	}
	
	public static MobileRegionFromIpIp getInstance() {
		if ( m_this == null) {
			synchronized (MobileRegionFromIpIp.class.getName())
			{
				if ( m_this == null) {
					// With no instance created yet, the shared one reads the phone_number.txt
					// resource.
					m_this = new MobileRegionFromIpIp(Tools.getResourceFileName("phone_number.txt"));
				}
			}
		}
		return m_this;
	}
	
	public static String[] getRegion(String mobile) {
		return getInstance().get(mobile);
	}

	public String[] get(String mobile)
	{
		if(Tools.isMobileNum(mobile))
		{
			// The key is the seven-digit prefix, e.g. "13900000000" gives 1390000.
			int mob = Tools.toInt(mobile.substring(0, 7));
			if ( mob > 0) {
				m_config.check();
				List<String> provinces = m_provinces;
				List<String> cities = m_cities;
				List<String> types= m_types;
				Map<Integer,MobileData> data = m_data;
				if(data != null && provinces != null && cities != null && types != null) {
					MobileData d = data.get(mob);
					if (d != null) {
						String[] s = new String[3];
						s[0] = provinces.get(d.province);
						s[1] = cities.get(d.city);
						// A type of -1 means the row had no type column.
						s[2] = d.type < 0 ? null : types.get(d.type);
						return s;
					}
				}
			}
		}
		return null;
	}
	
	public void refresh(List lines)
	{
		MobileData md = null;
		List<String> provinces = new ArrayList<String>();
		List<String> cities = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		Map<Integer, MobileData> data = new HashMap<Integer, MobileData>();
		int n = 0;
		for (String[] s : (List<String[]>)lines) {
			if (s != null && s.length >= 3) {
				n = Tools.toInt(s[0] , 0);
				// Only rows with a key above 100000 and both province and city present are kept.
				if (n > 100000 && Tools.stringIsNotNull(s[1], s[2])) {
					md = new MobileData();
					md.province = (byte) addList(s[1], provinces);
					md.city = (short) addList(s[2], cities);
					if (s.length > 3 && Tools.stringIsNotNull(s[3])) {
						md.type = (byte) addList(s[3], types);
					}
					data.put(n, md);
				}
			}
		}
		// New tables replace the old ones only with more than 10 entries, so a short or failed
		// load keeps the previous data.
		if(data.size() > 10) {
			m_data = data;
			m_provinces = provinces;
			m_cities = cities;
			m_types = types;
		}
	}
	
	/**
	 * This returns a string's index, appending it if absent: "A" gives 0, then "B" gives 1, then
	 * "A" again gives 0.
	 */
	private int addList(String str , List<String> l) {
		int n = l.indexOf(str);
		if(n < 0) {
			l.add(str);
			n = l.indexOf(str);
		}
		return n;
	}
	
	private class MobileData {
		private byte province;
		private short city;
		private byte type = -1;
	}
	
	private ConfigObject m_config;
	private Map<Integer, MobileData> m_data;
	private List<String> m_provinces;
	private List<String> m_cities;
	private List<String> m_types;
	private static MobileRegionFromIpIp m_this;
	
	public static void main(String[] args)
	{
		System.out.println(Arrays.toString(MobileRegionFromIpIp.getRegion("13900000000")));
	}
}
