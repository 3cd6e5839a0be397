/*
 * Callback contract for configuration rebuilt from a dom4j root Element; MailList implements it.
 */
package com.cyvaza.wireless.util.config.configer;

import org.dom4j.Element;

public interface Xml4jConfigInterface
{
  /**
   * 用于通知某配置对象重新初始化配置数据
   * @param rootelement:新的xml根数据源
   */
  public void refresh(Element rootelement);
}
