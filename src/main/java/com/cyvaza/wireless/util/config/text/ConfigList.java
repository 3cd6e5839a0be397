/*
 * Keeps one ConfigInf per file name in a concurrent map and hands back either its whole text or
 * its lines. Entries are created on first request, and refreshData later removes those whose
 * isTimeOut check passes against a cutoff twenty minutes back.
 */
package com.cyvaza.wireless.util.config.text;

import com.cyvaza.wireless.util.cache.CacheItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigList extends CacheItem {
	private Map<String, ConfigInf> m_filelist = new ConcurrentHashMap<String, ConfigInf>();
	private static final int TIMEOUT = 600000;

	public ConfigList() {
		super("TextConfigList", "TextConfigList");
		setTimeOut(TIMEOUT);
	}

	/**
	 * Uses double-checked creation: a lock-free read first, then a second read under the map lock,
	 * so two threads asking for the same new file share one ConfigInf. The encode argument matters
	 * only for the call that creates the entry. A null filename returns null before any map
	 * access, since the concurrent map rejects null keys.
	 */
	public ConfigInf getConfigInf(String filename, String encode) {
		if (filename != null) {
			ConfigInf inf = this.m_filelist.get(filename);
			if (inf == null)
				synchronized (this.m_filelist) {
					inf = this.m_filelist.get(filename);
					if (inf == null) {
						inf = new ConfigInf(filename, encode);
						this.m_filelist.put(filename, inf);
					}
				}
			return inf;
		}
		return null;
	}

	public String getString(String filename) {
		return getString(filename, null);
	}

	public String getString(String filename, String encode) {
		ConfigInf inf = getConfigInf(filename, encode);
		if (inf != null) {
			return inf.toString();
		}
		return null;
	}

	public String[] getLines(String filename) {
		return getLines(filename, null);
	}

	public String[] getLines(String filename, String encode) {
		ConfigInf inf = getConfigInf(filename, encode);
		if (inf != null) {
			return inf.getLines();
		}
		return null;
	}

	@Override
	protected boolean dataIsOK() {
		return true;
	}

	@Override
	protected boolean refreshData() {
		// Names are gathered first and removed afterwards, under the same lock that creation uses.
		// This way no entry can be added between the scan and the removal. The method reports true
		// whether or not anything was dropped.
		setLastFreshtime();
		// drop files that have not been read for 20 minutes
		long t = System.currentTimeMillis() - 1200000L;
		List<String> l = new ArrayList<String>();
		synchronized (this.m_filelist) {
			for (ConfigInf inf : this.m_filelist.values()) {
				if (inf.isTimeOut(t)) {
					l.add(inf.getFileName());
				}
			}

			if (l.size() > 0) {
				for (String filename : l) {
					this.m_filelist.remove(filename);
				}
				return true;
			}
		}

		return true;
	}
}
