/*
 * Serves the text picture built by the inherited makeSecretPic as a two-frame GIF. It encodes
 * m_image with Gif89Encoder and sends the bytes through the parent's output as image/gif.
 */
package com.cyvaza.wireless.util.Secret.pic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import net.jmge.gif.Gif89Encoder;

/**
 * 动画gif图像生成
 */
public class SecretGifMaker extends SecretPictureMaker {

	public void output(HttpServletResponse response, String text) {
		byte[] picbuf = null;
		makeSecretPic(text);
		try {
			picbuf = toGif();// 转换成gif图
		} catch (IOException e) {
		}
		// If encoding throws, picbuf is still null when it is passed on.
		super.output(response, picbuf, "image/gif");
	}

	/**
	 * 生成Gif图
	 * 
	 * @return
	 * @throws IOException
	 */
	private byte[] toGif() throws IOException {
		Gif89Encoder gif = new Gif89Encoder(m_image);
		gif.addFrame(m_image);
		gif.setComments("GameGif");
		// Both frames hold the same image; the first has a delay of 100 and the second a delay of
		// 5000, and m_backColor is made transparent.
		gif.getFrameAt(0).setInterlaced(false);
		gif.getFrameAt(0).setDelay(100);
		gif.getFrameAt(1).setInterlaced(false);
		gif.getFrameAt(1).setDelay(5000);
		gif.setTransparentColor(m_backColor);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gif.encode(out);
		out.flush();
		return out.toByteArray();
	}
}
