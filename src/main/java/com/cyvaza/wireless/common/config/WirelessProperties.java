package com.cyvaza.wireless.common.config;

import com.cyvaza.wireless.util.JavaTools;
import com.cyvaza.wireless.util.config.Properties;

/**
 * 系统配置 classpath:wireless.properties (utf-8)
 */
public class WirelessProperties extends Properties {
	private static final String File_Name = "wireless.properties";
	private static WirelessProperties m_this = null;

	private WirelessProperties(String file, String enc) {
		super(file, enc);
	}

	public static synchronized WirelessProperties S() {
		if (m_this == null) {
			String file = JavaTools.getResourceFileName(File_Name);
			m_this = new WirelessProperties(file == null ? File_Name : JavaTools.replaceAll(file, "%20", " "), "utf-8");
		}
		return m_this;
	}

	public static WirelessProperties getShareInstance() {
		return S();
	}
}
