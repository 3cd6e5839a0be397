package com.cyvaza.wireless.util.words;

/**
 * 非法词库, 以单例方式使用
 */
public class WordsFilter {
	private static WordsList m_list = null;

	/**
	 * 第一次调用时加载词库文件(本地或http://), 之后返回已加载的词库
	 * @param fileName 词库文件
	 * @return 当前词库
	 */
	public synchronized static WordsList init(String fileName) {
		if (m_list == null && fileName != null) {
			m_list = new WordsList(fileName);
		}
		return m_list;
	}
}
