package com.cyvaza.wireless.util.words;

import java.util.ArrayList;
import java.util.List;

/**
 * 词库文件中的一行, 以','分隔的一组关键字
 */
public class Words {
	private List<String> m_words = new ArrayList<String>();

	public Words(String line) {
		for (String s : line.split(",")) {
			s = s.trim();
			if (s.length() > 0) m_words.add(s);
		}
	}

	/**
	 * @return 第一个关键字
	 */
	public String get() {
		return get(0);
	}

	/**
	 * @return 第i个关键字, 越界时返回null
	 */
	public String get(int i) {
		return i >= 0 && i < m_words.size() ? m_words.get(i) : null;
	}
}
