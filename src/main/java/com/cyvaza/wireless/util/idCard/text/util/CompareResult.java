/*
 * Accumulates per-category mismatch scores for one candidate character and ranks candidates by
 * those scores. Every score starts at zero and grows only through the add methods. compareTo sums
 * the differences of six scores, so with an ascending sort the candidate with the smallest totals
 * comes first. The blank-pixel score only breaks ties. equals looks at the character alone, so two
 * results for the same character are equal whatever their scores.
 */
package com.cyvaza.wireless.util.idCard.text.util;

/**
 * 比较匹配结果
 */
public class CompareResult implements Comparable<CompareResult> {
	private char charString;
	private int mapPointFitRate;
	private int mapBlankFitRate;
	private int propertyFitRate;
	private int closedBlankRectFitRate;//封闭空白
	private int halfClosedBlankRectFitRate;//半封闭空白
	private int halfClosedBlankRectCrossCenterFitRate;//半封闭空白通过中点
	private int straightEdgeFitRate;//最右最左为直边的差异
	public CompareResult(char charString){
		this.charString = charString;
	}
	public char getCharString() {
		return charString;
	}
	public int getMapPointFitRate() {
		return mapPointFitRate;
	}
	public int getMapBlankFitRate() {
		return mapBlankFitRate;
	}
	public int getPropertyFitRate() {
		return propertyFitRate;
	}
	/**
	 * 封闭空白的差异
	 */
	public int getClosedBlankRectFitRate() {
		return closedBlankRectFitRate;
	}
	/**
	 * 半封闭空白的差异
	 */
	public int getHalfClosedBlankRectFitRate() {
		return halfClosedBlankRectFitRate;
	}
	/**
	 * 最右最左为直边的差异
	 */
	public int getStraightEdgeFitRate() {
		return straightEdgeFitRate;
	}
	/**
	 * 半空白区域穿越中点次数的差异
	 */
	public int getHalfClosedBlankRectCrossCenterFitRate() {
		return halfClosedBlankRectCrossCenterFitRate;
	}
	public void addMapPointFitRate(int rate) {
		mapPointFitRate += rate;
	}
	public void addMapBlankFitRate(int rate) {
		mapBlankFitRate +=rate;
	}
	public void addPropertyFitRate(int rate) {
		propertyFitRate +=rate;
	}
	public void addClosedBlankRectFitRate(int rate){
		closedBlankRectFitRate += rate;
	}
	public void addHalfClosedBlankRectFitRate(int rate){
		halfClosedBlankRectFitRate += rate;
	}
	public void addStraightEdgeFitRate(int rate){
		straightEdgeFitRate += rate;
	}
	public void addHalfClosedBlankRectCrossCenterFitRate(int rate){
		halfClosedBlankRectCrossCenterFitRate += rate;
	}
	//以多对字最大化多的区域的 差异 为根据，区分对比结果
	public int compareTo(CompareResult o){
		int rate=0;
		rate = getStraightEdgeFitRate() - o.getStraightEdgeFitRate();//右边是直边的差异
		rate += getClosedBlankRectFitRate() - o.getClosedBlankRectFitRate();//封闭区域差异
		rate += getHalfClosedBlankRectFitRate() - o.getHalfClosedBlankRectFitRate();//半封闭区域差异
		rate += getHalfClosedBlankRectCrossCenterFitRate() - o.getHalfClosedBlankRectCrossCenterFitRate();//半封闭超过中点的次数差异
		rate += getPropertyFitRate() - o.getPropertyFitRate();//特征点差异
		rate += getMapPointFitRate() - o.getMapPointFitRate();//点的个数的差异
		// The blank-pixel difference counts only when the summed difference is exactly zero.
		if(rate == 0){//只有在以上差异都一样后，才进行空白像素点的分别
			rate += getMapBlankFitRate() - o.getMapBlankFitRate();//空白区域像素点差异
		}
		return rate;
	}
	/**
	 * Scores are ignored here; only the character is compared.
	 */
	public boolean equals(Object o){
		if(o!=null && o instanceof CompareResult){
			if(this.getCharString()==((CompareResult)o).getCharString()){
				return true;
			}
		}
		return false;
	}
}
