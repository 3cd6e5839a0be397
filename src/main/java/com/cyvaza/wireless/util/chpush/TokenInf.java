/*
 * Describes one channel token read from an XML element: an optional name, login credentials, a
 * channel code and a test flag.
 */
package com.cyvaza.wireless.util.chpush;

import com.cyvaza.wireless.util.Tools;

import org.dom4j.Element;

public class TokenInf {
	private String name;
	private String userName;
	private String password;
	private String channelCode;
	private boolean isTest;
	
	/**
	 * Name and code are trimmed and lowercased, while the credentials are only trimmed so their
	 * case is kept; the "test" attribute goes through Tools.toBoolean. Returns null unless
	 * username, password and code are all non-blank.
	 */
	protected static TokenInf createTokenInf(Element e)
	{
		if (e == null)
			return null;
		TokenInf inf = new TokenInf();
		inf.name = ChannelToken.tranConfigStringLowerCase(e.attributeValue("name"));
		inf.userName = ChannelToken.tranConfigString(e.attributeValue("username"));
		inf.password = ChannelToken.tranConfigString(e.attributeValue("password"));
		inf.channelCode = ChannelToken.tranConfigStringLowerCase(e.attributeValue("code"));
		inf.isTest = Tools.toBoolean(e.attributeValue("test"));
		if (Tools.stringIsNotNull(inf.userName) && Tools.stringIsNotNull(inf.password) && Tools.stringIsNotNull(inf.channelCode))
			return inf;
		return null;
	}
	
	public String getUserName() {
		return userName;
	}
	public String getPassword() {
		return password;
	}
	
	public String getChannelCode() {
		return channelCode;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isTest() {
		return isTest;
	}
}
