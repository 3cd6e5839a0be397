/*
 * Holds a segment as two optional points, begin and end, which may be set in any order and are
 * updated in place once created.
 */
package com.cyvaza.wireless.util.img.text.util;

import com.cyvaza.wireless.util.idCard.text.util.Point;

/**
 * Line<br>
 * 
 */
public class Line {
	private Point begin;
	private Point end;
	
	public Line() {
		
	}
	
	/**
	 * True only when both ends are set; equals depends on this check.
	 */
	public boolean isRight() {
		if(begin != null && end != null) {
			return true;
		}
		
		return false;
	}
	
	public Line(int beginx, int beginy) {
		setBegin(beginx, beginy);
	}
	
	public Line(int beginx, int beginy, int endx, int endy) {
		setBegin(beginx, beginy);
		setEnd(endx, endy);
	}
	
	public Point getBegin() {
		return begin;
	}
	
	public Point getEnd() {
		return end;
	}
	
	public void setBegin(Point begin) {
		this.begin = begin;
	}
	
	public void setEnd(Point end) {
		this.end = end;
	}
	
	/**
	 * Creates the point on first use, then mutates that same instance, so a reference obtained
	 * earlier from getBegin sees the new coordinates.
	 */
	public void setBegin(int x, int y) {
		if(begin == null) {
			begin = new Point(x, y);
		}
		else {
			begin.setX(x);
			begin.setY(y);
		}
	}
	
	public void setEnd(int x, int y) {
		if(end == null) {
			end = new Point(x, y);
		}
		else {
			end.setX(x);
			end.setY(y);
		}
	}
	
	public boolean equals(Object o) {
		// A line missing either end compares unequal to every object, including another incomplete
		// line; otherwise both ends are compared with Point.equals.
		if(o != null && o instanceof Line && isRight() && ((Line)o).isRight()) {
			if(getBegin().equals(((Line)o).getBegin())
					&& getEnd().equals(((Line)o).getEnd())) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	public String toString() {
		// Prints the placeholder text for an unset end instead of failing on null.
		return new StringBuffer().append("begin(")
			.append(begin == null ? "未定义" : begin.toString())
			.append("),end(")
			.append(end == null ? "未定义" : end.toString())
			.append(")").toString();
	}
}
