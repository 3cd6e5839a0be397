package com.cyvaza.wireless.util.ip.location.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvaza.wireless.util.ip.location.IpLoc.IPLocation;

import org.junit.Test;

public class WorldIpLocTest {

	@Test
	public void findsInShippedWorldList() {
		IPLocation l = WorldIpLoc.createDefaultInstance().find("124.193.193.25");
		assertEquals("CN", l.country);
		assertEquals("Beijing", l.getArea());
		assertEquals("US California", WorldIpLoc.getInstance().find("8.8.8.8").toString());
		assertNull(WorldIpLoc.getInstance().find("9.9.9.9"));
		assertNull(WorldIpLoc.getInstance().find("300.1.1.1"));
	}

	@Test
	public void checksCmccGateway() {
		assertTrue(CmccIpLoc.isCmccIp("111.161.62.191"));
		assertFalse(CmccIpLoc.isCmccIp("8.8.8.8"));
		assertFalse(CmccIpLoc.isCmccIp("abc"));
	}
}
