/*
 * Watches one local or http file and, when it changes, hands its content to whichever consumers
 * are registered: a jdom root, a dom4j root, an input stream, the raw bytes, or a list of parsed
 * lines. MemFileInf supplies change detection and loading. check decides whether to reload on the
 * calling thread or on a new one, and forceCheck reads the file and calls each consumer's refresh
 * in turn. Each setter stores its consumer and runs forceCheck at once, so content is delivered on
 * registration.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.MemFileInf;
import com.cyvaza.wireless.util.config.configer.ByteArrayConfigInterface;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;
import com.cyvaza.wireless.util.config.configer.TxtConfigInterface;
import com.cyvaza.wireless.util.config.configer.Xml4jConfigInterface;
import com.cyvaza.wireless.util.config.configer.XmlConfigInterface;
import com.cyvaza.wireless.util.thread.ThreadCloser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;

/**
 * @description 具体的判断配置文件是否改正的缓存辅助类<br>
 * 			目前支持按行解析的txt格式配置文件，xml格式配置文件（jdom和dom4j的方式）和任意文件<br>
 * 			如果文件是一个xml文件，则实现XmlConfigInterface接口的refresh(Element root)方法,会返回xml文件的root根结点<br>
 * 			如果用dom4j方式解析xml文件，则实现Xml4jConfigInterface接口的refresh(org.dom4j.Element root)方法,会返回xml文件的root根结点<br>
 * 			如果需要自己读取文件内容，则实现TxtConfigInterface接口的refresh(InputStream in)方法,会返回文件的输入流<br>
 * 			如果文件是其他文件，则实现ByteArrayConfigInterface接口的refresh(byte[] data)方法,会返回读取文件的byte数组<br>
 * 		如果实现ConfConfigInterface接口的refresh(List lines)方法，文件按行解析，以#开头的行被忽略，每行先trim()<br>
 * 			类型为0(NORMAL)时，每行作为一个String存储<br>
 * 			类型为1(ASGMT)时，每行按第一个分隔符分成左右两部分，存储为String[2]，没有分隔符的行被忽略<br>
 * 			类型为2(SPLIT)时，每行按分隔符(正则表达式)拆分，存储为String[]<br>
 * 			其中每个字符串项都经过trim()<br>
 * 		文件可以是以http为头的网络文件，或者本地文件<br>
 * 		配置文件缓存方式的调用方式，请看MemFileInf的继承类的描述<br>
 */
public class ConfigObject  extends MemFileInf {
	/**
	 * Shared by all instances to spread their refresh intervals.
	 */
	private static Random m_random = new Random(System.currentTimeMillis());
	
	
	private TxtConfigInterface m_txtuser = null;
	private XmlConfigInterface m_xmluser = null;
	private Xml4jConfigInterface m_xml4juser = null;
	private ConfConfigInterface m_confuser = null;
	private ByteArrayConfigInterface m_byteuser = null;
	
	private int m_configType;
	private String m_configOperator;
	
	private String m_name;				//计算的配置文件名字
	private String m_path;				//计算的配置文件所在的路径
	
	/**
	 * Counts the consumer deliveries forceCheck has attempted; while it is 0, check reloads
	 * synchronously.
	 */
	private long checkTimes;
	private String encode;
	
	/**
	 * 构造函数，文件的字符编码使用默认的GBK
	 * @param filename 需要动态加载到内存的文件
	 */
	public ConfigObject(String filename){
		this(filename,null);
	}
	/**
	 * 构造函数
	 * @param filename 需要动态加载到内存的文件
	 * @param encode 文件的字符编码，如果为空，就用默认的GBK；
	 * 		用于ConfConfigInterface按行解析文件时
	 */
	public ConfigObject(String filename,String encode){
		super(filename,fileFreshTime(filename));
		setTimeOut(fileFreshTime(filename));
		computeName(filename);
		this.encode = encode;
		if(!Tools.stringIsNotNull(this.encode)) this.encode = "GBK";

		// No consumer is set yet in this constructor, so these calls deliver nothing; the first
		// delivery happens when a setter runs forceCheck.
		check();
		forceCheck();
	}
	
