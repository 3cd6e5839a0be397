/*
 * Callback contract for configuration rebuilt from an untyped List. It also defines paired int
 * codes (0, 1, 2) and short string tokens for three line formats: plain lines, item=value lines
 * and item-tab-value lines.
 */
package com.cyvaza.wireless.util.config.configer;

import java.util.List;

public interface ConfConfigInterface
{
  /** 普通的配置信息 */
  public static final int Config_Type_Normal = 0;
  /** "项=值"的配置信息 */
  public static final int Config_Type_Assignment = 1;
  /** "项\t值"的配置信息 */
  public static final int Config_Type_Split = 2;
  
  /** 普通的配置信息 */
  public static final String Config_String_Normal = "normal";
  /** "项=值"的配置信息 */
  public static final String Config_String_Assignment = "asgmt";
  /** "项\t值"的配置信息 */
  public static final String Config_String_Split = "split";
  
  /**
   * 用于通知某配置对象重新初始化配置数据
   * @param sourcedata:新的数据源
   */
  public void refresh(List sourcedata);
}
