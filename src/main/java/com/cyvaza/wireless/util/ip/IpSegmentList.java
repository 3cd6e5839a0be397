/*
 * Keeps named lists of IP ranges loaded from text files and answers whether an address, or a
 * request's remote address, falls in a range and which name that range carries. Each list
 * registers itself with a ConfigObject as its text callback, every lookup calls m_config.check()
 * first, and refresh fills m_iplist. Lists sit in a static map, so the static methods return false
 * or null for unknown names.
 */
package com.cyvaza.wireless.util.ip;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.TxtConfigInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class IpSegmentList extends UtilLogger implements TxtConfigInterface {
	/**
	 * Lists are stored under their name after any "_log" suffix is removed.
	 */
	private static Map<String, IpSegmentList> m_listlist=new HashMap<String, IpSegmentList>();
	
	private List<IpSegment> m_iplist;
	private String m_name;
	private boolean m_lognotfound=false;
	private ConfigObject m_config=null;
	
		
	private IpSegmentList(String listname,String filename){
		super("iplist");
		m_name=listname;
		// A "_log" suffix turns on logging of misses and is cut off, e.g. "white_log" becomes
		// "white".
		if(m_name!=null && m_name.endsWith("_log")){
			m_name=m_name.substring(0,m_name.length()-4);
			m_lognotfound=true;
		}
		
		m_config=new ConfigObject(filename);
		m_config.setTxtConfigInterface(this);
	}
	
	/**
	 * 创建一个名为listname的IP段列表，列表内容存放于文件filename中,IP段列表有后缀"_log",表明查询不到将被记录
	 * @param listname
	 * @param filename
	 * @return
	 */
	public static IpSegmentList createIpSegmentList(String listname,String filename){
		
		IpSegmentList list=null;
		// Returns null when an argument is null or the name is present; the check uses the name as
		// passed, the put uses the stripped name.
		if(listname!=null && filename!=null && !m_listlist.containsKey(listname)){
			list=new IpSegmentList(listname,filename);
			synchronized(m_listlist){
				m_listlist.put(list.getName(), list);
			}
		}
		return list;
	}
	
	public static boolean isIn(String listname,String ip){
		IpSegmentList list=m_listlist.get(listname);
		if(list!=null && list.isIn(ip)){
			return true;
		}
		return false;
	}
	
	public static boolean isIn(String listname,HttpServletRequest request){
		IpSegmentList list=m_listlist.get(listname);
		if(list!=null && list.isIn(request)){
			return true;
		}
		return false;
	}
	
	public static String getArea(String listname,String ip){
		
		IpSegmentList list=m_listlist.get(listname);
		if(list!=null){
			return list.getArea(ip);
		}
		
		return null;
	}
	
	public static String getArea(String listname,HttpServletRequest request){
		IpSegmentList list=m_listlist.get(listname);
		if(list!=null){
			return list.getArea(request);
		}
		return null;
	}
	
	
	public boolean isIn(HttpServletRequest request){
		return isIn(Tools.getRemoteAddr(request));
	}
	
	public boolean isIn(String ip){
		if(!Tools.isIpString(ip)){return false;}
		
		m_config.check();
		if(m_iplist==null){return false;}
		// contains calls equals on the single-address segment, so it matches any range including
		// ip.
		boolean in=m_iplist.contains(new IpSegment(ip));
		if(m_lognotfound && !in){
			this.log("IpSegmentList|"+m_name+"|"+ip+"|not found");
		}
		
		return in;
	}
	
	public String getArea(HttpServletRequest request){
		return getArea(Tools.getRemoteAddr(request));
	}
	
	public String getArea(String ip){
		if(!Tools.isIpString(ip)){return null;}
		
		m_config.check();
		if(m_iplist==null){return null;}
		// indexOf returns the first match, so with overlapping ranges the earlier file line
		// decides the name.
		int i=m_iplist.indexOf(new IpSegment(ip));
		if(i>=0){
			return m_iplist.get(i).getName();
		}
		
		return null;
	}
	
	public String getName() {
		return m_name;
	}

	
	@Override
	public void refresh(InputStream in){
		
		
		try {
			InputStreamReader phSr=new InputStreamReader(in,"gb2312");
			if(phSr!=null){
				BufferedReader phReader = new BufferedReader(phSr);
				if(phReader!=null){
					List<IpSegment> s=new ArrayList<IpSegment>();
					String sbuf="";
					String[] strlist=null;
					IpSegment ipseg=null;
					while((sbuf=phReader.readLine())!=null){//判断最后一行不存在，为空结束循环
						// Other lines read "from,to[,name]"; those with fewer than two fields or a
						// non-positive start are dropped.
						if(!sbuf.equals("") && !sbuf.startsWith("#")){
							strlist=sbuf.split(",");
							if(strlist==null || strlist.length<2){continue;}
							
							ipseg=new IpSegment(strlist[0],strlist[1],(strlist.length>=3?strlist[2]:""));
							if(ipseg.isRight()){
								s.add(ipseg);
							}
						}
					}

					// The list is swapped in only after the whole file is read, so a failed read
					// keeps the previous list.
					m_iplist=s;
					phReader.close();
				}
				
				
				phSr.close();
			}
		} catch (Exception e) {
			this.log(e, "ip read|"+m_name+"|error");
		}
		
		if(m_iplist==null){
			m_iplist=new ArrayList<IpSegment>();
		}
		
	}
}
