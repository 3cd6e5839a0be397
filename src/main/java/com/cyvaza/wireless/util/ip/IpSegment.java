/*
 * Holds an IPv4 address or range as numbers from Tools.getIpNum plus an optional name, and equals
 * lets a single address match a range that covers it, so list contains and indexOf find the
 * covering segment.
 */
package com.cyvaza.wireless.util.ip;

import com.cyvaza.wireless.util.Tools;

public class IpSegment {
	private long m_ipfrom=-1; //差别ip范围最小地址
	private long m_ipto=-1;//差别ip范围最大地址
	private String m_name=null;
	
	protected IpSegment(String ipfrom,String ipto,String name){
		setInf(ipfrom,ipto);
		m_name=name;
	}
	
	public IpSegment(String OneIp){
		setInf(OneIp,null);
	}
	
	
	private void setInf(String ipfrom,String ipto){
		m_ipfrom=Tools.getIpNum(ipfrom);
		m_ipto=Tools.getIpNum(ipto);
	}
	
	private boolean isSame(IpSegment ipseg){
		
		// A segment whose start is not a positive number never matches anything.
		if(m_ipfrom>0 && ipseg.m_ipfrom>0){
			//ok
		}else{
			return false;
		}
		
		// A positive m_ipto marks a range: two ranges match only with identical bounds, a single
		// address matches a range it lies inside (bounds inclusive), and two single addresses must
		// be equal.
		if(m_ipto>0){
			if(ipseg.m_ipto>0){
				//ok
				if(m_ipfrom==ipseg.m_ipfrom && m_ipto==ipseg.m_ipto){
					//ok
				}else{
					return false;
				}
			}else if(ipseg.m_ipfrom>=m_ipfrom && ipseg.m_ipfrom<=m_ipto){
				//ok
			}else{
				return false;
			}
		}else if(ipseg.m_ipto>0){
			if(m_ipfrom>=ipseg.m_ipfrom && m_ipfrom<=ipseg.m_ipto){
				//ok
			}else{
				return false;
			}
		}else if(m_ipfrom==ipseg.m_ipfrom){
			//ok
		}else{
			return false;
		}
		
		return true;
	}
	
	public boolean isSame(String OneIp){
		return this.equals(new IpSegment(OneIp));
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj==null){
			return false;
		}
		IpSegment ipseg=(IpSegment)obj;
		if(this.isSame(ipseg)){
			return true;
		}
		
		return false;
	}
	
	public boolean isRight(){
		if(m_ipfrom>0){
			return true;
		}
		return false;
	}
	
	public String getName(){
		return m_name;
	}
	
}
