/*
 * Reads a list file whose lines name terminal config files, builds a TerminalInfConfig for each,
 * and serves lookups by its name. An instance can live as a ServletContext attribute or in a
 * static shared field; the two are independent, so creating one does not set the other. Each
 * instance registers itself with a ConfigObject, which supplies the list through
 * refresh(InputStream). Every lookup calls check() on that ConfigObject first and then reads the
 * current map.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.config.configer.TxtConfigInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * 终端配置列表，每行为一个相对于根路径的终端配置文件
 */
public class TerminalDefineList implements TxtConfigInterface {
	private Map<String,TerminalInfConfig> m_list;
	private final static String Context_Key = "TerminalDefineList_Context_Key";
	public final static String MAIN_FROM = "mainfrom";
	public final static int From_TYPE_KONG=1;
	public final static int From_TYPE_MONTERNET=2;
	public final static int From_TYPE_OTHER=3;
	
	private ConfigObject m_config = null;
	private String m_rootpath;
	private static TerminalDefineList m_this = null;
	
	/**
	 * The path is rootpath and filename joined with no separator, so "/conf/" + "list.txt" gives
	 * "/conf/list.txt" and rootpath must end with one; each listed line is joined to rootpath the
	 * same way.
	 */
	public TerminalDefineList(String rootpath,String filename){
		m_rootpath = rootpath;
		m_config = new ConfigObject(rootpath +filename);
		m_config.setTxtConfigInterface(this);
	}
	
	/**
	 * A null value counts as the main source; otherwise the value must equal "mainfrom", ignoring
	 * case.
	 */
	public static boolean isMainFrom(String from) {
		if(from!=null&&!MAIN_FROM.equals(from.toLowerCase())){			
			return false;
		}else{
			return true;
		}
	}

	/**
	 * An attribute that already exists is returned as is, and the rootpath and filename arguments
	 * are not compared with it.
	 */
	public static TerminalDefineList createTerminalDefineListToServletContext(ServletContext context,String rootpath,String filename) {
		TerminalDefineList list = (TerminalDefineList)context.getAttribute(Context_Key);
		if(list==null){
			list = new TerminalDefineList(rootpath,filename);
			context.setAttribute(Context_Key, list);
		}
		return list;		
	}
	
	public static TerminalDefineList getTerminalDefineListFromServletContext(ServletContext context) {
		return (TerminalDefineList)context.getAttribute(Context_Key);				
	}
	
	/**
	 * Only the first call's paths are used; later calls return the same instance.
	 */
	public static TerminalDefineList createTerminalDefineListToShare(String rootpath,String filename){
		if(m_this==null){
			synchronized (TerminalDefineList.class.getName()) {
				if(m_this==null){
					m_this = new TerminalDefineList(rootpath,filename);
				}
			}
		}
		return m_this;	
	}
	
	public static TerminalDefineList getTerminalDefineListFromShare(){
		return m_this;
	} 
	

	/**
	 * 重新读取
	 * @param in InputStream
	 */
	public void refresh(InputStream in) {
		// A null root path skips reading, leaving the previous map or, on the first load, an empty
		// one.
		if (m_rootpath != null) {
			InputStreamReader read = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(read);
			String strbuf = null;
			TerminalInfConfig inf = null;
			try {
				Map<String,TerminalInfConfig> list = new HashMap<String,TerminalInfConfig>();
				while ((strbuf = reader.readLine()) != null) {
					inf = new TerminalInfConfig(m_rootpath+strbuf);
					// Lines whose configs share a name keep the last one.
					list.put(inf.getName(),inf);
				}
				// An empty list file, or an IOException while reading, leaves the previous map in
				// place instead of clearing it.
				if (list.size() > 0) {
					m_list = list;
				}
			} catch (IOException e) {
			}
			try {
				reader.close();
				read.close();
			} catch (IOException e) {
			}
		}
		// After the first refresh, lookups find an empty map rather than null.
		if(m_list==null){
			m_list = new HashMap<String,TerminalInfConfig>();
		}
	}
	
	public TerminalInfConfig getTerminalInfConfig(String listname){
		if(listname!=null){
			m_config.check();
			Map<String,TerminalInfConfig> m = m_list;
			if(m!=null){
				// The key must equal getName() of the stored TerminalInfConfig exactly.
				return m.get(listname);
			}
		}
		return null;
	}
	
	/**
	 * 直接匹配PhoneType
	 * @param listname String
	 * @param name String
	 * @return String
	 */
	public String getTerminalLink(String listname,String name){
		TerminalInfConfig config = getTerminalInfConfig(listname);
		if(config!=null){
			return config.getTerminalLink(name);
		}
		return null;
	}
	
	/**
	 * 直接匹配PhoneType
	 * @param listname String
	 * @param name String
	 * @return TerminalInf
	 */
	public TerminalInf getTerminal(String listname,String name){
		TerminalInfConfig config = getTerminalInfConfig(listname);
		if(config!=null){
			return config.getTerminal(name);
		}
		return null;
	}
	
	/**
	 * 判断是否含有终端
	 * @param listname String
	 * @param name String
	 * @return boolean
	 */
	public boolean haveTerminal(String listname,String name){
		TerminalInfConfig config = getTerminalInfConfig(listname);
		if(config!=null){
			return config.haveTerminal(name);
		}
		return false;
	}

}
