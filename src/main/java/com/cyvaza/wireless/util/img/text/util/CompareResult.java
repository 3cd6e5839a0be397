/*
 * Accumulates several integer match scores for one candidate character and ranks candidates
 * against each other by those scores. Every score starts at zero and changes only by the amounts
 * passed to its add method. compareTo combines the scores into one signed difference, so in
 * natural order a candidate with higher totals sorts after one with lower totals. Equality, unlike
 * ordering, looks only at the character.
 */
package com.cyvaza.wireless.util.img.text.util;

/**
 * CompareResult<br>
 * 
 */
public class CompareResult implements Comparable<CompareResult> {
	/**对比字符的文本*/
	private char charString; 
	/** 字符点阵图的重合点个数 */
	private int mapPointFitRate;
	/** 字符点阵图的空白图的重合点个数 */
	private int mapBlankFitRate;
	/** 字符的动态属性规则符合度 */
	private int propertyFitRate;
	/** 封闭的空白区域的符合度 */
	private int closedBlankRectFitRate;
	/** 半封闭的空白区域的符合度 */
	private int halfClosedBlankRectFitRate;
	/** 半封闭的空白区域的超过中心点的符合度 */
	private int halfClosedBlankRectCrossCenterFitRate;
	/** 图片的直边符合度 */
	private int straightEdgeFitRate;

	public CompareResult(char str) {
		charString = str;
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

	public int getClosedBlankRectFitRate() {
		return closedBlankRectFitRate;
	}

	public int getHalfClosedBlankRectFitRate() {
		return halfClosedBlankRectFitRate;
	}

	public int getStraightEdgeFitRate() {
		return straightEdgeFitRate;
	}

	public int getHalfClosedBlankRectCrossCenterFitRate() {
		return halfClosedBlankRectCrossCenterFitRate;
	}
	
	/**
	 * Each add method accumulates onto the running score rather than replacing it, so repeated
	 * calls for the same feature are summed.
	 */
	public void addMapPointFitRate(int rate) {
		mapPointFitRate += rate;
	}

	public void addMapBlankFitRate(int rate) {
		mapBlankFitRate += rate;
	}

	public void addPropertyFitRate(int rate) {
		propertyFitRate += rate;
	}

	public void addClosedBlankRectFitRate(int rate) {
		closedBlankRectFitRate += rate;
	}

	public void addHalfClosedBlankRectFitRate(int rate) {
		halfClosedBlankRectFitRate += rate;
	}

	public void addStraightEdgeFitRate(int rate) {
		straightEdgeFitRate += rate;
	}

	public void addHalfClosedBlankRectCrossCenterFitRate(int rate) {
		halfClosedBlankRectCrossCenterFitRate += rate;
	}

	/**
	 * Sums the differences of six scores, so a surplus in one can cancel a deficit in another;
	 * e.g. straight edge 5 vs 2 and property 1 vs 4 with the rest equal give 3 + (-3) = 0.
	 */
	public int compareTo(CompareResult o) {
		int rate = 0;

		rate = getStraightEdgeFitRate() - o.getStraightEdgeFitRate();
		rate += getClosedBlankRectFitRate() - o.getClosedBlankRectFitRate();
		rate += getHalfClosedBlankRectFitRate() - o.getHalfClosedBlankRectFitRate();
		rate += getHalfClosedBlankRectCrossCenterFitRate() - o.getHalfClosedBlankRectCrossCenterFitRate();
		rate += getPropertyFitRate() - o.getPropertyFitRate();
		rate += getMapPointFitRate() - o.getMapPointFitRate();
		// The blank-map score only breaks ties: when the sum above is 0, blank scores of 7 vs 3
		// give 4; for any nonzero sum it is ignored.
		if (rate == 0) {
			rate += getMapBlankFitRate() - o.getMapBlankFitRate();
		}

		return rate;
	}

	/**
	 * Two results are equal when they hold the same character, whatever their scores.
	 */
	public boolean equals(Object o) {
		if (o != null && o instanceof CompareResult) {
			if (getCharString() == ((CompareResult) o).getCharString()) {
				return true;
			}
			return false;
		}
		return false;
	}
}
