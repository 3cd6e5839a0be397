/*
 * Describes one game or package service read from an XML element: CP ids, name, price, ua value,
 * and the element's own name as its type.
 */
package com.cyvaza.wireless.util.chpush;

import com.cyvaza.wireless.util.Tools;

import org.dom4j.Element;

public class ServiceInf {
	private String name;
	private String cpId;
	private String cpServiceId;
	private String ua;
	private String type;
	private int price;
	
	/**
	 * Name, cpId and cpServiceId are trimmed and lowercased, while ua is only trimmed; price goes
	 * through Tools.toInt with 0 passed as the fallback. Returns null unless cpId, cpServiceId and
	 * the element name are non-blank; name may stay null.
	 */
	protected static ServiceInf createServiceInf(Element e)
	{
		if (e == null)
			return null;
		ServiceInf inf = new ServiceInf();
		inf.name = ChannelToken.tranConfigStringLowerCase(e.attributeValue("name"));
		inf.cpId = ChannelToken.tranConfigStringLowerCase(e.attributeValue("cpId"));
		inf.cpServiceId = ChannelToken.tranConfigStringLowerCase(e.attributeValue("cpServiceId"));
		inf.price = Tools.toInt(e.attributeValue("price"), 0);
		inf.ua = ChannelToken.tranConfigString(e.attributeValue("ua"));
		inf.type = e.getName();
		if (Tools.stringIsNotNull(inf.cpId) && Tools.stringIsNotNull(inf.cpServiceId)&& Tools.stringIsNotNull(inf.type))
			return inf;
		return null;
	}
	
	public String getCpId() {
		return cpId;
	}
	
	public String getCpServiceId() {
		return cpServiceId;
	}
	
	public String getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPrice() {
		return price;
	}
	
	public String getUa() {
		return ua;
	}
}
