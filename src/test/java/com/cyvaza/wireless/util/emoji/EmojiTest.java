package com.cyvaza.wireless.util.emoji;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class EmojiTest {
	@Test
	public void emojiTable() {
		EmojiXmlReader r = EmojiXmlReader.getInstance();
		assertEquals(2, r.getEmojiList().size());
		assertEquals("[e]1f604[/e]", r.getUnicodeArray()[0]);
		assertEquals("\uD83D\uDE04", r.getUtf16codeArray()[0]);
		assertEquals("1f604.png", r.getImgArray()[0]);
		assertEquals("\uD83D\uDE0A", r.getUtf16codeArray()[1]);
		assertEquals("\\uF0\\u9F\\u98\\u84", r.getEmojiList().get(0).getUtf8());
	}

	@Test
	public void shrinkPng() throws Exception {
		BufferedImage img = new BufferedImage(44, 44, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, new Color(255, 0, 0, 255).getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		byte[] png = EmojiMain.getResizeImageByte(out.toByteArray(), 22, 22);
		BufferedImage r = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(22, r.getWidth());
		assertEquals(22, r.getHeight());
		assertTrue(r.getColorModel().hasAlpha());
		assertEquals(0, r.getRGB(21, 21) >>> 24);
	}
}
