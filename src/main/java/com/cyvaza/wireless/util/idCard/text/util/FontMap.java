/*
 * Reduces a binary glyph bitmap (ImgMap) to a 5x5 occupancy grid plus boolean shape flags, and
 * renders them as rule-config text. The three-argument constructor runs the analysis in a fixed
 * order. checkBlankRect flood-fills the background into blank regions, and checkRectProperty then
 * sorts those regions by which borders they touch. checkVPointEdge and checkHPointEdge detect
 * straight ink edges, splitToPieces fills the grid by ink density, and computeTrace walks the
 * strokes pixel by pixel. The steps share ImgMap's scanned and marked flags, so each step that
 * relies on them clears them first.
 */
package com.cyvaza.wireless.util.idCard.text.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FontMap {
	
	/**
	 * Source bitmap, set only by the three-argument constructor; the analysis methods dereference
	 * it, so on an instance built with the one-argument constructor only the grid and flag
	 * accessors can be used.
	 */
	private ImgMap imgMap;
	/**
	 * Background regions kept by checkBlankRect (area above 5% of the glyph rectangle), each
	 * carrying a copy of its own pixels; checkRectProperty iterates it, so it is null until
	 * checkBlankRect has run.
	 */
	private List<Rect> blankRectList;
	/**
	 * Grid indexed [row][column]; the (x, y) accessors below swap to [y][x]. A cell becomes 1 in
	 * splitToPieces or through setFontMapPoint, and splitToPieces never clears a cell.
	 */
	private byte [] [] fontMap = new byte[FontMapHeight][FontMapWidth];
	
	/**
	 * Percentage of inked pixels a piece must exceed to set its grid cell; the centre cell needs
	 * only half of it. The constructor replaces it only with a positive argument.
	 */
	private int pointInPieceRate = 28;
	
	/**
	 * Character label for this glyph; the value 0 counts as unset, and toConfigString then omits
	 * its Font line.
	 */
	private char fontChar;
	
	/**
	 * Shape flags start false and are set to true by checkRectProperty, checkVPointEdge or
	 * checkHPointEdge; the only analysis step that sets one back to false is the whole-closed
	 * check, which clears the up and down closed flags.
	 */
	private boolean haveUpClosedBlankRect; //具有上封闭空白区域
	private boolean haveDownClosedBlankRect; //具有下封闭空白区域
	
	private boolean haveWholeClosedBlankRect; //具有通体封闭空白区域
	
	private boolean haveUpHalfClosedBlankRect;
	private boolean haveDownHalfClosedBlankRect;
	private boolean haveLeftHalfClosedBlankRect;
	private boolean haveRightHalfClosedBlankRect;
	
	/**
	 * Bit sets built by checkRectProperty: bits 0x01 and 0x02 come from
	 * checkHalfClosedBlankRectCrossCenterType, and 0x04 is added when a further region on the same
	 * side crosses the centre after the matching have-flag is already set, so values range from 0
	 * to 7.
	 */
	private int upHalfClosedBlankRectCrossCenter;
	private int downHalfClosedBlankRectCrossCenter;
	private int leftHalfClosedBlankRectCrossCenter;
	private int rightHalfClosedBlankRectCrossCenter;
	
	private boolean haveLeftToRightBlankRect; //具有左右贯通空白区域
	
	private boolean haveLeftStraightEdgePointRect; //具有左直边
	private boolean haveRightStraightEdgePointRect; //具有右直边
	
	private boolean haveTopStraightEdgePointRect; //具有上直边
	private boolean haveBottomStraightEdgePointRect; //具有下直边
	
	/**
	 * Leftmost and rightmost ink columns in the top half, set by checkBlankRect; -1 means that
	 * extreme does not pass the middle column.
	 */
	private int upMaxRight = -1;
	private int upMaxLeft = -1;
	
	/**
	 * preparePiecesWH sizes both the column and the row split from FontMapHeight, and its
	 * remainder cases assume five pieces, so these two constants must stay equal to 5.
	 */
	public final static int FontMapWidth = 5;
	public final static int FontMapHeight = 5;
	
	private StringBuffer m_msg;

	/**
	 * Builds an empty map: all grid cells 0, all flags false and no bitmap, suitable for filling
	 * by hand through the setters.
	 */
	public FontMap(StringBuffer msg) {
		super();
		m_msg = msg;
	}
	
	/**
	 * The order is required: checkRectProperty reads blankRectList produced by checkBlankRect.
	 * computeTrace resets the scan flags that checkBlankRect left behind. Changing
	 * pointInPieceRate later through its setter does not rebuild the grid.
	 */
	public FontMap(ImgMap img, int pointInPieceRate, StringBuffer msg) {
		this(msg);
		
		if (pointInPieceRate > 0)
			this.pointInPieceRate = pointInPieceRate;
		
		imgMap = img;
		checkBlankRect();
		checkVPointEdge();
		checkHPointEdge();
		checkRectProperty();
		splitToPieces();
		
		computeTrace();
	}
	
	/**
	 * Recursive 8-neighbour flood fill over pixels whose isPoint equals the isPoint argument; each
	 * reached pixel is flagged scanned and marked, and area grows to include it. Recursion depth
	 * grows with region size.
	 */
	public static void getArea(ImgMap img, int x, int y, boolean isPoint, Rect area, boolean ignoreCorner) {
		if (img.isScaned(x, y))
			return;
		
		img.setIsScaned(x, y);
		img.setIsMarked(x, y);
		
		//检查附近的点
		Rect near = new Rect(x - 1, y - 1, 3, 3);
		near.fix(img.getWidth() - 1, img.getHeight() - 1);
		for (int i = near.getLeft(), j; i <= near.getRight(); ++i) {
			for (j = near.getTop(); j <= near.getBottom(); ++j) {
				if (img.isScaned(i, j))
					continue;
				// With ignoreCorner a diagonal step is taken only when one of the two orthogonal
				// pixels between is of the same kind. For example, from (3,3) to (4,4) the fill
				// needs (4,3) or (3,4) to match, so background does not leak through the gap where
				// two ink pixels touch only at corners.
				if (img.isPoint(i, j) == isPoint) {
					if (! ignoreCorner
							||  i == x || j == y
							|| img.isPoint(i, y) == isPoint //边界点不是角点
							|| img.isPoint(x, j) == isPoint //边界点不是角点
							) {//都不是点，不是圆角，可以跳转扫描 
						
						area.includePoint(i, j);
						getArea(img, i, j, isPoint, area, ignoreCorner);
					}
				}
				else {
					// A neighbour of the other kind is flagged scanned so the 3x3 windows of later
					// pixels in this fill skip it; those pixels stay excluded from later fills
					// until the flags are cleared.
					img.setIsScaned(i, j);
				}
			}
		}
	}
	
	/**
	 * Starts a new Line at every unscanned ink pixel in row-major order, then calls findRoad
	 * repeatedly, moving p one pixel per call until no unscanned ink neighbour remains. dir and
	 * the width samples carry over between starts and are reset only inside redrawRoadWidth.
	 */
	public void computeTrace() {
		imgMap.cleanMarkAndScan();
		
		LinkedList<SortedData<Point>> widthList = new LinkedList<SortedData<Point>>(); 
		HashMap<Integer, SortedData<Integer>> widthMap = new HashMap<Integer, SortedData<Integer>>(); 
		LinkedList<Line> lineList = new LinkedList<Line>(); 
		Point p = new Point(0, 0); //路过一点
		Point dir = new Point(0, 0); //寻路方向
		for (int y = 0, x = 0; y < imgMap.getHeight(); ++y) {
			for (x = 0; x < imgMap.getWidth(); ++x) {
				if (imgMap.isPoint(x, y) && ! imgMap.isScaned(x, y)) {
					lineList.addLast(new Line(x, y));
					p.setX(x);
					p.setY(y);
					
					while (findRoad(p, dir, widthList, widthMap, lineList)) {}
				}
			}
		}
		StringBuffer strbuf = new StringBuffer();
		if (lineList.size() > 0) {
			// The final Line is dropped when its isRight() is false; the loop below also skips
			// every other such line.
			if (! lineList.getLast().isRight()) {
				lineList.removeLast();
			}
			if (lineList.size() > 0) {
				for (Line l : lineList) {
					if (! l.isRight())
						continue;
					// Each line is classified by its end points, with y growing downward. Equal x
					// gives '|' and equal y gives '-'. Begin (2,5) to end (4,1) goes right and up,
					// giving '/'. Begin (4,1) to end (2,5) goes left and down, also giving '/'.
					if (l.getBegin().getX() == l.getEnd().getX()) {
						strbuf.append('|').append(l);
					}
					else if (l.getBegin().getY() == l.getEnd().getY()) {
						strbuf.append('-').append(l);
					}
					else if (l.getBegin().getX() > l.getEnd().getX()) { //从右到左画
						if (l.getBegin().getY() > l.getEnd().getY()) { //从下到上画
							strbuf.append('\\').append(l);
						}
						else { //从上到下画
							strbuf.append('/').append(l);
						}
					}
					else { //从左到右画
						if (l.getBegin().getY() > l.getEnd().getY()) { //从下到上画
							strbuf.append('/').append(l);
						}
						else { //从上到下画
							strbuf.append('\\').append(l);
						}
					}
					strbuf.append('\n');
				}
			}
		}
	}
	
	/**
	 * One step of the stroke walk. It flags xy scanned, probes the eight neighbours in a fixed
	 * order (up-left, up, left, down-left, down, up-right, right, down-right) and moves xy onto
	 * the first unscanned ink pixel, returning true. It returns false when xy was already scanned
	 * or no neighbour qualifies.
	 */
	public boolean findRoad(Point xy, Point dir, LinkedList<SortedData<Point>> widthList, 
			HashMap<Integer, SortedData<Integer>> widthMap, 
			LinkedList<Line> lines
			) {
		if (imgMap.isScaned(xy.getX(), xy.getY()))
			return false;
		imgMap.setIsScaned(xy.getX(), xy.getY());
		int ax = 0, ay = 0;
		for (int i = 0; i < 8; ++i) {
			switch (i) {
			case 0:
				ax = xy.getX() - 1;
				ay = xy.getY() - 1;
				break;
			case 1:
				ax = xy.getX();
				ay = xy.getY() - 1;
				break;
			case 2:
				ax = xy.getX() - 1;
				ay = xy.getY();
				break;
			case 3:
				ax = xy.getX() - 1;
				ay = xy.getY() + 1;
				break;
			case 4:
				ax = xy.getX();
				ay = xy.getY() + 1;
				break;
			case 5:
				ax = xy.getX() + 1;
				ay = xy.getY() - 1;
				break;
			case 6:
				ax = xy.getX() + 1;
				ay = xy.getY();
				break;
			case 7:
				ax = xy.getX() + 1;
				ay = xy.getY() + 1;
				break;
			}
			
			// Neighbours outside the image are skipped here, so scanRoadWidth and the pixel reads
			// below only see in-range coordinates.
			if (ax < 0 || ay < 0 || ax >= imgMap.getWidth() || ay >= imgMap.getHeight())
				continue;
			
			if (imgMap.isPoint(ax, ay) && ! imgMap.isScaned(ax, ay)) {
				int	dx = ax - xy.getX();
				int	dy = ay - xy.getY();
				// && binds tighter than ||, so these are four separate checks: the step reverses
				// the sign of dir on the x or y axis. For example, dir (1,0) and a step with dx =
				// -1 closes the current line at xy and opens a new Line at the neighbour.
				if (dir.getX() < 0 && dx > 0 || dir.getX() > 0 && dx < 0
						|| dir.getY() < 0 && dy > 0 || dir.getY() > 0 && dy < 0) {
					redrawRoadWidth(xy, dir, widthList, widthMap, lines);
					lines.addLast(new Line(ax, ay));
				}
				else {
					// Only zero components of dir are filled from the step. For example, dir (1,0)
					// followed by a step (0,1) becomes (1,1), so a segment keeps the first sign it
					// saw on each axis.
					if (dir.getX() == 0) {
						dir.setX(dx);
					}
					if (dir.getY() == 0) {
						dir.setY(dy);
					}
					int roadWidth = scanRoadWidth(ax, ay, dx, dy);
					if (roadWidth > 0) {
						widthList.add(new SortedData<Point>(new Point(ax, ay), roadWidth));
						Integer rw = roadWidth;
						if (! widthMap.containsKey(rw)) {
							widthMap.put(rw, new SortedData<Integer>(rw, 1));
						}
						else {
							widthMap.get(rw).addNum(1);
						}
							
					}
				}
				xy.setX(ax);
				xy.setY(ay);
				
				return true;
			}
		}
		// A dead end closes the current line only once the walk has moved on both axes; otherwise
		// the line's end stays unset here.
		if (dir.getX() != 0 && dir.getY() != 0) {
			redrawRoadWidth(xy, dir, widthList, widthMap, lines);
		}
		
		return false;
	}
	
	/**
	 * Closes the newest Line at xy, then, when at least two width samples exist and dir is
	 * non-zero, flags ink beside each sampled pixel as scanned so computeTrace does not start new
	 * lines inside an already traced stroke. It always clears the samples and resets dir to (0,0),
	 * so the next segment takes its direction from its first step.
	 */
	public void redrawRoadWidth(Point xy, Point dir, LinkedList<SortedData<Point>> widthList, 
			HashMap<Integer, SortedData<Integer>> widthMap, 
			LinkedList<Line> lines
			) {
		if (lines.size() > 0) {
			lines.getLast().setEnd(xy.getX(), xy.getY());
		}
		if (widthList.size() > 0) {
			if (widthList.size() > 1 && (dir.getX() != 0 || dir.getY() != 0)) {
				
				//获得最优的路高
				@SuppressWarnings({ "rawtypes", "unchecked" })
				SortedData[] sl = new SortedData[widthMap.size()];
				widthMap.values().toArray(sl);
				Arrays.sort(sl);
				// pw is the key of the last entry after sorting the width tallies by SortedData's
				// natural ordering.
				int pw = (Integer) sl[sl.length - 1].getKey();
				
				// max is the larger of the first and last sample's coordinate plus pw, taken on x
				// for a segment with vertical movement and on y otherwise. For example, samples at
				// x = 3 and x = 5 with pw 2 give max = 7.
				int max = dir.getY() != 0
						? Math.max(widthList.getFirst().getKey().getX() + pw, widthList.getLast().getKey().getX() + pw)
						: Math.max(widthList.getFirst().getKey().getY() + pw, widthList.getLast().getKey().getY() + pw);
	
				for (SortedData<Point> sd : widthList) {
					// Each run goes along the row (when dir.y is non-zero) or down the column from
					// the sample and stops at the first non-ink pixel, so at most max pixels are
					// flagged per sample.
					for (int j = 0; j < max; ++j) {
						if (dir.getY() != 0) {
							if (imgMap.isPoint(sd.getKey().getX() + j, sd.getKey().getY()))
								imgMap.setIsScaned(sd.getKey().getX() + j, sd.getKey().getY());
							else
								break;
						}
						else {
							if (imgMap.isPoint(sd.getKey().getX(), sd.getKey().getY() + j))
								imgMap.setIsScaned(sd.getKey().getX(), sd.getKey().getY() + j);
							else
								break;
						}
					}
				}
			}
			widthList.clear();
			widthMap.clear();	
		}
		dir.setX(0);
		dir.setY(0);
	}
	
	/**
	 * Recursive form of the findRoad and redrawRoadWidth pair, with the direction passed by value.
	 * Its probe order differs from findRoad (up-right comes before down). It recurses into the
	 * first qualifying neighbour and then breaks, so it follows a single path and never returns to
	 * try other branches.
	 */
	public void findRoad2(int x, int y, int dirx, int diry, LinkedList<SortedData<Point>> widthList, 
			HashMap<Integer, SortedData<Integer>> widthMap, 
			LinkedList<Line> lines
			) {
		if (imgMap.isScaned(x, y))
			return;
		imgMap.setIsScaned(x, y);
		int ax = 0, ay = 0;
		for (int i = 0; i < 8; ++i) {
			switch (i) {
			case 0:
				ax = x - 1;
				ay = y - 1;
				break;
			case 1:
				ax = x;
				ay = y - 1;
				break;
			case 2:
				ax = x - 1;
				ay = y;
				break;
			case 3:
				ax = x - 1;
				ay = y + 1;
				break;
			case 4:
				ax = x + 1;
				ay = y - 1;
				break;
			case 5:
				ax = x;
				ay = y + 1;
				break;
			case 6:
				ax = x + 1;
				ay = y;
				break;
			case 7:
				ax = x + 1;
				ay = y + 1;
				break;
			}
			
			if (ax < 0 || ay < 0 || ax >= imgMap.getWidth() || ay >= imgMap.getHeight())
				continue;
			
			if (imgMap.isPoint(ax, ay) && ! imgMap.isScaned(ax, ay)) {
				int	dx = ax - x;
				int	dy = ay - y;
				// Same four sign-reversal checks as in findRoad; on a reversal the line is closed
				// at (x, y), samples are flushed and the local direction is reset before the
				// recursive call.
				if (dirx < 0 && dx > 0 || dirx > 0 && dx < 0
						|| diry < 0 && dy > 0 || diry > 0 && dy < 0) {
					if (lines.size() > 0) {
						lines.getLast().setEnd(x, y);
					}
					if (widthList.size() > 0) {
						if (widthList.size() > 1 && (dirx != 0 || diry != 0)) {
							
							//获得最优的路高
							@SuppressWarnings({ "rawtypes", "unchecked" })
							SortedData[] sl = new SortedData[widthMap.size()];
							widthMap.values().toArray(sl);
							Arrays.sort(sl);
							int pw = (Integer) sl[sl.length - 1].getKey();
							
							int max = diry != 0
									? Math.max(widthList.getFirst().getKey().getX() + pw, widthList.getLast().getKey().getX() + pw)
									: Math.max(widthList.getFirst().getKey().getY() + pw, widthList.getLast().getKey().getY() + pw);

							for (SortedData<Point> sd : widthList) {
								for (int j = 0; j < max; ++j) {
									if (diry != 0) {
										if (imgMap.isPoint(sd.getKey().getX() + j, sd.getKey().getY()))
											imgMap.setIsScaned(sd.getKey().getX() + j, sd.getKey().getY());
										else
											break;
									}
									else {
										if (imgMap.isPoint(sd.getKey().getX(), sd.getKey().getY() + j))
											imgMap.setIsScaned(sd.getKey().getX(), sd.getKey().getY() + j);
										else
											break;
									}
								}
							}
						}
						widthList.clear();
						widthMap.clear();	
					}
					lines.addLast(new Line(ax, ay));
					dirx = 0;
					diry = 0;
				}
				else {
					if (dirx == 0) {
						dirx = dx;
					}
					if (diry == 0) {
						diry = dy;
					}
					int roadWidth = scanRoadWidth(ax, ay, dx, dy);
					if (roadWidth > 0) {
						widthList.add(new SortedData<Point>(new Point(ax, ay), roadWidth));
						Integer rw = roadWidth;
						if (! widthMap.containsKey(rw)) {
							widthMap.put(rw, new SortedData<Integer>(rw, 1));
						}
						else {
							widthMap.get(rw).addNum(1);
						}
							
					}
				}
				findRoad2(ax, ay, dirx, diry, widthList, widthMap, lines);
				break;
			}
		}
	}
	
	/**
	 * Any vertical component in the step (dy != 0) selects the row branch, and a purely horizontal
	 * step selects the column branch. The upper bound is tested before the pixel is read, and a
	 * zero step falls through to 0.
	 */
	public int scanRoadWidth(int x, int y, int dx, int dy) {
		if (dy != 0) {
			int b = x;
			if (x < imgMap.getWidth() && imgMap.isPoint(x, y) && ! imgMap.isScaned(x, y))
				return x - b;
		}
		else if (dx != 0) {
			int b = y;
			if (y < imgMap.getHeight() && imgMap.isPoint(x, y) && ! imgMap.isScaned(x, y))
				return y - b;
		}
		return 0;
	}
	
	/**
	 * Finds the blank regions of the glyph. It first pre-flags the top-half background outside the
	 * outermost ink columns as scanned, so that area is not filled as a region. Then it
	 * flood-fills every remaining background pixel in column-major order and keeps the regions
	 * larger than 5% of the glyph area.
	 */
	public void checkBlankRect() {
		//1.获得所有空白区域面积
		imgMap.cleanMarkAndScan();
		//1.1 上方是否有分离中间点的全空区域，且均匀数量区域
		upMaxLeft = imgMap.getWidth();
		upMaxRight = 0;
		int hh = imgMap.getHeight() / 2;
		int ww = imgMap.getWidth() / 2;
		// Example: width 10 and height 12 give hh = 6 and ww = 5. If ink in rows 0 to 5 spans
		// columns 2 to 8, then 2 < 5 pre-flags columns 0 and 1 of those rows, and 8 > 5 pre-flags
		// column 9.
		for (int y = 0; y < hh; ++y) {
			for (int x = 0; x < imgMap.getWidth(); ++x) {
				if (imgMap.isPoint(x, y)) {
					if (upMaxLeft > x)
						upMaxLeft = x;
					if (upMaxRight < x)
						upMaxRight = x;
				}
			}
		}
		if (upMaxLeft < ww) {// 如果没有达到中线，忽略这个数据
			for (int x = 0; x < upMaxLeft; ++x) {
				for (int y = 0; y < hh; ++y) {
					imgMap.setIsScaned(x, y);
				}
			}
		}
		else {
			upMaxLeft = -1;
		}
		
		if (upMaxRight > ww) {// 如果没有达到中线，忽略这个数据
			for (int x = upMaxRight + 1; x < imgMap.getWidth(); ++x) {
				for (int y = 0; y < hh; ++y) {
					imgMap.setIsScaned(x, y);
				}
			}
		}
		else {
			upMaxRight = -1;
		}
		
		blankRectList = new ArrayList<Rect>();
		int fontrArea = imgMap.getMapRect().getArea();
		Rect r = null;
		// Column-major scan; only background pixels not yet swallowed by an earlier fill or
		// pre-flagged above start a new region.
		for (int x = 0, b = imgMap.getWidth(), y = 0, e = imgMap.getHeight(); x < b; ++x) {
			for (y = 0; y < e; ++y) {
				if (! imgMap.isPoint(x, y) && ! imgMap.isScaned(x, y)) {
					r = new Rect(x, y);
					getArea(imgMap, x, y, false, r, true);
					//为在上方且没有达到中间的数据一个mark
					if (r.getBottom() < hh) {
						// A top-half region whose edge sits on the outermost ink column, next to
						// the pre-flagged strip, is stretched to the image side and row 0. This
						// lets checkRectProperty treat it as touching those borders. The > 0 test
						// also skips the -1 marker.
						if (upMaxLeft > 0 && r.getLeft() == upMaxLeft) {
							r.setLeft(0);
							r.setTop(0);
						}
						if (upMaxRight > 0 && r.getRight() == upMaxRight) {
							r.setRight(imgMap.getWidth() - 1);
							r.setTop(0);
						}
					}
					
					// Integer percentage: with a glyph area of 200, a region of area 11 gives 1100
					// / 200 = 5 and is dropped, while area 12 gives 6 and is kept.
					if (r.getArea() * 100 / fontrArea > 5) {
						r.setMap(imgMap.copyMarkedMapAndCleanMark(r));
						blankRectList.add(r);
					}
					// Marks are cleared after every fill, including dropped ones, so the next kept
					// region's pixel copy contains only its own pixels.
					imgMap.cleanMark();
				}
			}
		}
		
	}
	
	/**
	 * For each column, records the row of the first ink pixel from the top within rows 0 to
	 * height/3, and from the bottom within the last height/3 rows, counting columns per row. For
	 * example, height 9 scans rows 0 to 3 and rows 8 down to 6. A column with no ink in its band
	 * adds nothing.
	 */
	public void checkHPointEdge() {
		Map<Integer, SortedData<Integer>> topPoint = new HashMap<Integer, SortedData<Integer>>();
		Map<Integer, SortedData<Integer>> bottomPoint = new HashMap<Integer, SortedData<Integer>>();
		int end1 = imgMap.getHeight() / 3;
		int begin2 = imgMap.getHeight() - end1;
		Integer key = null;
		for (int y = 0, x = 0; x < imgMap.getWidth(); ++x) {
			for (y = 0; y <= end1; ++y) {
				if (! imgMap.isPoint(x, y))
					continue;
				key = y;
				if (! topPoint.containsKey(key)) {
					topPoint.put(key, new SortedData<Integer>(key, 1));
				}
				else {
					topPoint.get(key).addNum(1);
				}
				break;
			}
			for (y = imgMap.getHeight() - 1; y >= begin2; --y) {
				if (! imgMap.isPoint(x, y))
					continue;
				key = y;
				if (! bottomPoint.containsKey(key)) {
					bottomPoint.put(key, new SortedData<Integer>(key, 1));
				}
				else {
					bottomPoint.get(key).addNum(1);
				}
				break;
			}
		}
		// The top or bottom edge counts as straight when the most common row is shared by more
		// than 60% of the columns.
		if (getHStraightSidePercent(topPoint) > 60) {
			haveTopStraightEdgePointRect = true;
		}
		if (getHStraightSidePercent(bottomPoint) > 60) {
			haveBottomStraightEdgePointRect = true;
		}
	}
	
	/**
	 * Largest column count times 100 over the image width, in integer arithmetic. For example, 6
	 * of 10 columns gives 60, which fails the > 60 test, while 7 gives 70 and passes. An empty map
	 * gives 0.
	 */
	public int getHStraightSidePercent(Map<Integer, SortedData<Integer>> side) {
		if (side.size() > 0) {
			int n = 0;
			for (SortedData<Integer> d : side.values()) {
				if (n < d.getNum()) {
					n = d.getNum();
				}
				
			}
			return n * 100 / imgMap.getWidth();
		}
		return 0;
	}
	
	/**
	 * Mirror of checkHPointEdge: per row, records the column of the first ink pixel from the left
	 * within columns 0 to width/3, and from the right within the last width/3 columns. The
	 * percentage is then taken over the height.
	 */
	public void checkVPointEdge() {
		Map<Integer, SortedData<Integer>> leftPoint = new HashMap<Integer, SortedData<Integer>>();
		Map<Integer, SortedData<Integer>> rightPoint = new HashMap<Integer, SortedData<Integer>>();
		int end1 = imgMap.getWidth() / 3;
		int begin2 = imgMap.getWidth() - end1;
		Integer key = null;
		for (int y = 0, x = 0; y < imgMap.getHeight(); ++y) {
			for (x = 0; x <= end1; ++x) {
				if (! imgMap.isPoint(x, y))
					continue;
				key = x;
				if (! leftPoint.containsKey(key)) {
					leftPoint.put(key, new SortedData<Integer>(key, 1));
				}
				else {
					leftPoint.get(key).addNum(1);
				}
				break;
			}
			for (x = imgMap.getWidth() - 1; x >= begin2; --x) {
				if (! imgMap.isPoint(x, y))
					continue;
				key = x;
				if (! rightPoint.containsKey(key)) {
					rightPoint.put(key, new SortedData<Integer>(key, 1));
				}
				else {
					rightPoint.get(key).addNum(1);
				}
				break;
			}
		}
		if (getVStraightSidePercent(leftPoint) > 60) {
			haveLeftStraightEdgePointRect = true;
		}
		if (getVStraightSidePercent(rightPoint) > 60) {
			haveRightStraightEdgePointRect = true;
		}
	}
	
	public int getVStraightSidePercent(Map<Integer, SortedData<Integer>> side) {
		if (side.size() > 0) {
			int n = 0;
			for (SortedData<Integer> d : side.values()) {
				if (n < d.getNum()) {
					n = d.getNum();
				}
				
			}
			return n * 100 / imgMap.getHeight();
		}
		return 0;
	}
	
	/**
	 * Cuts the bitmap into 5x5 pieces sized by preparePiecesWH, walking rows of pieces and
	 * advancing the x and y start offsets by each piece size. A grid cell is set when its ink
	 * percentage beats pointInPieceRate. strbuf collects a text dump of each piece and its rate.
	 */
	public void splitToPieces() {
		int [] pieceWidth = preparePiecesWH(imgMap.getWidth());
		int [] pieceHeight = preparePiecesWH(imgMap.getHeight());
		int curPieceXStart = 0;
		int curPieceYStart = 0;
		StringBuffer strbuf = new StringBuffer("分块：").append('\n');
		for (int i = 0, j, x, y, ex, ey, pointNum, allPointNum; i < fontMap.length; ++i) {
			curPieceXStart = 0;
			for (j = 0; j < fontMap[i].length; ++j) {
				pointNum = 0;
				allPointNum = 0;
				strbuf.append(i).append('|').append(j).append(':').append('\n');
				for (y = curPieceYStart, ey = y + pieceHeight[i]; y < ey; ++y) {
					for (x = curPieceXStart, ex = x + pieceWidth[j]; x < ex; ++x) {
						++allPointNum;
						if (imgMap.isPoint(x, y)) {
							++pointNum;
							strbuf.append('*');
						}
						else
							strbuf.append(' ');
					}
					strbuf.append('\n');
				}
				// Images narrower or shorter than five pixels produce zero-sized pieces; those
				// record rate 0 and leave the cell unset rather than dividing by zero.
				if (allPointNum > 0) {
					pointNum = pointNum * 100 / allPointNum;
					strbuf.append("rate:").append(pointNum).append('\n');
					// Example with the default rate 28: a 3x4 piece with 4 ink pixels gives 33 and
					// is set. The centre cell (2,2) needs only more than 14, so 2 ink pixels of
					// 12, giving 16, also set it.
					if (pointNum > pointInPieceRate || i == fontMap.length / 2 && j == fontMap[i].length / 2
							&& pointNum > (pointInPieceRate / 2)) {
						fontMap[i][j] = 1;
					}
				}
				else {
					strbuf.append("rate:0").append('\n');
				}
				curPieceXStart += pieceWidth[j];
			}
			curPieceYStart += pieceHeight[i];
		}
	}
	
	/**
	 * Splits len into five parts that sum to len, spreading the remainder symmetrically. For
	 * example, 13 has remainder 3 and gives [2,3,3,3,2], and 14 has remainder 4 and gives
	 * [3,3,2,3,3]. A remainder of 0 leaves all parts equal.
	 */
	public int [] preparePiecesWH(int len) {
		int [] pl = new int[FontMapHeight];
		pl[0] = len / FontMapHeight;
		for (int i = 1; i < pl.length; ++i) {
			pl[i] = pl[0];
		}
		switch (len % FontMapHeight) {
		case 1:
			pl[FontMapHeight / 2] += 1;
			break;
		case 2:
			pl[0] += 1;
			pl[pl.length - 1] += 1;
			break;
		case 3:
			pl[FontMapHeight / 2 - 1] += 1;
			pl[FontMapHeight / 2] += 1;
			pl[FontMapHeight / 2 + 1] += 1;
			break;
		case 4:
			pl[0] += 1;
			pl[1] += 1;
			pl[pl.length - 1] += 1;
			pl[pl.length - 2] += 1;
			break;
		default:
			break;
		}
		return pl;
	}
	
	/**
	 * Classifies each blank region from checkBlankRect by which glyph borders it touches, and sets
	 * the closed, half-closed and left-to-right flags. A region touching no border counts as
	 * closed: it is up when its centre lies above half the height and down otherwise. A region
	 * touching only one border counts as half-closed on that side.
	 */
	public void checkRectProperty() {
		Rect fontr = imgMap.getMapRect();
		Rect closedr = null;
		int closedRectNum = 0;
		int [] centerFont = fontr.getCenterPoint();
		ImgMap mm = null;
		for (Rect r : blankRectList) {
			mm = r.getMap();
			if (! r.nearBorder(fontr, 0)) {
				int [] point = r.getCenterPoint();
				if (point[1] < fontr.getHeight() / 2) {
					++closedRectNum;
					closedr = r;
					haveUpClosedBlankRect = true;
				}
				else {
					++closedRectNum;
					closedr = r;
					haveDownClosedBlankRect = true;
				}
			}
			else if (r.getLeft() == fontr.getLeft() && r.getRight() == fontr.getRight()) {
				haveLeftToRightBlankRect = true;
			}
			else if (r.getLeft() == fontr.getLeft() && r.getRight() != fontr.getRight()
					&& r.getTop() != fontr.getTop() && r.getBottom() != fontr.getBottom())
			{//左边近
				// A left-open region that reaches past the centre column records which side of
				// centre the ink inside its bounds lies on. One whose right edge stays within the
				// left third is skipped without setting the flag. For example, with width 12, a
				// right edge below 4 is skipped.
				if (r.getRight() > centerFont[0]) {
					leftHalfClosedBlankRectCrossCenter |= checkHalfClosedBlankRectCrossCenterType(mm, 1, centerFont);
					// The 0x04 test runs before the flag assignment below, so it fires only for a
					// second crossing region on this side.
					if (haveLeftHalfClosedBlankRect)
						leftHalfClosedBlankRectCrossCenter |= 0X04;
		
				}
				else if (r.getRight() < fontr.getWidth() / 3) {
					continue;//可以忽略
				}
				haveLeftHalfClosedBlankRect = true;
			}
			else if (r.getLeft() != fontr.getLeft() && r.getRight() == fontr.getRight()
					&& r.getTop() != fontr.getTop() && r.getBottom() != fontr.getBottom())
			{//右边近
				// Mirror of the left case: the region must start left of the centre column to be
				// checked, and one starting beyond two thirds of the width is skipped.
				if (r.getLeft() < centerFont[0]) {
					rightHalfClosedBlankRectCrossCenter |= checkHalfClosedBlankRectCrossCenterType(mm, 2, centerFont);
					if (haveRightHalfClosedBlankRect)
						rightHalfClosedBlankRectCrossCenter |= 0X04;
				}
				else if (r.getLeft() > fontr.getWidth() * 2 / 3) {
					continue;
				}
				haveRightHalfClosedBlankRect = true;
			}
			else if (r.getLeft() != fontr.getLeft() && r.getRight() != fontr.getRight()
					&& r.getTop() == fontr.getTop() && r.getBottom() != fontr.getBottom())
			{//上边近
				// Top-open regions are checked against the centre row; a region ending above a
				// third of the height is skipped.
				if (r.getBottom() > centerFont[1]) {
					upHalfClosedBlankRectCrossCenter |= checkHalfClosedBlankRectCrossCenterType(mm, 3, centerFont);
					if (haveUpHalfClosedBlankRect)
						upHalfClosedBlankRectCrossCenter |= 0X04;
				}
				else if (r.getBottom() < fontr.getHeight() / 3) {
					continue;
				}
				haveUpHalfClosedBlankRect = true;
			}
			else if (r.getLeft() != fontr.getLeft() && r.getRight() != fontr.getRight()
					&& r.getTop() != fontr.getTop() && r.getBottom() == fontr.getBottom())
			{//下边近
				// Bottom-open regions are checked against the centre row; a region starting below
				// two thirds of the height is skipped.
				if (r.getTop() < centerFont[1]) {
					downHalfClosedBlankRectCrossCenter |= checkHalfClosedBlankRectCrossCenterType(mm, 4, centerFont);
					if (haveDownHalfClosedBlankRect)
						downHalfClosedBlankRectCrossCenter |= 0X04;
				}
				else if (r.getTop() > fontr.getHeight() * 2 / 3) {
					continue;
				}
				haveDownHalfClosedBlankRect = true;
			}
		}
		//只有一个封闭空白区域时，按其中心所在列的点变化次数判断是否为通体的封闭
		if (closedRectNum == 1) {
			// Walks down the column through the closed region's centre, counting ink/background
			// changes from an assumed ink start. Exactly 2 changes means the column begins with
			// ink, has one blank run and ends in ink, for example ink, blank, blank, ink. That
			// single region is then reported as whole-closed instead of up or down.
			int [] point = closedr.getCenterPoint();
			boolean isPoint = true, isPointOld = true;
			int changeTimes = 0;
			for (int y = 0; y < imgMap.getHeight(); ++y) {
				isPoint = imgMap.isPoint(point[0], y);
				if (isPointOld != isPoint) {
					++changeTimes;
					isPointOld = isPoint;
				}
			}
			if (changeTimes == 2) {
				haveWholeClosedBlankRect = true;
				haveDownClosedBlankRect = false;
				haveUpClosedBlankRect = false;
			}
		}
	}
	
	/**
	 * ORs bits describing ink that lies past the glyph centre inside the region's bounding
	 * rectangle. m only supplies that rectangle; the pixels are read from imgMap. Type 1 (left)
	 * looks right of centre x, type 2 (right) left of it, type 3 (top) below centre y and type 4
	 * (bottom) above it. The result is 0 to 3, and any other type gives 0.
	 */
	public int checkHalfClosedBlankRectCrossCenterType(ImgMap m, int type, int [] center) {
		int rate = 0;
		Rect r = m.getMapRect();
		int x, y;
		switch (type) {
		case 1: //左边
			for (y = r.getTop(); y <= r.getBottom(); ++y) {
				for (x = r.getLeft(); x <= r.getRight(); ++x) {
					if (imgMap.isPoint(x, y) && x > center[0]) {
						// For type 1, 0x01 means ink above the centre row and 0x02 ink on or below
						// it. The other types swap the sides as coded below, for example type 2
						// sets 0x01 for ink below centre.
						if (y < center[1]) {
							rate |= 0X01;
						}
						else {
							rate |= 0X02;
						}
					}
				}
			}
			break;
		case 2: //右边
			for (y = r.getTop(); y <= r.getBottom(); ++y) {
				for (x = r.getRight(); x >= r.getLeft(); --x) {
					if (imgMap.isPoint(x, y) && x < center[0]) {
						if (y > center[1]) {
							rate |= 0X01;
						}
						else {
							rate |= 0X02;
						}
					}
				}
			}
			break;
		case 3: //上边
			for (x = r.getLeft(); x <= r.getRight(); ++x) {
				for (y = r.getTop(); y <= r.getBottom(); ++y) {
					if (imgMap.isPoint(x, y) && y > center[1]) {
						if (x > center[0]) {
							rate |= 0X01;
						}
						else {
							rate |= 0X02;
						}
					}
				}
			}
			break;
		case 4: //下边
			for (x = r.getLeft(); x <= r.getRight(); ++x) {
				for (y = r.getBottom(); y >= r.getTop(); --y) {
					if (imgMap.isPoint(x, y) && y < center[1]) {
						if (x < center[0]) {
							rate |= 0X01;
						}
						else {
							rate |= 0X02;
						}
					}
				}
			}
			break;
		}
		
		return rate;
	}
	
	/**
	 * Readable dump: the grid as '*' and spaces, followed by one labelled line for each flag that
	 * is set and each cross-centre value above 0.
	 */
	public String toString2() {
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0, j; i < fontMap.length; ++i) {
			for (j = 0; j < fontMap[i].length; ++j) {
				if ((fontMap[i][j] & 1) > 0)
					strbuf.append('*');
				else
					strbuf.append(' ');
			}
			strbuf.append('\n');
		}
		if (haveUpClosedBlankRect)
			strbuf.append("具有上封闭空白区域: ").append(haveUpClosedBlankRect).append('\n');
		if (haveDownClosedBlankRect)
			strbuf.append("具有下封闭空白区域: ").append(haveDownClosedBlankRect).append('\n');
		if (haveWholeClosedBlankRect)
			strbuf.append("具有通体封闭空白区域: ").append(haveWholeClosedBlankRect).append('\n');
		
		if (haveUpHalfClosedBlankRect)
			strbuf.append("具有上半封闭空白区域: ").append(haveUpHalfClosedBlankRect).append('\n');
		if (upHalfClosedBlankRectCrossCenter > 0)
			strbuf.append("上半封闭空白区域超过中心点: ").append(upHalfClosedBlankRectCrossCenter).append('\n');
		if (haveDownHalfClosedBlankRect)
			strbuf.append("具有下半封闭空白区域: ").append(haveDownHalfClosedBlankRect).append('\n');
		if (downHalfClosedBlankRectCrossCenter > 0)
			strbuf.append("下半封闭空白区域超过中心点: ").append(downHalfClosedBlankRectCrossCenter).append('\n');
		
		if (haveLeftHalfClosedBlankRect)
			strbuf.append("具有左半封闭空白区域: ").append(haveLeftHalfClosedBlankRect).append('\n');
		if (leftHalfClosedBlankRectCrossCenter > 0)
			strbuf.append("左半封闭空白区域超过中心点: ").append(leftHalfClosedBlankRectCrossCenter).append('\n');
		if (haveRightHalfClosedBlankRect)
			strbuf.append("具有右半封闭空白区域: ").append(haveRightHalfClosedBlankRect).append('\n');
		if (rightHalfClosedBlankRectCrossCenter > 0)
			strbuf.append("右半封闭空白区域超过中心点: ").append(rightHalfClosedBlankRectCrossCenter).append('\n');
		
		if (haveLeftToRightBlankRect)
			strbuf.append("具有左右贯通空白区域: ").append(haveLeftToRightBlankRect).append('\n');
		if (haveLeftStraightEdgePointRect)
			strbuf.append("具有左直边: ").append(haveLeftStraightEdgePointRect).append('\n');
		if (haveRightStraightEdgePointRect)
			strbuf.append("具有右直边: ").append(haveRightStraightEdgePointRect).append('\n');
		if (haveTopStraightEdgePointRect)
			strbuf.append("具有上直边: ").append(haveTopStraightEdgePointRect).append('\n');
		if (haveBottomStraightEdgePointRect)
			strbuf.append("具有下直边: ").append(haveBottomStraightEdgePointRect).append('\n');
		return strbuf.toString();
	}
	
	/**
	 * 规则配置文件格式
	 * 
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return toConfigString();
	}
	
	/**
	 * 规则配置文件格式
	 */
	public String toConfigString() {
		StringBuffer strbuf = new StringBuffer();
		if (getFontChar() > 0)
			strbuf.append("Font:").append(getFontChar()).append('\n');
		if (haveUpClosedBlankRect)
			strbuf.append("Config:具有上封闭空白区域=").append(haveUpClosedBlankRect ? '1' : '0').append('\n');
		if (haveDownClosedBlankRect)
			strbuf.append("Config:具有下封闭空白区域=").append(haveDownClosedBlankRect ? '1' : '0').append('\n');
		if (haveWholeClosedBlankRect)
			strbuf.append("Config:具有通体封闭空白区域=").append(haveWholeClosedBlankRect ? '1' : '0').append('\n');
		
		if (haveUpHalfClosedBlankRect)
			strbuf.append("Config:具有上半封闭空白区域=").append(haveUpHalfClosedBlankRect ? '1' : '0').append('\n');
		if (haveDownHalfClosedBlankRect)
			strbuf.append("Config:具有下半封闭空白区域=").append(haveDownHalfClosedBlankRect ? '1' : '0').append('\n');
		if (haveLeftHalfClosedBlankRect)
			strbuf.append("Config:具有左半封闭空白区域=").append(haveLeftHalfClosedBlankRect ? '1' : '0').append('\n');
		if (haveRightHalfClosedBlankRect)
			strbuf.append("Config:具有右半封闭空白区域=").append(haveRightHalfClosedBlankRect ? '1' : '0').append('\n');
		if (upHalfClosedBlankRectCrossCenter > 0)
			strbuf.append("Config:上半封闭空白区域超过中心点=").append(upHalfClosedBlankRectCrossCenter).append('\n');
		if (downHalfClosedBlankRectCrossCenter > 0)
			strbuf.append("Config:下半封闭空白区域超过中心点=").append(downHalfClosedBlankRectCrossCenter).append('\n');
		if (leftHalfClosedBlankRectCrossCenter > 0)
			strbuf.append("Config:左半封闭空白区域超过中心点=").append(leftHalfClosedBlankRectCrossCenter).append('\n');
		if (rightHalfClosedBlankRectCrossCenter > 0)
			strbuf.append("Config:右半封闭空白区域超过中心点=").append(rightHalfClosedBlankRectCrossCenter).append('\n');
		
		if (haveLeftToRightBlankRect)
			strbuf.append("Config:具有左右贯通空白区域=").append(haveLeftToRightBlankRect ? '1' : '0').append('\n');
		if (haveLeftStraightEdgePointRect)
			strbuf.append("Config:具有左直边=").append(haveLeftStraightEdgePointRect ? '1' : '0').append('\n');
		if (haveRightStraightEdgePointRect)
			strbuf.append("Config:具有右直边=").append(haveRightStraightEdgePointRect ? '1' : '0').append('\n');
		if (haveTopStraightEdgePointRect)
			strbuf.append("Config:具有上直边=").append(haveTopStraightEdgePointRect ? '1' : '0').append('\n');
		if (haveBottomStraightEdgePointRect)
			strbuf.append("Config:具有下直边=").append(haveBottomStraightEdgePointRect ? '1' : '0').append('\n');
		
		strbuf.append("Map:").append('\n');
		for (int i = 0, j; i < fontMap.length; ++i) {
			for (j = 0; j < fontMap[i].length; ++j) {
				if ((fontMap[i][j] & 1) > 0)
					strbuf.append('*');
				else
					strbuf.append('-');
			}
			strbuf.append('\n');
		}
		
		return strbuf.toString();
	}
	
	public char getFontChar() {
		return fontChar;
	}

	public void setFontChar(char fontChar) {
		this.fontChar = fontChar;
	}
	
	/**
	 * True only for the characters '0' to '9'.
	 */
	public boolean fontIsNumber() {
		if (fontChar >= '0' && fontChar <= '9')
			return true;
		return false;
	}
	
	public boolean fontIsWords() {
		if (fontIsWordsLowerCase() || fontIsWordsUpperCase())
			return true;
		return false;
	}
	
	/**
	 * True only for the characters 'a' to 'z'.
	 */
	public boolean fontIsWordsUpperCase() {
		if (fontChar >= 'a' && fontChar <= 'z')
			return true;
		return false;
	}
	
	/**
	 * True only for the characters 'A' to 'Z'.
	 */
	public boolean fontIsWordsLowerCase() {
		if (fontChar >= 'A' && fontChar <= 'Z')
			return true;
		return false;
	}
	
	public boolean fontIsWordsSameTo(FontMap fontMap) {
		// Case-insensitive comparison of the two labels, so 'a' and 'A' match; a null argument
		// throws.
		return String.valueOf(fontChar).equalsIgnoreCase(String.valueOf(fontMap.fontChar));
	}
	
	/**
	 * x selects the column and y the row, both 0 to 4; other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setFontMapPoint(int x, int y) {
		fontMap[y][x] = 1;
	}
	
	public void cleanFontMapPoint(int x, int y) {
		fontMap[y][x] = 0;
	}
	
	public int getFontMap(int x, int y) {
		return fontMap[y][x];
	}

	public boolean isHaveUpClosedBlankRect() {
		return haveUpClosedBlankRect;
	}

	public boolean isHaveDownClosedBlankRect() {
		return haveDownClosedBlankRect;
	}

	public boolean isHaveWholeClosedBlankRect() {
		return haveWholeClosedBlankRect;
	}

	public boolean isHaveUpHalfClosedBlankRect() {
		return haveUpHalfClosedBlankRect;
	}

	public boolean isHaveDownHalfClosedBlankRect() {
		return haveDownHalfClosedBlankRect;
	}

	public boolean isHaveLeftHalfClosedBlankRect() {
		return haveLeftHalfClosedBlankRect;
	}

	public boolean isHaveRightHalfClosedBlankRect() {
		return haveRightHalfClosedBlankRect;
	}

	public void setHaveUpClosedBlankRect(boolean haveUpClosedBlankRect) {
		this.haveUpClosedBlankRect = haveUpClosedBlankRect;
	}

	public void setHaveDownClosedBlankRect(boolean haveDownClosedBlankRect) {
		this.haveDownClosedBlankRect = haveDownClosedBlankRect;
	}

	public void setHaveWholeClosedBlankRect(boolean haveWholeClosedBlankRect) {
		this.haveWholeClosedBlankRect = haveWholeClosedBlankRect;
	}

	public void setHaveUpHalfClosedBlankRect(boolean haveUpHalfClosedBlankRect) {
		this.haveUpHalfClosedBlankRect = haveUpHalfClosedBlankRect;
	}

	public void setHaveDownHalfClosedBlankRect(boolean haveDownHalfClosedBlankRect) {
		this.haveDownHalfClosedBlankRect = haveDownHalfClosedBlankRect;
	}

	public void setHaveLeftHalfClosedBlankRect(boolean haveLeftHalfClosedBlankRect) {
		this.haveLeftHalfClosedBlankRect = haveLeftHalfClosedBlankRect;
	}

	public void setHaveRightHalfClosedBlankRect(boolean haveRightHalfClosedBlankRect) {
		this.haveRightHalfClosedBlankRect = haveRightHalfClosedBlankRect;
	}

	public boolean isHaveLeftToRightBlankRect() {
		return haveLeftToRightBlankRect;
	}

	public boolean isHaveLeftStraightEdgePointRect() {
		return haveLeftStraightEdgePointRect;
	}

	public boolean isHaveRightStraightEdgePointRect() {
		return haveRightStraightEdgePointRect;
	}

	public boolean isHaveTopStraightEdgePointRect() {
		return haveTopStraightEdgePointRect;
	}

	public boolean isHaveBottomStraightEdgePointRect() {
		return haveBottomStraightEdgePointRect;
	}

	public void setHaveLeftToRightBlankRect(boolean haveLeftToRightBlankRect) {
		this.haveLeftToRightBlankRect = haveLeftToRightBlankRect;
	}

	public void setHaveLeftStraightEdgePointRect(
			boolean haveLeftStraightEdgePointRect) {
		this.haveLeftStraightEdgePointRect = haveLeftStraightEdgePointRect;
	}

	public void setHaveRightStraightEdgePointRect(
			boolean haveRightStraightEdgePointRect) {
		this.haveRightStraightEdgePointRect = haveRightStraightEdgePointRect;
	}

	public void setHaveTopStraightEdgePointRect(boolean haveTopStraightEdgePointRect) {
		this.haveTopStraightEdgePointRect = haveTopStraightEdgePointRect;
	}

	public void setHaveBottomStraightEdgePointRect(
			boolean haveBottomStraightEdgePointRect) {
		this.haveBottomStraightEdgePointRect = haveBottomStraightEdgePointRect;
	}

	public int getPointInPieceRate() {
		return pointInPieceRate;
	}

	/**
	 * Takes effect only for a later splitToPieces call; the grid built in the constructor is left
	 * as it is.
	 */
	public void setPointInPieceRate(int pointInPieceRate) {
		this.pointInPieceRate = pointInPieceRate;
	}

	public int getUpHalfClosedBlankRectCrossCenter() {
		return upHalfClosedBlankRectCrossCenter;
	}

	public int getDownHalfClosedBlankRectCrossCenter() {
		return downHalfClosedBlankRectCrossCenter;
	}

	public int getLeftHalfClosedBlankRectCrossCenter() {
		return leftHalfClosedBlankRectCrossCenter;
	}

	public int getRightHalfClosedBlankRectCrossCenter() {
		return rightHalfClosedBlankRectCrossCenter;
	}

	public void setUpHalfClosedBlankRectCrossCenter(
			int upHalfClosedBlankRectCrossCenter) {
		this.upHalfClosedBlankRectCrossCenter = upHalfClosedBlankRectCrossCenter;
	}

	public void setDownHalfClosedBlankRectCrossCenter(
			int downHalfClosedBlankRectCrossCenter) {
		this.downHalfClosedBlankRectCrossCenter = downHalfClosedBlankRectCrossCenter;
	}

	public void setLeftHalfClosedBlankRectCrossCenter(
			int leftHalfClosedBlankRectCrossCenter) {
		this.leftHalfClosedBlankRectCrossCenter = leftHalfClosedBlankRectCrossCenter;
	}

	public void setRightHalfClosedBlankRectCrossCenter(
			int rightHalfClosedBlankRectCrossCenter) {
		this.rightHalfClosedBlankRectCrossCenter = rightHalfClosedBlankRectCrossCenter;
	}
	
}
