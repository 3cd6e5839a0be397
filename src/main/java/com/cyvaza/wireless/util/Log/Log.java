package com.cyvaza.wireless.util.Log;

import com.cyvaza.wireless.util.JavaTools;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 日志门面: info/debug/error 三个级别各写到一个log4j logger
 */
public class Log {
	private static final String FQCN = Log.class.getName();
	private Logger info = Logger.getLogger("info");
	private Logger debug = Logger.getLogger("debug");
	private Logger error = Logger.getLogger("error");

	public static Log newInstance() {
		return new Log();
	}

	private static Logger logger(String name, Logger old) {
		return name == null || name.trim().length() == 0 ? old : Logger.getLogger(name.trim());
	}

	public Log init(String info, String debug, String error) {
		this.info = logger(info, this.info);
		this.debug = logger(debug, this.debug);
		this.error = logger(error, this.error);
		return this;
	}

	/**
	 * @param names 一个名称用于三个级别, 或者用逗号分隔的 info,debug,error
	 */
	public Log init(String names) {
		if (names == null || names.trim().length() == 0) return this;
		if (names.indexOf(',') < 0) return init(names, names, names);
		String[] n = names.split(",", -1);
		return init(n[0], n.length > 1 ? n[1] : null, n.length > 2 ? n[2] : null);
	}

	public void info(Object... s) {
		info.log(FQCN, Level.INFO, JavaTools.logString(s), null);
	}

	public void debug(Object msg) {
		debug(msg, null);
	}

	public void debug(Object msg, Throwable e) {
		debug.log(FQCN, Level.DEBUG, msg, e);
	}

	public void debug1(String name, Object... s) {
		debug.log(FQCN, Level.DEBUG, JavaTools.logString(name, s), null);
	}

	public void error(Object msg) {
		error(msg, null);
	}

	public void error(Object msg, Throwable e) {
		error.log(FQCN, Level.ERROR, msg, e);
	}

	public void error2(Throwable e, String name, Object... s) {
		error.log(FQCN, Level.ERROR, JavaTools.logString(name, s), e);
	}

	public static String errorString(Object msg, Throwable e) {
		return errorString(msg, e, true, '|');
	}

	public static String errorString(Object msg, Throwable e, boolean withStack, char sep) {
		StringBuilder sb = new StringBuilder();
		if (msg != null) sb.append(msg);
		if (e != null) {
			if (sb.length() > 0) sb.append(sep);
			sb.append(e.toString());
			if (withStack) {
				for (StackTraceElement el : e.getStackTrace()) {
					sb.append(sep).append("at ").append(el);
				}
			}
		}
		return sb.toString();
	}
}
