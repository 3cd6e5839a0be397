/*
 * Abstract cached config file: check() runs forceCheck() only when isChanged() reports a change,
 * and forceCheck() passes the parsed XML root or a raw input stream to the subclass's matching
 * refresh overload, chosen by the type given at construction.
 */
package com.cyvaza.wireless.util.config;

import com.cyvaza.wireless.util.cache.MemFileInf;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * @description 配置文件基本的内存缓存控制类, 需要继承后使用<br>
 * 			支持 xml文件或者任意文本文件，xml文件按root根结点解析，其他文件按输入流解析<br>
 * 			配置文件缓存方式的调用方式，请看MemFileInf的继承类的描述<br>
 */
public abstract class ConfigBase extends MemFileInf{
	protected final static int TYPE_XML = 1;		//XML文件
	protected final static int TYPE_OTHER = 2;		//非XML文件
	
	private int m_type;
	
	protected ConfigBase(String filename,int type){
		super(filename,60);
		m_type = type;
		// This runs inside the superclass constructor, so a subclass's refresh can fire before the
		// subclass's own field initializers have run.
		check();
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
			if(m_type == TYPE_XML) {
				Document doc = getXmlDocument();
				if(doc != null){
					Element root = doc.getRootElement();
					if(root != null){
						try{
							refresh(root);
						}
						catch(Exception e){}
					}
				}
			}else {
				InputStream in = getInputStream();
				if(in != null) {
					try{
						refresh(in);
					}
					catch(Exception e){}
					// The stream is closed here whether or not refresh threw, so
					// refresh(InputStream) implementations need not close it.
					try {
						in.close();
					} catch (IOException e) {}
				}
			}
		}
	}
	protected void check(){
		if(isChanged()) {
			forceCheck();
		}
	}
	
	protected abstract void refresh(Element root);
	protected abstract void refresh(InputStream in);
}
