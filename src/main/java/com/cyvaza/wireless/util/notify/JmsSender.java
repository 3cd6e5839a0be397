/*
 * Sends Serializable messages to a named JMS queue through connectors opened from a provider URL
 * and credentials, while callers only enqueue. createInstance applies the queue limit and thread
 * count, then initJms opens the connectors and sets isOk; until that succeeds, sendMessage ignores
 * input. The first accepted message starts the worker threads. They take messages from m_list in
 * arrival order and resend each one every 10 ms until it succeeds or close is called. initLog only
 * forwards its three log names to the logger.
 */
package com.cyvaza.wireless.util.notify;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.notify.data.JmsSenderConnector;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JmsSender {
	public final Log logger = Log.newInstance();
	private String name;
	private int m_cacheMaxLength;
	private int m_threadMaxNumber;

	/**
	 * Null until initJms opens the connectors and again after close; each worker loop checks it
	 * and exits once it is null.
	 */
	private List<JmsSenderConnector> connectors;

	/**
	 * Pending messages in arrival order; the lock guards every add and removal.
	 */
	private LinkedList<DataInSend> m_list;
	private Lock m_listLock = new ReentrantLock();
	/**
	 * Success count, attempt count including retries, and failure count, reported by writeState.
	 */
	private long m_logTimes;
	private long m_sendLogTimes;
	private long m_sendLogErrorTimes;
	/**
	 * Starts at 0, so the first sendMessage always writes a state line.
	 */
	private long stateTime;
	private boolean isOk = false;
	private boolean closed = false;
	/**
	 * Count of live workers; zero means the next sendMessage starts a new batch.
	 */
	private int threadNum;

	// rms 初始化参数
	private String queneName;
	/**
	 * 构造函数
	 * @param name				实例名
	 */
	public JmsSender(String name) {
		this.name = name;
		m_list = new LinkedList<DataInSend>();
	}

	/**
	 * 创建并初始化RMS实例
	 * @param name				实例名
	 * @param providerURL		将要连接rms的地址
	 * @param queneBindingName	队列名
	 * @param userName			连接rms的用户名
	 * @param password			连接rms的密码
	 * @param cacheMaxLength	当发出请求不及时，当请求消息达到该值后，会丢弃之后的请求信息
	 *				若该参数 <= 0, 则为无限制
	 * @param threadMaxNumber 	启动线程数量，<= 0 时为一条
     * @return JmsSender，返回初始化后的实例
	 */
	public static JmsSender createInstance(String name, String providerURL, String queneBindingName, String userName, String password, int cacheMaxLength, int threadMaxNumber) {
		JmsSender jms = new JmsSender(name);
		jms.setCacheMaxLength(cacheMaxLength);
		jms.setThreadMaxNumber(threadMaxNumber);
		jms.initJms(providerURL, queneBindingName, userName, password);
		return jms;
	}

	/**
	 * 开启日志(需要相关日志文件配置)
	 * @param info 				正常信息日志
	 * @param debug				调试日志
	 * @param error				异常日志
	 */
	public void initLog(String info, String debug, String error) {
		logger.init(info, debug, error);
	}

	/**
	 * One attempt only; the queue name chosen in initJms is passed with each send.
	 */
	private boolean sendMsg(Serializable o, long expiration) {
		m_sendLogTimes++;
		if (JmsSenderConnector.send(connectors, queneName, o, expiration)) {
			m_logTimes += 1;
			return true;
		}
		m_sendLogErrorTimes += 1;
		return false;
	}

	/**
	 * 发送消息, 无超时时间
	 * @param msg 消息
	 */
	public void sendMessage(Serializable msg) {
		sendMessage(msg, -1L);
	}

	/**
	 * 发送消息
	 * @param 	msg				消息对象
	 * @param 	expiration		该消息的超时时间
	 */
	public void sendMessage(Serializable msg, long expiration) {

		// Until initJms succeeds, or once close has run, messages are dropped here.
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
				// Rechecked while holding the lock so concurrent first sends start only one batch
				// of workers.
				if (threadNum == 0) {
					// Counts of 0 or less become 1, so at least one worker always runs.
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
	 * @return 启动的线程
	 */
	private Thread startThread() {
		threadNum++;
		Thread t = new Thread() {
			public void run() {

				doThread();
				// Lowered when the worker loop ends, letting checkThreadNum see zero again.
				threadNum--;
			}
		};
		t.start();
		return t;
	}

	/**
	 * 发送线程执行方法
	 */
	private void doThread() {

		// Stops when closed is set or connectors are cleared; the 1 ms pause avoids busy polling,
		// and exceptions from sendList are ignored so the worker survives them.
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
				// Oldest message first; returns null when the queue was seen as empty.
				o = m_list.getFirst();
				m_list.removeFirst();
			} finally {
				m_listLock.unlock();
			}
		}
		return o;
	}

	/**
	 * 把发出的request数据加入缓存队列准备发送
	 * @param msg			消息对象
	 * @param expiration	超时值
	 */
	private void addToList(Serializable msg, long expiration) {

		if (msg == null) {
			return;
		}
		// Over the limit the message is silently lost: with a limit of 50 and 50 queued, the 51st
		// is dropped; a limit of 0 or less never drops.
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

			// A failed message is already off the queue and is retried every 10 ms until it is
			// sent, which keeps order per worker; only close interrupts the retries.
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
	 * @param providerURL		将要连接rms的地址
	 * @param queneBindingName	队列名
	 * @param userName			连接rms的用户名
	 * @param password			连接rms的密码
	 */
	public synchronized void initJms(String providerURL, String queneBindingName, String userName, String password) {

		try {

			// The queue name is not passed to openConnectors; it is stored and used on every send.
			// An exception leaves isOk false and is only printed.
			connectors = JmsSenderConnector.openConnectors(providerURL, userName, password, name, logger);
			queneName = queneBindingName;
			// isOk is true only when a connector list was returned.
			isOk = checkRmsConditions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		// True whenever a connector list exists; it says nothing about the broker itself.
		if (connectors != null) {
			return true;
		}
		return false;
	}

	/**
	 * 设置close标识，关闭RMS
	 */
	public synchronized void close() {
		// Setting closed stops workers and retries, and isOk false blocks new messages; anything
		// still queued stays unsent.
		closed = true;
		isOk = false;

		if (connectors != null) {
			try {
				JmsSenderConnector.closeConnectors(connectors);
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
		// Only a null connector list fails this check; an empty list passes.
		if (connectors == null) {
			fail = "No TopicConnection";
		}
		if (fail != null) {
			logger.error(fail + " for JMSAppender named [" + name + "].");
			return false;
		}
		return true;

	}

	/**
	 * 每隔20秒输出一次发送状态
	 */
	private void writeState() {

		// Throttled to one log line per 20 seconds, checked only on sendMessage calls.
		if (System.currentTimeMillis() - stateTime > 20000L) {
			logger.info("jmscltstat", m_list.size(), m_logTimes, m_sendLogTimes, m_sendLogErrorTimes, threadNum);
			stateTime = System.currentTimeMillis();
		}
	}

	/**
	 * 设置缓存MaxLength 当发送不及时，缓存达到该数量后，会丢失之后的数据。 <= 0 无限制。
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
	 * 包含消息Serializable对象与超时值的内部类。
	 *
	 */
	private class DataInSend {
		Serializable o;		//消息对象
		long expiration;	//超时值

		private DataInSend(Serializable o, long expiration) {
			this.o = o;
			this.expiration = expiration;
		}

	}

}
