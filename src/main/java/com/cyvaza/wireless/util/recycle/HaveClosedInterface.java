/*
 * Declares isClosed() so callers can ask whether an object is closed.
 */
package com.cyvaza.wireless.util.recycle;

/**
 * 可查询对象是否关闭的接口类。
 * */
public interface HaveClosedInterface {
  
  public boolean isClosed();
  
}
