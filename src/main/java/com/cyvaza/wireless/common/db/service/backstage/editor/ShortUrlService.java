package com.cyvaza.wireless.common.db.service.backstage.editor;

import com.cyvaza.wireless.util.config.Properties;

/**
 * 短地址服务: 从shorturl.properties(每行 id=url)读取
 */
public class ShortUrlService {

	public ShortUrlService() {
	}

	public String getShortUrl(String id) {
		Properties p = Properties.newInstance("resource:shorturl.properties", "UTF-8");
		return p == null ? null : p.getString(id);
	}
}