	/**
	 * 网络文件和本地文件使用不同的刷新间隔，并加上随机值以错开刷新时间
	 */
	private static int fileFreshTime(String filename) {
		// Http files get 600000 plus a random offset under 1000, and local files get 20000 plus
		// that offset, e.g. 20437.
		if(MemFileInf.isHttpFile(filename)) return 600000 + getRandomNum();
		return 20000 + getRandomNum();
	}
	private static int getRandomNum() {
		int n = m_random.nextInt();
		if(n < 0) n = 0 - n;
		return n % 1000;
	}
	/**
	 * 构造函数
	 * @param filename 需要动态加载到内存的文件
	 * @param txtuser 以输入流方式解析文件
	 * @param xmluser 解析xml文件
	 */
	public ConfigObject(String filename,TxtConfigInterface txtuser,XmlConfigInterface xmluser ){
		super(filename,fileFreshTime(filename));
		setTimeOut(fileFreshTime(filename));
		computeName(filename);
		setTxtConfigInterface(txtuser);
		setXmlConfigInterface(xmluser);
		
		check();
		forceCheck();
	}
	private void computeName(String filename) {
		m_name = computeFileName(filename);
		m_path = computeFilePath(filename);
	}
	
	/**
	 * @param filename
	 * @return 返回filename的文件路径(含结尾的分隔符)，没有路径分隔符的情况下返回null
	 */
	public static String computeFilePath(String filename) {
		// Takes the later of the last "/" or "\", so "/conf/a.txt" gives "/conf/" and "a.txt"
		// gives null.
		int npos = Math.max(filename.lastIndexOf("/"),filename.lastIndexOf("\\"));
		if(npos >= 0) return filename.substring(0,npos+1);
		return null;
	}
	/**
	 * @param filename
	 * @return 返回filename不含路径和扩展名的文件名字，没有扩展名的情况下返回null
	 */
	public static String computeFileName(String filename) {
		int npos = Math.max(filename.lastIndexOf("\\"),filename.lastIndexOf("/"));
		// Looks for the first dot after the last separator: "/conf/a.tar.gz" gives "a", and
		// "/conf/readme" gives null.
		int npos2 = filename.indexOf(".", npos<0?0:npos+1);
		if(npos2 > npos) return filename.substring(npos>=0?npos+1:0, npos2);
		return null;
	}
	
	/**
	 * 按行解析文件，类型为0(NORMAL)，分隔符为空格
	 * @param user 按行解析文件的实现类
	 */
	public void setConfConfigInterface(ConfConfigInterface user){
		setConfConfigInterface(user,-1,null);
	}
	/**
	 * @param user 按行解析文件的实现类
	 * @param configType 对应的类型：0(NORMAL)、1(ASGMT)、2(SPLIT) 之一，其他值按0处理
	 * @param operator 分割字符串，为空时使用空格
	 */
	public void setConfConfigInterface(ConfConfigInterface user,int configType,String operator){
		m_confuser = user;
		m_configType = configType;
		switch(m_configType) {
		case ConfConfigInterface.Config_Type_Normal:
		case ConfConfigInterface.Config_Type_Assignment:
		case ConfConfigInterface.Config_Type_Split:
			break;
		default:
			m_configType = ConfConfigInterface.Config_Type_Normal;
		}
		
		m_configOperator = operator;
		if(!Tools.stringIsNotNull(m_configOperator)) m_configOperator = " ";
		
		// Loads right away so the new consumer gets the current content; any other registered
		// consumers are refreshed again too.
		forceCheck();
	}
	
	/**
	 * @description 定义当前文件以输入流方式解析
	 * 当文本文件需要用后面设置的txtuser这个接口实现类来解析的时候需要调用该函数
	 * @param user 解析txt文件的实现类
	 */
	public void setTxtConfigInterface(TxtConfigInterface user){
		m_txtuser = user;
		forceCheck();
	}
	/**
	 * @description 定义当前文件为xml文件
	 * 当xml文件需要如果用后面设置的xmluser这个接口实现类来解析
	 * 的时候需要调用该函数
	 * @param user 解析xml文件的实现类
	 */
	public void setXmlConfigInterface(XmlConfigInterface user){
		m_xmluser = user;
		forceCheck();
	}
	
	public void setXml4jConfigInterface(Xml4jConfigInterface user){
		m_xml4juser = user;
		forceCheck();
	}
	
	/**
	 * @description 定义当前文件为byte[]格式
	 * 当文件需要以byte数组方式解析的时候需要调用该函数
	 * @param user 解析byte数组的实现类
	 */
	public void setByteArrayConfigInterface(ByteArrayConfigInterface user){
		m_byteuser = user;
		forceCheck();
	}
	/**
	 * 触发文件重新从本地加载或者从网络上下载
	 */
	public void reload(){
		cleanCheck();
		check();
	}
	
