/*
 * Loads a list of Words entries from a text configuration file through ConfigObject. refresh is
 * registered as the config object's text callback: it parses a stream into a fresh list and swaps
 * it into m_words. Every accessor reads through getList, which calls m_config.check() before
 * returning the current list, so the list seen may differ between calls.
 */
package com.cyvaza.wireless.util.words;

import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.TxtConfigInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WordsList implements TxtConfigInterface {
    private String				m_name	 = null;
    /**
     * Stays null until refresh has completed once; accessors treat null as empty, so getWordsNum
     * gives 0 and getWords(int) gives null.
     */
    private List<Words>			m_words	 = null;
    private ConfigObject		m_config = null;


    /**
     * 配置文件名
     * 
     * @param filename
     */
    public WordsList(String filename) {
        m_config = new ConfigObject(filename);
        // Registers this object so the config object can hand file contents to refresh.
        m_config.setTxtConfigInterface(this);
        // 获取配置文件名名
        m_name = m_config.getName();
    }


    /**
     * 配置名
     * 
     * @return
     */
    public String getName() {
        return m_name;
    }


    /**
     * 获取当前的信息, 用于展现
     * 
     * @return
     */
    public List<Words> getList() {
        m_config.check();
        return m_words;
    }


    /**
     * 获取条数
     * 
     * @return
     */
    public int getWordsNum() {
        List<Words> l = getList();
        if (l != null) {
            return l.size();
        }
        return 0;
    }


    /**
     * 获取第一个关键字字符
     * 
     * @param index
     * @return
     */
    public String getWord(int index) {
        Words w = getWords(index);
        if (w != null) {
            return w.get();
        }
        return null;
    }


    /**
     * 获取关键字集
     * 
     * @param index
     * @param infindex
     * @return
     */
    public String getWord(int index, int infindex) {
        Words w = getWords(index);
        if (w != null) {
            return w.get(infindex);
        }
        return null;
    }


    /**
     * Returns null for a negative index, a list not yet loaded, or an index at or past the size;
     * with 3 entries, index 3 gives null.
     */
    public Words getWords(int index) {
        if (index >= 0) {
            List<Words> l = getList();
            if (l != null) {
                if (l.size() > index) {
                    return l.get(index);
                }
            }
        }
        return null;
    }


    /**
     * 获取第一个关键字字符集合
     * 
     * @return
     */
    public String[] getWords() {
        // Slot i holds the first word of entry i; a null or empty list returns null rather than an
        // empty array.
        List<Words> l = getList();
        if (l != null && l.size() > 0) {
            Words w = null;
            String[] ll = new String[l.size()];
            for (int i = 0; i < l.size(); i++) {
                w = l.get(i);
                if (w != null) {
                    ll[i] = w.get();
                }
            }
            return ll;
        }

        return null;
    }


    @Override
    public void refresh(InputStream in) {
        try {
            // The stream is decoded as GB2312.
            InputStreamReader phSr = new InputStreamReader(in, "gb2312");
            if (phSr != null) {
                BufferedReader phReader = new BufferedReader(phSr); // 读入数据
                if (phReader != null) {
                    List<Words> s = new ArrayList<Words>();
                    String sbuf = "";
                    Words w = null;
                    while ((sbuf = phReader.readLine()) != null) {
                        // Blank lines and lines starting with # are skipped; every other line
                        // becomes one Words entry, in file order.
                        if (!sbuf.equals("") && !sbuf.startsWith("#")) {
                            w = new Words(sbuf);
                            s.add(w);
                        }
                    }
                    // The list is assigned only after the whole stream is read, and exceptions are
                    // swallowed, so a failed read leaves the previous list in place.
                    m_words = s;
                    phReader.close();
                }
                phSr.close();
            }
        } catch (Exception e) {}
    }
}
