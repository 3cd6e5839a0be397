/*
 * Callback contract for configuration rebuilt from a raw byte array source.
 */
package com.cyvaza.wireless.util.config.configer;

public interface ByteArrayConfigInterface
{
  /**
   * 用于通知某配置对象重新初始化配置数据
   * @param sourcedata:新的数据源
   */
  public void refresh(byte[] sourcedata);
}
