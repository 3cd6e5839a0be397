/*
 * Declares recycle() for objects whose resources must be reclaimed after use.
 */
package com.cyvaza.wireless.util.recycle;

/**
 * 用来实现需要资源回收的对象类。
 * */
public interface RecycledInterface {
  
  public void recycle();
  
}
