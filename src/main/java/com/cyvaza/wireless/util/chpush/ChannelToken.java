/*
 * Loads channel tokens and priced game and package service entries from an XML config into lookup
 * maps, reached through one process-wide instance. refresh parses the root element into fresh maps
 * and then replaces the fields, and each getter calls m_config.check() before reading the current
 * map. Token and service keys are stored lowercase, so callers must pass lowercase names or codes.
 */
package com.cyvaza.wireless.util.chpush;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.Xml4jConfigInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class ChannelToken  implements Xml4jConfigInterface {
    	
	private ConfigObject m_config = null;
	/**
	 * One map holds each token under both its name and its channel code.
	 */
	private Map<String, TokenInf> m_TokenInfData;
	private Map<String, ServiceInf> m_ServiceInfData;
	/**
	 * Keys join service type and price, e.g. "package_5" for a package element with price 5.
	 */
	private Map<String, List<ServiceInf>> m_ServiceInfPriceData;
	private static ChannelToken m_this;
	private String serverUrl;
	private String validateInsertUrl;
	private String serverUrlTest;
	private String validateInsertUrlTest;
	public static final String SERVICE_TYPE_GAME = "game";
	public static final String SERVICE_TYPE_PACKAGE = "package";
	
	private ChannelToken(String file)
	{
		m_config = new ConfigObject(file);
		m_config.setXml4jConfigInterface(this);
	}
	
	/**
	 * Only the first call creates the instance; later calls ignore their file argument and return
	 * the existing one.
	 */
	public synchronized static ChannelToken initInstance(String file)
	{
		if (m_this == null)
			m_this = new ChannelToken(file);
		return m_this;
	}
	
	/**
	 * Returns null until initInstance has been called.
	 */
	public static ChannelToken getInstance()
	{
		return m_this;
	}
	
	public String getCpId(String serviceId)
	{
		ServiceInf inf = getServiceInf(serviceId);
		if (inf != null)
			return inf.getCpId();
		else
			return null;
	}
	
	public TokenInf getTokenInf(String tokenName)
	{
		if (Tools.stringIsNotNull(tokenName)){
			m_config.check();
			// Reads the field once so the lookup uses one map even if refresh assigns a new one
			// meanwhile.
			Map<String, TokenInf> m = m_TokenInfData;
			if (m != null){
				return m.get(tokenName);
			}
		}
		return null;
	}
	
	public ServiceInf getServiceInf(String cpServiceIdOrName)
	{
		if (Tools.stringIsNotNull(cpServiceIdOrName)){
			m_config.check();
			Map<String, ServiceInf> m = m_ServiceInfData;
			if (m != null){
				return m.get(cpServiceIdOrName);
			}
		}
		return null;
	}
	
	/**
	 * Example: type "game" and price 10 read key "game_10" and keep entries whose name or
	 * cpServiceId is in productNameList, or all entries when it is null. When nothing matches, the
	 * method returns null rather than an empty list.
	 */
	public List<ServiceInf> getServiceInfWithPrice(String type, int price, Set<String> productNameList)
	{
		if (Tools.stringIsNotNull(type) && price >=0){
			m_config.check();
			Map<String, List<ServiceInf>> m = m_ServiceInfPriceData;
			if (m != null){
				List<ServiceInf> l = m.get(type + "_" + price);
				if (l != null && l.size() > 0){
					List<ServiceInf> ll = new ArrayList<ServiceInf>();
					for (ServiceInf inf : l){
						if (productNameList == null 
							|| productNameList.contains(inf.getName()) 
							|| productNameList.contains(inf.getCpServiceId()))
						ll.add(inf);
					}
					if (ll.size() > 0)
						return ll;
					else
						return null;
				}
			}
		}
		return null;
	}
	
	public String getServerUrl() {
		return serverUrl;
	}

	public String getValidateInsertUrl() {
		return validateInsertUrl;
	}
	
	public String getServerUrlTest() {
		return serverUrlTest;
	}

	public String getValidateInsertUrlTest() {
		return validateInsertUrlTest;
	}

	/**
	 * Builds new maps locally and assigns the fields only at the end, so readers keep the previous
	 * maps until the new ones are complete; a missing URL element leaves its field null.
	 */
	public void refresh(Element root)
	{
		serverUrl = root.elementText("serverurl");
		validateInsertUrl = root.elementText("validateinserturl");
		serverUrlTest = root.elementText("serverurltest");
		validateInsertUrlTest = root.elementText("validateinserturltest");
		
		Map<String, TokenInf> tm = new HashMap<String, TokenInf>();
		Map<String, ServiceInf> sm;
		Map<String, List<ServiceInf>> spm;
		
		List l = root.elements("token");
		if (l != null && l.size() > 0){
			Element token = null;
			TokenInf tinf = null;
			for (int i=0; i<l.size(); i++){
				token = (Element)l.get(i);
				if (token != null){
					tinf = TokenInf.createTokenInf(token);
					if (tinf != null){
						// Name and channel code share one map, so a later token with the same key,
						// or a name equal to another token's code, replaces the earlier entry.
						if (tinf.getName() != null)
							tm.put(tinf.getName(), tinf);
						tm.put(tinf.getChannelCode(), tinf);
					}
				}
			}
		}
		sm = new HashMap<String, ServiceInf>();
		spm = new HashMap<String, List<ServiceInf>>();
		// Game entries are added before package entries, so a package with the same name or
		// cpServiceId replaces the game in sm.
		addToServiceInfData(sm, spm, root, SERVICE_TYPE_GAME);
		addToServiceInfData(sm, spm, root, SERVICE_TYPE_PACKAGE);

		m_TokenInfData = tm;
		m_ServiceInfData = sm;
		m_ServiceInfPriceData = spm;
	}
	
	private void addToProductMap(Map<String, List<ServiceInf>> m, String type, ServiceInf inf)
	{
		List<ServiceInf> l = m.get(type);
		if (l == null){
			l = new ArrayList< ServiceInf>();
			m.put(type, l);
		}
		l.add(inf);
	}
	
	private void addToServiceInfData(Map<String, ServiceInf> sm, Map<String, List<ServiceInf>> spm, Element root, String type)
	{
		List l = root.elements(type);
		if (l != null && l.size() > 0){
			Element token = null;
			ServiceInf sinf = null;
			for (int i=0; i<l.size(); i++){
				token = (Element)l.get(i);
				if (token != null){
					sinf = ServiceInf.createServiceInf(token);
					if (sinf != null){
						if (sinf.getName() != null)
							sm.put(sinf.getName(), sinf);
						sm.put(sinf.getCpServiceId(), sinf);
						// type is the element name here, so the key matches the
						// type-underscore-price lookup in getServiceInfWithPrice.
						addToProductMap(spm, type + "_" + sinf.getPrice(), sinf);
					}
				}
			}
		}
	}
	
	/**
	 * Trims the value and maps null, empty or whitespace-only input to null.
	 */
	public static String tranConfigString(String str)
	{
		if (str == null || "".equals(str.trim()))
			return null;
		return str.trim();
	}
	
	/**
	 * Applies tranConfigString, then lowercases, so " Abc " becomes "abc".
	 */
	public static String tranConfigStringLowerCase(String str)
	{
		str = tranConfigString(str);
		if (str != null)
			return str.toLowerCase();
		return null;
	}
}
