package com.cyvaza.wireless.util.weixin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Made-up pictures and files for the weixin tests, under target/http-weixin. */
class WeixinTestFiles {
	static String picture(String name, int w, int h) throws Exception {
		File f = new File("target/http-weixin", name);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), name.endsWith(".png") ? "png" : "jpeg", f);
		return f.getPath();
	}

	static String text(String name) throws Exception {
		File f = new File("target/http-weixin", name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "text".getBytes("UTF-8"));
		return f.getPath();
	}
}
