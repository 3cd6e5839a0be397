/*
 * Draws a string as an image with one glyph after another, then sends image bytes to an HTTP
 * response. Each character takes its picture from m_stringMap if one is mapped, or else is drawn
 * in black on white with m_font. makeSecretPic lays the glyphs left to right on a white canvas in
 * m_image. Each glyph gets its own random dark colour, and only its near-black pixels are painted.
 * Subclasses call makeSecretPic, encode m_image themselves, and pass the bytes to output.
 */
package com.cyvaza.wireless.util.Secret.pic;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletResponse;

/**
 * 
 * 图片生成基础类，有以下常用方法：
 * 
 * 1.setTextFont() 设置字符串字体 Font
 * 
 * 2. addStringMap() 添加一个随机字符串对应的指定背景图
 */
public abstract class SecretPictureMaker {

	protected BufferedImage m_image;

	/**
	 * Keys are single-character strings, matching the lookup in getStringPicList.
	 */
	protected Map<String, BufferedImage> m_stringMap = new HashMap<String, BufferedImage>();

	protected Random m_random = new Random(System.currentTimeMillis());

	protected Color m_backColor = Color.WHITE;

	protected Font m_font;

	protected SecretPictureMaker() {

	}

	/**
	 * 设置字体, 默认是null
	 * 
	 * @param font
	 */
	public void setTextFont(Font font) {
		m_font = font;
	}

	/**
	 * 添加一个随机字符串对应的指定背景图
	 * 
	 * @param str
	 * @param img
	 */
	public void addStringMap(String str, BufferedImage img) {
		m_stringMap.put(str, img);
	}

	protected void output(HttpServletResponse response, byte[] picbuf,
			String contentType) {
		try {
			// The no-cache headers make the browser fetch a fresh image each time, not a cached
			// one.
			response.setHeader("Pragma", "No-cache");
			response.setHeader("Cache-Control", "no-cache");
			response.setDateHeader("Expires", 0);
			if (contentType != null) {
				response.setContentType(contentType);
			}
			OutputStream out = response.getOutputStream();
			if (picbuf != null) {
				out.write(picbuf);
				out.flush();
			}
			response.flushBuffer();
		} catch (Exception e) {

		}
	}

	protected void makeSecretPic(String secretString) {
		List<BufferedImage> l = getStringPicList(secretString);

		int[] size = getImgSize(l);

		// If no character could be drawn, the method returns here, and m_image keeps the 1x1 image
		// from getStringPicList or an earlier image.
		if (size[0] > 0 && size[1] > 0) {
			m_image = new BufferedImage(size[0], size[1],
					BufferedImage.TYPE_INT_RGB);
			Graphics bg = m_image.getGraphics();
			bg.setColor(m_backColor);
			bg.fillRect(0, 0, size[0], size[1]);

			int begin = 0;

			// begin is the sum of the widths before; with widths 10 and 12, the third glyph starts
			// at x 22.
			for (BufferedImage img : l) {
				drawOneStringImg(img, begin);
				begin += img.getWidth();
			}
		} else {
			return;
		}
	}

	protected void drawOneStringImg(BufferedImage img, int xb) {

		// Each colour part lies in 0 to 127, which keeps the glyph dark on the white background.
		int color = new Color(Math.abs(m_random.nextInt()) % 128,
				Math.abs(m_random.nextInt()) % 128,
				Math.abs(m_random.nextInt()) % 128).getRGB();

		int c = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				c = img.getRGB(x, y);
				// Only near-black pixels count as ink: 0x000000 passes but 0x001000 does not, and
				// other pixels keep the background.
				if ((c & 0xffffff) < 0x0fff) {
					m_image.setRGB(x + xb, y, color);
				}
			}
		}

	}

	private int[] getImgSize(List<BufferedImage> piclist) {
		int size[] = new int[2];
		for (BufferedImage img : piclist) {
			size[0] += img.getWidth();
			// Glyphs sit side by side, so widths add up while the height is the tallest glyph.
			size[1] = Math.max(size[1], img.getHeight());
		}
		return size;
	}

	/**
	 * 对各个字符串产生背景
	 * 
	 * @param text
	 * @return
	 */
	private List<BufferedImage> getStringPicList(String text) {
		List<BufferedImage> l = new ArrayList<BufferedImage>();
		BufferedImage img = null;

		FontRenderContext frc = null;
		if (m_font != null) {
			// The throwaway 1x1 image is there only to get a FontRenderContext for measuring.
			m_image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			frc = ((Graphics2D) m_image.getGraphics())
					.getFontRenderContext();
		}
		String c = null;
		Graphics g = null;
		for (int i = 0; i < text.length(); i++) {

			c = String.valueOf(text.charAt(i));

			img = m_stringMap.get(c);
			// A mapped picture wins over the font, and a character with neither is left out.
			if (img != null) {
				l.add(img);
			} else if (m_font != null) {
				Rectangle2D re = m_font.getStringBounds(c, frc);
				// The width comes from the glyph bounds and the height from the font size, and the
				// text is drawn on the ascent baseline.
				img = new BufferedImage((int) re.getWidth(), m_font.getSize(),
						BufferedImage.TYPE_INT_RGB);
				g = img.getGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				g.setColor(Color.BLACK);
				g.setFont(m_font);
				g.drawString(c, 0, g.getFontMetrics().getAscent());
				l.add(img);
			}
		}
		return l;
	}

	protected Color getRandColor(int fc, int bc) {
		Random random = new Random();
		// 给定范围获得随机颜色
		if (fc > 255)
			fc = 255;
		if (bc > 255)
			bc = 255;

		// Each part falls in fc up to bc minus one, e.g. 100 and 200 give 100 to 199; bc must be
		// above fc, or nextInt throws.
		int r = fc + random.nextInt(bc - fc);
		int g = fc + random.nextInt(bc - fc);
		int b = fc + random.nextInt(bc - fc);
		return new Color(r, g, b);
	}
}