	protected void forceCheck(){
		if(isRight()){
			// Consumers are served in a fixed order, and each refresh is wrapped so that an
			// exception from one consumer neither stops the others nor reaches the caller.
			if(m_xmluser != null){
				checkTimes++;
				Document doc = getXmlDocument();
				if(doc != null){
					Element root = doc.getRootElement();
					if(root != null){
						try{
							m_xmluser.refresh(root);
						}
						catch(Exception e){}
					}
				}
			}
			if(m_xml4juser != null){
				checkTimes++;
				org.dom4j.Document doc = getXml4jDocument();
				if(doc != null){
					org.dom4j.Element root = doc.getRootElement();
					if(root != null){
						try{
							m_xml4juser.refresh(root);
						}
						catch(Exception e){}
					}
				}
			}
			if(m_txtuser != null) {
				checkTimes++;
				InputStream in = getInputStream();
				if(in != null) {
					try{
						m_txtuser.refresh(in);
					}
					catch(Exception e){}
					// The stream is closed here after the consumer returns, whether or not it
					// threw.
					try {
						in.close();
					} catch (IOException e) {}
				}
			}
			if(m_byteuser != null) {
				checkTimes++;
				byte[] bytes = getBytesSrc();
				if(bytes != null) {
					try{
						m_byteuser.refresh(bytes);
					}
					catch(Exception e){}
				}
			}
			if(m_confuser != null){
				checkTimes++;
				String[] lines = toLines(encode);
				List<Object> l = new ArrayList<Object>();
				if(lines != null && lines.length > 0) {					
					int n = 0;
					String[] s = null;
					for(int i=0;i<lines.length;i++) {
						// Null and empty lines are skipped before trimming, so a line of only
						// spaces becomes "" and, in NORMAL mode, is kept as an empty entry.
						if(lines[i] != null && lines[i].length() > 0){
							lines[i] = lines[i].trim();
							if(!lines[i].startsWith("#")) {
								switch(m_configType) {
								case ConfConfigInterface.Config_Type_Normal:
									l.add(lines[i]);
									break;
								case ConfConfigInterface.Config_Type_Assignment:
									n = lines[i].indexOf(m_configOperator);
									// n > 0 requires a key before the operator: with "=", " a = b
									// " gives ["a","b"], while "=b" or "ab" is dropped.
									if(n > 0) {
										s = new String[2];
										s[0] = lines[i].substring(0,n).trim();
										s[1] = lines[i].substring(n + m_configOperator.length()).trim();
										l.add(s);
									}
									break;
								case ConfConfigInterface.Config_Type_Split:
									// Here the operator is a regular expression, and String.split
									// drops trailing empty fields: "a,,b," with "," gives
									// ["a","","b"].
									s = lines[i].split(m_configOperator);
									if(s != null && s.length > 0) {
										for(int j=0;j<s.length;j++) {
											if(s[j]!=null) s[j] = s[j].trim();
										}
										l.add(s);
									}
									break;
								}
							}
						}
					}
				}
				// refresh is called even when the file yields no lines, so the consumer gets an
				// empty list in place of its old content.
				try{
					m_confuser.refresh(l);
				}
				catch(Exception e){}
			}
		}
	}
	
	public void check(){
		if(isChanged()) {
			try{
				//当线程未初始化，不能启动线程
				if(isNoUseThread() || checkTimes == 0 || Tools.isDebug) {
					forceCheck();
				}else {
					final Thread t = new Thread(){
						public void run(){
							try{ 
								forceCheck();
							}catch (Exception e) {
								log(e,"forceCheck Exception");
							}finally{
								// Runs after every background reload, whether it failed or not.
								ThreadCloser.onThreadClose();
							}
						}
					};
					t.start();
				}
			}catch (Exception e) {
				log(e,"create forceCheck Thread Exception");
			}
		}
	}
	
	public String getName(){return m_name;}
	public String getPath(){return m_path;}
	
	/**
	 * 返回某一行内容，按照第一个=来分隔
	 * @param lineString 某一行内容
	 * @return 返回size为2的String[]，"="的左右值；没有"="时返回null
	 */
	public String[] getConfigLine(String lineString) {
		String[] s;
		if(lineString != null) {
			// Unlike the ASGMT parser, this splits on the first '=' without trimming: "k = v=w"
			// gives ["k "," v=w"], and "=v" gives null.
			int npos = lineString.indexOf('=');
			if(npos>0) {
				s = new String[2];
				s[0] = lineString.substring(0,npos);
				s[1] = lineString.substring(npos+1);
				return s;
			}
		}
		return null;
	}
	
	public int getConfigType(){return m_configType;}
	public String getConfigOperator(){return m_configOperator;}
}
