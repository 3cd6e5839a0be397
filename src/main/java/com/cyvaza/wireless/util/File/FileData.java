/*
 * Loads a text template once per file path and splits it into literal pieces and `${...}`
 * expression pieces, then renders it against a JSP page's EL context. getInstance keeps one
 * instance per path in a shared CacheMap. The constructor registers the instance as the
 * ConfigObject's TxtConfigInterface, so refresh is the callback that rebuilds the piece list from
 * the file's bytes. getFileString calls check on the config handle before each render and then
 * reads whatever list refresh last stored. Each command piece is evaluated through the page's
 * ExpressionFactory, and literal pieces are copied through unchanged.
 */
package com.cyvaza.wireless.util.File;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.map.CacheMap;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.TxtConfigInterface;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * 读取模板文件，并对其中的 ${} 命令在JSP环境中求值。
 * 文件内容更新后自动重新读取，无需刷新JSP。
 *
 */

public class FileData implements TxtConfigInterface {
	

	/**
	 * Shared by every caller and keyed by the file name exactly as passed to getInstance. The
	 * encode of the first call for a name is the one kept. Later calls with another encoding get
	 * the cached instance unchanged.
	 */
	private static final Map<String, FileData> fileDataList = new CacheMap<String, FileData>(-1, 1 * 3600 * 1000);
	
	// 配置文件句柄
	private ConfigObject m_config = null;
	// 配置内容
	private List<StringData> m_list;
	
	/**
	 * May be null or blank; getEncode then falls back to UTF-8 when decoding the file in refresh.
	 */
	private String encode;
	// 私有构造函数，实例通过 getInstance 获取。
	private FileData(String fileName, String encode) {
		this.encode = encode;
		// Registering this object with the handle is what lets refresh receive the file content
		// whenever the handle reloads it.
		m_config = new ConfigObject(fileName);
		// 绑定该类到 配置文件服务器
		m_config.setTxtConfigInterface(this);
		// 调试状态下，让配置文件1秒刷新一次
		if (Tools.isDebug)
			m_config.setFreshTime(1);
	}
	
	/**
	 * 获取一个管理实例。
	 * @param fileName
	 * 			文件绝对路径
	 * @param encode
	 * 			编码格式
	 * @return
	 */
	public static FileData getInstance(String fileName, String encode) {
		if (fileName != null) {
			// Unsynchronized first lookup, so the common case of an existing instance takes no
			// lock.
			FileData fd = fileDataList.get(fileName);
			if (fd == null) {
				// Locks on an interned per-name string, so two threads creating different files do
				// not block each other. The lookup is repeated inside the lock so that two threads
				// racing on the same name create only one instance.
				synchronized ((FileData.class.getName() + "_" + fileName).intern()) {
					fd = fileDataList.get(fileName);
					if (fd == null) {
						fd = new FileData(fileName, encode);
						fileDataList.put(fileName, fd);
					} 
				}
			}
			return fd;
		}
		
		// A null file name yields null instead of an instance.
		return null;
	}
	
	/**
	 * 获取文件编码后的数据
	 * @param pageContext
	 * @return
	 */
	public String getFileString(PageContext pageContext) {
		m_config.check();
		// m_list is read once into a local, because refresh may swap in a new list while this loop
		// runs. The loop then sees one whole list.
		List<StringData> list = m_list;
		if (list != null && list.size() > 0) {
			// A single piece, the usual case for a file with no `$`, is returned without building
			// a buffer.
			if (list.size() == 1) {
				return getStringDataString(list.get(0), pageContext);
			} else {
				StringBuffer strbuf = new StringBuffer();
				for (int i = 0; i < list.size(); i ++) {
					strbuf.append(getStringDataString(list.get(i), pageContext));
				}
				return strbuf.toString();
			}
		}
		// Reached when no content has been loaded yet, or when refresh stored an empty list.
		return "";
	}

	@Override
	public void refresh(InputStream in) {
		// Reads the whole stream before decoding, so a multi-byte character is never split across
		// reads.
		byte[] b = Tools.inputStreamToByteArray(in, -1);
		List<StringData> list = new ArrayList<StringData>();
		try {
			// If the encoding name is unsupported, the exception is swallowed and the empty list
			// is still stored. getFileString then returns "".
			translateCommandString(new String(b, this.getEncode()), list);
		} catch (UnsupportedEncodingException e) {}
		// The new list is built fully before it is assigned, so readers never see a half-filled
		// list.
		m_list = list;
	}
	
