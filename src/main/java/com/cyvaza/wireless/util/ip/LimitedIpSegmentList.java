/*
 * Maps client addresses to session timeouts read from a whitespace-separated config file, with one
 * instance per servlet context under Context_Key. refresh turns lines into IpSegments whose name
 * holds the timeout; getSessionTimeoutByIp finds the covering segment, falls back to a default,
 * and returns -1 for none.
 */
package com.cyvaza.wireless.util.ip;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

public class LimitedIpSegmentList implements ConfConfigInterface {
	private static final String Context_Key="LimitedIpSegmentList_Context_Key";
	
	private List<IpSegment> m_iplist;
	private String rootpath;
	private ConfigObject m_config=null;
	private int defaultTimeout=0;
	
	public LimitedIpSegmentList(String filename){
		this.rootpath=ConfigObject.computeFilePath(filename);
		m_config=new ConfigObject(filename);
		m_config.setConfConfigInterface(this);
	}
	
	public static LimitedIpSegmentList createUaDefineListToServletContext(ServletContext context,String filename){
		// An existing instance is returned as is, so filename matters only on the first call.
		LimitedIpSegmentList list=(LimitedIpSegmentList)context.getAttribute(Context_Key);
		if(list==null){
			list=new LimitedIpSegmentList(filename);
			context.setAttribute(Context_Key, list);
		}
		return list;
	}
	
	public static int getSessionTimeoutByIpFromServletContext(ServletContext context,String ip){
		LimitedIpSegmentList list=(LimitedIpSegmentList)context.getAttribute(Context_Key);
		if(list!=null){
			return list.getSessionTimeoutByIp(ip);
		}
		return -1;
	}
	
	
	public int getSessionTimeoutByIp(String ip){
		int timeout=-1;
		if(!Tools.isIpString(ip)){return timeout;}
		
		m_config.check();
		if(m_iplist==null){return timeout;}
		IpSegment ips=null;
		int i=m_iplist.indexOf(new IpSegment(ip));
		if(i>=0){
			ips=m_iplist.get(i);
		}
		
		// A found segment returns its positive timeout; an address with no segment gets
		// defaultTimeout if positive; anything else yields -1.
		if(ips!=null){
			timeout=Tools.toInt(ips.getName());
			if(timeout>0){
				return timeout;
			}
		} else {
			//ip没找到，使用defaultTimeout
			if(defaultTimeout>0){
				return defaultTimeout;
			}
		}
		
		return -1;
	}

	@Override
	public void refresh(List lines) {
		// A null rootpath or no lines leaves the current list untouched.
		if(rootpath==null || lines==null || lines.size()<=0){
		}else{
			List<IpSegment> s=new ArrayList<IpSegment>();
			String sbuf="";
			String[] strlist=null;
			IpSegment ipseg;
			for(Object o:lines){
				if(o==null){continue;}
				sbuf=(String)o;
				sbuf=sbuf.trim();
				strlist=sbuf.split("[\\s]+");
				if(strlist==null){continue;}
				if(strlist.length==2){
					
					// A "default N" line sets defaultTimeout only when N is positive; otherwise it
					// keeps its earlier value, even across refreshes.
					if(strlist[0].equalsIgnoreCase("default")){
						//如果没有找到特定的ip，那么默认使用这个时间
						if(Tools.toInt(strlist[1])>0){
							defaultTimeout=Tools.toInt(strlist[1]);
						}
						continue;
					}
					
					if(Tools.isIpString(strlist[0])
							&& Tools.toInt(strlist[1])>0){
						ipseg=new IpSegment(strlist[0],null,strlist[1]);
						s.add(ipseg);
					}
					continue;
				}
				
				if((strlist.length==3)
						&& Tools.isIpString(strlist[0])
						&& Tools.isIpString(strlist[1])
						&& Tools.toInt(strlist[2])>0){
					ipseg=new IpSegment(strlist[0],strlist[1],strlist[2]);
					s.add(ipseg);
				}
			}
			m_iplist=s;
		}
		
		if(m_iplist==null){
			m_iplist=new ArrayList<IpSegment>();
		}
		
	}
}
