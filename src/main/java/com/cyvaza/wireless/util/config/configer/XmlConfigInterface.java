/*
 * Same callback shape as the dom4j variant, but fed a JDOM Element.
 */
package com.cyvaza.wireless.util.config.configer;

import org.jdom.Element;

public interface XmlConfigInterface
{
  /**
   * 用于通知某配置对象重新初始化配置数据
   * @param sourcedata:新的xml节点数据源
   */
  public void refresh(Element sourcedata);
}
