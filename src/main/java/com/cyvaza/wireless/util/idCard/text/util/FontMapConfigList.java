/*
 * Parses a font-map configuration file into a list of FontMap entries, one per character, each
 * holding a 5×5 dot grid and shape flags. getInstance keeps one FontMapConfigList per file name,
 * and each instance registers itself as the callback of its own ConfigObject. refresh turns the
 * file's lines into a new list, which is stored only when parsing ends. getFontMapList calls check
 * on the ConfigObject before returning whatever list the last refresh stored.
 */
package com.cyvaza.wireless.util.idCard.text.util;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontMapConfigList implements ConfConfigInterface {
	private List<FontMap> m_list;
	private ConfigObject m_config = null;
	private static final Map<String, FontMapConfigList> m_instanceList;

	static {
		m_instanceList = new ConcurrentHashMap<String, FontMapConfigList>();
	}
	/**
	 * Double-checked locking: the lock-free map read serves the common case, and the second read
	 * inside the lock stops two threads from both creating an instance for the same file name.
	 */
	static public FontMapConfigList getInstance(String fileName) {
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
	public FontMapConfigList(String fileName) {
		this.m_config = new ConfigObject(fileName);
		this.m_config.setConfConfigInterface(this);
	}

	public List<FontMap> getFontMapList() {
		this.m_config.check();
		return this.m_list;
	}

	/**
	 * Each "Font:" line starts a new entry and takes its character from index 5. Each "Config:"
	 * line takes the key between index 7 and the last '=' and the integer after it. Lines after
	 * "Map:" are grid rows. Example: "Map:" then five rows moves row from 0 to 5, and the fifth
	 * row adds the entry.
	 */
	public void refresh(List lines) {
		int row = 0;
		FontMap fontMap = null;
		List fontMaps = new ArrayList();
		for (String line : (List<String>)lines) {
			if (line.startsWith("Font:")) {
				// 255 keeps row at 5 or above, so grid rows are ignored until a "Map:" line resets
				// it.
				row = 255;
				fontMap = new FontMap(null);
				fontMap.setFontChar(line.charAt(5));
			}else if(line.startsWith("Config:")){
				row = 255;
				int i = line.lastIndexOf('=');
				if (i > 0){
					int value = Tools.toInt(line.substring(i+1));
					// Only positive values are applied: the "have" keys set their flag to true,
					// and the cross-centre keys store the value itself.
					if (value > 0){
						line = line.substring(7, i);
						if ("具有上封闭空白区域".equals(line)) {
							fontMap.setHaveUpClosedBlankRect(true);
						} else if ("具有下封闭空白区域".equals(line)) {
							fontMap.setHaveDownClosedBlankRect(true);
						} else if ("具有通体封闭空白区域".equals(line)) {
							fontMap.setHaveWholeClosedBlankRect(true);
						} else if ("具有上半封闭空白区域".equals(line)) {
							fontMap.setHaveUpHalfClosedBlankRect(true);
						} else if ("具有下半封闭空白区域".equals(line)) {
							fontMap.setHaveDownHalfClosedBlankRect(true);
						} else if ("具有左半封闭空白区域".equals(line)) {
							fontMap.setHaveLeftHalfClosedBlankRect(true);
						} else if ("具有右半封闭空白区域".equals(line)) {
							fontMap.setHaveRightHalfClosedBlankRect(true);
						} else if ("上半封闭空白区域超过中心点".equals(line)) {
							fontMap.setUpHalfClosedBlankRectCrossCenter(value);
						} else if ("下半封闭空白区域超过中心点".equals(line)) {
							fontMap.setDownHalfClosedBlankRectCrossCenter(value);
						} else if ("左半封闭空白区域超过中心点".equals(line)) {
							fontMap.setLeftHalfClosedBlankRectCrossCenter(value);
						} else if ("右半封闭空白区域超过中心点".equals(line)) {
							fontMap.setRightHalfClosedBlankRectCrossCenter(value);
						} else if ("具有左右贯通空白区域".equals(line)) {
							fontMap.setHaveLeftToRightBlankRect(true);
						} else if ("具有左直边".equals(line)) {
							fontMap.setHaveLeftStraightEdgePointRect(true);
						} else if ("具有右直边".equals(line)) {
							fontMap.setHaveRightStraightEdgePointRect(true);
						}
					}
				}
			}else if(line.startsWith("Map:")){
				row = 0;
			}else{
				// 点阵每行5个字符，共5行，读满后加入字模列表
				if (row < 5){
					char ch = '\0';
					int j = 0;
					while ((j < 5) && (j < line.length())){
						ch = line.charAt(j);
						if (ch == '*'){
							fontMap.setFontMapPoint(j, row);
						}
						++j;
					}
					++row;
					if (row == 5){
						fontMaps.add(fontMap);
					}
				}
			}
		}
		// The whole list is swapped in at once, so callers see either the old list or the complete
		// new one.
		this.m_list = fontMaps;
	}
}
