/*
 * Holds one terminal's upper-cased name and its text and URL pairs, built from an XML element or
 * from a bare name, and renders the pairs as HTML links. Each pair is a two-element array of
 * display text and URL, with every ampersand in the URL stored as "&amp;".
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * 手机配置的缓存类
 */
public class TerminalInf {
	private String m_name;
	/**
	 * Each row is {text, url}; the field is null when the object has no links.
	 */
	private String[][] m_link;
	
	private TerminalInf(){
		m_name = null;
		m_link = null;
	}
	
	public void recycle(){
		m_name = null;
		m_link = null;
	}
	
	public static TerminalInf createTerminalInf(String name){
		TerminalInf inf = new TerminalInf();
		// The terminal starts with no links, so getLinkNum returns 0 until addLink is used.
		inf.m_name = (name==null?"":name.toUpperCase()); 
		return inf;
	}
	
	public static TerminalInf createTerminalInf(org.jdom.Element e){
		if(e!=null){
			String name = e.getAttributeValue("name");
			// Returns null when the name is missing or empty, when there are no link children, or
			// when none of them has both a non-empty cnname and a non-empty url.
			if(name!=null&&!name.equals("")){
				List<Element> link = e.getChildren("link");
				if(link!=null&&link.size()>0){
					String[][] linklist = new String[link.size()][2];
					String cnname = null;
					String url = null;
					int num=0;					
					Element ec = null;
					for(int i=0;i<linklist.length;i++){
						ec = link.get(i);
						if(ec!=null){
							cnname = ec.getAttributeValue("cnname");
							url = ec.getAttributeValue("url");
							if(cnname!=null&&url!=null&&!cnname.equals("")&&!url.equals("")){
								linklist[i][0] = cnname;
								//url 中的 & 统一替换为 &amp;
								url=Tools.replaceAll(url, "&amp;", "&");
								linklist[i][1]=Tools.replaceAll(url, "&", "&amp;");
								num++;								
							}					
						}
					}
					if(num>0){
						TerminalInf inf = new TerminalInf();										
						inf.m_name = name.toUpperCase();
						if(num==linklist.length){
							inf.m_link = linklist;
						}else{
							// Skipped links leave rows with null text, so only filled rows are
							// copied, in order; with three links where the second was invalid,
							// rows 0 and 2 are kept.
							inf.m_link = new String[num][2];
							int j=0; 
							for(int i=0;i<linklist.length&&j<inf.m_link.length;i++){
								if(linklist[i][0]!=null){
									inf.m_link[j]=linklist[i];
									j++;
								}
							}
						}
						return inf;
					}else{
						return null;
					}
				}
			}
		}
		return null;
	}
	
	//在程序中为终端额外添加链接
	public void addLink(String txt,String link){
		// Rebuilds the array with the new pair at the end, carrying the existing rows over as the
		// same arrays; the URL is escaped as in createTerminalInf.
		if(txt!=null&&link!=null){
			List<String[]> l = new ArrayList<String[]>();
			if(m_link!=null&&m_link.length>0){
				for(int i=0;i<m_link.length;i++){
					l.add(m_link[i]);	
				}	
			}		
			String[] links = new String[2];
			links[0]=txt;
			//url 中的 & 统一替换为 &amp;
			link=Tools.replaceAll(link, "&amp;", "&");
			links[1]=Tools.replaceAll(link, "&", "&amp;");
			l.add(links);
			m_link = new String[l.size()][];
			for(int i=0;i<l.size();i++){
				m_link[i]=l.get(i);
			}
		}
	}

	public String getName(){
		return m_name;
	}
	
	public int getLinkNum(){
		if(m_link!=null){
			return m_link.length;
		}else{
			return 0;
		}
	}
	
	public String[] getLink(int i){
		// An index at or past the end gives null; the result is a new array, so changing it leaves
		// the stored row unchanged.
		if(m_link!=null&&i<m_link.length){
			String[] s = new String[2];
			s[0] = m_link[i][0];
			s[1] = m_link[i][1];
			return s;
		}else{
			return null;
		}		
	}
	
	public String getALink(int i){
		String[] link = getLink(i);
		if(link!=null){
			// The URL becomes the href and the text becomes the anchor body, and each link ends
			// with a line break tag and a newline.
			return new StringBuffer("<a href=\"").append(link[1]).append("\">").append(link[0]).append("</a><br />\n").toString();
		}else{
			return "";
		}
	}

	public String getALink(){
		StringBuffer strbuf = new StringBuffer();
		// With no links the result is an empty string.
		for(int i=0;m_link!=null&&i<m_link.length;i++){
			strbuf.append(getALink(i));
		}
		return strbuf.toString();				
	}

}
