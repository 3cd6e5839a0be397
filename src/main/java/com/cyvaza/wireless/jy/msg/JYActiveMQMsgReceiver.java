package com.cyvaza.wireless.jy.msg;

/**
 * 只用来定位 classpath 根目录（JmsRecieverConnector 中 getResource("/")）
 */
public class JYActiveMQMsgReceiver
{
}
