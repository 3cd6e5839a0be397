/*
 * Declares close() for objects that shut down and release resources.
 */
package com.cyvaza.wireless.util.recycle;

/**
 * 用来实现可关闭和资源回收的对象类。
 * */
public interface CloseInterface {

  public void close();
  
}
