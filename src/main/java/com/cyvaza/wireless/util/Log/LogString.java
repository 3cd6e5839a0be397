package com.cyvaza.wireless.util.Log;

import com.cyvaza.wireless.util.JavaTools;

/**
 * 拼接日志行, 各项之间用'|'分隔
 */
public class LogString {
	private final StringBuilder buf = new StringBuilder();

	public static LogString newInstance() {
		return new LogString();
	}

	public LogString append(Object... s) {
		if (buf.length() > 0) buf.append('|');
		buf.append(JavaTools.logString(s));
		return this;
	}

	public String toString() {
		return buf.toString();
	}
}
