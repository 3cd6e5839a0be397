/*
 * Pairs an IP with an absolute expiry time: setTimeout(5000) at clock 1000 gives 6000, and
 * isTimeout(now) is true only once now exceeds it.
 */
package com.cyvaza.wireless.util.ip;

public class IpTimer {
	private String ip;
	private long timeout;
	
	public IpTimer(String ip,long timeout){
		this.ip=ip;
		this.setTimeout(timeout);
	}
	
	public String getIp(){
		return ip;
	}
	
	public long getTimeOut(){
		return timeout;
	}
	
	public boolean isTimeout(long now){
		if(timeout<now){
			return true;
		}
		return false;
	}
	
	
	public void setTimeout(long timeout){
		this.timeout=System.currentTimeMillis()+timeout;
	}
}
