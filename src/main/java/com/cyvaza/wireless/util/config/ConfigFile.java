/*
 * Holds one line-based config file in memory as an insertion-ordered set, which a ConfigObject
 * refills by calling refresh with the parsed lines. Each getter first calls check so that a
 * changed file can be re-read, then copies the current set into a new list. NORMAL entries come
 * back as one-element arrays, other types as copies of the stored arrays, or as strings rejoined
 * with the operator. The factories return null for a blank name or a missing file.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * @description  map配置文件类,只读取单段内容。可以定义数据是否有=分开或者,分开，当作txt文件用。
 * 			支持本地文件或者网络文件，用http或https开头来区分网络文件
 * 		需要初始化newInstence函数
 * 		详细使用方式参考ConfigObject<br>
 * 		 配置文件缓存方式的调用方式，请看MemFileInf的继承类的描述<br>
 */
public class ConfigFile extends UtilLogger implements ConfConfigInterface{
	/**配置文件内容行列表 可以为String或String[]，具体看配置中的类型*/
	private Set<Object> lines;
	/**具体的判断配置文件是否改正的缓存辅助类*/
	private ConfigObject m_config;
	
	/**
	 * Registering with ConfigObject runs forceCheck, so when the file reads correctly the first
	 * refresh happens before the constructor returns; m_config must be assigned first because
	 * refresh reads its config type.
	 */
	private ConfigFile(String fileName,int configType,String operator){
		super("ConfigFileList");
		m_config = new ConfigObject(fileName);
		m_config.setConfConfigInterface(this, configType, operator);
	}
	/**
	 * 初始化函数 创建单个配置文件读取实例
	 * @param fileName 需要读取的配置文件 可以是以http或https开头的网络文件或者为本地文件全路径
	 * @param configType 配置文件的内容类型，
	 * 			可以为0(NORMAL)/1(ASGMT)/2(SPLIT)，其他值按0处理
	 * @param operator 当configType为1或2时候, 该值为文件中用于分割每行内容的分隔符
	 * @return 返回创建的实例,失败则为null
	 */
	public static ConfigFile newInstence(String fileName,int configType,String operator) {
		if(Tools.stringIsNotNull(fileName) && FileOperate.fileExists(fileName)) return new ConfigFile(fileName,configType,operator);
		return null;
	}
	/**
	 * 初始化函数 创建单个配置文件读取实例
	 * @param fileName 需要读取的配置文件 可以是以http或https开头的网络文件或者为本地文件全路径
	 * @return 返回创建的实例,失败则为null<br>
	 * 	注：本函数按照配置文件的内容为NORMAL类型来对配置文件进行解析
	 */
	public static ConfigFile newInstence(String fileName) {
		// -1 is not a known type, so setConfConfigInterface turns it into NORMAL and turns the
		// null operator into a space.
		return newInstence(fileName,-1,null);
	}
	/**
	 * <p>获得配置文件的内容
	 * <p>
	 * @return 返回当前缓存的的配置文件列表,如果配置文件中没有列表数据，返回的列表为空列表
	 */
	public List<String[]> getLinesArray() {
		List<String[]> ll;
		String[] ss;
		m_config.check();
		// Works on one snapshot, because refresh swaps the whole set, possibly from a reload
		// thread started by check.
		Set l = lines;
		ll = new ArrayList<String[]>();
		if(l != null ) {
			ss = null;
			if(m_config.getConfigType() == Config_Type_Normal) {
				for(String s:(Set<String>)l) {
					ss = new String[1];
					ss[0] = s;
					ll.add(ss);
				}
			}else {
				for(String[] s:(Set<String[]>)l) {
					ss = new String[s.length];
					// Each array is copied, so callers cannot change the cached entries.
					System.arraycopy(s, 0, ss, 0, s.length);
					ll.add(ss);
				}
			}
		}
		return ll;
	}
	/**
	 * <p>获得配置文件的内容
	 * <p>
	 * @return 返回当前缓存的的配置文件列表,如果配置文件中没有列表数据，返回的列表为空列表
	 */
	public List<String> getLines() {
		List<String> ll;
		StringBuffer strbuf;
		m_config.check();
		Set l = lines;
		ll = new ArrayList<String>();
		if(l != null ) {
			if(m_config.getConfigType() == Config_Type_Normal) {
				for(String s:(Set<String>)l) {
					ll.add(s.toString());
				}
			}else {
				strbuf = new StringBuffer();
				for(String[] s:(Set<String[]>)l) {
					strbuf.setLength(0);
					for(String part:s) {
						// The operator is inserted as plain text: with ASGMT and "=", the stored
						// pair ["a","b"] comes back as "a=b", and any spaces trimmed at parse time
						// are not restored.
						if(strbuf.length() > 0) strbuf.append(m_config.getConfigOperator());
						strbuf.append(part);
					}
					ll.add(strbuf.toString());
				}
			}
		}
		return ll;
	}
	/**
	 * 判断给定的字符串是否在当前的配置内容内
	 * @param lineString 判断的字符串
	 * @return 如果lineString在配置内容内,返回true
	 * 判断为只判断没有分隔符分隔的内容，也就是只能在configType为0(NORMAL)类型时候才有效
	 */
	public boolean isIn(String lineString){
		// The lookup only matches an exact trimmed line, e.g. "abc" but not " abc".
		if(Tools.stringIsNotNull(lineString) && m_config.getConfigType() == Config_Type_Normal) {
			m_config.check();
			if(lines != null) return lines.contains(lineString);
		}
		return false;
	}
	@Override
	public void refresh(List lines) {
		Set<Object> s;
		// A LinkedHashSet keeps file order and drops repeated strings in NORMAL mode; arrays
		// compare by identity, so repeated rows of the other types all stay.
		s = new LinkedHashSet<Object>();
		if(m_config.getConfigType() == Config_Type_Normal) {
			for(String item:((List<String>)lines)) {
				s.add(item);
			}
		}else {
			for(String[] item:((List<String[]>)lines)) {
				s.add(item);
			}
		}
		this.lines = s;
		log("ConfigFile",m_config.getFileName(),"fresh over");
	}
}
