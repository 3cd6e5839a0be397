/*
 * Callback contract for data-backed configuration: a no-argument reload plus a check whether the
 * data changed since it was read.
 */
package com.cyvaza.wireless.util.config.configer;

public interface DataConfigInterface
{
  /**
   * 用于通知某配置对象重新初始化配置数据
   */
  public void refresh();
  
  /**
   * 所操作的数据在查询后是否已经被更改
   * @return true-已经被更改/false-没有更改
   */
  public boolean dataIsChanged();
}
