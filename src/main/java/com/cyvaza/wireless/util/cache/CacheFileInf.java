/*
 * Holds one file's bytes in memory as a cache item, reloaded from a source that a subclass reads
 * in refreshFileData. The timeout check in CacheItem calls refreshData, which passes a fresh
 * buffer and the file name to the subclass, stamps the refresh time, and replaces the stored bytes
 * and last-modified marker when the marker changed or none came back. Readers take the bytes as a
 * copy, the shared array, a stream, text, lines, or a JDOM or dom4j document. Each of these
 * returns null until dataIsOK sees stored bytes. cleanCheck clears the marker and refresh time so
 * the next check reloads the file.
 */
package com.cyvaza.wireless.util.cache;

import com.cyvaza.wireless.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.xml.sax.SAXException;

/**
 * 文件信息采用文件缓存
 */
public abstract class CacheFileInf extends CacheItem {
    /**
     * Name with every "%20" turned into a space; it is also the cache key. When it is null,
     * refreshData does nothing and returns false.
     */
    private String m_filename;
    /**
     * Last loaded content. It stays null until a refresh reads at least one byte, and isRight
     * follows it.
     */
    private byte[] m_fileinf;
    /**
     * Marker that refreshFileData returned for the stored content. The next marker is compared
     * against it, and subclasses read it through isModified and getLastModified.
     */
    private String m_lastmod;
    private String m_signal;

    /**
     * @param signal 标志名
     * @param filename 文件名(本地路径或者url格式路径)
     * @param fresh 刷新时间(秒)
     */
    public CacheFileInf(String signal, String filename, int fresh) {
        // A null or empty signal falls back to "CacheFile" before the base class gets it, so the
        // logger name and m_signal agree.
        super(signal = Tools.stringIsNotNull(signal) ? signal : "CacheFile",
                filename);
        m_signal = signal;
        m_filename = filename;
        if (m_filename != null) {
            // Only "%20" is decoded; e.g. "a%20b.xml" becomes "a b.xml".
            m_filename = Tools.replaceAll(m_filename, "%20", " ");
        }
        // Seconds become milliseconds as a long; e.g. fresh 30 gives 30000. A value of 0 or less
        // leaves the item never timing out, because CacheItem only times out when the timeout is
        // above 0.
        setTimeOut(fresh * 1000l);
        this
                .log("init " + m_signal + ", " + filename + ", " + fresh);
    }

    public void recycle() {
        m_filename = null;
        m_fileinf = null;
        m_lastmod = null;
        m_signal = null;
        super.recycle();
    }

    /**
     * 重新设置刷新时间(秒）
     * 
     * @param second
     */
    public void setFreshTime(int second) {
        super.setTimeOut(second * 1000l);
    }

    /**
     * 清空 为下次生成新文件清空变量
     */
    public void cleanCheck() {
        super.cleanCheck();
        // With no marker stored, isModified is true for any non-null marker, so the next refresh
        // rereads the content.
        m_lastmod = null;
    }

    /**
     * 获取文件名称
     * 
     * @return
     */
    public String getFileName() {
        return m_filename;
    }

    /**
     * 获取InputStream流
     * 
     * @return
     */
    public InputStream getInputStream() {
        // Each call wraps the stored array in a new stream, so several readers can read
        // independently.
        return isRight() ? new ByteArrayInputStream(m_fileinf) : null;
    }

    /**
     * 获取二进制信息
     * 
     * @return
     */
    public byte[] getBytes() {
        if (isRight()) {
            // The copy lets callers change the result without touching the cached content.
            byte[] buf = new byte[m_fileinf.length];
            System.arraycopy(m_fileinf, 0, buf, 0, m_fileinf.length);
            return buf;
        }
        return null;
    }
    /**
     * 获取二进制信息,对外部提供的是数据源，外部不会改变其内容
     * 
     * @return
     */
    public byte[] getBytesSrc() {
    	if (isRight()) {
    		// Returns the stored array itself, so a write by any caller is seen by every later
    		// reader.
    		return m_fileinf;
    	}
    	return null;
    }

    /**
     * 获取xml文档信息
     * 
     * @return
     */
    public Document getXmlDocument() {
        if (isRight()) {
            // A new builder is made on each call, so every call parses the bytes again into a new
            // document; parse errors are logged and give null.
            SAXBuilder builder = new SAXBuilder();
            // 禁止加载外部实体
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            try {
                Document xmldoc = builder.build(this.getInputStream());
                return xmldoc;
            } catch (Exception e) {
                this
                        .log(e, "read jdom xml failed " + m_filename);
            }
        }
        return null;
    }

