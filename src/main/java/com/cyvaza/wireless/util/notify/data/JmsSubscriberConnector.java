/*
 * Subscribes message listeners to an ActiveMQ topic on one or more brokers and turns received
 * messages into plain values. bandConnector splits a '|'-separated URL list and calls band for
 * each URL. band runs bandex on a separate DataThread and waits up to two seconds for it to set
 * lastErrorTime to 0. The waiting thread and the worker share conn, sess, consumer, lastErrorTime
 * and abandoned, and a lock on the instance decides whether a late connection is kept or closed.
 */
package com.cyvaza.wireless.util.notify.data;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.thread.DataRunnable;
import com.cyvaza.wireless.util.thread.DataThread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * 消息队列，消息订阅者连接类
 */
public class JmsSubscriberConnector {
	/** ObjectMessage 只反序列化这些包里的类（本项目发送的消息：字符串、集合、log4j 日志事件、本项目的类） */
	public static final List<String> TRUSTED_PACKAGES = Arrays.asList("java.lang", "java.util", "org.apache.log4j", "com.cyvaza.wireless");
	private Connection conn = null;
	private Session sess = null;
	private MessageConsumer consumer = null;
	/**
	 * The worker thread writes this and band polls it, hence volatile; 0 means bound, and
	 * Long.MAX_VALUE means not bound or closed.
	 */
	private volatile long lastErrorTime = Long.MAX_VALUE;
	private boolean abandoned = false;//band 已超时放弃，之后连上的连接要关闭

	private JmsSubscriberConnector() {
	}

	public static List<JmsSubscriberConnector> bandConnector(
			MessageListener listener, String providerURL,
			String topicBindingName, String userName, String password, Log logger) {
		List<JmsSubscriberConnector> l = new ArrayList<JmsSubscriberConnector>();
		if (Tools.stringIsNotNull(providerURL)) {
			String[] urls = providerURL.split("\\|");
			for (String url : urls) {
				JmsSubscriberConnector conn = new JmsSubscriberConnector();
				if (conn.band(listener, url.trim(), topicBindingName, userName,
						password, logger)) {
					l.add(conn);
				}
			}
		}
		return l.size() > 0 ? l : null;
	}

	/**
	 * A text message yields its string and an object message its deserialized object, limited to
	 * TRUSTED_PACKAGES. Any other message type, or any exception while reading, yields null.
	 */
	public static Serializable tranMessage(Message msg) {
		try {
			Serializable data = null;
			if (msg instanceof ActiveMQTextMessage) {
				data = (((ActiveMQTextMessage) msg).getText());
			} else if (msg instanceof ActiveMQObjectMessage) {
				data = (((ActiveMQObjectMessage) msg).getObject());
			}
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void closeConnectors(List<JmsSubscriberConnector> l) {
		for (JmsSubscriberConnector conn : l) {
			if (conn != null) {
				conn.close();
			}
		}
		// Null entries are skipped, and the caller's list is emptied after every connector is
		// closed.
		l.clear();
	}

	public boolean isRight() {
		// At Long.MAX_VALUE the difference is negative, so a closed or never-bound connector
		// reports false. At 0 the first test fails and it reports true.
		if (lastErrorTime > 0 && (System.currentTimeMillis() - lastErrorTime) <= 30000) {
			return false;
		}
		return true;
	}

	public boolean band(final MessageListener listener,
			final String providerURL, final String topicBindingName,
			final String userName, final String password, final Log logger) {
		DataThread dt = new DataThread(new DataRunnable() {
			@Override
			public void run(Object... objs) {
				bandex((MessageListener) objs[0], (String) objs[1],
						(String) objs[2], (String) objs[3], (String) objs[4],
						(Log) objs[5]);
			}

			@Override
			public void stop() {
			}
		}, listener, providerURL, topicBindingName, userName, password, logger);
		dt.start();

		long t = System.currentTimeMillis();

		while ((System.currentTimeMillis() - t) < 2000) {
			if (lastErrorTime == 0) {
				System.out.println("ActiveMQConnectionFactory(" + providerURL
						+ ": " + topicBindingName + ") band ok");
				return true;
			}
			Tools.sleep(1);
		}
		// This takes the same lock as bandex. If the worker marked success just after the wait
		// ended, that connection is closed here. If abandoned is set first, bandex skips success
		// and closes its own late connection.
		synchronized (this) {
			abandoned = true;
			close();
		}
		System.out.println("ActiveMQConnectionFactory(" + providerURL + ": "
				+ topicBindingName + ") band failed");
		return false;
	}

	private boolean bandex(MessageListener listener, String providerURL,
			String topicBindingName, String userName, String password, Log logger) {
		if (Tools.stringIsNotNull(providerURL, topicBindingName)) {
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
					providerURL);
			factory.setTrustedPackages(TRUSTED_PACKAGES);

			// Create a TopicConnection
			try {
				if (userName != null) {
					conn = factory.createTopicConnection(userName, password);
				} else {
					conn = factory.createTopicConnection();
				}

				sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);

				// Start the connection
				conn.start();

				Destination topic = sess.createTopic(topicBindingName);

				consumer = sess.createConsumer(topic);

				consumer.setMessageListener(listener);

				// Success is recorded only while band is still waiting; otherwise control falls
				// through to close.
				synchronized (this) {
					if (!abandoned) {
						lastErrorTime = 0;

						return true;
					}
				}
			} catch (JMSException e) {
				if (logger != null) {
					logger.error("JMS server init failed", e);
				}
			}
			close();
		}
		return false;
	}

	/**
	 * Closes the consumer, then the session, then the connection, ignoring each error so the later
	 * ones still close. The fields are nulled, so a repeated call only resets lastErrorTime.
	 */
	public void close() {
		lastErrorTime = Long.MAX_VALUE;
		if (consumer != null) {
			try {
				consumer.close();
			} catch (Exception e) {
			}
			consumer = null;
		}

		if (sess != null) {
			try {
				sess.close();
			} catch (Exception e) {
			}
			sess = null;
		}

		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
			conn = null;
		}
	}
}
