/*
 * Publishes Serializable messages to a JMS topic through a list of connectors, so callers only
 * enqueue and never wait on the broker. createInstance sets the queue limit and thread count, then
 * calls initJms, which opens the connectors and sets isOk; sendMessage ignores input until isOk is
 * true. Each accepted message is appended to m_list, and the first send starts the worker threads.
 * Each worker takes messages from the head and retries each one every 10 ms until it is sent or
 * close sets closed. close also clears the connectors, which ends every worker loop.
 */
package com.cyvaza.wireless.util.notify;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.notify.data.JmsPublisherConnector;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JmsPublisher {
	public final Log logger = Log.newInstance();
	private String name;
	private int m_cacheMaxLength;
	private int m_threadMaxNumber;

	/**
	 * Null before initJms succeeds and after close; worker loops stop once it is null.
	 */
	private List<JmsPublisherConnector> connectors;

	/**
	 * FIFO queue shared by callers and worker threads; adds and removals are made while holding
	 * m_listLock.
	 */
	private LinkedList<DataInSend> m_list;
	private Lock m_listLock = new ReentrantLock();
	/**
	 * m_logTimes counts successful sends, m_sendLogTimes counts every attempt including retries,
	 * and m_sendLogErrorTimes counts failed attempts; writeState reports all three.
	 */
	private long m_logTimes;
	private long m_sendLogTimes;
	private long m_sendLogErrorTimes;
	/**
	 * Time of the last state log in milliseconds; because it starts at 0, the first sendMessage
	 * logs at once.
	 */
	private long stateTime;
	private boolean isOk = false;
	private boolean closed = false;
	/**
	 * Number of running worker threads; zero makes checkThreadNum start a new batch.
	 */
	private int threadNum;

	// rms 初始化参数
	private String topic;
	/**
	 * 构造函数
	 * @param name				实例名
	 */
	public JmsPublisher(String name) {
		this.name = name;
		m_list = new LinkedList<DataInSend>();
	}

	/**
	 * 创建并初始化RMS实例
	 * @param name				RMS实例名
	 * @param securityPrincipalName	安全认证用户名
	 * @param securityCredentials	安全认证密码
	 * @param initialContextFactoryName	初始上下文工厂类名
	 * @param urlPkgPrefixes	分号分隔的包前缀列表，用于构建初始上下文URL包名称
	 * @param providerURL		将要连接rms的地址
	 * @param topicBindingName	发布的主题名
	 * @param tcfBindingName	TopicConnectionFactory 绑定名
	 * @param userName			连接rms的用户名
	 * @param password			连接rms的密码
	 * @param cacheMaxLength	缓存队列最大长度，<= 0 无限制
	 * @param threadMaxNumber	发送线程数量，<= 0 时为一条
	 * @return 初始化后的实例
	 */
	public static JmsPublisher createInstance(String name, String securityPrincipalName, String securityCredentials, String initialContextFactoryName, String urlPkgPrefixes, String providerURL, String topicBindingName, String tcfBindingName, String userName, String password, int cacheMaxLength, int threadMaxNumber) {
		JmsPublisher jms = new JmsPublisher(name);
		jms.setCacheMaxLength(cacheMaxLength);
		jms.setThreadMaxNumber(threadMaxNumber);
		jms.initJms(securityPrincipalName, securityCredentials, initialContextFactoryName, urlPkgPrefixes, providerURL, topicBindingName, tcfBindingName, userName, password);
		return jms;
	}


	/**
	 * Makes one attempt per call; a failure only counts an error, and sendList decides to retry.
	 */
	private boolean sendMsg(Serializable o, long expiration) {
		m_sendLogTimes++;
		if (JmsPublisherConnector.send(connectors, topic, o, expiration)) {
			m_logTimes += 1;
			return true;
		}
		m_sendLogErrorTimes += 1;
		return false;
	}

	public void sendMessage(Serializable msg) {
		// -1 is passed as the expiration when the caller gives none.
		sendMessage(msg, -1L);
	}

	public void sendMessage(Serializable msg, long expiration) {

		// Messages given before a successful initJms, or after close, are dropped without notice.
		if (!isOk) {
			return;
		}
		addToList(msg, expiration);
		checkThreadNum();

		writeState();
	}

	/**
	 * 检查线程是否已启动，未启动则启动
	 * 
	 */
	private void checkThreadNum() {
		// 如果没有启动线程，则启动
		if (threadNum == 0) {
			m_listLock.lock();
			try {
				// Checked again under the lock so two callers that both saw zero do not each start
				// a batch.
				if (threadNum == 0) {
					// A thread count of 0 or -3 becomes 1 here, while a count of 4 starts four
					// workers.
					if (m_threadMaxNumber <= 0) {
						m_threadMaxNumber = 1;
					}
					for (int i = 0; i < m_threadMaxNumber; i++) {
						startThread();
					}
				}
			} finally {
				m_listLock.unlock();
			}
		}
	}

	/**
	 * 线程启动
	 * 
	 * @return 启动的线程
	 */
	private Thread startThread() {
		threadNum++;
		Thread t = new Thread() {
			public void run() {

				doThread();
				// Decremented when doThread returns, so once every worker has ended,
				// checkThreadNum sees zero again.
				threadNum--;
			}
		};
		t.start();
		return t;
	}

	private void doThread() {

		// Loops until close sets closed or clears connectors; the 1 ms sleep keeps an empty queue
		// from spinning. Exceptions from sendList are discarded so the worker keeps running.
		while (!closed && connectors != null) {
			if (m_list.size() > 0 && connectors.size() > 0) {
				try {
					sendList();
				} catch (Exception e) {
					
				}
			}
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
		}

	}

	private DataInSend getMsgFromList() {
		DataInSend o = null;
		if (m_list.size() > 0) {
			m_listLock.lock();
			try {
				// Takes the oldest message first; null is returned when the queue looked empty.
				o = m_list.getFirst();
				m_list.removeFirst();
			} finally {
				m_listLock.unlock();
			}
		}
		return o;
	}

	private void addToList(Serializable msg, long expiration) {

		if (msg == null) {
			return;
		}
		// A full queue discards the message rather than blocking. With a limit of 100 and 100
		// waiting, the 101st is dropped; a limit of 0 or less never drops.
		if (m_cacheMaxLength <= 0 || m_list.size() < m_cacheMaxLength) {
			m_listLock.lock();
			try {
				m_list.addLast(new DataInSend(msg, expiration));
			} finally {
				m_listLock.unlock();
			}
		}
	}

	private void sendList() {
		if (m_list.size() > 0) {
			DataInSend ds = null;

			// The message is taken off the queue before sending, then retried every 10 ms until it
			// succeeds, so this worker stays on it; only close ends the retry.
			while (!closed && (ds = getMsgFromList()) != null) {
				while (!closed && !sendMsg(ds.o, ds.expiration)) {
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 打开连接并检查RMS是否可用
	 * @param securityPrincipalName	安全认证用户名
	 * @param securityCredentials	安全认证密码
	 * @param initialContextFactoryName	初始上下文工厂类名
	 * @param urlPkgPrefixes	分号分隔的包前缀列表，用于构建初始上下文URL包名称
	 * @param providerURL		将要连接rms的地址
	 * @param topicBindingName	发布的主题名
	 * @param tcfBindingName	TopicConnectionFactory 绑定名
	 * @param userName			连接rms的用户名
	 * @param password			连接rms的密码
	 */
	public synchronized void initJms(String securityPrincipalName, String securityCredentials, String initialContextFactoryName, String urlPkgPrefixes, String providerURL, String topicBindingName,String tcfBindingName, String userName, String password) {

		try {

			// The topic name is kept apart and passed to every send; any exception leaves isOk
			// false and is only printed.
			connectors = JmsPublisherConnector.openConnectors(securityPrincipalName, securityCredentials, initialContextFactoryName, urlPkgPrefixes, providerURL, tcfBindingName, userName, password, name, logger);
			topic = topicBindingName;
			// isOk becomes true only when openConnectors returned a non-null list.
			isOk = checkRmsConditions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		// Reports only that a connector list exists, not that the broker is reachable.
		if (connectors != null) {
			return true;
		}
		return false;
	}

	/**
	 * 设置close标识，关闭RMS
	 */
	public synchronized void close() {
		// closed is set first so worker loops and retries stop, and isOk false makes later
		// sendMessage calls return at once; messages still queued are not sent.
		closed = true;
		isOk = false;

		if (connectors != null) {
			try {
				JmsPublisherConnector.closeConnectors(connectors);
			} catch (Exception ex){
				
			}
			connectors = null;
		}
	}

	/**
	 * 检查RMS是否正常, 缺少connection无法使用
	 * 
	 * @return true表示没问题，false则连接时出现问题
	 */
	public boolean checkRmsConditions() {
		String fail = null;
		// Only a missing connector list fails; an empty list passes.
		if (connectors == null) {
			fail = "No TopicConnection";
		}
		if (fail != null) {
			logger.error(fail + " for JMSAppender named [" + name + "].");
			return false;
		}
		return true;

	}

	private void writeState() {
		// Logs queue length, success, attempt and error counts and thread count at most once per
		// 20 seconds, and only when sendMessage is called.
		if (System.currentTimeMillis() - stateTime > 20000L) {
			logger.info("jmscltstat", m_list.size(), m_logTimes, m_sendLogTimes, m_sendLogErrorTimes, threadNum);
			stateTime = System.currentTimeMillis();
		}
	}

	/**
	 * 设置缓存MaxLength 当发送不及时，缓存达到该数量后，会丢失之后的数据。 <= 0 无限制。
	 *
	 * @param maxLength		最大缓存队列长度
	 */
	public void setCacheMaxLength(int maxLength) {
		m_cacheMaxLength = maxLength;
	}

	/**
	 * 设置发送线程数量，<= 0 时启动一条。
	 *
	 * @param maxNumber		发送线程数量
	 */
	public void setThreadMaxNumber(int maxNumber) {
		m_threadMaxNumber = maxNumber;
	}

	/**
	 * Pairs a queued message with the expiration it was given.
	 */
	private class DataInSend {
		Serializable o;
		long expiration;

		private DataInSend(Serializable o, long expiration) {
			this.o = o;
			this.expiration = expiration;
		}

	}

}
