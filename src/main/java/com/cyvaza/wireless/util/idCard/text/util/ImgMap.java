/*
 * Holds a binary glyph image as a height-by-width byte grid indexed map[y][x]. Each cell packs
 * three flags: bit 0 means a point is present, bit 1 means scanned and bit 2 means marked. The
 * single-cell set, clean and is methods change or test one bit and leave the others as they are.
 * The bulk methods walk the whole grid to drop marks or to erase marked points.
 * copyMarkedMapAndCleanMark lifts the marked cells into a new map sized to their bounding area and
 * clears their marks in the source as it goes.
 */
package com.cyvaza.wireless.util.idCard.text.util;

/**
 * 图像点的区域
 */
public class ImgMap {
	/**
	 * The outer index is the row (y) and the inner index is the column (x).
	 */
	private byte[][] map;
	/**
	 * 构建图像
	 * @param width 宽
	 * @param height 高
	 */
	public ImgMap(int width, int height){
		this.setMapSize(width,height);
	}
	/**
	 * 设置图像大小
	 * @param width
	 * @param height
	 */
	public void setMapSize(int width,int height){
		// A fresh array replaces the old grid, so every flag in every cell is lost.
		map = new byte[height][width];
	}
	/**
	 * 点是否存在
	 * @return 存在返回true，否则false
	 */
	public boolean isPoint(int x,int y){
		if( (map[y][x] & 0X00000001) > 0 ){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 设置点存在标志
	 */
	public void setIsPoint(int x,int y){
		map[y][x] = (byte)(map[y][x] | 0X00000001);
	}
	/**
	 * 清除点存在标志
	 */
	public void cleanIsPoint(int x,int y){
		// The mask 0x7E clears bit 0 and also bit 7, which no method here sets. For example, 0x07
		// becomes 0x06.
		map[y][x] = (byte)(map[y][x] & 0X0000007E);
	}
	/**
	 * 点是否已经被扫描过
	 * @return 扫描过返回true，否则false
	 */
	public boolean isScaned(int x,int y){
		if( (map[y][x] & 0X00000002) > 0 ){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 设置点被扫描标志
	 */
	public void setIsScaned(int x,int y){
		map[y][x] = (byte)(map[y][x] | 0X00000002);
	}
	/**
	 * 清除点被扫描标志
	 */
	public void cleanIsScaned(int x,int y){
		map[y][x] = (byte)(map[y][x] & 0X0000007D);
	}
	/**
	 * 点是否标记
	 * @return 被标记返回true，否则false
	 */
	public boolean isMarked(int x,int y){
		if( (map[y][x] & 0X00000004) > 0 ){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 设置点标记
	 */
	public void setIsMarked(int x,int y){
		map[y][x] = (byte)(map[y][x] | 0X00000004);
	}
	/**
	 * 清除点标记
	 */
	public void cleanIsMarked(int x,int y){
		map[y][x] = (byte)(map[y][x] & 0X0000007B);
	}
	public void cleanMark(){
		for(int x = 0; x < getWidth(); x++){
			for(int y = 0; y < getHeight(); y++){
				if(isMarked(x,y)){
					this.cleanIsMarked(x,y);
				}
			}
		}
	}
	/**
	 * Points are kept; only the scanned and marked flags are cleared in every cell.
	 */
	public void cleanMarkAndScan(){
		for(int x = 0; x < getWidth(); x++){
			for(int y = 0; y < getHeight(); y++){
				this.cleanIsScaned(x,y);
				this.cleanIsMarked(x,y);
			}
		}
	}
	/**
	 * 清除已标记的点，并顺便清除标记
	 */
	public void cleanMarkedPoint(){
		// Every marked cell loses both its point and its mark; unmarked points survive.
		for(int x = 0; x < getWidth(); x++){
			for(int y = 0; y < getHeight(); y++){
				if(isMarked(x,y)){
					this.cleanIsPoint(x,y);
					this.cleanIsMarked(x,y);
				}
			}
		}
	}

	/**
	 * 获取图像宽度
	 */
	public int getWidth(){
		// The width is read from row 0, so a map with zero height throws here.
		return map[0].length;
	}
	/**
	 * 获取图像高度
	 */
	public int getHeight(){
		return map.length;
	}
    /**
     * Rows are printed top to bottom, with '*' for a point and a space otherwise; the scanned and
     * marked flags are not shown.
     */
    public String toString(){
    	StringBuffer strbuf = new StringBuffer();
    	for(int y=0; y< getHeight() ;y++){
    		for(int x=0; x< getWidth() ;x++){
    			if(isPoint(x,y)){
    				strbuf.append('*');
    			}else{
    				strbuf.append(' ');
    			}
    		}
    		strbuf.append('\n');
    	}
    	return strbuf.toString();
    }
    public ImgMap copyMarkedMapAndCleanMark(Rect rect){
    	ImgMap map = null;
        //如果没有指定区域，则自动从map中读取标记区域
        if(rect == null){
	        // The first marked cell creates the Rect, and each marked cell is then passed to
	        // includePoint.
	        for(int x=0; x<getWidth(); x++){
	           for(int y=0; y<getHeight(); y++){
	        	   if(this.isMarked(x,y)){
	        		   if(rect == null){
	        			   rect=new Rect(x,y);
	        		   }
	        		   rect.includePoint(x,y);
	        	   }
	           }
	         }
	    }
        //如果找到标记区域，则将内部数据拷贝出来
        if(rect != null){
            // If no rect was given and nothing is marked, this block is skipped and null is
            // returned.
            map = new ImgMap(rect.getWidth(),rect.getHeight());
            int x0 = 0;
            for(int x=rect.getLeft(); x<=rect.getRight(); x++){
                int y0 = 0;
                for(int y=rect.getTop();y<=rect.getBottom(); y++){
                    // Only marked cells become points in the copy, so unmarked points inside the
                    // rect are left out. The source keeps its points and loses only the marks.
                    if(this.isMarked(x,y)){
                    	map.setIsPoint(x0,y0);
                    	this.cleanIsMarked(x,y);
                    }
                    y0 ++;
                }
                x0 ++;
            }
        }
    	return map;
    }
    /**
     * 转换成矩形
     */
    public Rect getMapRect(){
    	return new Rect(0,0,getWidth(),getHeight());
    }
}