	/**
	 * 把读入的字符串分解为，没有被${}扩起来（不是$）的字符串，和 ${}扩起来的字符串命令。
	 * @param str
	 * @param list
	 */
	public void translateCommandString(String str, List<StringData> list) {
		// Text without any `$` becomes one literal piece. A null string also becomes one piece,
		// which getStringDataString renders as "".
		if (str == null || "".equals(str) || str.indexOf('$') < 0) {
			list.add(new StringData(str, false));
			return;
		}
		
		int begin = 0,
			npos = 0,
			npos2 = 0;
					
		// Trace for "a${x.y}b${ c }": "${" is found at 1 and its "}" at 6, giving literal "a" and
		// command "${x.y}". Then "${" is found at 8 and "}" at 13, giving literal "b" and command
		// "${ c }". begin ends at 14, the string's length, so nothing trails.
		while ((npos = str.indexOf("${", begin)) >= 0) {
			if (npos > begin) {
				list.add(new StringData(str.substring(begin, npos), false));
			}
			// 取这组${}对应数据结束位置。
			npos2 = getPeiduiKuohao(str, npos + 1, '{', '}');
			// ${ 与 } 无法配对的情况下，直接退出循环，把这段不正确的命令，做为非命令直接放入字符串中。
			if (npos2 < npos) {
				// With no matching "}", begin is left at the "${". The check after the loop then
				// adds everything from there to the end as one literal.
				begin = npos;
				break;
			}
			// 允许的命令字符。命令判断是用正则判断的，最小表达式为"[\\S]+"，大概判断是为有效字符负责，但无法对有效字符译码负责。
			if (str.substring(npos + 2, npos2).trim().matches("[\\.\\_0-9a-zA-Z]+")) {
				list.add(new StringData(str.substring(npos, npos2 + 1), true));
			} else {
				list.add(new StringData(str.substring(npos, npos2 + 1), false));
			}
			// Scanning resumes just past the closing brace, so text inside a handled `${}` is
			// never searched again.
			begin = npos2 + 1;
		}
		
		if (begin < str.length()) {
			list.add(new StringData(str.substring(begin), false));
		}	
	}
	
	/**
	 * 取出str字符串中特定字符配对数。
	 * 要求str不为null; 要求 大于等于 start; 要求字符串位数大于等于1; startstr 字符大于等于1次，并且在结束 stopstr 字符前面出现
	 * @param str 符串
	 * @param start 开始位置，应该是第一位字符串符号
	 * @param startstr 第一位的字符串符号
	 * @param stopstr 第二位的字符串符号 
	 * @return 找到返回对应的位置
	 */
	private int getPeiduiKuohao(String str,int start, char startstr, char stopstr) {
		// Returns the index of the stop character that brings the open count back to zero, or -1
		// if that never happens. A stop character seen before any start character drives the count
		// below zero and is not taken as the match.
		if (str != null) {
			char c = '\0';
			int strlen = str.length();
			int peidui = 0;
			for (int i = start; i < strlen; i ++) {
				c = str.charAt(i);
				if (c == startstr) {
					peidui ++;
				} else if (c == stopstr) {
					if ((-- peidui) == 0) {
						str = null;
						return i;
					}
				}
			}
			
			str = null;
		}
		return -1;
	}
	
	/**
	 * 写字符串。如果是命令，就在这里运行。
	 * @param str
	 * @param pageContext
	 * @return
	 */
	private String getStringDataString(StringData str, PageContext pageContext) {
		String s = null;
		// Command pieces still hold their `${` and `}` delimiters, which is the form the EL
		// expression factory expects.
		if (str.isCommand) {
			s = proprietaryEvaluate(str.str, pageContext);
		} else {
			s = str.str;
		}
		// A null evaluation result or null text renders as an empty string, so concatenation in
		// getFileString never prints "null".
		return s == null ? "" : s;
	}

	/**
	 * Fetched once when the class is initialized and shared by every instance.
	 */
	private static JspFactory jspf = JspFactory.getDefaultFactory();
	
	@SuppressWarnings("deprecation")
	private String proprietaryEvaluate(String expression, PageContext pageContext) {
		// The factory comes from the JSP application context of the page's own servlet context.
		// Variables therefore resolve through that page's ELContext on the next line.
		final ExpressionFactory exprFactory = jspf.getJspApplicationContext(pageContext.getServletContext()).getExpressionFactory();
		final ELContext ctx = pageContext.getELContext();
		// Passing String.class as the expected type makes the EL implementation coerce the value
		// to String. That is why the cast below can assume a String.
		final ValueExpression ve = exprFactory.createValueExpression(ctx, expression, String.class);
		Object retValue = ve.getValue(ctx);
		return (String) retValue;
	}
	
	/**
	 * 数据对象
	 *
	 */
	private class StringData {
		
		/**
		 * 数据，也可能是命令 ，命令格式：${}。
		 */
		private String str;
		/**
		 * 为true时str是个命令，为false时只是普通字符串。
		 */
		private boolean isCommand;
		
		/**
		 * For a command, str is the full `${...}` text, delimiters included. For a literal it is
		 * the raw text slice.
		 */
		private StringData(String str, boolean isCommand) {
			this.str = str;
			this.isCommand = isCommand;
		}
	}

	public String getEncode() {
		// Used by refresh to decode the file. A blank or missing encoding falls back to UTF-8.
		return Tools.stringIsNotNull(encode) ? encode : "UTF-8";
	}
}
