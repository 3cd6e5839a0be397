/*
 * Serves a file's text with its ${...} expressions evaluated against a JSP page. getInstance keeps
 * one instance per file name in a static CacheMap. Each instance registers itself with a
 * ConfigObject as its TxtConfigInterface. refresh decodes the file bytes and splits them into
 * literal and expression segments. getFileString calls m_config.check() first, then joins the
 * segments, evaluating the expression ones through the page's EL context.
 */
package com.cyvaza.wireless.util.tags.data;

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

public class FileData implements TxtConfigInterface{
	private static final Map<String,FileData> fileDataList= new CacheMap<String,FileData>(-1,60*60000);
	private ConfigObject m_config=null;
	private List<StringData> m_list;
	private String encode;
	private FileData(String fileName,String encode){
		this.encode=encode;
		m_config=new ConfigObject(fileName);
		m_config.setTxtConfigInterface(this);
		if(Tools.isDebug)m_config.setFreshTime(1);
	}
	/**
	 * A null file name returns null. The encode argument is only used by the call that creates the
	 * instance; later calls for the same name get the existing instance whatever encoding they
	 * pass.
	 */
	public static FileData getInstance(String fileName,String encode){
		if(fileName!=null){
			FileData fd= fileDataList.get(fileName);
			if(fd==null){
				// Double-checked creation locks on the interned string of class name plus file
				// name, so callers for different files don't block each other.
				synchronized (new StringBuilder(FileData.class.getName()).append("_").append(fileName).toString().intern()) {
					fd=  fileDataList.get(fileName);
					if(fd==null){
						fd=new FileData(fileName,encode);
						fileDataList.put(fileName, fd);
					}
				}
			}
			return fd;
		}
		return null;
	}
	/**
	 * 获取文件内容
	 */
	public String getFileString(PageContext pageContext) {
		m_config.check();
		List<StringData> list;
		// Reads the field once, so a refresh that swaps m_list during the loop can't mix two
		// versions within one call.
		list=m_list;
		if(list!=null && list.size()>0){
			// A single segment is returned directly without building a buffer.
			if(list.size()==1)return getStringDataString(list.get(0), pageContext);
			StringBuffer strbuf=new StringBuffer();
			for(int i=0;i<list.size();i++){
				strbuf.append(this.getStringDataString(list.get(i), pageContext));	
			}
			return strbuf.toString();
		}
		return "";
	}
	@Override
	public void refresh(InputStream in) {
		byte[] bytes =Tools.inputStreamToByteArray(in, -1);
		List<StringData> list= new ArrayList<StringData>();
		try {
			// If the encoding is unsupported, nothing has been added yet, so the list stays empty
			// and getFileString then returns an empty string.
			translateCommandString(new String(bytes, getEncode()), list);
		} catch (UnsupportedEncodingException e) {}
		
		// The field is replaced only once the new list is complete, never filled in place.
		m_list=list;
	}
	/**
	 * 分割字符串中的${}表达式
	 */
	public void translateCommandString(String str, List<StringData> list) {
		// Text with no '$', or null or empty text, becomes one literal segment; a null segment
		// later prints as empty text.
		if(str==null || "".equals(str) || str.indexOf('$')<0){
			//无函数标记
			list.add(new StringData(str,false));
			return;
		}
		int begin = 0;
		int npos = 0;
		int npos2 = 0;
		// Example: "a${x.y}b${f(1)}" gives "a", "${x.y}" as an expression, "b", and "${f(1)}" as
		// literal text, because f(1) has characters outside the allowed set. For "${x.y}" at index
		// 1 the matching brace is at 6, so scanning resumes at 7.
		while ((npos = str.indexOf("${", begin)) >= 0) {
			if (npos > begin) {// 前部有字符串
				list.add(new StringData(str.substring(begin, npos),false));
			}
			npos2 = this.getPeiduiKuohao(str, npos + 1, '{', '}');
			// With no matching brace, the text from this "${" on is kept as one trailing literal
			// by the block after the loop.
			if (npos2 < npos) {
				begin = npos;
				break;
			} else {
				begin = npos2 + 1;
			}
			// Only bodies made of letters, digits, dots and underscores are evaluated; the stored
			// text keeps the ${ and } delimiters, which the EL expression syntax requires.
			if(str.substring(npos+2, npos2).trim().matches("[\\.\\_0-9a-zA-Z]+")){
				list.add(new StringData(str.substring(npos , npos2+1),true));
			}else{
				list.add(new StringData(str.substring(npos , npos2+1),false));
			}
		}
		if (begin < str.length()) {// 后部有字符
			list.add(new StringData(str.substring(begin),false));
		}
	}
	
	/**
	 * <p>
	 * 寻找配对(),[],{}的函数
	 * </p>
	 * 
	 * @param str
	 *            待分析的符串
	 * @param start
	 *            开始位置
	 * @param startstr
	 *            开始符号
	 * @param stopstr
	 *            终止符号
	 * @return int
	 */
	private int getPeiduiKuohao(String str, int start, char startstr,
			char stopstr) {
		if(str==null)return -1;
		int strlen = str.length();
		char c = 0;
		int peidui = 0;
		// Scanning starts on the opening brace itself, so depth is 1 after the first character and
		// the close that brings it back to 0 is the match; nested pairs as in ${a{b}} are skipped
		// over. Returns -1 if the text ends first.
		for (int ci = start; ci < strlen; ci++) {
			c = str.charAt(ci);
			if (c == startstr) {
				peidui++;
			} else if (c == stopstr) {
				peidui--;
				if (peidui == 0) {
					str=null;
					return ci;
				}
			} 
			
		} 
		str=null;
		return -1;
	}
	private String getStringDataString(StringData str, PageContext pageContext) {
		String s=null;
		if(str.isCommand){
			s=this.proprietaryEvaluate(str.str, pageContext);
		}else{
			s=str.str;
		}
		// A null evaluation result prints as empty text.
		return s==null?"":s;
	}
	private static JspFactory jspf= JspFactory.getDefaultFactory();
	private String proprietaryEvaluate(String expression, PageContext pageContext) {
		/* Resolve the expression using the EL engine & return the result. */
		ExpressionFactory exprFactory = jspf.getJspApplicationContext(pageContext.getServletContext()).getExpressionFactory();
		ELContext ctx = pageContext.getELContext();
		// Requesting String.class makes the EL engine coerce numbers and other values to text.
		ValueExpression ve = exprFactory.createValueExpression(ctx,expression, String.class);
		Object retValue = ve.getValue(ctx);
		return (String)retValue;
	}
	private class StringData{
		private String str;
		private boolean isCommand;//是否为函数
		private StringData(String str,boolean isCommand){
			this.str=str;
			this.isCommand=isCommand;
		}
	}
	public String getEncode() {
		// Falls back to UTF-8 when no encoding was given.
		return Tools.stringIsNotNull(encode)?encode:"UTF-8";
	}
}
