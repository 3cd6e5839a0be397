/*
 * Publishes serializable objects to JMS topics across one or more brokers, with one connector per
 * '|'-separated provider URL. openConnectors looks up a topic connection factory through JNDI for
 * each URL and keeps only the connectors that connected. The static send picks a random starting
 * connector and tries each in turn until one publishes. Each connector starts its connection and
 * creates a session and an unbound publisher on first use, under a lock on the connection object.
 * A failure stamps lastErrorTime, and isRight then blocks sends on that connector for 30 seconds.
 */
package com.cyvaza.wireless.util.notify.data;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class JmsPublisherConnector {
	/**
	 * Shared by all connectors to choose the first connector tried on each send; every access is
	 * synchronized on this instance.
	 */
	private static final Random CMA_RANDOM = new Random();
	private TopicConnection topicConnection;
	private TopicSession topicSession = null;
	private TopicPublisher topicPublisher = null;
	private boolean topicConnectionIsStarted;
	private Log logger;
	private String appenderName;
	/**
	 * Long.MAX_VALUE means never connected or closed, 0 means connected with no recent error, and
	 * any other value is the time of the last failure in ms; isRight reads all three cases.
	 */
	private long lastErrorTime = Long.MAX_VALUE;

	private JmsPublisherConnector() {
	}
	
	
	/**
	 * Returns null, not an empty list, when providerURL is empty or no URL connects, so callers
	 * must test for null. Each URL is trimmed before use.
	 */
	public static List<JmsPublisherConnector> openConnectors(
			String securityPrincipalName, String securityCredentials, 
			String initialContextFactoryName, String urlPkgPrefixes, 
			String providerURL, String tcfBindingName, 
			String userName, String password,
			String appenderName, Log logger) {
		List<JmsPublisherConnector> l = new ArrayList<JmsPublisherConnector>();
		if (Tools.stringIsNotNull(providerURL)) {
			for (String url : providerURL.split("\\|")) {
				JmsPublisherConnector conn = new JmsPublisherConnector();
				if (conn.connect(securityPrincipalName, securityCredentials, 
						initialContextFactoryName, urlPkgPrefixes, 
						url.trim(), tcfBindingName, 
						userName, password, 
						appenderName, logger)) {
					l.add(conn);
				}
			}
		}
		return (l.size() > 0) ? l : null;
	}
	
	/**
	 * n % num lies between -(num-1) and num-1, so its absolute value is a valid index; for n = -7
	 * and num = 3, -7 % 3 = -1, which gives 1.
	 */
	private static int getLastIndex(int num) {
		int n = 0;
		synchronized (CMA_RANDOM) {
			n = CMA_RANDOM.nextInt();
		}
		return Math.abs(n % num);
	}


	/**
	 * Tries every connector at most once, starting at a random one to spread the load; with 3
	 * connectors and b = 2 the order is 2, 0, 1. Returns false for a null or empty list or when
	 * every connector fails.
	 */
	public static boolean send(List<JmsPublisherConnector> l, String topic, Serializable o, long expiration) {
		if (l == null || l.size() <= 0) return false;
		JmsPublisherConnector conn = null;
		int b = getLastIndex(l.size());
		for (int i = 0; i < l.size(); i++) {
			conn = l.get((b+i)%l.size());
			if (conn.send(topic, o,expiration)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Closes only sessions and publishers; connections stay open, so the next send can build a new
	 * session. Errors are ignored.
	 */
	public static void closeSessions(List<JmsPublisherConnector> l) {
		for (JmsPublisherConnector conn : l) {
			if (conn != null) {
				try {
					conn.closeSession();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Empties the list after closing the connectors so stale connectors are not reused; the list
	 * itself must not be null.
	 */
	public static void closeConnectors(List<JmsPublisherConnector> l) {
		for (JmsPublisherConnector conn : l) {
			if (conn != null) {
				conn.close();
			}
		}
		l.clear();
	}
	
	/**
	 * When already connected, returns true at once without touching lastErrorTime. Any exception
	 * is logged and swallowed; if the connection is still null afterwards, close() resets
	 * lastErrorTime to Long.MAX_VALUE.
	 */
	public synchronized boolean connect(String securityPrincipalName, String securityCredentials, 
			String initialContextFactoryName, String urlPkgPrefixes, 
			String providerURL, String tcfBindingName, 
			String userName, String password,
			String appenderName, Log logger) {
		if (topicConnection != null) {
			return true;
		}
		this.logger = logger;
		this.appenderName = appenderName;
		try {
			logger.debug("Getting initial context.");
			if (initialContextFactoryName == null) {
				initialContextFactoryName = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
			}
			Context jndi = null;
			if (initialContextFactoryName != null) {
				Properties env = new Properties();
				env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactoryName);
				if (providerURL != null) {
					// Wraps the URL so the ActiveMQ client connects through its failover
					// transport: a URL u becomes failover:(u), and one already starting with
					// failover: is kept as it is.
					if (!providerURL.startsWith("failover:")) {
						providerURL = "failover:(" + providerURL + ")";
					}
					env.put(Context.PROVIDER_URL, providerURL);
				} else {
					logger.error("You have set InitialContextFactoryName option but not the "
					+ "ProviderURL. This is likely to cause problems.");
				}
				if (urlPkgPrefixes != null) {
					env.put(Context.URL_PKG_PREFIXES, urlPkgPrefixes);
				}
				if (securityPrincipalName != null) {
					env.put(Context.SECURITY_PRINCIPAL, securityPrincipalName);
					if (securityCredentials != null) {
						env.put(Context.SECURITY_CREDENTIALS, securityCredentials);
					} else {
						logger.error("You have set SecurityPrincipalName option but not the "
						+ "SecurityCredentials. This is likely to cause problems.");
					}
				}
				jndi = new InitialContext(env);
			} else {
				jndi = new InitialContext();
			}
			if (tcfBindingName == null) {
				tcfBindingName = "ConnectionFactory";
			}
			logger.debug("Looking up [" + tcfBindingName + "]");
			TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) lookup(jndi, tcfBindingName);
			// The context is needed only for the lookup, so it is closed before the connection is
			// created.
			jndi.close();
			logger.debug("About to create TopicConnection.");
			if (userName != null) {
				topicConnection = topicConnectionFactory.createTopicConnection(userName, password);
			} else {
				topicConnection = topicConnectionFactory.createTopicConnection();
			}
		} catch (Exception e) {
			logger.error("Error while activating options for appender named ["+ appenderName+ "].", e);
			e.printStackTrace();
		}
		// 0 marks the connector as usable for isRight.
		if (topicConnection != null) {
			lastErrorTime = 0L;
		} else {
			close();
		}
		return topicConnection != null;
	}
	
	/**
	 * Logs a missing binding together with its name, then rethrows so connect fails.
	 */
	private Object lookup(Context ctx, String name) throws NamingException {
		try {
			return ctx.lookup(name);
		} catch(NameNotFoundException e) {
			logger.error("Could not find name [" + name + "].");
			throw e;
		}
	}
	
	/**
	 * Starts the connection once. On a start failure it records the error time and leaves the flag
	 * false, so a later call retries.
	 */
	public boolean openConnection() {
		if (topicConnection == null) return false;
		if (!topicConnectionIsStarted) {
			logger.debug("Starting TopicConnection.");
			try {
				topicConnection.start();
				topicConnectionIsStarted = true;
			} catch (Exception e) {
				setErrorEvent();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The unsynchronized fast path assumes the session is open once a publisher exists. Otherwise
	 * it starts the connection, then creates a non-transacted auto-acknowledge session, then the
	 * publisher, each only when missing. This runs under the connection lock so two threads do not
	 * build them twice. Any creation failure records an error and closes the partial state.
	 */
	public boolean openSession(String topic) {
		if (topicConnection == null) return false;
		if (topicPublisher != null) {
			return topicSession != null;
		}
		synchronized(topicConnection) {
			if (!topicConnectionIsStarted) {
				logger.debug("Starting TopicConnection.");
				try {
					topicConnection.start();
					topicConnectionIsStarted = true;
				} catch (Exception e) {
					setErrorEvent();
					return false;
				}
			}
			if (topicSession == null) {
				logger.debug("Creating TopicSession, non-transactional, "+ "in AUTO_ACKNOWLEDGE mode.");
				try {
					topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
				} catch (JMSException e) {
					setErrorEvent();
					closeSession();
					return false;
				}
			}
			if (topicPublisher == null) {
				logger.debug("Creating TopicPublisher.");
				try {
					topicPublisher = topicSession.createPublisher(null);//不绑定主题，每次发送时指定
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
		this.lastErrorTime =System.currentTimeMillis();
	}
	
	/**
	 * Takes the connector lock and then the connection lock, the same lock that openSession and
	 * send use. Close errors are ignored, and both fields are set to null so openSession rebuilds
	 * them.
	 */
	public synchronized void closeSession() {
		if (topicConnection != null) {
			synchronized(topicConnection) {
				if (topicPublisher != null) {
					try {topicPublisher.close();} catch (Exception e) {}
					topicPublisher = null;
				}
				if (topicSession != null) {
					try {topicSession.close();} catch (Exception e) {}
					topicSession = null;
				}
			}
		}
	}
	
	/**
	 * Checks the session again under the lock, because closeSession on another thread can clear it
	 * after openSession returns. Sends are refused while isRight is false.
	 */
	public boolean send(String topic, Serializable o, long expiration) {
		if (!openSession(topic)) return false;
		synchronized(topicConnection) {
			if (topicPublisher == null || topicSession == null) {
				openSession(topic);
			}
			try {
				if (topicPublisher == null || topicSession == null ||!isRight())
					return false;
				// expiration is an absolute time in ms. It reaches publish as a time-to-live of
				// expiration minus now, with a minimum of 1: for now+5000 the TTL is 5000, and a
				// time already past still sends with TTL 1. Zero or a negative value keeps the
				// publisher's default TTL.
				ObjectMessage msg = null;
				try {
					msg = topicSession.createObjectMessage();
					if (expiration > 0) {
						msg.setJMSExpiration(expiration);
					}
					msg.setObject(o);
				} catch (Exception e) {
					msg = null;
					setErrorEvent();
					if (logger != null) {
						logger.error("Could not publish message in JMSAppender [" + appenderName + "].", e);
					}
					return false;
				}
				//JMSExpiration 由发送时的存活时间算出，直接设置会被覆盖
				topicPublisher.publish(topicSession.createTopic(topic), msg, topicPublisher.getDeliveryMode(), topicPublisher.getPriority(),
						expiration > 0 ? Math.max(1, expiration - System.currentTimeMillis()) : topicPublisher.getTimeToLive());
			} catch (Exception e) {
				// A publish failure also stamps the error time, so later sends through this
				// connector are refused for 30 seconds.
				setErrorEvent();
				if (logger != null) {
					logger.error("Could not publish message in JMSAppender [" + appenderName + "].", e);
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns false only while lastErrorTime is positive and at most 30000 ms old. With
	 * Long.MAX_VALUE the difference is negative, so a closed or never-connected connector is
	 * refused too; a value of 0 is accepted.
	 */
	public boolean isRight() {
		return lastErrorTime > 0 && (System.currentTimeMillis() - lastErrorTime) <= 30 * 1000 ? false : true;
	}
	
	/**
	 * Sets lastErrorTime first so that concurrent sends see the connector as unusable before the
	 * session and connection close.
	 */
	public void close() {
		this.lastErrorTime = Long.MAX_VALUE;
		closeSession();
		if (topicConnection != null) {
			synchronized(topicConnection) {
				try { topicConnection.close(); } catch (Exception e) {}
			}
			topicConnection = null;
		}
	}
	
}
