/*
 * Decodes attachment image files into BufferedImage objects and stacks them vertically into one
 * JPEG byte array. Supported files are png, jpg/jpeg and the first frame of a gif. pickFirstImages
 * stops at the first decodable image and prefers the embedded set. mergeImages collects every
 * image, embedded ones first, and then releases both sets. getCurrentId supplies a process-wide
 * counter used in generated file names.
 */
package com.cyvaza.wireless.util.weixin;

import com.cyvaza.wireless.common.mail.AttFiles;
import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.img.ImageFileDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

public class WeixinUtil {
	private static long currentId = 1;
	/**
	 * Synchronized pre-increment, so the first id returned is 2 and no two callers get the same
	 * value.
	 */
	public synchronized static long getCurrentId(){
		return (++currentId);
	}
	
	/**
	 * 拾取第一张图片作为封面，优先取嵌图
	 * @param attFiles
	 * @param embFiles
	 * @return
	 */
	public static byte[] pickFirstImages(AttFiles attFiles, AttFiles embFiles){
		ByteArrayOutputStream imgByte = null;
		List<BufferedImage> imgs = null;
		List<String> fl = null;
		
		if(embFiles != null){
			fl = embFiles.getFilePathList();
			if(fl != null && fl.size() > 0){
				for(String fileName : fl){
					imgs = mergeImage(imgs, fileName);
					if(imgs != null && imgs.size() > 0){
						break;
					}
				}
			}
		}
		
		// Attachments are consulted only when no embedded image could be decoded.
		if(attFiles != null && imgs == null){
			fl = attFiles.getFilePathList();
			if(fl != null && fl.size() > 0){
				for(String fileName : fl){
					imgs = mergeImage(imgs, fileName);
					if(imgs != null && imgs.size() > 0){
						break;
					}
				}
			}
		}
	
		if (imgs != null) {
			BufferedImage img = mergeBufferedImages(imgs);
			try {
				imgByte = new ByteArrayOutputStream();
				// Exceptions are swallowed after imgByte is assigned. In that case the method
				// still returns whatever was written, possibly an empty array.
				ImageIO.write(img, "JPEG", imgByte);
				imgByte.close();
			} catch (Exception e) {	}
		}
		
		if(imgByte != null){
			return imgByte.toByteArray();
		}else{
			return null;
		}
	}
	
	/**
	 * 合并所有附件和嵌图，并考虑绑定
	 * @param attFiles
	 * @param embFiles
	 * @return
	 */
	public static byte[] mergeImages(AttFiles attFiles, AttFiles embFiles){
		ByteArrayOutputStream imgByte = null;
		List<BufferedImage> imgs = null;
		List<String> fl = null;
		
		if(embFiles != null){
			fl = embFiles.getFilePathList();
			if(fl != null && fl.size() > 0){
				for(String fileName : fl){
					imgs = mergeImage(imgs, fileName);
				}
			}
			// The sets are released even when none of their files decoded.
			embFiles.subBond();
			embFiles.clear();
		}
		if(attFiles != null){
			fl = attFiles.getFilePathList();
			if(fl != null && fl.size() > 0){
				for(String fileName : fl){
					imgs = mergeImage(imgs, fileName);
				}
			}
			attFiles.subBond();
			attFiles.clear();
		}
	
		if (imgs != null) {
			BufferedImage img = mergeBufferedImages(imgs);
			try {
				imgByte = new ByteArrayOutputStream();
				ImageIO.write(img, "JPEG", imgByte);
				imgByte.close();
			} catch (Exception e) {	}
		}
		
		if(imgByte != null){
			return imgByte.toByteArray();
		}else{
			return null;
		}
	}
	
	/**
	 * 只读取png|jpg|gif格式的图片，其他格式忽略
	 * @param imgList
	 * @param fileName
	 * @return
	 */
	private static List<BufferedImage> mergeImage(List<BufferedImage> imgList, String fileName){
		// Appends to the given list and returns it, creating the list lazily. A null result
		// therefore means nothing has been decoded yet.
		String extName = FileOperate.getFileExtName(fileName);
		if(extName != null){
			extName = extName.toLowerCase();
			
			BufferedImage bimg = null;
			if(extName.equals("png")){
				bimg = ImageFileDecoder.readFromPngFile(fileName);
			}else if(extName.equals("jpg") || extName.equals("jpeg")){
				bimg = ImageFileDecoder.readFromJpegFile(fileName);
			}else if(extName.equals("gif")){
				// Only the first frame of a gif is kept.
				BufferedImage[] bimgList = ImageFileDecoder.readFromGifFile(fileName);
				if(bimgList != null){
					if(bimgList.length > 0){
						bimg = bimgList[0];
					}
				}
			}
			if(bimg != null){
				if(imgList == null){
					imgList = new LinkedList<BufferedImage>();
				}
				imgList.add(bimg);
			}
		}
		
		return imgList;
	}

	/**
	 * 将图片列表合并为一张图片
	 * @param imgs
	 * @return
	 */
	private static BufferedImage mergeBufferedImages(List<BufferedImage> imgs) {
		if (imgs != null && imgs.size() > 0) {
			BufferedImage bimg;
			int width = 0;
			int height = 0;
			for (BufferedImage img : imgs) {
				// Zero-size images are skipped in both passes, so the summed height matches the
				// rows copied.
				if (img.getWidth() > 0 && img.getHeight() > 0) {
					if(width < img.getWidth()){
						width = img.getWidth();
					}
					height += img.getHeight();
				}
			}
			// The canvas width is the widest image and its height is the sum of heights. For
			// example, 100x50 and 80x30 give 100x80, and the narrower image leaves a black strip
			// at its right.
			bimg = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_RGB);
	
			int hStart = 0;
			for (BufferedImage img : imgs) {
				if (img.getWidth() > 0 && img.getHeight() > 0) {
					for (int y = 0; y < img.getHeight(); y++) {
						for (int x = 0; x < img.getWidth(); x++) {
							// Copies pixel by pixel, left-aligned, onto canvas row hStart.
							bimg.setRGB(x, hStart, img.getRGB(x, y));
						}
						hStart++;
					}
				}
			}
			return bimg;
		}else{
			return null;
		}
	}
}
