/*
 * Buffers log4j LoggingEvents in memory and publishes each one as a JMS ObjectMessage to a topic
 * from background worker threads. createInstance stores the limits, then initJms looks up a
 * TopicConnectionFactory through JNDI and opens one shared TopicConnection; isOk becomes true only
 * if that connection exists. sendLog appends the event to m_list and, while threadNum is zero,
 * starts m_threadMaxNumber workers. Each worker builds its own session and publisher, drains the
 * shared list and retries a failed publish every 10 ms. close sets closed, which ends the worker
 * loops and makes them close their sessions.
 */
package com.cyvaza.wireless.util.Log.client;

import com.cyvaza.wireless.util.Log.Log;

import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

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

import org.apache.log4j.spi.LoggingEvent;

public class LogJmsClient
{
	public static final Log logger = Log.newInstance();

	private String name;
	/**
	 * Zero or negative means the queue is unbounded; once it is full, addToList silently drops new
	 * events.
	 */
	private int m_cacheMaxLength;
	/**
	 * Number of workers that checkThreadNum starts; a value of zero or less is raised to 1 there.
	 */
	private int m_threadMaxNumber;

	private TopicConnection topicConnection;
	private boolean topicConnectionIsStarted;
	/**
	 * FIFO shared by sendLog callers and the workers; adds and removes take m_listLock, but size
	 * checks read it without the lock.
	 */
	private LinkedList<LoggingEvent> m_list;
	private Lock m_listLock = new ReentrantLock();

	/**
	 * Counters reported by writeState: message creations, sendMsg calls (retries included) and
	 * failed sends; stateTime is when they were last logged.
	 */
	private long m_logTimes;
	private long m_sendLogTimes;
	private long m_sendLogErrorTimes;
	private long stateTime;

	/**
	 * Gate for sendLog: false until initJms produces a connection, and false again after close, so
	 * events are dropped in both cases.
	 */
	private boolean isOk = false;
	private boolean closed = false; //如果设为true，则线程退出，同时不能发消息
	/**
	 * Workers currently running; incremented before each start and decremented when doThread
	 * returns.
	 */
	private int threadNum;

	/**
	 * Plain topic name given to createTopic by each worker; it is not resolved through JNDI.
	 */
	private String topic;

	public LogJmsClient(String name)
	{
		this.name = name;
		m_list = new LinkedList<LoggingEvent>();
	}

	/**
	 * The client is returned even when initJms fails; isOk is then false and sendLog ignores every
	 * event.
	 */
	public static LogJmsClient createInstance(String name, String securityPrincipalName, String securityCredentials,
			String initialContextFactoryName, String urlPkgPrefixes, String providerURL, String topicBindingName,
			String tcfBindingName, String userName, String password, int cacheMaxLength, int threadMaxNumber)
	{
		LogJmsClient jms = new LogJmsClient(name);
		jms.setCacheMaxLength(cacheMaxLength);
		jms.setThreadMaxNumber(threadMaxNumber);

		jms.initJms(securityPrincipalName, securityCredentials, initialContextFactoryName, urlPkgPrefixes, providerURL,
				topicBindingName, tcfBindingName, userName, password);
		return jms;
	}

	/**
	 * Returns true only when publish completes. Every call counts in m_sendLogTimes and every
	 * exception counts as an error, but a null publisher returns false without counting one.
	 */
	private boolean sendMsg(TopicSession topicSession, TopicPublisher topicPublisher, LoggingEvent event)
	{
		m_sendLogTimes++;
		try
		{
			if (topicPublisher == null)
			{
				return false;
			}

			ObjectMessage msg = null;
			try
			{
				m_logTimes++;
				msg = topicSession.createObjectMessage();
				msg.setObject(event);
			}
			catch (Exception e)
			{
				msg = null;
				m_sendLogErrorTimes++;
				logger.error(("Could not publish message in JMSAppender [" + name + "]."), e);
				return false;
			}

			topicPublisher.publish(msg);
			return true;
		}
		catch (Exception e)
		{
			m_sendLogErrorTimes++;
			logger.error(("Could not publish message in JMSAppender [" + name + "]."), e);
			return false;
		}
	}

	/**
	 * Only queues the event and returns; publishing happens on the worker threads.
	 */
	public void sendLog(LoggingEvent event)
	{
		if (!isOk)
		{
			return;
		}
		addToList(event);
		checkThreadNum();
		writeState();
	}

	private void checkThreadNum()
	{
		// The unlocked check skips the lock on the usual path, and the second check under the lock
		// stops two concurrent first callers from both starting workers. Once every worker has
		// exited, threadNum is back to 0 and the next sendLog starts a fresh set.
		if (threadNum == 0)
		{
			m_listLock.lock();
			try
			{
				if (threadNum == 0)
				{
					if (m_threadMaxNumber <= 0)
					{
						m_threadMaxNumber = 1;
					}

					for (int i = 0; i < m_threadMaxNumber; i++)
					{
						startThread();
					}
				}
			}

			finally
			{
				m_listLock.unlock();
			}
		}
	}

