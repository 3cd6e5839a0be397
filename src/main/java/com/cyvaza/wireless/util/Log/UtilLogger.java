/*
 * Static front end over one shared Log: writeLog joins its arguments with JavaTools.logString and
 * logs them at debug under "name|", adding "error|" and also sending the exception to error2 when
 * one is given. Instances only hold a name for the log shortcuts.
 */
package com.cyvaza.wireless.util.Log;

import com.cyvaza.wireless.util.JavaTools;

/**
 * <p>
 * 跟踪日志输出类
 * </p>
 */
public class UtilLogger
{
	/**
	 * Shared by all instances, so setLogger reconfigures logging for every caller.
	 */
	private static Log logger = Log.newInstance();
	/**
	 * 输出日志的名称
	 */
	private String m_name = null;

	/**
	 * 初始数据
	 * 
	 * @param name
	 *            输出日志的名称
	 */
	protected UtilLogger(String name)
	{
		this.m_name = name;
	}

	/**
	 * 初始化日志对象
	 * 
	 * @param name
	 *            以name配置文件为准，设置log文件
	 */
	public static void setLogger(String name)
	{
		// The error log name is the given name plus "error"; a null name passes null for both.
		logger.init(null, name, name != null ? new StringBuilder(name).append("error").toString() : null);
	}

	public void log(Object... s)
	{
		writeLog(null, m_name, s);
	}
	
	public void log(Exception e, Object... s)
	{
		writeLog(e, m_name, s);
	}

	/**
	 * 静态方法，输出日志
	 */
	public static void writeLog(String name, Object... s)
	{
		writeLog(name, JavaTools.logString(s), null);
	}

	/**
	 * 静态方法，输出异常日志
	 */
	public static void writeLog(Exception e, String name, Object... s)
	{
		// A null name becomes an empty string here, while the other paths print "UtilLogger".
		writeLog(name != null ? name : "", JavaTools.logString(s), e);
	}

	public static void writeErrorLog(Throwable e, String name, Object... s)
	{
		logger.error2(e, name == null ? "UtilLogger" : name, s);

	}

	protected static void writeLog(String name, String str, Throwable e)
	{
		logger.debug(new StringBuilder(name == null ? "UtilLogger" : name).append("|").append(e == null ? "" : "error|")
				.append(str).toString(), e);
		// An exception is logged twice: at debug with the trace, and through error2.
		if(e != null)logger.error2(e, name == null ? "UtilLogger" : name, str);

	}

}
