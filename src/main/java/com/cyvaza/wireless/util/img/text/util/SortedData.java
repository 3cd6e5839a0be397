/*
 * Pairs a key with an integer count that can be set or accumulated, and orders pairs by count
 * alone.
 */
package com.cyvaza.wireless.util.img.text.util;

/**
 * SortedData<br>
 * 
 */
public class SortedData<E> implements Comparable<SortedData<E>> {
	/** 存储键值 */
	private E key;
	/** 存储数字 */
	private int num;
	
	public SortedData() {
		
	}
	
	public SortedData(E key, int num) {
		setKey(key);
		setNum(num);
	}
	
	public E getKey() {
		return key;
	}
	
	public int getNum() {
		return num;
	}
	
	public void setKey(E key) {
		this.key = key;
	}
	
	public void setNum(int num) {
		this.num = num;
	}
	
	public void addNum(int num) {
		this.num += num;
	}

	public int compareTo(SortedData<E> obj) {
		if (obj != null) {
			// Ascending by count, e.g. 3 vs 7 gives -4; a null argument ranks this instance
			// greater.
			return getNum() - obj.getNum();
		} else {
			return 1;
		}
	}
}
