package com.cyvaza.wireless.util.Secret.pic;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.madgag.gif.fmsware.GifDecoder;

public class SecretGifMakerTest {
	@Test
	public void captchaGif() throws Exception {
		SecretGifMaker m = new SecretGifMaker();
		m.setTextFont(new Font("SansSerif", Font.BOLD, 20));
		MockHttpServletResponse resp = new MockHttpServletResponse();
		m.output(resp, "AB");
		assertEquals("image/gif", resp.getContentType());
		assertEquals("no-cache", resp.getHeader("Cache-Control"));

		GifDecoder d = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, d.read(new ByteArrayInputStream(resp.getContentAsByteArray())));
		assertEquals(2, d.getFrameCount());
		assertEquals(1000, d.getDelay(0));
		assertEquals(50000, d.getDelay(1));
		BufferedImage f = d.getFrame(0);
		int ink = 0, clear = 0;
		for (int x = 0; x < f.getWidth(); x++)
			for (int y = 0; y < f.getHeight(); y++) {
				int a = f.getRGB(x, y) >>> 24;
				if (a == 0xff) {
					ink++;
					assertTrue((f.getRGB(x, y) & 0xffffff) != 0xffffff);
				} else {
					assertEquals(0, a);
					clear++;
				}
			}
		assertTrue(ink > 30);
		assertTrue(clear > ink);
	}
}
