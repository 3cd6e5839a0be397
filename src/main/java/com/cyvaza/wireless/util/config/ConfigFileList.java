/*
 * Keeps a name-to-ConfigFile map built from a list file whose lines are name=path, optionally
 * followed by ,type,separator. A ConfigObject parses the list in ASGMT mode on "=" and calls
 * refresh with the [name, value] pairs. refresh builds a new map of ConfigFile objects and swaps
 * it in. Every lookup goes through getConfigFile, which calls check first so that an edited list
 * file is re-read before the name is resolved.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description  配置文件列表类
 * 			可以动态刷新读取配置文件<br>
 * 			初始化函数为newInstence<br>
 * 		存储结果为ConfigFile，可以通过getConfigFile(String 配置名称)获得<br>
 * 		该配置文件每行格式为 名称=路径 或者 名称=路径,类型,分隔符<br>
 * 			类型可为数值:0,1,2：0为NORMAL，1为ASGMT，2为SPLIT，也可以为normal/asgmt/split(不区分大小写)<br>
 * 		类型和分隔符是后面调用ConfigFile的newInstence函数中的configType和operator参数,<br>
 * 		<br>
 * 		例子：<br>
 * 		<![CDATA[
 		normal=normal.txt,asgmt,=
 		hhehe=weixikescms_autopush.sql
 		 ]]>
 		 其中路径可以为相对本配置文件的相对路径，也可以为以/开头或者含有:的路径(例如http地址)，如果是相对本文件，<br>
 		 例如上例子中normal.txt和weixikescms_autopush.sql文件如果放在本配置文件同一目录下，<br>
 		 那么他们的路径就只需要这样写：normal.txt ， 这就相当于xxx/normal.txt（假设xxx为本配置文件所在路径）<br>
 		详细使用方式参考ConfigObject<br>
 		 配置文件缓存方式的调用方式，请看MemFileInf的继承类的描述<br>
 */
public class ConfigFileList extends UtilLogger implements ConfConfigInterface{
	/**具体的判断配置文件是否改正的缓存辅助类*/
	private ConfigObject m_config;
	
	/**映射列表 key为单个配置的名字,即每行=号左边的名称*/
	private Map<String,ConfigFile> m_fileList;
	
	private ConfigFileList(String fileName) {
		super("ConfigFileList");
		m_config = new ConfigObject(fileName);
		// Lines are split only at the first "=", so the value part may itself contain "=", as a
		// separator of "=" does.
		m_config.setConfConfigInterface(this,Config_Type_Assignment,"=");
	}
	/**
	 * 初始化函数 创建单个配置文件读取实例
	 * @param fileName 需要读取的配置文件 可以是以http或https开头的网络文件或者为本地文件全路径
	 * @return 返回创建的实例,失败则为null<br>
	 */
	public static ConfigFileList newInstence(String fileName) {
		if(Tools.stringIsNotNull(fileName) && FileOperate.fileExists(fileName)) return new ConfigFileList(fileName);
		return null;
	}
	/**
	 * <p>获得配置文件的内容
	 * <p>
	 * @param name 需要获得配置的标识名字
	 * @return 返回当前缓存的的配置文件列表,如果配置文件中没有列表数据，返回的列表为空列表
	 */
	public List<String[]> getLinesArray(String name) {
		ConfigFile cf = getConfigFile(name);
		if(cf != null) return cf.getLinesArray();
		return new ArrayList<String[]>();
	}
	/**
	 * <p>获得配置文件的内容
	 * @param name 需要获得配置的标识名字
	 * @return 返回当前缓存的的配置文件列表,如果配置文件中没有列表数据，返回的列表为空列表
	 */
	public List<String> getLines(String name) {
		ConfigFile cf = getConfigFile(name);
		if(cf != null) return cf.getLines();
		return new ArrayList<String>();
	}
	/**
	 * 获得单个配置的实例
	 * @param name 需要获得配置的标识名字
	 * @return 返回具体的配置实例ConfigFile
	 */
	public ConfigFile getConfigFile(String name){
		if(Tools.stringIsNotNull(name)) {
			m_config.check();
			Map<String,ConfigFile> m = m_fileList;
			// The map is read once into a local, because refresh replaces the field, possibly on a
			// background thread.
			if(m != null) return m.get(name);
		}
		return null;
	}
	/**
	 * @param name 需要获得配置的标识名字
	 * @param lineString 判断的字符串
	 * @return 如果lineString在配置内容内,返回true
	 * 判断为只判断没有分隔符分隔的内容
	 */
	public boolean isIn(String name,String lineString){
		ConfigFile cf = getConfigFile(name);
		if(cf != null && cf.isIn(lineString)) return true;
		return false;
	}
	@Override
	public void refresh(List lines) {
		// The map is built fully before it is assigned, so readers see either the old map or the
		// new one; a repeated name keeps its last line.
		Map<String,ConfigFile> l = new HashMap<String,ConfigFile>();
		ConfigFile cf = null;
		int type=0;
		String splitKey = null;
		int npos = 0;
		String text = null;
		
		for(String[] s:((List<String[]>)lines)) {
			if(s.length >= 2 && Tools.stringIsNotNull(s[0]) && Tools.stringIsNotNull(s[1])) {
				type = Config_Type_Normal;
				splitKey = null;
				npos = s[1].indexOf(',');
				// Example "normal.txt,asgmt,=": the path becomes "normal.txt" and text becomes
				// "asgmt,=", then the separator is "=" and the type text is "asgmt". With only one
				// comma, as in "a.txt,1", no separator follows and the type stays NORMAL; a comma
				// at index 0 is not taken as a delimiter.
				if(npos > 0) {
					text = s[1].substring(npos+1);
					s[1] = s[1].substring(0,npos);
					npos = text.indexOf(',');
					if(npos > 0) {
						// Everything after the second comma is the separator, so the separator may
						// itself contain commas.
						splitKey = text.substring(npos+1);
						text = text.substring(0, npos).toLowerCase().trim();
						type = Tools.toInt(text);
						// A negative result from Tools.toInt sends the text to the name constants;
						// an unknown name falls back to NORMAL.
						if(type < 0) {
							if(Config_String_Normal.equals(text)) type = Config_Type_Normal;
							else if(Config_String_Assignment.equals(text)) type = Config_Type_Assignment;
							else if(Config_String_Split.equals(text)) type = Config_Type_Split;
							else type = Config_Type_Normal;
						}
					}
				}
				// Paths with no leading "/" and no ":" are joined to this list file's directory,
				// e.g. a list at "/conf/list.txt" with "normal.txt" gives "/conf/normal.txt".
				if(!s[1].startsWith("/") && s[1].indexOf(':') < 0) s[1] = m_config.getPath() + s[1];
				
				cf = ConfigFile.newInstence(s[1], type, splitKey);
				// An entry whose file is missing gets null from newInstence and is left out of the
				// map.
				if(cf != null) l.put(s[0], cf);
			}
		}
		m_fileList = l;
		log("ConfigFileList fresh over");
	}
}
