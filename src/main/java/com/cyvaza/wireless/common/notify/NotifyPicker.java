package com.cyvaza.wireless.common.notify;

import java.util.LinkedList;

/**
 * 通知接收者：同type和name的所有接收者都会收到send的消息（包括自己）
 */
public class NotifyPicker {
	final String type;
	final String name;
	private long lastPickTime = 0;
	private LinkedList<NotifyUtil.NotifyData> m_list = new LinkedList<NotifyUtil.NotifyData>();

	public NotifyPicker(String type, String name) {
		this.type = type;
		this.name = name;
		NotifyUtil.register(this);
	}

	public long getLastPickTime() {
		return lastPickTime;
	}

	public synchronized LinkedList<NotifyUtil.NotifyData> getNotify() {
		LinkedList<NotifyUtil.NotifyData> l = m_list;
		m_list = new LinkedList<NotifyUtil.NotifyData>();
		lastPickTime = System.currentTimeMillis();
		return l;
	}

	public void send(Object msg) {
		NotifyUtil.send(new NotifyUtil.NotifyData(type, name, msg));
	}

	synchronized void add(NotifyUtil.NotifyData d) {
		m_list.add(d);
	}
}
