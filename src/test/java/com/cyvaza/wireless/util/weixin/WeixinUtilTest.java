package com.cyvaza.wireless.util.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.cyvaza.wireless.common.mail.AttFiles;

public class WeixinUtilTest {
	private static BufferedImage jpeg(byte[] b) throws Exception {
		assertTrue(b[0] == (byte) 0xFF && b[1] == (byte) 0xD8);
		return ImageIO.read(new ByteArrayInputStream(b));
	}

	@Test
	public void mergeAndPickPictures() throws Exception {
		AttFiles att = new AttFiles();
		att.addFile(WeixinTestFiles.picture("m1.png", 10, 20));
		att.addFile(WeixinTestFiles.picture("m2.jpg", 30, 5));
		att.addFile(WeixinTestFiles.text("m3.txt"));
		AttFiles emb = new AttFiles();
		emb.addFile(WeixinTestFiles.picture("e1.jpg", 7, 9));

		BufferedImage first = jpeg(WeixinUtil.pickFirstImages(att, emb));
		assertEquals(7, first.getWidth());
		assertEquals(9, first.getHeight());
		first = jpeg(WeixinUtil.pickFirstImages(att, null));
		assertEquals(10, first.getWidth());
		assertEquals(20, first.getHeight());

		BufferedImage merged = jpeg(WeixinUtil.mergeImages(att, null));
		assertEquals(30, merged.getWidth());
		assertEquals(25, merged.getHeight());
		assertTrue(att.getFilePathList().isEmpty());

		AttFiles txt = new AttFiles();
		txt.addFile(WeixinTestFiles.text("m3.txt"));
		assertNull(WeixinUtil.pickFirstImages(txt, null));
		assertNull(WeixinUtil.mergeImages(txt, null));
		assertEquals(9, jpeg(WeixinUtil.mergeImages(null, emb)).getHeight());
		assertTrue(txt.getFilePathList().isEmpty() && emb.getFilePathList().isEmpty());

		long id = WeixinUtil.getCurrentId();
		assertTrue(WeixinUtil.getCurrentId() > id);
	}
}
