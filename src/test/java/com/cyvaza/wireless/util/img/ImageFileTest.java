package com.cyvaza.wireless.util.img;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyvaza.wireless.util.img.reader.BitmapReader;

public class ImageFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BufferedImage image(int type, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, type);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, new Color(x * 40 % 256, y * 60 % 256, 100).getRGB());
		return img;
	}

	@Test
	public void decodeFilesByExtension() throws Exception {
		BufferedImage img = image(BufferedImage.TYPE_INT_RGB, 7, 5);
		for (String ext : new String[] { "jpg", "png", "bmp", "gif" }) {
			File f = tmp.newFile("a." + ext);
			assertTrue(ImageIO.write(img, ext, f));
			BufferedImage r = ImageFileDecoder.readImageFile(f.getPath());
			assertNotNull(ext, r);
			assertEquals(ext, 7, r.getWidth());
			assertEquals(ext, 5, r.getHeight());
		}
		assertEquals(1, ImageFileDecoder.readFromGifFile(new File(tmp.getRoot(), "a.gif").getPath()).length);
		assertNull(ImageFileDecoder.readImageFile(new File(tmp.getRoot(), "none.png").getPath()));
		File txt = tmp.newFile("a.txt");
		assertNull(ImageFileDecoder.readImageFile(txt.getPath()));
	}

	@Test
	public void encodeJpegPngGif() throws Exception {
		BufferedImage argb = image(BufferedImage.TYPE_INT_ARGB, 6, 4);
		byte[] jpg = ImageFileEncoder.writeToJpeg(argb, 0.8f);
		assertEquals((byte) 0xFF, jpg[0]);
		assertEquals((byte) 0xD8, jpg[1]);
		BufferedImage r = ImageFileDecoder.readFromJpeg(jpg);
		assertEquals(6, r.getWidth());
		assertEquals(4, r.getHeight());

		File png = new File(tmp.getRoot(), "b.png");
		ImageFileEncoder.writeToPng(argb, png.getPath());
		assertEquals(6, ImageFileDecoder.readFromPngFile(png.getPath()).getWidth());

		byte[] gif = ImageFileEncoder.writeToGif(argb, null);
		assertEquals("GIF89a", new String(gif, 0, 6, "ISO-8859-1"));
		BufferedImage[] frames = ImageFileDecoder.readFromGif(gif);
		assertEquals(1, frames.length);
		assertEquals(4, frames[0].getHeight());
	}

	@Test
	public void gifTransparentColourIsExact() throws Exception {
		Color[] quarters = { Color.RED, new Color(0, 200, 0), Color.BLUE, Color.WHITE };
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64; i++)
			img.setRGB(i % 8, i / 8, quarters[i % 8 / 4 + i / 32 * 2].getRGB());
		for (Color t : new Color[] { quarters[0], quarters[1], quarters[2], quarters[3], Color.PINK }) {
			BufferedImage r = ImageFileDecoder.readFromGif(ImageFileEncoder.writeToGif(img, t))[0];
			for (int i = 0; i < 64; i++)
				assertEquals(t + " at " + i, img.getRGB(i % 8, i / 8) == t.getRGB(), r.getRGB(i % 8, i / 8) >>> 24 == 0);
		}
	}

	@Test
	public void read24BitBitmap() throws Exception {
		BufferedImage img = image(BufferedImage.TYPE_INT_RGB, 3, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "bmp", out);
		BufferedImage r = BitmapReader.read(out.toByteArray());
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 2; y++)
				assertEquals(img.getRGB(x, y), r.getRGB(x, y));
		assertNull(BitmapReader.read(new byte[53]));
	}
}