    /**
     * 获取xml4j文档信息
     * 
     * @return
     */
    public org.dom4j.Document getXml4jDocument() {
        if (isRight()) {
            SAXReader saxReader = new SAXReader();
            // 禁止加载外部实体
            try {
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                // If the reader rejects a feature, this is only logged and parsing still goes
                // ahead.
                this.log(e, "disable external entities failed " + m_filename);
            }
            try {
                org.dom4j.Document xmldoc = saxReader.read(this
                        .getInputStream());
                return xmldoc;
            } catch (DocumentException e) {
                this.log(e, "read dom4j xml failed " + m_filename);
            }
        }
        return null;
    }

    /**
     * 转化为字符串数组 默认编码
     * 
     * @return
     */
    public String[] toLines() {
        return toLines(null);
    }

    /**
     * 转化为字符串数组
     * 
     * @param encode
     *            编码信息
     * @return
     */
    public String[] toLines(String encode) {
        String str = toString(encode);
        if (str != null && str.length() != 0) {
            // Text is split on "\n" and one trailing "\r" is removed from each line; e.g.
            // "a\r\nb\n" gives ["a","b"], because split drops trailing empty strings. Empty text
            // gives null.
            String[] slist = str.split("\n");
            if (slist != null && slist.length > 0) {
                for (int i = 0; i < slist.length; i++) {
                    if (slist[i].endsWith("\r")) {
                        slist[i] = slist[i].substring(0, slist[i].length() - 1);
                    }
                }
                return slist;
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return toString(null);
    }

    /**
     * 获得文件信息文本
     * 
     * @param encode
     * @return
     */
    public String toString(String encode) {
        if (isRight()) {
            return encodeString(m_fileinf, 0, m_fileinf.length, encode);
        }
        return null;
    }

    /**
     * 进行编码处理
     * 
     * @param strbuf
     * @param offset
     * @param length
     * @param encode
     * @return
     */
    private String encodeString(byte[] strbuf, int offset, int length,
            String encode) {
        // A named charset that Java does not know is logged and gives null. Without a name, the
        // platform default charset decodes the array.
        if (encode != null) {
            try {
                return new String(strbuf, offset, length, encode);
            } catch (UnsupportedEncodingException e) {
                this.log(e, m_filename + " encode failed");
                return null;
            }
        }
        return new String(strbuf);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyvaza.wireless.util.cache.CacheItem#refreshData()
     */
    protected boolean refreshData() {
        if (m_filename != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String lastmod = null;

            try {
                // Exceptions from the subclass are only logged. lastmod then stays null, so the
                // replacement step below still runs.
                lastmod = refreshFileData(out, m_filename);
            } catch (Exception e) {
                this.log(e, m_filename + " read Exception");
            }

            // The time is stamped whether or not the read worked, so a failing source is retried
            // only after the next timeout.
            setLastFreshtime();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }

            // Replaces when the marker is new or absent; e.g. stored "100" and new "100" returns
            // false and keeps the bytes. An empty buffer returns true but keeps the previous
            // bytes.
            if ((lastmod != null && !lastmod.equals(m_lastmod))
                    || lastmod == null) {
                m_lastmod = lastmod;
                if (out != null && out.size() > 0) {
                    m_fileinf = out.toByteArray();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 检查最后修改时间是否和上次相同
     * 
     * @param time
     * @return
     */
    protected boolean isModified(String time) {
        // A null time never counts as modified; any other value counts when it differs, including
        // when nothing is stored yet.
        if (time != null && !time.equals(m_lastmod)) {
            return true;
        }
        return false;
    }

    /**
     * 获取最后修改时间
     * 
     * @return
     */
    protected String getLastModified() {
        return m_lastmod;
    }

    /**
     * 如果存储了文件信息,True 否则False.
     */
    protected boolean dataIsOK() {
        if (m_fileinf != null) {
            return true;
        }
        return false;
    }

    /**
     * 读取文件数据 
     * 
     * @param out
     * @param filename
     * @return
     */
    protected abstract String refreshFileData(ByteArrayOutputStream out,
            String filename);
}
