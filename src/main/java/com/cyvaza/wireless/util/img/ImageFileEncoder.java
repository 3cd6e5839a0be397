/*
 * Encodes a BufferedImage into JPEG, PNG or GIF bytes held in memory. Each byte-producing method
 * has an overload taking a file name that passes those bytes to Tools.writeFileBytes. A null image
 * gives null instead of bytes.
 */
package com.cyvaza.wireless.util.img;

import com.cyvaza.wireless.util.Tools;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.jmge.gif.Gif89Encoder;

/**
 * ImageFileEncoder<br>
 * ImageFileEncoder is to create file from the image class <br>
 * BufferedImage of java<br>
 */
public class ImageFileEncoder {
	/**
	 * Returns null only for a null image. If encoding throws, the trace is printed and whatever
	 * reached the buffer is returned, which may be an empty array. Quality goes straight to
	 * setCompressionQuality, which accepts values from 0 to 1.
	 */
	public static byte[] writeToJpeg(BufferedImage img, float quality) {
		if (img != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			ImageWriter encoder = ImageIO.getImageWritersByFormatName("jpeg").next();
			try {
				// Redraws the source into a TYPE_INT_RGB buffer so the JPEG writer gets an image
				// without alpha. Transparent areas are composited over the new buffer's initial
				// black pixels.
				BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.getGraphics().drawImage(img, 0, 0, null);
				ImageWriteParam param = encoder.getDefaultWriteParam();
				// setCompressionQuality only works once explicit mode is set, so these two calls
				// must stay in this order.
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality);
				ImageOutputStream ios = ImageIO.createImageOutputStream(out);
				encoder.setOutput(ios);
				encoder.write(null, new IIOImage(rgb, null, null), param);
				// Closing the image stream pushes the encoded bytes into out, which must happen
				// before toByteArray is read.
				ios.close();
				encoder.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				out.flush();
			} catch (IOException e) {
			}

			try {
				out.close();
			} catch (IOException e) {
			}

			return out.toByteArray();
		}

		return null;
	}

	public static void writeToJpeg(BufferedImage img, float quality,
			String jpegFile) {
		Tools.writeFileBytes(jpegFile, writeToJpeg(img, quality));
	}

	public static byte[] writeToPng(BufferedImage img) {
		if (img != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try {
				// PNG is written from the image as given, so alpha is kept, unlike the JPEG path.
				ImageIO.write(img, "png", out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return out.toByteArray();
		}

		return null;
	}

	public static void writeToPng(BufferedImage img, String pngFile) {
		Tools.writeFileBytes(pngFile, writeToPng(img));
	}

	/**
	 * bkcolor names the colour written as transparent, and null leaves none. Frame 0 is the
	 * encoder's single frame built from img. Unlike JPEG and PNG, any failure here returns null
	 * rather than partial bytes.
	 */
	public static byte[] writeToGif(BufferedImage img, Color bkcolor) {
		if (img != null) {
			try {
				Gif89Encoder gif = new Gif89Encoder(img);
				gif.setComments("MammothGif");
				if (bkcolor != null) {
					gif.setTransparentColor(bkcolor);
				}
				gif.getFrameAt(0).setInterlaced(false);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				gif.encode(out);
				out.flush();
				out.close();

				return out.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	public static void writeToGif(BufferedImage img, Color bkcolor,
			String gifFile) {
		Tools.writeFileBytes(gifFile, writeToGif(img, bkcolor));
	}

	public static byte[] writeToBitMap(BufferedImage img) {
		return null;
	}

	public static void writeToBitMap(BufferedImage img, String bmpFile) {
		Tools.writeFileBytes(bmpFile, writeToBitMap(img));
	}
}