	private Thread startThread()
	{
		// Incremented on the calling thread before start so that checkThreadNum sees a non-zero
		// count at once.
		threadNum++;
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				doThread();
				threadNum--;
			}
		};
		t.start();
		return t;
	}

	/**
	 * Polls the list every 1 ms and creates the session and publisher only when the first events
	 * arrive.
	 */
	private void doThread()
	{
		TopicSession topicSession = null;
		TopicPublisher topicPublisher = null;

		while (!closed)
		{
			if (m_list.size() > 0)
			{
				if (topicPublisher == null)//每个发送线程各自建立会话和发布者
				{
					topicConnectionIsStarted = true;
					// Start the connection
					logger.debug("Starting TopicConnection.");
					try
					{
						// Every worker calls start on the same shared connection, and any
						// exception from it is ignored.
						topicConnection.start();
					}
					catch (Exception e)
					{
						// ignore
					}

					// Create the TopicSession
					// for the message
					logger.debug("Creating TopicSession, non-transactional, "
							+ "in AUTO_ACKNOWLEDGE mode.");
					try
					{
						topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
					}
					catch (JMSException e)
					{
						// A session or publisher failure ends this worker; threadNum drops, and
						// once it reaches zero a later sendLog starts new workers.
						return;
					}
					// Create the TopicPublisher

					logger.debug("Creating TopicPublisher.");
					try
					{
						topicPublisher = topicSession.createPublisher(topicSession.createTopic(topic));
					}
					catch (JMSException e)
					{
						return;
					}
				}
				try
				{
					// Exceptions are swallowed so that the worker keeps polling.
					sendList(topicSession, topicPublisher);
				}
				catch (Exception e)
				{

				}
			}
			try
			{
				Thread.sleep(1);
			}
			catch (Exception e)
			{
			}
		}

		// Reached only after closed becomes true.
		closeSession(topicSession, topicPublisher);
	}

	private LoggingEvent getMsgFromList()
	{
		LoggingEvent event = null;
		// Returns null when the list is empty; otherwise removes and returns the head under the
		// lock.
		if (m_list.size() > 0)
		{
			m_listLock.lock();
			try
			{
				event = m_list.getFirst();
				m_list.removeFirst();
			}
			finally
			{
				m_listLock.unlock();
			}
		}
		return event;
	}

	private void addToList(LoggingEvent event)
	{
		// Null events are ignored. For example, with m_cacheMaxLength 1000 and 1000 queued, the
		// event is dropped; with 0 it is always appended.
		if (event != null && (m_cacheMaxLength <= 0 || m_list.size() < m_cacheMaxLength))
		{
			m_listLock.lock();
			try
			{
				m_list.addLast(event);
			}
			finally
			{
				m_listLock.unlock();
			}
		}
	}

	/**
	 * Takes one event at a time and retries it every 10 ms until it is published, so one failing
	 * event holds up everything behind it; a close during the retry loop drops the event in hand.
	 */
	private void sendList(TopicSession topicSession, TopicPublisher topicPublisher)
	{
		if (m_list.size() > 0)
		{
			LoggingEvent event = null;
			while (!closed && (event = getMsgFromList()) != null)
			{
				while (!closed)
				{
					if (sendMsg(topicSession, topicPublisher, event))
					{
						break;
					}
					else
					{
						try
						{
							Thread.sleep(10);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param securityPrincipalName 使用jbossMQ时为jboss连接服务器用户名，否则可以为空
	 * @param securityCredentials 使用jbossMQ时为jboss连接用户名对应的密码，否则可以为空
	 * @param initialContextFactoryName 指定了用以上下文初始化的java类，使用jms时可以指定为org.apache.activemq.jndi.ActiveMQInitialContextFactory
	 * @param urlPkgPrefixes 使用jbossMQ时为org.jnp.interfaces，否则可为空
	 * @param providerURL 连接地址
	 * @param topicBindingName 指定连接队列地址
	 * @param tcfBindingName 一般为ConnectionFactory
	 * @param userName 连接服务器用户名
	 * @param password 连接服务器用户名对应的密码
	 */
	public void initJms(String securityPrincipalName, String securityCredentials, String initialContextFactoryName,
			String urlPkgPrefixes, String providerURL, String topicBindingName, String tcfBindingName,
			String userName, String password)
	{
		// Any exception here is logged and leaves topicConnection null, so checkRmsConditions sets
		// isOk to false.
		try
		{
			TopicConnectionFactory topicConnectionFactory;
			logger.debug("Getting initial context.");
			if (initialContextFactoryName == null)
			{
				initialContextFactoryName = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
			}
			Context jndi;
			if (initialContextFactoryName != null)
			{
				Properties env = new Properties();
				env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactoryName);
				// A missing provider URL is only logged; the context is still created.
				if (providerURL != null)
				{
					env.put(Context.PROVIDER_URL, providerURL);
				}
				else
				{
					logger.error("You have set InitialContextFactoryName option but not the "
							+ "ProviderURL. This is likely to cause problems.");
				}
				if (urlPkgPrefixes != null)
				{
					env.put(Context.URL_PKG_PREFIXES, urlPkgPrefixes);
				}

				if (securityPrincipalName != null)
				{
					env.put(Context.SECURITY_PRINCIPAL, securityPrincipalName);
					if (securityCredentials != null)
					{
						env.put(Context.SECURITY_CREDENTIALS, securityCredentials);
					}
					else
					{
						logger.error("You have set SecurityPrincipalName option but not the "
								+ "SecurityCredentials. This is likely to cause problems.");
					}
				}

				jndi = new InitialContext(env);
			}
			else
			{
				jndi = new InitialContext();
			}

			if (tcfBindingName == null)
			{
				tcfBindingName = "ConnectionFactory";
			}

			// Look up the ConnectionFactory
			logger.debug("Looking up [" + tcfBindingName + "]");
			topicConnectionFactory = (TopicConnectionFactory) lookup(jndi, tcfBindingName);
			// The JNDI context is needed only to get the factory, so it is closed before the
			// connection is created.
			jndi.close();

			// first check if user has specified a username. In that case, we need to use the
			// createConnection(username, password) method.
			logger.debug("About to create TopicConnection.");
			// Credentials are used only when userName is non-null; password is passed as given,
			// even if null.
			if (userName != null)
			{
				topicConnection = topicConnectionFactory.createTopicConnection(userName, password);
			}
			else
			{
				topicConnection = topicConnectionFactory.createTopicConnection();
			}

			// Get the JNDI name of the Topic we want to log to
			logger.debug("Looking up topic name [" + topicBindingName + "].");
			topic = topicBindingName;
		}
		catch (Exception e)
		{
			logger.error(("Error while activating options for appender named [" + name + "]."), e);
		}

		// isOk depends only on whether a connection object was created, not on whether the topic
		// exists.
		this.isOk = checkRmsConditions();
	}

	public void reConnect()
	{
	}

	/**
	 * Logs a missing name, then rethrows so that initJms's catch handles it.
	 */
	private Object lookup(Context ctx, String name) throws NamingException
	{
		try
		{
			return ctx.lookup(name);
		}
		catch (NameNotFoundException e)
		{
			logger.error("Could not find name [" + name + "].");
			throw e;
		}
	}

	/**
	 * Close errors are ignored so that both resources are still attempted.
	 */
	private void closeSession(TopicSession topicSession, TopicPublisher topicPublisher)
	{
		if (topicPublisher != null)
		{
			try
			{
				topicPublisher.close();
			}
			catch (Exception e)
			{
			}
			topicPublisher = null;
		}
		if (topicSession != null)
		{
			try
			{
				topicSession.close();
			}
			catch (Exception e)
			{
			}
			topicSession = null;
		}
	}

	/**
	 * Close this JMSAppender. Closing releases all resources used by the
	 * appender. A closed appender cannot be re-opened.
	 * 
	 */
	public synchronized void close()
	{
		// Setting closed first ends the worker and retry loops; events still queued are not sent.
		closed = true;
		isOk = false;
		if (topicConnection != null)
		{
			try
			{
				topicConnection.close();
			}
			catch (Exception e)
			{

			}
			topicConnection = null;
		}
	}

	/**
	 * Checks that a TopicConnection has been created.
	 */
	public boolean checkRmsConditions()
	{
		// Returns true exactly when topicConnection is non-null.
		String fail = null;
		if (topicConnection == null)
		{
			fail = "No TopicConnection";
		}

		if (fail != null)
		{
			logger.error(fail + " for JMSAppender named [" + name + "].");
			return false;
		}
		else
		{
			return true;
		}
	}

	private void writeState()
	{
		// Logs at most once per 20 s; stateTime starts at 0, so the first call logs immediately.
		if (System.currentTimeMillis() - stateTime > 20000)
		{
			logger.info("jmscltstat", m_list.size(), m_logTimes, m_sendLogTimes, m_sendLogErrorTimes, threadNum);
			stateTime = System.currentTimeMillis();
		}
	}

	public void setCacheMaxLength(int maxLength)
	{
		this.m_cacheMaxLength = maxLength;
	}

	/**
	 * Read only when workers are started, so a change applies the next time threadNum is zero.
	 */
	public void setThreadMaxNumber(int maxNumber)
	{
		this.m_threadMaxNumber = maxNumber;
	}
}
