/*
 * Decodes 24-bit BMP bytes into a TYPE_INT_RGB image. Pixel data is taken to start straight after
 * the 14- and 40-byte headers. The declared size is checked against the buffer before any pixel is
 * read.
 */
package com.cyvaza.wireless.util.img.reader;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * BitmapReader<br>
 * 读取24位位图数据<br>
 */
public class BitmapReader {
	/** 图片头的文件信息 */
	private static final int BMP_FILE_HEAD_LENGTH = 14;
	/** 图片头的信息 */
	private static final int BMP_INFORMATION_HEAD_LENGTH = 40;
	
	public static BufferedImage read(byte[] buf){
		int nbyte;

		int image_width;
		int image_heigh;
		int nSkipWidth; // 每行末尾需要补齐的字节数;

		if (buf == null || buf.length < BMP_FILE_HEAD_LENGTH + BMP_INFORMATION_HEAD_LENGTH) {
			return null;
		}

		// 宽度是字节偏移量为18、19、20、21的4个字节数据
		image_width = ChangeInt(buf, 21);
		// 高度是字节偏移量为22、23、24、25的4个字节数据
		image_heigh = ChangeInt(buf, 25);

		if (image_width <= 0 || image_heigh <= 0) {
			return null;
		}
		// Rows are padded to a multiple of 4 bytes. For width 5, 15 pixel bytes need 1 pad byte,
		// giving 16. The last row needs no padding, so height 3 needs 16*2+15 = 47 bytes.
		long available = buf.length - (BMP_FILE_HEAD_LENGTH + BMP_INFORMATION_HEAD_LENGTH);
		long pixelRowLength = (long) image_width * 3;
		if (pixelRowLength > available) {
			return null;
		}
		long rowLength = pixelRowLength + (4 - pixelRowLength % 4) % 4;
		if (rowLength * (image_heigh - 1) + pixelRowLength > available) {
			return null;
		}

		// 每行末尾需要补齐的字节数
		nSkipWidth = 0;
		if ((image_width * 3) % 4 != 0) {
			nSkipWidth = 4 - (image_width * 3) % 4;
		}

		nbyte = BMP_FILE_HEAD_LENGTH + BMP_INFORMATION_HEAD_LENGTH;

		BufferedImage img = new BufferedImage(image_width, image_heigh, BufferedImage.TYPE_INT_RGB);
		// BMP stores the bottom row first, so output rows are filled from height-1 up to 0.
		for (int h = image_heigh - 1; h >= 0; h--) {
			for (int w = 0; w < image_width; w++) {
				// Each pixel is stored blue, green, red, so the indices are reversed to build the
				// Color.
				img.setRGB(w, h, new Color(buf[nbyte + 2] & 0xff, buf[nbyte + 1] & 0xff, buf[nbyte] & 0xff).getRGB());
				nbyte += 3;
				// Pad bytes are skipped after each row's last pixel to reach the next row.
				if (w == image_width - 1)
					nbyte+=nSkipWidth;
			}
		}
		return img;
	}

	/**
	 * 将小端序的4个字节(start-3 到 start)转换成int变量
	 */
	public static int ChangeInt(byte[] bi, int start) {
		// Assembles little-endian bytes start-3..start. For example, 0x20,0,0,0 at offsets 18..21
		// gives 32. A top-down BMP has a negative height, which read rejects.
		return ((((bi[start] & 255) << 24) | ((bi[start - 1] & 255) << 16))
				| ((bi[start - 2] & 255) << 8) | (bi[start - 3] & 255));
	}

}
