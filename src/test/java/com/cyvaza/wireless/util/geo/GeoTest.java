package com.cyvaza.wireless.util.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.conn.HttpTestPeer;

public class GeoTest {
	@Test
	public void distance() {
		assertEquals(111.1949, Geo.GetDistance(0, 0, 0, 1), 0);
		assertEquals(111.1949, Geo.GetDistance(new double[] { 0, 0 }, new double[] { 0, 1 }), 0);
		assertEquals(111.1949, Geo.GetDistance(new Geo.GeoPoint(0, 0), new Geo.GeoPoint(0, 1)), 0);
		assertTrue(Double.isNaN(Geo.GetDistance(200, 0, 0, 1)));
		assertTrue(Double.isNaN(Geo.GetDistance(0, 91, 0, 1)));
		assertTrue(Double.isNaN(Geo.GetDistance(null, new double[] { 0, 1 })));
		assertTrue(Double.isNaN(Geo.GetDistance((Geo.GeoPoint) null, null)));
	}

	@Test
	public void reverseGeocoding() throws Exception {
		assertEquals("http://127.0.0.1:18092/geocoder", WirelessProperties.S().getString("geo.baidu.geocoderurl"));
		String[] status = { "OK" };
		HttpTestPeer peer = new HttpTestPeer(18092, (ex, r) -> HttpTestPeer.reply(ex, 200,
				"{\"status\":\"" + status[0] + "\",\"result\":{\"formatted_address\":\"某地址\"}}"));
		try {
			assertEquals("某地址", Geo.reverseAddress(121.28, 37.48));
			HttpTestPeer.Req r = peer.last();
			assertTrue(r.uri, r.uri.startsWith("/geocoder?output=json&location=37.48,121.28"));
			assertEquals("appclient", r.headers.getFirst("User-Agent"));
			Map<?, ?> m = Geo.reverseAddressInfo(121.28, 37.48);
			assertEquals("某地址", ((Map<?, ?>) m.get("result")).get("formatted_address"));
			status[0] = "INVALID_KEY";
			assertNull(Geo.reverseAddress(121.28, 37.48));
		} finally {
			peer.stop();
		}
	}
}
