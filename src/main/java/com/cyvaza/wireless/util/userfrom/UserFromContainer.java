/*
 * Keeps one shared map from a signal string to the last source recorded for it, held in a
 * CacheItem. collect records or overwrites a source, getFrom reads it back and restamps the entry,
 * and refreshData drops entries judged stale against a cutoff twenty minutes back, all locking on
 * the same map.
 */
package com.cyvaza.wireless.util.userfrom;

import com.cyvaza.wireless.util.cache.CacheItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserFromContainer extends CacheItem{
	/**
	 * Five minutes in milliseconds, which is 300000.
	 */
	private static final long TIMEOUT=5*60*1000;
	private static UserFromContainer m_this = new UserFromContainer();
	private Map<String, CollectUser> m_data = new HashMap<String, CollectUser>();

	public UserFromContainer(){
		super("UserFromContainer","UserFromContainer");
		this.setTimeOut(TIMEOUT);
	}
	
	public static UserFromContainer getInstance(){
		
		return m_this;
	}
	public void collect(String signal,String from){
		if(from==null||from.equals("")||signal==null||signal.equals("")){
			return;
		}
		checkTimeout();
		CollectUser user=null;
		synchronized(m_data){
			user=m_data.get(signal);
			if(user==null){
				user=new CollectUser(signal);
				m_data.put(signal, user);
			}
			// A repeat signal keeps its entry and replaces the source.
			user.setFrom(from);
		}
	}
	public String getFrom(String signal){
		if(signal==null||signal.equals("")){
			return null;
		}
		CollectUser user=null;
		synchronized(m_data){
			user=m_data.get(signal);
		}
		if(user!=null){
			// The entry is restamped after the lock is released.
			user.setStartTime();
			return user.getFrom();
		}
		
		return null;
	}
	@Override
	protected boolean dataIsOK() {
		return true;
	}

	@Override
	protected boolean refreshData() {
		setLastFreshtime();
		if(m_data!=null){
			synchronized(m_data){
				Iterator<CollectUser> it=m_data.values().iterator();
				if(it==null){
					return false;
				}
				CollectUser user=null;
				// With TIMEOUT at five minutes, the cutoff is now minus 1200000 ms, which is
				// twenty minutes.
				long timeouttime=System.currentTimeMillis()-4*TIMEOUT;
				// Keys are gathered first because removing from the map while iterating its values
				// view would break the iterator.
				List<String> l=new ArrayList<String>();
				while(it.hasNext()){
					user=it.next();
					if(user!=null&&user.isTimeOut(timeouttime)){
						l.add(user.getSignal());
					}
				}
				for(int i=0;i<l.size();i++){
					m_data.remove(l.get(i));
				}
			}
		}
		return false;
	}
	

	
}
