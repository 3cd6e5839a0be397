/*
 * Keeps named sets of non-comment lines read from text files. createConfigLineList builds an
 * instance whose ConfigObject feeds the file's stream to refresh(InputStream), then registers the
 * instance in a static map under the ConfigObject's name. isIn and getList call m_config.check()
 * before reading the set. refresh swaps in a whole new set in one assignment.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.config.configer.TxtConfigInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * @description 单行文本处理类，当文本中没有逗号，等号之类的分隔符号，可以用这个类，而且定义的是个集合<br>
 * 			也就是说，可以当一个独立的类来使用，也可以像数组一样，通过key来识别获取<br>
 * 	支持本地文件或者网络文件，用http或https开头来区分网络文件<br>
 * 	详细使用方式参考ConfigObject<br>
 * 		静态配置文件缓存方式的调用方式，请看MemFileInf的继承类的描述<br>
 */
public class ConfigLineList extends UtilLogger implements TxtConfigInterface{
	/**
	 * 存储创建的配置对象，key为createConfigLineList时候的文件名(不含路径和扩展名)
	 */
	private static Map<String,ConfigLineList> m_configlist = new HashMap<String,ConfigLineList>();
	
	private Set<String> m_list;
	private String m_name;
	private ConfigObject m_config = null;
	
	/**
	 * 构造函数
	 * @param filename 需要解析的文件名
	 */
	private ConfigLineList(String filename) {
		super("ConfigLineList");
		m_list = new HashSet<String>();
		m_config = new ConfigObject(filename);
		m_config.setTxtConfigInterface(this);
		m_name = m_config.getName();
	}
	/**
	 * 进行创建的函数，可以在程序启始时候调用
	 * @param filename 需要解析的文件名
	 * @return 返回创建的配置对象
	 */
	public static ConfigLineList createConfigLineList(String filename) {
		ConfigLineList list = new ConfigLineList(filename);
		// With a null name the instance is not registered but is still returned for direct use. A
		// duplicate name replaces the earlier map entry.
		if(list.m_name != null) {			
			m_configlist.put(list.m_name, list);			
		}
		return list;
	}
	
	/**
	 * 判断linestr字符串在具体key的名为listname名内是否存在
	 * @param listname 存储字符串列表的key名字
	 * @param linestr 需要被判断的字符串
	 * @return 存在返回true,不存在返回false
	 */
	public static boolean isIn(String listname,String linestr){
		if(listname != null && linestr != null) {
			ConfigLineList list = m_configlist.get(listname);
			if(list != null) return list.isIn(linestr);
		}
		return false;
	}
	/**
	 * 判断linestr字符串在是否存在于缓存列表内
	 * @param linestr 需要被判断的字符串
	 * @return 存在返回true,不存在返回false
	 */
	public boolean isIn(String linestr){
		if(!StringUtils.isBlank(linestr)) {
			m_config.check();
			// m_list is read once into a local, so a refresh that replaces it mid-call cannot mix
			// two sets.
			Set<String> list = m_list;
			if(m_list!=null && list != null) return list.contains(linestr);
		}
		return false;
	}
	/**
	 * 获得列表的配置文件的内容内容，这里是逐行读取的列表内容
	 * @return 返回存储的列表内容，如果列表为空，将返回null
	 */
	public String[] getList() {
		m_config.check();
		Set<String> list = m_list;
		// An empty or never-loaded list yields null, not an empty array.
		if(m_list != null) {
			if(list != null && list.size() > 0) {
				String[] l = new String[list.size()];
				list.toArray(l);
				return l;
			}
		}
		return null;
	}

	@Override
	public void refresh(InputStream in) {
		InputStreamReader phSr;
		BufferedReader phReader;
		String sbuf;
		Set<String> sset;
		List<String> s;
		
		try {
			// Bytes are decoded as gb2312.
			phSr = new InputStreamReader(in, "gb2312");
			if(phSr != null) {
				phReader  = new BufferedReader(phSr);
				if(phReader != null) {
					s = new ArrayList<String>();
					sbuf = "";
					while((sbuf = phReader.readLine()) != null){
						// Blank lines and lines starting with "#" are dropped. A line such as "
						// abc" is kept with its leading space, since it is not trimmed.
						if(!StringUtils.isBlank(sbuf) && !sbuf.startsWith("#")) {
							// Duplicates are dropped, keeping first-seen order, which the
							// LinkedHashSet below preserves.
							if(s.indexOf(sbuf) < 0) s.add(sbuf);
						}
					}
					// When the file has no usable lines, m_list keeps its previous contents
					// instead of becoming empty.
					if(s.size() > 0) {
						sset = new LinkedHashSet<String>();
						for(int i=0;i<s.size();i++) {
							sset.add(s.get(i));
						}
						m_list = sset;
					}
					phReader.close();
				}
				phSr.close();
			}
		}catch(Exception e) {
			log(e,"ConfigLineList read|-|error");
		}
	}
}
