/*
 * Maps a phone number to a province, city and carrier type, using a table loaded from a config
 * file. refresh parses whitespace-separated lines into an array indexed by the six digits after
 * the first character. Province and city are stored as indexes into shared string lists. get calls
 * check on the config and then reads that array. initInstance creates a single shared instance,
 * which the static getRegion uses.
 */
package com.cyvaza.wireless.util.mobile;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.ArrayList;
import java.util.List;

public class MobileRegion implements ConfConfigInterface
{
	public static final String[] MOBILE_TYPES = {"未知类型", "移动全球通", "移动神州行", "联通普通", "联通如意通", 
		"联通CDMA", "移动动感地带", "移动未知类型", "联通未知类型", "小灵通", "移动大众卡"};
	private ConfigObject m_config = null;
	private MobileData[] m_data;
	private List<String> m_provinces;
	private List<String> m_cities;
	private MobileRegion(String fileName) {
		m_config = new ConfigObject(fileName);
		m_config.setConfConfigInterface(this);
	}
 	
	/**
	 * Creates the shared instance on the first call only; later file names are ignored. Until it
	 * runs, getInstance and getRegion see null.
	 */
	public static synchronized MobileRegion initInstance(String fileName) {
		if(m_this == null) {
			m_this = MobileRegion.newInstance(fileName);
		}
		return m_this;
	}

	public static MobileRegion getInstance() {
		return m_this;
	}

	public static MobileRegion newInstance(String fileName) {
		return new MobileRegion(fileName);
	}
	
	public static RegionItem getRegion(String mobile) {
		return m_this != null ? m_this.get(mobile) : null;
	}
	
	/**
	 * Returns the position of str in l, appending it first if it is absent; the lookup is a linear
	 * search.
	 */
	private int addList(String str , List<String> l) {
		int n = l.indexOf(str);
		if(n < 0) {
			l.add(str);
			n = l.indexOf(str);
		}
		return n;
	}
	
	public RegionItem get(String mobile)
	{
		RegionItem item = null;
		if(Tools.isMobileNum(mobile)) {
			// For "13812345678" the key is "381234", that is 381234.
			int mob = Tools.toInt(mobile.substring(1 , 7));
			if(mob > 0 && mob < 1000000) {
				m_config.check();
				MobileData[] data = m_data;
				if (data != null && data[mob] != null) {
					MobileData d = data[mob];
					if (d != null) {
						item = new RegionItem();
						item.province = m_provinces.get(d.provinces);
						item.city = m_cities.get(d.cities);
						item.provider = MOBILE_TYPES[d.type];
					}
				}
			}
		}
		// A number that is unknown or fails the checks yields an empty item, whose getters return
		// the default text instead of null.
		if(item == null) {
			item = new RegionItem();
		}
		return item;
	}
	
	public void refresh(List lines)
	{
		List<String> provinces = new ArrayList<String>();
		List<String> cities = new ArrayList<String>();
		// Each refresh builds a fresh table of one million slots, one for every six-digit key.
		MobileData[] data = new MobileData[1000000];
		String[] s = null;
		int n = 0;
		for (String str : (List<String>) lines) {
			s = str.split("\\s+");
			// A line is used only when arrayIsNotNull accepts five fields. Fields 0, 1, 2 and 4
			// give the province, the city, a sample number and the type index.
			if (s != null && Tools.arrayIsNotNull(s, 5)) {
				if (Tools.isMobileNum(s[2])) {
					n = Tools.toInt(s[2].substring(1, 7));
					if (n > 0 && n < 1000000) {
						data[n] = new MobileData();
						data[n].provinces = (byte) addList(s[0], provinces);
						data[n].cities = (short) addList(s[1], cities);
						data[n].type = (byte) Tools.toInt(s[4]);
						// Type indexes outside MOBILE_TYPES fall back to entry 0.
						if (data[n].type < 0
								|| data[n].type >= MOBILE_TYPES.length) {
							data[n].type = 0;
						}
					}
				}
			}
		}
		m_data = data;
		m_provinces = provinces;
		m_cities = cities;
	}
	
	private class MobileData {
		private byte provinces;
		private short cities;
		private byte type;
	}
	
	public class RegionItem {
		private String province;
		private String city;
		private String provider;
		private RegionItem() {}
		public String getProvince() {
			return Tools.stringIsNotNull(province) ? province : "未知";
		}
		public String getCity() {
			return Tools.stringIsNotNull(city) ? city : "未知";
		}
		public String getProvider() {
			return Tools.stringIsNotNull(provider) ? provider : "未知";
		}
	}
	
	private static MobileRegion m_this;
}
