/*
 * Callback contract for database-backed configuration: a no-argument reload plus access to its
 * JDBC Connection.
 */
package com.cyvaza.wireless.util.config.configer;

import java.sql.Connection;

public interface DbDataConfigInterface
{
  /**
   * 用于通知某配置对象重新初始化配置数据
   */
  public void refresh();
  
  /**
   * 获取数据库连接对象
   * @return 数据库连接
   */
  public Connection getDbConnection();
}
