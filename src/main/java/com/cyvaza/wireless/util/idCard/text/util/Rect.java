package com.cyvaza.wireless.util.idCard.text.util;

/**
 * 矩形区域，边界均包含在内
 */
public class Rect {
	private int left;
	private int top;
	private int right;
	private int bottom;
	private ImgMap map;

	/** 一个点大小的区域 */
	public Rect(int x, int y) {
		this(x, y, 1, 1);
	}

	public Rect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.right = left + width - 1;
		this.bottom = top + height - 1;
	}

	/** 扩大区域使其包含该点 */
	public void includePoint(int x, int y) {
		left = Math.min(left, x);
		right = Math.max(right, x);
		top = Math.min(top, y);
		bottom = Math.max(bottom, y);
	}

	/** 限制在0..max之内 */
	public void fix(int maxX, int maxY) {
		left = Math.min(Math.max(left, 0), maxX);
		right = Math.min(Math.max(right, 0), maxX);
		top = Math.min(Math.max(top, 0), maxY);
		bottom = Math.min(Math.max(bottom, 0), maxY);
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getWidth() {
		return right - left + 1;
	}

	public int getHeight() {
		return bottom - top + 1;
	}

	public int getArea() {
		return getWidth() * getHeight();
	}

	public int[] getCenterPoint() {
		return new int[] { (left + right) / 2, (top + bottom) / 2 };
	}

	/** 任一边与outer的同一边相距不超过dist时为true */
	public boolean nearBorder(Rect outer, int dist) {
		return Math.abs(left - outer.left) <= dist || Math.abs(right - outer.right) <= dist
				|| Math.abs(top - outer.top) <= dist || Math.abs(bottom - outer.bottom) <= dist;
	}

	public void setMap(ImgMap map) {
		this.map = map;
	}

	public ImgMap getMap() {
		return map;
	}
}
