/*
 * Reads a pipe-separated site list from standard input, fetches each site over HTTP with sixteen
 * worker threads, saves each body to a local .wml file and reports which keywords from a word file
 * appear in its text. main loads the keywords and the site list into static fields before any
 * thread starts, and both are only read afterwards. Each thread claims the next list entry through
 * a shared counter, then checkSite calls readSite, saveToFile and checkKey in that order; readSite
 * follows 302 responses and WML timer or forward redirects up to a depth limit. One result line
 * per site goes to standard output, while progress and errors go to debug.log under the download
 * root.
 */
package com.cyvaza.wireless.util.sitechecker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class Checker implements Runnable {

  /**
   * Number of worker threads main starts; each one keeps claiming entries until the shared site
   * list is used up.
   */
  private static final int ThreadNum = 16;
  
  /**
   * Trimmed, non-empty lines of the keyword file, set once in main before the threads start.
   */
  private static List<String> m_dirtyWords;
  
  /**
   * Entries parsed by initSiteList, each holding main source, sub source, link name and URL.
   */
  private static List<String[]> m_siteList;
  /**
   * Next unclaimed index into m_siteList, only changed while holding the lock on m_siteList.
   */
  private static int m_siteListIndex = 0;
  
  /**
   * File names are appended to this prefix directly, so it must end with a path separator.
   */
  private static String m_rootPath;
  
  /**
   * Stays null when the log file could not be opened, and then debugLog writes nothing.
   */
  private static PrintStream m_debuglog;
  
  public Checker() {}

  public void run() {
    String[] line = null;
    
    while ((line = getNextLine()) != null) {
      checkSite(line);
    }
  }

  /**
   * The counter is read and incremented under one lock, so each entry goes to exactly one thread.
   * Once all entries are claimed the counter keeps growing past the list size, and every later
   * call returns null, which ends that thread's loop.
   */
  private String[] getNextLine() {
    String[] l = null;
    int index = 0;
    
    synchronized (m_siteList) {
      index = m_siteListIndex;
      m_siteListIndex++;
    }
    
    if (index < m_siteList.size()) {
      l = m_siteList.get(index);
    }
    return l;
  }
  
  /**
   * With main "a", sub "b" and root "/tmp/", the body is saved as "/tmp/a.b.wml". The printed line
   * ends with 1 when a non-empty body was fetched, 1 when a keyword was found, and the keyword
   * list or "-".
   */
  private void checkSite(String[] site) {
    int fileAccFlag = 0;
    int keyFlag = 0;
    String mainSrc = site[0];
    String subSrc = site[1];
    String linkName = site[2];
    String httpUrl = site[3];
    String fileName = new StringBuilder(mainSrc).append(".").append(subSrc).append(".wml").toString();
    String path = new StringBuilder(m_rootPath).append(fileName).toString();
    String dirtywords = null;
    
    try {
      byte[] buf = readSite(httpUrl, 0);
      if (buf != null && buf.length > 0) {
        fileAccFlag = 1;
        saveToFile(path, buf);
        if (fileAccFlag != 0) {
          dirtywords = checkKey(buf);
          if (dirtywords != null) {
            keyFlag = 1;
          }
        }
      }
    } catch (Exception e) {
      // Even after an exception, the result line below is still printed with the flags as they
      // stood.
      e.printStackTrace(System.err);
    }
    
    System.out.println(new StringBuffer().append(mainSrc)
        .append("|").append(subSrc)
        .append("|").append(linkName)
        .append("|").append(httpUrl)
        .append("|").append(fileAccFlag)
        .append("|").append(keyFlag)
        .append("|").append((dirtywords == null ? "-" : dirtywords))
        .toString());
  }
  
  /**
   * 检测输入的数据中包含的关键词。<br>
   *
   * @param data 检索的数据串
   * @return 检索后得到的字符串包
   * @exception IOException
   * */
  public String checkKey(byte[] data) throws IOException{
    StringBuffer strbuf = new StringBuffer();
    // The bytes are first decoded with the platform default charset only to look for a charset
    // name. Because the tests use > 0, a name at position 0 is not detected. When no name is
    // found, the default-charset text is kept, and "gb2312" pages are decoded as GBK.
    String s = new String(data);
    if (s.toLowerCase().indexOf("utf-8") > 0
          || s.toLowerCase().indexOf("utf8") > 0) {
      s = new String(data, "utf-8");
    } else if (s.toLowerCase().indexOf("gb2312") > 0
        || s.toLowerCase().indexOf("gbk") > 0) {
      s = new String(data, "gbk");
    }
    // Matching runs on text with the tags removed, so keywords that occur only inside markup are
    // not reported.
    s = fixXmlToText(s);
    for (int i = 0; i < m_dirtyWords.size(); i++) {
      String key = m_dirtyWords.get(i);
      if (s.indexOf(key) >= 0) {
        strbuf.append(",").append(key);
      }
    }
    // If keywords "x" and "y" both match, the buffer holds ",x,y" and "x,y" is returned; if none
    // match, null is returned.
    return (strbuf.length() > 1 ? strbuf.toString().substring(1) : null);
  }

  /**
   * Text between tags is joined with "|" before each run, so "<p>ab</p>c" gives "|ab|c". The
   * separator keeps text from neighbouring elements from running together into a false match. An
   * unclosed '<' skips only itself: "a<b" gives "|a|b".
   */
  private String fixXmlToText(String str) {
    int begin = 0;
    StringBuffer strbuf = new StringBuffer();
    int npos = 0;
    int npos2 = 0;
    while ((npos = str.indexOf('<', begin)) >= begin) {
      if (npos > begin) {
        strbuf.append("|").append(str.substring(begin, npos));
      }
      npos2 = str.indexOf('>', npos);
      begin = (npos2 > npos ? npos2 + 1 : npos + 1);
    }
    if (begin < str.length()) {
      strbuf.append("|").append(str.substring(begin));
    }
    return strbuf.toString();
  }

  /**
   * 从互联网地址上读取数据。
   * 传入连接服务器的URL，返回网站上的源代码数据
   * 
   * @param sRemoteHttpURL Http 通信地址
   * @return 返回得到的源代码
   */
  private byte[] readSite(String sRemoteHttpURL, int times) {
    if (times > 5) {
      return null;
    }
    String msg = new StringBuilder("connect ")
      .append(sRemoteHttpURL)
      .append(" times:").append(times)
      .toString();
    debugLog(msg);
    String jumpurl = null;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();

    // 建立连接，得到HTTP返回内容
    if (sRemoteHttpURL == null) {
      return null;
    }
    try {
      URL url = new URL(sRemoteHttpURL);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // These headers make the request look like it comes from a mobile handset reached through a
      // WAP gateway.
      conn.setRequestProperty("User-agent",
          "NokiaN95(57.01) V 20.0.016\\n28-02-08\\nRM-320\\nN95(c)NMP");
      conn.setRequestProperty("accept",
          "text/javascript, text/ecmascript, application/x-javascript" +
          ", text/html, application/vnd.wap.xhtml+xml, application/xhtml+xml" +
          ", text/css, multipart/mixed, text/vnd.wap.wml, application/vnd.wap.wmlc" +
          ", application/vnd.wap.wmlscriptc, application/java-archive" +
          ", application/java, application/x-java-archive" +
          ", text/vnd.sun.j2me.app-descriptor" +
          ", application/vnd.oma.drm.message, application/vnd.oma.drm.content" +
          ", application/vnd.wap.mms-message, application/vnd.wap.sic" +
          ", text/x-co-desc, application/vnd.oma.dd+xml, */*" +
          ", text/x-vcard, text/x-vcalendar, image/gif, image/vnd.wap.wbmp");
      conn.setRequestProperty("accept-charset",
          "iso-8859-1, utf-8, iso-10646-ucs-2; q=0.6");
      // Since gzip and deflate are offered here, the body is decompressed below according to
      // Content-Encoding.
      conn.setRequestProperty("accept-encoding",
          "gzip, deflate, x-gzip, identity; q=0.9");
      conn.setRequestProperty("accept-language",
          "zh-cn, zh;q=1.0, en;q=0.5");
      conn.setRequestProperty("content-length", "0");
      conn.setRequestProperty("Via",
          "HTTP/1.1 ZJHZ-PS-WAP3-GW309(infoX-WISG, Huawei Technologies)");
      conn.setRequestProperty("X-Forwarded-For", "10.151.87.52");
      conn.setRequestProperty("X-Source-ID", "BJGGSN05BMT-CSK7B");
      conn.setRequestProperty("X-Nokia-CONNECTION_MODE", "TCP");
      conn.setRequestProperty("X-Up-Bear-Type", "GPRS/ EDGE");
      conn.setRequestProperty("X-Nokia-gateway-id", "NWG/4.1/Build4.1.03");
      conn.setRequestProperty("Max-Forwards", "10");
      conn.setRequestProperty("connection", "close");
      // Timeouts are in milliseconds. A timeout falls into the catch below and returns null, which
      // drops any further redirects.
      conn.setConnectTimeout(3000);
      conn.setReadTimeout(12000);

      conn.connect();
      debugLog(new StringBuilder(msg).append(", response code:").append(conn.getResponseCode()).toString());
      // Only 200 and 302 are handled; any other code leaves buf empty and jumpurl null, so null is
      // returned.
      if (conn.getResponseCode() == 200) {
        // 建立输入流，并由此取得网站传来的信息
        InputStream in = conn.getInputStream();
        // 按 Content-Encoding 解压
        String encoding = conn.getContentEncoding();
        if ("gzip".equalsIgnoreCase(encoding) || "x-gzip".equalsIgnoreCase(encoding)) {
          in = new GZIPInputStream(in);
        } else if ("deflate".equalsIgnoreCase(encoding)) {
          in = new InflaterInputStream(in);
        }
        // 从网站读取源代码
        byte[] bufContent = new byte[4096];
        int nbyte = 0;
        while ((nbyte = in.read(bufContent)) > 0) {
          buf.write(bufContent, 0, nbyte);
        }
        in.close();
        debugLog(new StringBuilder(msg).append(", body length:").append(buf.size()).toString());
      } else if (conn.getResponseCode() == 302) {
        // For a 302 only the target is kept; the response body is not read.
        jumpurl = conn.getHeaderField("location");
        debugLog(new StringBuilder(msg).append(", location:").append(jumpurl).toString());
      }
      conn.disconnect();
      url = null;
      conn = null;
    } catch (Exception ex) {
      debugLog(new StringBuilder(msg).append(", Exception:").toString(), ex);
      return null;
    }

    try {
      buf.flush();
      buf.close();
    } catch (IOException e) {
      e.printStackTrace(System.err);
      debugLog(new StringBuilder(msg).append(", IOException:").toString(), e);
    }
    byte[] bufstr = (buf.size() > 0 ? buf.toByteArray() : null);
    // WML redirects are only looked for when there is a body and no 302 target. A card ontimer is
    // tried first, then an onenterforward go href.
    if (bufstr != null && isBlank(jumpurl)) {
      String s = new String(bufstr);
      String lowers = s.toLowerCase();
      jumpurl = getTimerUrl(s, lowers);
      if (isBlank(jumpurl)) {
        jumpurl = getForwardUrl(s, lowers);
        if (!isBlank(jumpurl)) {
          debugLog(new StringBuilder(msg).append(", forward:").append(jumpurl).toString());
        }
      } else {
        debugLog(new StringBuilder(msg).append(", timer:").append(jumpurl).toString());
      }
    }
    if (!isBlank(jumpurl)) {
      if (!jumpurl.toLowerCase().startsWith("http://")) {
        try {
          jumpurl = new URL(new URL(sRemoteHttpURL), jumpurl).toString();
        } catch (MalformedURLException e) {
          jumpurl = null;
        }
      }
      // The redirect's result replaces this body entirely, even when the target fails and yields
      // null.
      if (jumpurl != null)
        return readSite(jumpurl, times + 1);
    }
    return bufstr;
  }

  /**
   * 判断串为空
   */
  private boolean isBlank(String str) {
    if (str == null || "".equals(str.trim()))
      return true;
    else
      return false;
  }

  /**
   * Only the first <card tag is searched: cutting lowers at its closing '>' keeps an ontimer on a
   * later element from matching. Offsets found in the lowercase copy are applied to s so the URL
   * keeps its case. 10 is the length of ` ontimer="`, and a tag at position 0 is not found because
   * the test is > 0.
   */
  private String getTimerUrl(String s, String lowers) {
    int npos = lowers.indexOf("<card ");
    if (npos > 0) {

      int npos2 = lowers.indexOf('>', npos);
      if (npos2 > 0) {
        lowers = lowers.substring(0, npos2);

        npos = lowers.indexOf(" ontimer=\"", npos);
        if (npos > 0) {
          npos += 10;
          npos2 = lowers.indexOf('\"', npos);
          if (npos2 > 0)
            return s.substring(npos, npos2);
        }
      }
    }

    return null;
  }

  /**
   * Looks inside the first onevent element only, requires type="onenterforward" there, then takes
   * the href of the first <go tag before its '>'. 7 is the length of ` href="`, and the value is
   * cut from s to keep its case.
   */
  private String getForwardUrl(String s, String lowers) {
    int npos = lowers.indexOf("<onevent ");
    if (npos > 0) {
      int npos2 = lowers.indexOf("</onevent>", npos);
      if (npos2 > 0) {
        lowers = lowers.substring(0, npos2);

        npos = lowers.indexOf("type=\"onenterforward\"", npos);
        if (npos > 0) {
          npos = lowers.indexOf("<go ", npos);
          if (npos > 0) {
            npos2 = lowers.indexOf('>', npos);
            if (npos2 > 0) {
              lowers = lowers.substring(0, npos2);
              npos = lowers.indexOf(" href=\"", npos);
              if (npos > 0) {
                npos += 7;
                npos2 = lowers.indexOf('"', npos);
                if (npos2 > 0) {
                  return s.substring(npos, npos2);
                }
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * 将接收到的数据保存到本地。
   * 
   * @param sLocalSaveFile 保存的本地的文件名
   * @param data 读取到的数据包
   * @return 是否成功
   * */
  private boolean saveToFile(String sLocalSaveFile, byte[] data) {
    // Any existing file is overwritten. checkSite ignores the returned flag and still runs the
    // keyword check when the save fails.
    debugLog(new StringBuilder("save to file: ").append(sLocalSaveFile).toString());
    try {
      FileOutputStream tFileOutputStream = new FileOutputStream(
          sLocalSaveFile);
      tFileOutputStream.write(data, 0, data.length);
      tFileOutputStream.close();
      return true;
    } catch (FileNotFoundException e) {
      debugLog(new StringBuilder(sLocalSaveFile).append(" FileNotFoundException").toString(), e);
      e.printStackTrace(System.err);
      return false;
    } catch (IOException e) {
      debugLog(new StringBuilder(sLocalSaveFile).append(" IOException").toString(), e);
      e.printStackTrace(System.err);
      return false;
    }
  }

  private static void debugLog(String msg) {
    debugLog(msg, null);
  }
  
  /**
   * Output is synchronized on the stream so lines from different threads do not interleave. A new
   * formatter is made on each call because SimpleDateFormat is not thread-safe.
   */
  private static void debugLog(String msg, Throwable e) {
    if (m_debuglog != null) {
      synchronized (m_debuglog) {
        m_debuglog.print(new SimpleDateFormat("HH:mm:ss").format(new Date()));
        m_debuglog.print("|");
        if (msg != null) {
          m_debuglog.println(msg);
        } else {
          m_debuglog.println("");
        }
        if (e != null) {
          m_debuglog.println(e.getMessage());
          e.printStackTrace(m_debuglog);
        }
      }
    }
  }
  
  /**
   * args[0] is the keyword file and args[1] the download root. Standard input is read to its end
   * before any thread starts, and if no valid site remains, m_siteList stays null and no thread is
   * started. main returns at once, and the non-daemon worker threads keep the JVM running until
   * they finish.
   */
  public static void main(String[] args) {
    if (args == null || args.length < 2) {
      System.out.println("parameter:  dirtyfilepathname downloadrootpath");
      return;
    }
    try {
      String dirtyfile = args[0];
      String rootpath = args[1];
      if (dirtyfile == null || rootpath == null) {
        return;
      }
      
      openDebugLogFile(new StringBuilder(rootpath).append("debug.log").toString());

      m_rootPath = rootpath;
      
      initDirtyWords(dirtyfile);
      if (m_dirtyWords == null) {
        System.err.println(new StringBuilder("read dirtyfile failed. ").append(dirtyfile).toString());
        return;
      }
      
      initSiteList();
      if (m_siteList != null) {
        for (int i = 0; i < ThreadNum; i++) {
          new Thread(new Checker()).start();
        }
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }
  
  private static void openDebugLogFile(String filename) {
    // The log is opened at most once, and a failure leaves logging disabled.
    if (m_debuglog == null && filename != null) {
      try {
        m_debuglog = new PrintStream(filename);
        debugLog("****** start ******");
      } catch (FileNotFoundException e) {
        e.printStackTrace(System.err);
        m_debuglog = null;
      }
    }
  }
  
  public static void initSiteList() {
    String line = null;
    List<String[]> list = new ArrayList<String[]>();
    String[] dlist = null;

    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    try {
      while ((line = reader.readLine()) != null) {
        // Lines with fewer than four '|' fields are skipped, while extra fields are kept but not
        // used.
        dlist = line.split("\\|");
        if (dlist == null || dlist.length < 4) {
          continue;
        }
        try {
          // Percent-decoding as ISO-8859-1 maps each byte to one char, and re-reading those bytes
          // as UTF-8 turns encoded UTF-8 names into the right characters. If decoding fails, the
          // raw field is kept.
          dlist[2] = new String(URLDecoder.decode(dlist[2], "iso-8859-1").getBytes("iso-8859-1"), "utf-8");
        } catch (Exception e) {
          ;
        }
        try {
          dlist[3] = URLDecoder.decode(dlist[3], "utf-8");
        } catch (Exception e) {
          ;
        }
        // Link names containing '?' are cut to their first 10 characters.
        if (dlist[2].indexOf('?') >= 0 && dlist[2].length() > 10)
          dlist[2] = dlist[2].substring(0, 10);
        if (!dlist[3].startsWith("http://") || dlist[3].length() <= 10) {
          continue;
        }
        list.add(dlist);
      }
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }
    try {
      reader.close();
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }
    // An empty result leaves m_siteList null, which main takes to mean there is nothing to check.
    if (list.size() > 0) {
      m_siteList = list;
    }
  }
  
  /**
   * 这是一个初始化关键词程序，
   * 按行读取关键词数据，然后剔除空行，再存放到内存中，
   * 提供给(checkKey)检测方法使用。<br>
   *
   * @param dirtyfile 关键词文件的名字。<br>
   * */
  public static void initDirtyWords(String dirtyfile) {
    // The file is read with the platform default charset. Duplicate lines are kept and reported
    // twice, and an empty or unreadable file leaves m_dirtyWords null, which makes main stop.
    List<String> keylist = new ArrayList<String>();
    try {
      InputStream keyis = new FileInputStream(dirtyfile);
      BufferedReader reader = new BufferedReader(new InputStreamReader(keyis));
      String line = null;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (!"".equals(line))
          keylist.add(line);
      }
      reader.close();
      keyis.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace(System.err);
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }

    if (keylist.size() > 0) {
      m_dirtyWords = keylist;
    }
  }
}
