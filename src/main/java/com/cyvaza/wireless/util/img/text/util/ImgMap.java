package com.cyvaza.wireless.util.img.text.util;

import com.cyvaza.wireless.util.idCard.text.util.Rect;

/**
 * ImgMap<br>
 * 图片点阵，一个字节代表一个点坐标<br>
 * 1、最低有效位表示该点是否存在<br>
 * 2、最低有效位偏移一位表示判断是否走过<br>
 * 3、最低有效位偏移两位表示是否被标记<br>
 * 
 */
public class ImgMap {
	/** 存储字母点阵图的图形数组 */
	private byte[][] map;
	
	/**
	 * create a image map  
	 * @param width map width
	 * @param height map height
	 */
	public ImgMap(int width, int height) {
		setMapSize(width, height);
	}
	
	/**
	 * set the image map size
	 * @param width map width
	 * @param height map height
	 */
	public void setMapSize(int width, int height) {
		map = new byte[height][width];
	}
	
	/**
	 * check the point in the map or not
	 * @param x map x
	 * @param y map y
	 * @return if point exist in the map return true 
	 * otherwise return false
	 */
	public boolean isPoint(int x, int y) {
		if((map[y][x] & 0x01) > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * set a point status in the map
	 * @param x map x
	 * @param y map y
	 */
	public void setIsPoint(int x, int y) {
		map[y][x] = (byte)(map[y][x] | 0x01);
	}
	
	/**
	 * clean a point status in the map
	 * @param x map x
	 * @param y map y
	 */
	public void cleanIsPoint(int x, int y) {
		map[y][x] = (byte)(map[y][x] & 0x7E);
	}
	
	/**
	 * check the point in the map is scanned or not
	 * @param x map x
	 * @param y map y
	 * @return if the point is scanned return true 
	 * otherwise return false
	 */
	public boolean isScaned(int x, int y) {
		if((map[y][x] & 0x02) > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * set a point status in the map to scaned
	 * @param x map x
	 * @param y map y
	 */
	public void setIsScaned(int x, int y) {
		map[y][x] = (byte)(map[y][x] | 0x02);
	}
	
	/**
	 * clean the scaned status of a point in the map
	 * @param x map x
	 * @param y map y
	 */
	public void cleanIsScaned(int x, int y) {
		map[y][x] = (byte)(map[y][x] & 0x7D);
	}
	
	/**
	 * check the point in the map is marked or not
	 * @param x map x
	 * @param y map y
	 * @return if the point is marked return true 
	 * otherwise return false 
	 */
	public boolean isMarked(int x, int y) {
		if((map[y][x] & 0x04) > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * set a point status in the map to marked
	 * @param x map x
	 * @param y map y
	 */
	public void setIsMarked(int x, int y) {
		map[y][x] = (byte)(map[y][x] | 0x04);
	}
	
	/**
	 * clean the marked status of a point in the map
	 * @param x map x
	 * @param y map y
	 */
	public void cleanIsMarked(int x, int y) {
		map[y][x] = (byte)(map[y][x] & 0x7B);
	}
	
	/**
	 * clean the marked flag in the whole map 
	 */
	public void cleanMark() {
		for (int x = 0; x < getWidth(); x++) {
			for(int y = 0; y < getHeight(); y++) {
				if(isMarked(x, y)) {
					cleanIsMarked(x, y);
				}
			}
		}
	}
	
	/**
	 * clean the marked flag and scan flag in the whole map 
	 */
	public void cleanMarkAndScan() {
		for (int x = 0; x < getWidth(); x++) {
			for(int y = 0; y < getHeight(); y++) {
				cleanIsScaned(x, y);
				cleanIsMarked(x, y);
			}
		}
	}
	
	/**
	 * clean all pointed marked point
	 */
	public void cleanMarkedPoint() {
		for (int x = 0; x < getWidth(); x++) {
			for(int y = 0; y < getHeight(); y++) {
				if(isMarked(x, y)) {
					cleanIsPoint(x, y);
					cleanIsMarked(x, y);
				}
			}
		}
	}
	
	/**
	 * return the map width
	 */
	public int getWidth() {
		return map[0].length;
	}
	
	/**
	 * return the map height
	 */
	public int getHeight() {
		return map.length;
	}
	
	/**
	 * output the map string<br>
	 * '*' for a point, ' ' for blank, one line per row<br>
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer strbuf = new StringBuffer();
		for (int y = 0; y < getHeight(); y++) {
			for(int x = 0; x < getWidth(); x++) {
				if(isPoint(x, y)) {
					strbuf.append('*');
				}
				else {
					strbuf.append(' ');
				}
			}
			strbuf.append('\n');
		}
		return strbuf.toString();
	}
	
	public ImgMap copyMarkedMapAndCleanMark(Rect r){
		ImgMap map = null;
		
		if(r == null) {
			for (int x = 0; x < getWidth(); x++) {
				for(int y = 0; y < getHeight(); y++) {
					if(isMarked(x, y)) {
						if(r == null) {
			    			r = new Rect(x, y);
			    		}
						r.includePoint(x, y);
					}
				}
			}
		}
		
		if(r != null) {
			map = new ImgMap(r.getWidth(), r.getHeight());
			int i = 0;
			for (int x = r.getLeft(); x <= r.getRight(); x++, i++) {
				int j = 0;
				for(int y = r.getTop(); y <= r.getBottom(); y++, j++) {
					if(isMarked(x, y)) {
						map.setIsPoint(i, j);
						cleanIsMarked(x, y);
					}
				}
			}
		}
		
		return map;
	}
	
	/**
	 * return the whole map rect
	 */
	public Rect getMapRect(){
		return new Rect(0,0,getWidth(),getHeight());
	}
}
