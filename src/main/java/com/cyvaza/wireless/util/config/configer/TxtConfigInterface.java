/*
 * Contract with one method that implementers use to reload configuration content from a
 * caller-supplied stream.
 */
package com.cyvaza.wireless.util.config.configer;

import java.io.InputStream;

public interface TxtConfigInterface
{
  /**
   * 用于通知某配置对象重新初始化配置数据
   * @param source 新的数据源
   */
  public void refresh(InputStream source);
}
