/*
 * Reads a text file into an array of trimmed, non-blank lines, skipping comments and duplicates,
 * and caches it. The class registers itself with a ConfigObject for the file, and refresh parses
 * whatever stream it is handed. getLines stamps the access time and calls the config object's
 * check before returning the cached array. isTimeOut compares that stamp with a cutoff.
 */
package com.cyvaza.wireless.util.config.text;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.TxtConfigInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConfigInf implements TxtConfigInterface {
	private ConfigObject m_config = null;
	private String[] m_lines;
	private long m_lastfreshtime = System.currentTimeMillis();
	private String m_encode = null;

	public ConfigInf(String filename, String encode) {
		this.m_encode = encode;
		// Falls back to GB2312 when no encoding is given.
		if (!Tools.stringIsNotNull(this.m_encode)) {
			this.m_encode = "GB2312";
		}
		this.m_config = new ConfigObject(filename);
		this.m_config.setTxtConfigInterface(this);
	}

	public String getFileName() {
		return this.m_config == null ? null : this.m_config.getFileName();
	}

	public String[] getLines() {
		// record the access time so unused entries can be expired
		this.m_lastfreshtime = System.currentTimeMillis();
		this.m_config.check();
		return this.m_lines;
	}

	@Override
	public String toString() {
		// Puts a newline after every line, and returns null while nothing has been loaded.
		String[] l = getLines();
		if (l != null) {
			StringBuffer strbuf = new StringBuffer();
			for (int i = 0; i < l.length; i++) {
				strbuf.append(l[i]).append('\n');
			}

			return strbuf.toString();
		}
		return null;
	}

	public boolean isTimeOut(long time) {
		// A cutoff such as now minus an idle period flags entries not read since then.
		if (this.m_lastfreshtime < time) {
			return true;
		}
		return false;
	}

	@Override
	public void refresh(InputStream in) {
		// Any exception ends the method quietly, and m_lines keeps its earlier value because it is
		// only assigned after a full read.
		try {
			InputStreamReader phSr = new InputStreamReader(in, this.m_encode);
			if (phSr != null) {
				BufferedReader phReader = new BufferedReader(phSr);
				if (phReader != null) {
					List<String> s = new ArrayList<String>();
					String sbuf = "";
					while ((sbuf = phReader.readLine()) != null) {
						if (sbuf != null) {
							// Trimming first makes "  #x" count as a comment and " a" equal to "a"
							// for duplicate checks, which keep the first occurrence.
							sbuf = sbuf.trim();
							// skip blank lines, comments and duplicates
							if ((!StringUtils.isBlank(sbuf))
									&& (!sbuf.startsWith("#"))
									&& (s.indexOf(sbuf) < 0)) {
								s.add(sbuf);
							}

						}

					}

					// An empty result leaves the previously loaded lines in place.
					if (s.size() > 0) {
						String[] sl = new String[s.size()];
						s.toArray(sl);
						this.m_lines = sl;
					}

					phReader.close();
				}
				phSr.close();
			}
		} catch (Exception e) {
		}
	}
}
