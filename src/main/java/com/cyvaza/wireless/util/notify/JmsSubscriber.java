/*
 * Subscribes to a JMS topic and hands each received message to every registered receiver. Callers
 * set the provider URL, topic name and credentials, then call start, which binds this object as
 * the message listener on connectors. onMessage converts each JMS message to a Serializable and
 * delivers it to receivers in the order they were added. close releases the connectors.
 */
package com.cyvaza.wireless.util.notify;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Log.LogString;
import com.cyvaza.wireless.util.notify.data.JmsSubscriberConnector;
import com.cyvaza.wireless.util.notify.data.NotifyDataSubscriberInterface;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jms.Message;
import javax.jms.MessageListener;

public class JmsSubscriber implements MessageListener {
	public final Log logger = Log.newInstance();
	private long logTimes;
	private long recTimes;
	private long errorTimes;
	private long stateTime;
	/**
	 * Null until start succeeds and after close.
	 */
	private List<JmsSubscriberConnector> conn;
	private String providerURL;

	private String topicBindingName;

	private String userName;
	private String password;

	private Set<NotifyDataSubscriberInterface> receiverList;

	/**
	 * 订阅RMS , 在该实例上绑定监听器,topic名称，必须先设定参数以及logger
	 * @return 是否绑定成功
	 */
	public boolean start() {

		// The fields are read here, so setters called later do not change an open subscription;
		// false means no connectors were bound.
		if ((conn = JmsSubscriberConnector.bandConnector(this, providerURL, topicBindingName, userName, password, logger)) != null) {
			return true;
		}

		return false;
	}

	/**
	 * 关闭订阅RMS的数据
	 */
	public void close() {
		if (conn != null) {
			JmsSubscriberConnector.closeConnectors(conn);
			conn = null;
		}
	}

	/**
	 * 用于订阅返回数据的回调方法
	 * @param msg
	 */
	@Override
	public void onMessage(Message msg) {
		recTimes++;
		// A null conversion counts as an error and is not delivered; every message still raises
		// recTimes and logTimes.
		Serializable data = JmsSubscriberConnector.tranMessage(msg);
		if (data != null) {
			sendToReceiver(data);

		} else {
			errorTimes++;
		}
		logTimes++;
		writeState();
	}

	private void writeState() {
		if (System.currentTimeMillis() - stateTime > 20000L) {
			// Logs received, processed and error counts at most once per 20 seconds, driven by
			// incoming messages.
			logger.debug(new LogString().append("jmssrvstat", recTimes, logTimes, errorTimes));
			stateTime = System.currentTimeMillis();
		}
	}

	public String getProviderURL() {
		return providerURL;
	}
	
	public String getTopicBindingName() {
		return topicBindingName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}
	
	public void setTopicBindingName(String topicBindingName) {
		this.topicBindingName = topicBindingName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 添加订阅该RMS的数据的接收者
	 * @param receiver
	 */
	public synchronized void addReceiver(NotifyDataSubscriberInterface receiver) {
		if (receiver != null) {
			if (receiverList == null) {
				// Created on the first add; a LinkedHashSet ignores duplicates and keeps the
				// insertion order used for delivery.
				receiverList = new LinkedHashSet<NotifyDataSubscriberInterface>();
			}
			receiverList.add(receiver);

		}
	}

	/**
	 * 删除订阅该RMS的数据的接收者
	 * @param receiver
	 */
	public synchronized void removeReceiver(NotifyDataSubscriberInterface receiver) {
		if (receiver != null && receiverList != null) {
			receiverList.remove(receiver);
		}
	}

	/**
	 * 接受数据 ， 并且分发给订阅者
	 * @param msg 返回的数据
	 */
	private synchronized void sendToReceiver(Serializable msg) {
		// Synchronized with add and remove so the set does not change during iteration; if a
		// receiver throws, later receivers miss that message.
		if (receiverList != null) {
			for (NotifyDataSubscriberInterface receiver : receiverList) {
				receiver.onMessage(msg);

			}
		}
	}
}
