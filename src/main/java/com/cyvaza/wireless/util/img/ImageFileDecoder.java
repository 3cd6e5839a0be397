package com.cyvaza.wireless.util.img;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.img.reader.BitmapReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.madgag.gif.fmsware.GifDecoder;

/**
 * ImageFileDecoder<br>
 * ImageFileDecoder is to decodes a image file to memory image <br>
 * class BufferedImage<br>
 * if decode failed, function will return null<br>
 */
public class ImageFileDecoder {

	/**
	 * to decodes a image file to BufferedImage<br>
	 * if decode failed, function will return null<br>
	 * 
	 * @param fileName
	 *            image file directory and file name
	 * @return the decoded image (the first frame for gif)
	 */
	public static BufferedImage readImageFile(String fileName) {
		// check the fileName is exist
		if (fileName == null) {
			return null;
		}
		File f = new File(fileName);
		if (!f.exists() || !f.isFile() || !f.canRead()) {
			return null;
		}

		// decode the file
		String extName = fileName.toLowerCase();
		try {
			if (extName.endsWith(".jpg") || extName.endsWith(".jpeg")) {
				return readFromJpegFile(fileName);
			} else if (extName.endsWith(".gif")) {
				BufferedImage[] images = readFromGifFile(fileName);
				if (images != null && images.length > 0) {
					return images[0];
				} else {
					return null;
				}
			} else if (extName.endsWith(".png")) {
				return readFromPngFile(fileName);
			} else if (extName.endsWith(".bmp")) {
				return readFromBitmapFile(fileName);
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * to decodes a jpeg file to BufferedImage<br>
	 * if decode failed, function will return null<br>
	 * 
	 * @param fileName
	 *            image file directory and file name
	 * @return the decoded image
	 */
	public static BufferedImage readFromJpegFile(String fileName) {
		return readFromJpeg(Tools.getFileBytes(fileName));
	}

	/**
	 * to decodes jpeg image bytes to BufferedImage<br>
	 * if decode failed, function will return null<br>
	 * 
	 * @param buf
	 *            jpeg image bytes
	 * @return the decoded image
	 */
	public static BufferedImage readFromJpeg(byte[] buf) {
		if (buf != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(buf);
			BufferedImage img = null;
			try {
				img = ImageIO.read(in);
			} catch (IOException e) {
			}

			try {
				in.close();
			} catch (IOException e) {
			}
			return img;
		} else {
			return null;
		}

	}

	/**
	 * to decodes a bitmap file to BufferedImage<br>
	 * 
	 * @param fileName
	 *            image file directory and file name
	 * @return the decoded image
	 */
	public static BufferedImage readFromBitmapFile(String fileName) {
		return readFromBitmap(Tools.getFileBytes(fileName));
	}

	/**
	 * to decodes bitmap image bytes to BufferedImage<br>
	 * if the bytes are null, function will return null<br>
	 * 
	 * @param buf
	 *            bitmap image bytes
	 * @return the decoded image
	 */
	public static BufferedImage readFromBitmap(byte[] buf) {
		if (buf != null) {
			return BitmapReader.read(buf);
		} else {
			return null;
		}
	}

	/**
	 * to decodes a png file to BufferedImage<br>
	 * if decode failed, function will return null<br>
	 * 
	 * @param fileName
	 *            image file directory and file name
	 * @return the decoded image
	 */
	public static BufferedImage readFromPngFile(String fileName) {
		return readFromPng(Tools.getFileBytes(fileName));
	}

	/**
	 * to decodes png image bytes to BufferedImage<br>
	 * if decode failed, function will return null<br>
	 * 
	 * @param buf
	 *            png image bytes
	 * @return the decoded image
	 */
	public static BufferedImage readFromPng(byte[] buf) {
		if (buf != null) {
			BufferedImage bimg = null;

			// decode png image
			ByteArrayInputStream input = null;
			try {
				input = new ByteArrayInputStream(buf);
				bimg = ImageIO.read(input);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				input.close();
			} catch (Exception e) {
			}

			return bimg;
		} else {
			return null;
		}

	}

	/**
	 * to decodes a gif file to array of BufferedImage<br>
	 * if decode failed, function will return null<br>
	 * 
	 * @param fileName
	 *            image file directory and file name
	 * @return the frames of the image
	 */
	public static BufferedImage[] readFromGifFile(String fileName) {
		return readFromGif(Tools.getFileBytes(fileName));
	}

	/**
	 * to decodes a gif image bytes to array of BufferedImage<br>
	 * if decode failed, function will return null<br>
	 * 
	 * @param buf
	 *            gif image bytes
	 * @return the frames of the image
	 */
	public static BufferedImage[] readFromGif(byte[] buf) {
		if (buf != null) {
			ByteArrayInputStream input = null;
			BufferedImage[] img = null;
			try {
				input = new ByteArrayInputStream(buf);
				GifDecoder d = new GifDecoder();
				d.read(input);

				int n = d.getFrameCount();
				if (0 < n) {
					img = new BufferedImage[n];
					for (int i = 0; i < n; i++) {
						img[i] = d.getFrame(i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}

			return img;
		} else {
			return null;
		}
	}

}
