/*
 * Holds one channel's credentials plus game, CP and package identifiers read from an XML element's
 * attributes. Instances come only from the factory method, which returns null for incomplete input
 * rather than building a partial object.
 */
package com.cyvaza.wireless.util.chpush;

import com.cyvaza.wireless.util.Tools;

import org.dom4j.Element;

public class ChannelInf {
	
	private String userName;
	private String password;
	private String channelCode;
	private String gameId;
	private String cpId;
	private String packageId;
	
	/**
	 * Returns null unless the element and all three credentials are present; attribute values are
	 * trimmed, and blank ones are stored as null.
	 */
	protected static ChannelInf createChannelInf(Element e, String userName, String password, String channelCode)
	{
		if (e == null || !Tools.stringIsNotNull(userName) 
				|| !Tools.stringIsNotNull(password)
				|| !Tools.stringIsNotNull(channelCode))
			return null;
		ChannelInf inf = new ChannelInf();
		inf.userName = userName;
		inf.password = password;
		inf.channelCode = channelCode;
		inf.gameId = tranConfigString(e.attributeValue("gameId"));
		inf.cpId = tranConfigString(e.attributeValue("cpId"));
		inf.packageId = tranConfigString(e.attributeValue("packageId"));

		// A usable entry needs a CP id and at least one of game id or package id.
		if (Tools.stringIsNotNull(inf.channelCode) && Tools.stringIsNotNull(inf.cpId) && (Tools.stringIsNotNull(inf.gameId) || Tools.stringIsNotNull(inf.packageId)))
			return inf;
		return null;
	}
	
	private static String tranConfigString(String str)
	{
		if (str == null || "".equals(str.trim()))
			return null;
		return str.trim();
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

	public String getGameId() {
		return gameId;
	}

	public String getPackageId() {
		return packageId;
	}

	/**
	 * Prefers the game id and falls back to the package id only when no game id was set.
	 */
	public String getServiceId() {
		return (gameId == null)?packageId:gameId;
	}

	public String getCpId() {
		return cpId;
	}
}
