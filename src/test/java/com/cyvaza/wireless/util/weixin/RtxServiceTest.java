package com.cyvaza.wireless.util.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import org.junit.Test;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.conn.HttpTestPeer;

public class RtxServiceTest {
	@Test
	public void alertReachesPeerAndFailsWhenItIsGone() throws Exception {
		assertEquals("http://127.0.0.1:18091/alert.php", WirelessProperties.S().getString("rtx.cyvaza.alerturl"));
		HttpTestPeer peer = new HttpTestPeer(18091, (ex, r) -> HttpTestPeer.reply(ex, 200, "ok"));
		try {
			assertTrue(RtxService.sendMessage("a,b", "hi"));
			HttpTestPeer.Req r = peer.last();
			assertEquals("/alert.php?type=rtx&user=a|b", URLDecoder.decode(r.uri, "UTF-8"));
			assertEquals("POST", r.method);
			assertEquals("content=hi", r.body());
			assertFalse(RtxService.sendMessage("a", null));
		} finally {
			peer.stop();
		}
		assertFalse(RtxService.sendMessage("a,b", "hi"));
	}
}
