/*
 * Declares destory() for objects that tear down the resources they hold.
 */
package com.cyvaza.wireless.util.recycle;

/**
 * 用来实现销毁对象中的资源的对象类。
 * */
public interface DestoriedInterface {
  
  public void destory();
  
}
