/*
 * Callback contract through which a subscriber receives each published message as a Serializable
 * payload.
 */
package com.cyvaza.wireless.util.notify.data;

import java.io.Serializable;

/**
 * 消息订阅接口
 */
public interface NotifyDataSubscriberInterface {
	public void onMessage(Serializable message);
}
