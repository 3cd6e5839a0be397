/*
 * Keeps a map of MemFileInf entries keyed by file name and hands out their content as lines,
 * bytes, streams or XML documents. Every getter goes through checkFile, which creates an entry on
 * first request under the lock, calls isChanged on it, runs the periodic sweep and returns the
 * entry only when isRight holds, otherwise null. getConfigLines builds on getLines by filtering
 * its result.
 */
package com.cyvaza.wireless.util.cache;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;

/**
 * 内存文件列表
 */
public class MemFileList {
	/**
	 * Sweep interval in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000, one hour.
	 */
	private static final long MAX_DESTORY_TIME = 1 * 60 * 60 * 1000;
	private Map<String, MemFileInf> m_filelist;
	private Lock m_filelistLock;
	/**
	 * Starting at 0 makes the first destoryItem call sweep at once.
	 */
	private long m_lastdestorytime = 0;
	private static MemFileList m_this = new MemFileList();

	public MemFileList() {
		m_filelistLock = new ReentrantLock();
		m_filelist = Collections
				.synchronizedMap(new HashMap<String, MemFileInf>());
	}

	public static MemFileList getInstance() {
		return m_this;
	}

	/**
	 * 取得配置文件的行，并过滤掉注释及空行
	 * 
	 * @param filename
	 * @return
	 */
	public String[] getConfigLines(String filename) {
		String[] lines = getLines(filename);
		if (lines != null) {
			List<String> l = new ArrayList<String>();
			for (int i = 0; i < lines.length; ++i) {
				if (lines[i] != null) {
					// deleteWhitespace strips every whitespace character, including inner ones, so
					// "a = b" becomes "a=b".
					lines[i] = StringUtils.deleteWhitespace(lines[i]);
				}
				// isBlank treats a null line as blank, so null entries are skipped too.
				if (StringUtils.isBlank(lines[i]) || lines[i].startsWith("#"))
					continue;
				l.add(lines[i]);
			}
			// Returns null rather than an empty array when every line was filtered out.
			if (l.size() > 0) {
				lines = new String[l.size()];
				l.toArray(lines);
				return lines;
			} else
				return null;
		}
		return null;
	}

	/**
	 * 获取文件
	 * @param filename
	 * @return
	 */
	public String[] getLines(String filename) {
		MemFileInf file;
		file = checkFile(filename);
		if (file != null) {
			// Bytes are decoded with the gb2312 charset.
			return file.toLines("gb2312");
		}
		return null;
	}

	/**
	 * 获取文件内容
	 * @param filename
	 * @return
	 */
	public InputStream getInputStream(String filename) {
		MemFileInf file;
		file = checkFile(filename);
		if (file != null) {
			return file.getInputStream();
		}
		return null;
	}

	/**
	 * 获取文件内容
	 * @param filename
	 * @return
	 */
	public byte[] getBytes(String filename) {
		MemFileInf file;
		file = checkFile(filename);
		if (file != null) {
			return file.getBytes();
		}
		return null;
	}

	/**
	 * 获取Xml内容
	 * @param filename
	 * @return
	 */
	public Document getXmlDocument(String filename) {
		MemFileInf file;
		file = checkFile(filename);
		if (file != null) {
			return file.getXmlDocument();
		}
		return null;
	}

	/**
	 * 获取文件内容
	 * @param filename
	 * @return
	 */
	public org.dom4j.Document getXml4jDocument(String filename) {
		MemFileInf file;
		file = checkFile(filename);
		if (file != null) {
			return file.getXml4jDocument();
		}
		return null;
	}

	/**
	 * 检测文件
	 * @param filename
	 * @return
	 */
	private MemFileInf checkFile(String filename) {
		MemFileInf file;
		if (filename != null) {
			file = null;
			m_filelistLock.lock();
			try {
				file = m_filelist.get(filename);
				if (file == null) {
					file = new MemFileInf(filename, 60);
					m_filelist.put(filename, file);
				}
			} finally {
				m_filelistLock.unlock();
			}
			// Called outside the lock; its return value is ignored.
			file.isChanged();
			// Runs on each lookup but only does work once the interval has passed.
			destoryItem();
			if (file.isRight()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * 删除处理
	 */
	private void destoryItem() {
		if (System.currentTimeMillis() - m_lastdestorytime > MAX_DESTORY_TIME) {
			MemFileInf file;
			m_filelistLock.lock();
			try {
				// Rechecked under the lock so two threads that both passed the outer test do not
				// both sweep.
				if (System.currentTimeMillis() - m_lastdestorytime > MAX_DESTORY_TIME) {
					if (m_filelist.size() > 0) {
						file = null;
						// Names are collected first and removed afterwards, so the map is not
						// modified while its values are being iterated.
						List<String> l = new ArrayList<String>();
						Iterator<MemFileInf> it = m_filelist.values().iterator();
						while (it.hasNext()) {
							file = it.next();
							if (file.canDestory()) {
								l.add(file.getFileName());
							}
						}

						if (l.size() > 0) {
							for (int i = 0; i < l.size(); ++i) {
								m_filelist.remove(l.get(i));
							}
						}
					}
					// The timestamp advances even when the map was empty.
					m_lastdestorytime = System.currentTimeMillis();
				}

			} finally {
				m_filelistLock.unlock();
			}
		}
	}
}
