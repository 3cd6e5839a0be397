/*
 * Sends serializable objects to ActiveMQ queues across one or more brokers, with one connector per
 * '|'-separated provider URL. openConnectors builds each connection directly from an
 * ActiveMQConnectionFactory and keeps those that connected. The static send starts at a random
 * connector and tries each until one delivers. Each connector starts its connection and creates a
 * session and an unbound sender on first use, under a lock on the connection object. After any
 * failure, lastErrorTime makes isRight refuse sends on that connector for 30 seconds.
 */
package com.cyvaza.wireless.util.notify.data;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class JmsSenderConnector {
	private static final Random CMA_RANDOM = new Random();
	private QueueConnection queueConnection;
	private QueueSession queueSession = null;
	private QueueSender queueSender = null;
	private boolean queueConnectionIsStarted;
	private Log logger;
	private String appenderName;
	/**
	 * Long.MAX_VALUE when unconnected or closed, 0 when usable, otherwise the time of the last
	 * failure in ms.
	 */
	private long lastErrorTime = Long.MAX_VALUE;

	private JmsSenderConnector() {
	}
	
	/**
	 * Returns null when providerURL is empty or no URL connects; each URL is trimmed first.
	 */
	public static List<JmsSenderConnector> openConnectors(
			String providerURL, String userName, String password,
			String appenderName, Log logger) {
		List<JmsSenderConnector> l = new ArrayList<JmsSenderConnector>();
		if (Tools.stringIsNotNull(providerURL)) {
			for (String url : providerURL.split("\\|")) {
				JmsSenderConnector conn = new JmsSenderConnector();
				if (conn.connect(url.trim(), userName, password, appenderName, logger)) {
					l.add(conn);
				}
			}
		}
		return (l.size() > 0) ? l : null;
	}
	
	/**
	 * Gives a random index in 0..num-1: n % num lies in -(num-1)..num-1 and abs folds it, so n =
	 * -7 and num = 3 gives 1.
	 */
	private static int getLastIndex(int num) {
		int n = 0;
		synchronized (CMA_RANDOM) {
			n = CMA_RANDOM.nextInt();
		}
		return Math.abs(n % num);
	}


	/**
	 * topic is passed on as the queue name. Each connector is tried once from a random start; for
	 * example, size 3 and b = 1 gives the order 1, 2, 0. Returns false if the list is null or
	 * empty or every send fails.
	 */
	public static boolean send(List<JmsSenderConnector> l, String topic, Serializable o, long expiration) {
		if (l == null || l.size() <= 0)
			return false;
		JmsSenderConnector conn = null;
		int b = getLastIndex(l.size());
		for (int i = 0; i < l.size(); i++) {
			conn = l.get((b + i) % l.size());
			if (conn.send(topic, o, expiration)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Drops sessions and senders but keeps connections; errors are ignored.
	 */
	public static void closeSessions(List<JmsSenderConnector> l) {
		for (JmsSenderConnector conn : l) {
			if (conn != null) {
				try {
					conn.closeSession();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Empties the list after closing, so the list must not be null.
	 */
	public static void closeConnectors(List<JmsSenderConnector> l) {
		for (JmsSenderConnector conn : l) {
			if (conn != null) {
				conn.close();
			}
		}
		l.clear();
	}
	
	/**
	 * An existing connection clears the error time and returns true. Credentials go into the
	 * factory only for a non-empty userName. A JMSException is logged at info level; with no
	 * connection, close() resets lastErrorTime to Long.MAX_VALUE.
	 */
	public synchronized boolean connect(String providerURL, 
			String userName, String password,
			String appenderName, Log logger) {
		if (queueConnection != null) {
			lastErrorTime = 0L;
			return true;
		}
		this.logger = logger;
		this.appenderName = appenderName;
		try {
			QueueConnectionFactory queueConnectionFactory = null;
			if (userName != null && userName.length() > 0) {
				queueConnectionFactory = 
					new ActiveMQConnectionFactory(userName, password, providerURL);
			} else {
				queueConnectionFactory = new ActiveMQConnectionFactory(providerURL);
			}
			queueConnection = queueConnectionFactory.createQueueConnection();
		} catch (JMSException e) {
			logger.info("Exception occurred: " + e.toString());
		}
		lastErrorTime = (queueConnection != null) ? 0L : lastErrorTime;
		if (queueConnection == null) {
			close();
		}
		return (queueConnection != null);
	}
	
	/**
	 * Starts the connection once; on failure the flag stays false, so the next call retries.
	 */
	public boolean openConnection() {
		if (queueConnection == null)
			return false;
		if (!queueConnectionIsStarted) {
			logger.debug("Starting queueConnection.");
			try {
				queueConnection.start();
				queueConnectionIsStarted = true;
			} catch (Exception e) {
				setErrorEvent();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A non-null sender returns at once without taking the lock. Otherwise the connection is
	 * started, then the session, then the sender, each only when missing, under the connection
	 * lock. A creation failure records an error and closes the partial session.
	 */
	public boolean openSession(String queueName) {
		System.out.println(String.format("%s--%s", queueConnection, queueSender));
		if (queueConnection == null)
			return false;
		if (queueSender != null) {
			return queueSession != null;
		}
		synchronized (queueConnection) {
			if (!queueConnectionIsStarted) {
				logger.debug("Starting jmsQueueConnection.");
				try {
					queueConnection.start();
					queueConnectionIsStarted = true;
				} catch (Exception e) {
					setErrorEvent();
					return false;
				}
			}
			if (queueSession == null) {
				logger.debug("Creating QueueSession, non-transactional, "
						+ "in AUTO_ACKNOWLEDGE mode.");
				try {
					queueSession = queueConnection.createQueueSession(false,
							Session.AUTO_ACKNOWLEDGE);
				} catch (JMSException e) {
					setErrorEvent();
					closeSession();
					return false;
				}
			}
			if (queueSender == null) {
				logger.debug("Creating TopicPublisher.");
				try {
					queueSender = queueSession.createSender(null);//不绑定队列，每次发送时指定
				} catch (JMSException e) {
					setErrorEvent();
					closeSession();
					return false;
				}
			}
		}
		return true;
	}
	
	public void setErrorEvent() {
		this.lastErrorTime = System.currentTimeMillis();
	}
	
	/**
	 * Takes the connector lock and then the connection lock, matching openSession and send. Both
	 * fields are set to null so the next send rebuilds them.
	 */
	public synchronized void closeSession() {
		if (queueConnection != null) {
			synchronized (queueConnection) {
				if (queueSender != null) {
					try {
						queueSender.close();
					} catch (Exception e) {
					}
					queueSender = null;
				}
				if (queueSession != null) {
					try {
						queueSession.close();
					} catch (Exception e) {
					}
					queueSession = null;
				}
			}
		}
	}
	
	/**
	 * Rechecks the sender under the lock because another thread may close the session after
	 * openSession returns. Sends are refused while isRight is false.
	 */
	public boolean send(String queueName, Serializable o, long expiration) {
		System.out.println(String.format("%s--%s", queueName, o.toString()));
		if (!openSession(queueName))
			return false;
		System.out.println(String.format("1.%s--%s", queueName, o.toString()));
		synchronized (queueConnection) {
			if (queueSender == null || queueSession == null) {
				openSession(queueName);
			}
			try {
				if (queueSender == null || queueSession == null || !isRight())
					return false;
				// expiration is an absolute time in ms and becomes a time-to-live of expiration
				// minus now, with a minimum of 1: now+5000 gives 5000, and a past time gives 1.
				// Zero or less keeps the sender's default TTL.
				ObjectMessage msg = null;
				try {
					msg = queueSession.createObjectMessage();
					if (expiration > 0) {
						msg.setJMSExpiration(expiration);
					}
					msg.setObject(o);
				} catch (Exception e) {
					msg = null;
					setErrorEvent();
					if (logger != null) {
						logger.error("Could not Quene message in JMSAppender ["
								+ appenderName + "].", e);
					}
					return false;
				}
				//JMSExpiration 由发送时的存活时间算出，直接设置会被覆盖
				queueSender.send(queueSession.createQueue(queueName), msg, queueSender.getDeliveryMode(), queueSender.getPriority(),
						expiration > 0 ? Math.max(1, expiration - System.currentTimeMillis()) : queueSender.getTimeToLive());
				System.out.println(String.format("3.%s--%s", queueName, o.toString()));
			} catch (Exception e) {
				// Any send failure stamps the error time, so later sends through this connector
				// are refused for 30 seconds.
				setErrorEvent();
				if (logger != null) {
					logger.error("Could not Quene message in JMSAppender ["
							+ appenderName + "].", e);
				}
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Returns false while lastErrorTime is positive and at most 30000 ms old. Long.MAX_VALUE gives
	 * a negative difference, so closed connectors are refused too.
	 */
	public boolean isRight() {
		return lastErrorTime > 0 && (System.currentTimeMillis() - lastErrorTime) <= 30 * 1000 ? false : true;
	}
	
	/**
	 * Marks the connector unusable before its session and connection are closed.
	 */
	public void close() {
		this.lastErrorTime = Long.MAX_VALUE;
		closeSession();
		if (queueConnection != null) {
			synchronized (queueConnection) {
				try {
					queueConnection.close();
				} catch (Exception e) {
				}
			}
			queueConnection = null;
		}
	}

	
	
}
