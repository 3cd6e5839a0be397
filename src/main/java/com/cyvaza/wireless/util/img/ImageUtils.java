package com.cyvaza.wireless.util.img;

import java.awt.image.BufferedImage;

/**
 * 图片处理工具
 */
public class ImageUtils {
	/**
	 * 缩放图片，保留透明通道
	 * 
	 * @param src 原图
	 * @param hints Image.SCALE_* 缩放方式
	 * @param width 新宽度
	 * @param height 新高度
	 * @return 新图，src为null时返回null
	 */
	public static BufferedImage resizeImage(BufferedImage src, int hints, int width, int height) {
		if (src == null)
			return null;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		img.getGraphics().drawImage(src.getScaledInstance(width, height, hints), 0, 0, null);
		return img;
	}
}
