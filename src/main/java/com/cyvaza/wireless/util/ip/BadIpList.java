/*
 * Keeps one shared, process-wide list of locked IP addresses, each mapped to a timer that holds
 * its lock length. Callers add, remove and query IPs. Queries and reports first call the inherited
 * checkTimeout, and refreshData drops entries whose timers have expired. Reads and writes of the
 * map are synchronized on the map itself.
 */
package com.cyvaza.wireless.util.ip;

import com.cyvaza.wireless.util.cache.CacheItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BadIpList extends CacheItem {

	private static BadIpList m_this=null;
	
	static {
		m_this=new BadIpList("main");
	}
	
	
	private Map<String, IpTimer> m_list=new HashMap<String, IpTimer>();
	
	
	public BadIpList(String name) {
		super("BadIpList",(name==null?"":name));
		
		// 600000 ms is ten minutes.
		this.setTimeOut(600000L);
	}

	public static BadIpList getInstance(){
		return m_this;
	}
	

	public boolean isIn(String ip) {
		if(ip==null || "".equals(ip)){
			return false;
		}
		
		this.checkTimeout();
		synchronized(m_list){
			return m_list.containsKey(ip);
		}
	}
	
	
	public void removeIp(String ip){
		if(ip==null || "".equals(ip)){
			return;
		}
		
		synchronized(m_list){
			m_list.remove(ip);
		}
		
		this.log("unlock|"+ip);
	}
	
	public boolean addIp(String ip, int mins){
		
		if(ip==null || "".equals(ip) || mins<=0){
            return false;
        }
		IpTimer ipt=null;
		synchronized(m_list){
			ipt=m_list.get(ip);
			if(ipt==null){
				ipt=new IpTimer(ip, mins*60000L);
				m_list.put(ip, ipt);
			}
		}
		
		// Example: mins=5 gives 300000 ms; an IP already present keeps its timer and only gets the
		// new timeout, so it is never duplicated.
		ipt.setTimeout(mins*60000L);
		this.log("lock|"+ip+"|"+mins+" mins");
		
		return true;
	}
	
	
	public String reportStateString(){
		List<IpTimer> l=this.reportState();
		StringBuffer strbuf=new StringBuffer();
		
		IpTimer ipt=null;
		for(int i=0;i<l.size();i++){
			ipt=l.get(i);
			
			// getTimeOut is read as an absolute time in ms, and integer division truncates, so
			// under a minute left shows 0.
			strbuf.append(ipt.getIp()).append(" left ")
				.append((ipt.getTimeOut()-System.currentTimeMillis())/60000L)
				.append(" mins\n");
		}
		
		return strbuf.toString();
	}
	
	public List<IpTimer> reportState(){
		this.checkTimeout();
		List<IpTimer> l=new ArrayList<IpTimer>();
		
		synchronized(m_list){
			Iterator<IpTimer> it=m_list.values().iterator();
			
			if(it==null){return l;}
			
			while(it.hasNext()){
				l.add(it.next());
			}
		}
		
		return l;
	}
	
	@Override
	protected boolean dataIsOK() {
		return true;
	}

	@Override
	protected boolean refreshData() {
		this.setLastFreshtime();
		if(m_list==null){
			m_list=new HashMap<String, IpTimer>();
		}
		
		List<String> l=new ArrayList<String>();
		
		synchronized(m_list){
			Iterator<IpTimer> it=m_list.values().iterator();
			if(it==null){return false;}
			long now=System.currentTimeMillis();
			IpTimer ip=null;
			while(it.hasNext()){
				ip=it.next();
				if(ip.isTimeout(now)){
					l.add(ip.getIp());
				}
			}
		}
		
		// Expired IPs are removed after the lock is released; removeIp locks again and logs each
		// unlock.
		for(int i=0;i<l.size();i++){
			this.removeIp(l.get(i));
		}
		return false;
	}

}
