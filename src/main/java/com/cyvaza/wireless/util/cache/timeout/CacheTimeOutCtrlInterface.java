/*
 * Declares the contract for a cache holder that takes a timeout controller and keyed values with
 * parameters.
 */
package com.cyvaza.wireless.util.cache.timeout;

import java.util.List;

public interface CacheTimeOutCtrlInterface {
	public void setCacheTimeOutCtrl(CacheTimeOutCtrl cache);

	public void set(Object key, Object value, List<Object> params);
	/**
	 * 是否有更新的检验的控制类
	 */
	public boolean haveTimeOutCtrl();
}
