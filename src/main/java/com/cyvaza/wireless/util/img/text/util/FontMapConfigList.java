/*
 * Builds font dot patterns from a config file that ConfigObject reads, and keeps one instance per
 * file name. ConfigObject hands the file's lines to refresh, which parses Font, Config and Map
 * blocks into FontMap objects and swaps in a new list. getFontMapList calls m_config.check() and
 * then returns the list last built by refresh. Before any refresh, that list is null.
 */
package com.cyvaza.wireless.util.img.text.util;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.idCard.text.util.FontMap;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FontMapConfigList<br>
 * holds the font maps read from a config file through a ConfigObject<br>
 * 
 */
public class FontMapConfigList implements ConfConfigInterface {
	// fonts list
	private List<FontMap> m_list;

	// configer service
	private ConfigObject m_config = null;

	/**
	 * Constructors create the config service for the file
	 * 
	 * @param fileName
	 *            config file name
	 */
	public FontMapConfigList(String fileName) {
		m_config = new ConfigObject(fileName);
		// Registers this object as the receiver of refresh calls for the file.
		m_config.setConfConfigInterface(this);
	}

	private static final Map<String, FontMapConfigList> m_instanceList = new ConcurrentHashMap<String, FontMapConfigList>();

	/**
	 * The first get is lock-free. The second get, made under the lock, keeps two threads from both
	 * creating and storing an instance for the same file name.
	 */
	public static FontMapConfigList getInstance(String fileName) {
		FontMapConfigList config = m_instanceList.get(fileName);
		if (config == null) {
			synchronized (m_instanceList) {
				config = m_instanceList.get(fileName);
				if (config == null) {
					config = new FontMapConfigList(fileName);
					m_instanceList.put(fileName, config);
				}
			}
		}
		return config;
	}

	/**
	 * return the fonts list
	 * 
	 * @return fonts list
	 */
	public List<FontMap> getFontMapList() {
		m_config.check();
		return m_list;
	}

	/**
	 * After reseting config, config service will pass in the new value
	 */
	public void refresh(List lines) {
		// y counts rows of a 5-line dot block. The value 255 marks that no block is open, so other
		// lines are ignored.
		int y = 0;
		int n = 0;
		int npos = 0;
		FontMap font = null;
		List<FontMap> l = new ArrayList<FontMap>();

		for (String str : (List<String>) lines) {
			// A "Font:" line starts a new FontMap whose character is the one just after the
			// prefix, so the line must have at least six characters.
			if (str.startsWith("Font:")) {
				y = 255;
				font = new FontMap(null);
				font.setFontChar(str.charAt(5));
				continue;
			}
			if (str.startsWith("Config:")) {
				y = 255;
				// Expects "Config:name=value", where the name lies between index 7 and the last
				// '='. Only positive values take effect. Flag options are set true, and the
				// cross-centre options store the number itself. Unknown names are ignored.
				npos = str.lastIndexOf('=');
				if (npos > 0) {
					n = Tools.toInt(str.substring(npos + 1));
					if (n > 0) {
						str = str.substring(7, npos);
						if ("具有上封闭空白区域".equals(str)) {
							font.setHaveUpClosedBlankRect(true);
						} else if ("具有下封闭空白区域".equals(str)) {
							font.setHaveDownClosedBlankRect(true);
						} else if ("具有通体封闭空白区域".equals(str)) {
							font.setHaveWholeClosedBlankRect(true);
						} else if ("具有上半封闭空白区域".equals(str)) {
							font.setHaveUpHalfClosedBlankRect(true);
						} else if ("具有下半封闭空白区域".equals(str)) {
							font.setHaveDownHalfClosedBlankRect(true);
						} else if ("具有左半封闭空白区域".equals(str)) {
							font.setHaveLeftHalfClosedBlankRect(true);
						} else if ("具有右半封闭空白区域".equals(str)) {
							font.setHaveRightHalfClosedBlankRect(true);
						} else if ("上半封闭空白区域超过中心点".equals(str)) {
							font.setUpHalfClosedBlankRectCrossCenter(n);
						} else if ("下半封闭空白区域超过中心点".equals(str)) {
							font.setDownHalfClosedBlankRectCrossCenter(n);
						} else if ("左半封闭空白区域超过中心点".equals(str)) {
							font.setLeftHalfClosedBlankRectCrossCenter(n);
						} else if ("右半封闭空白区域超过中心点".equals(str)) {
							font.setRightHalfClosedBlankRectCrossCenter(n);
						} else if ("具有左右贯通空白区域".equals(str)) {
							font.setHaveLeftToRightBlankRect(true);
						} else if ("具有左直边".equals(str)) {
							font.setHaveLeftStraightEdgePointRect(true);
						} else if ("具有右直边".equals(str)) {
							font.setHaveRightStraightEdgePointRect(true);
						}
					}
				}
				continue;
			}
			// Resets y so the next five lines are read as pattern rows 0 to 4.
			if (str.startsWith("Map:")) {
				y = 0;
				continue;
			}
			if (y < 5) {
				char c = 0;
				// Only the first five columns count. Each '*' sets point (i, y), and short lines
				// leave the remaining cells blank.
				for (int i = 0; i < 5 && i < str.length(); i++) {
					c = str.charAt(i);
					if (c == '*') {
						font.setFontMapPoint(i, y);
					}
				}
				y++;
				// A font is added only after its fifth row. A font with no complete Map block is
				// dropped, and a second Map block adds the same FontMap again.
				if (y == 5) {
					l.add(font);
				}
				continue;
			}
		}

		// Replaces the list in one assignment, so callers holding the earlier list keep it
		// unchanged.
		m_list = l;
	}
}
