/*
 * Keeps named phone-number lists, each loaded from a config file through a ConfigObject that
 * passes the file's lines to refresh. mobileInList finds a list by name and calls check on its
 * config before testing the number against a set of longs.
 */
package com.cyvaza.wireless.util.mobile;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MobileList implements ConfConfigInterface
{
	/**
	 * Shared static registry; adding an existing name again replaces its earlier list.
	 */
	private static Map<String , MobileList> m_mobilelistlist = new HashMap<String, MobileList>();
	
	private ConfigObject m_config = null;
	private Set<Long> m_mobilelist;
	private MobileList(String filename) {
		m_config = new ConfigObject(filename);
		m_config.setConfConfigInterface(this);
	}
	
	public static void addMobileList(String name ,String filename) {
		MobileList mlist = new MobileList(filename); 
		m_mobilelistlist.put(name, mlist);
	}
	
	public static boolean mobileInList(String name , String mob) {
		if(name != null) {
			MobileList mlist = m_mobilelistlist.get(name);
			if(mlist != null) {
				return mlist.mobInList(mob);
			}
		}
		return false;
	}
	
	private boolean mobInList(String mob) {
		long m = Tools.toLong(mob);
		if(m > 0) {
			m_config.check();
			if (m_mobilelist != null) {
				return m_mobilelist.contains(new Long(m));
			}
		}
		return false;
	}

	public void refresh(List lines) {
		Set<Long> list = new HashSet<Long>();
		long begin = 0;
		long end = 0;
		// A line is either a single number or a range written "first-last". A range is expanded
		// into every number between, so "13800000000-13800000002" adds three entries.
		for(String lstr : (List<String>) lines) {
			begin = 0;
			if(Tools.isMobileNum(lstr)) {
				begin = Tools.toLong(lstr);
				end = begin;
			} else {
				if(lstr.matches("[\\-0-9]+")) {
					int npos = lstr.indexOf('-');
					if(npos >= 0 && Tools.isMobileNum(lstr.substring(0 , npos)) 
							&& Tools.isMobileNum(lstr.substring(npos + 1))) {
						begin = Tools.toLong(lstr.substring(0 , npos));
						end = Tools.toLong(lstr.substring(npos + 1));
						// A reversed range collapses to just its first number.
						if(end < begin) {
							end = begin;
						}
					}
				}
			}
			if(begin > 0) {
				while(begin <= end) {
					list.add(new Long(begin++));
				}
			}
		}
		m_mobilelist = list;
		if(m_mobilelist == null) {
			m_mobilelist = new HashSet<Long>();
		}
	}
}
