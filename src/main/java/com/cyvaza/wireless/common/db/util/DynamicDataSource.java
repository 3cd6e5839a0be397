package com.cyvaza.wireless.common.db.util;

/**
 * 动态数据源: 这里只保留spring bean初始化完成的标记
 */
public class DynamicDataSource {
	private static volatile boolean beanInitOver = false;

	public static void setBeanInitOver() {
		beanInitOver = true;
	}
}
