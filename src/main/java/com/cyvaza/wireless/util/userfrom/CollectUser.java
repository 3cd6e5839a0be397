/*
 * Tracks one party by its signal string, with an optional source value and a last-activity time in
 * milliseconds. Construction and every setFrom call refresh that time, and isTimeOut compares it
 * against a caller-chosen cutoff. Equality looks only at the signal.
 */
package com.cyvaza.wireless.util.userfrom;

public class CollectUser {
	private long startTime;
	private String signal;
	private String from;
	protected CollectUser(String signal){
		setStartTime();
		this.signal=signal;
	}
	@Override
	public boolean equals(Object obj) {
		if(obj!=null&&obj instanceof CollectUser){
			return getSignal().equals(((CollectUser)obj).getSignal());
		}
		return false;
	}
	protected String getFrom() {
		return from;
	}
	protected String getSignal() {
		return signal==null?"":signal;
	}
	/**
	 * True when the last refresh comes before the cutoff. For example, a cutoff of now minus 60000
	 * flags parties idle for over a minute.
	 */
	protected boolean isTimeOut(long timeouttime){
		if(startTime<timeouttime){
			return true;
		}
		return false;
	}
	protected void setFrom(String from) {
		if(from!=null&&!from.equals(this.from)){
			this.from = from;
		}
		setStartTime();
	}
	protected void setStartTime() {
		startTime = System.currentTimeMillis();
	}
	
	
	
}
