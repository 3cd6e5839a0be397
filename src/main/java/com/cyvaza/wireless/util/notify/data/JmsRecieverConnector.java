/*
 * Receives messages from ActiveMQ queues and hands them to a caller-supplied MessageListener, with
 * one connector per '|'-separated broker URL. bandConnector opens a connection and a single
 * session per URL and registers one receiver per queue name. It then starts a log4j FileWatchdog
 * thread on common.properties at the class-path root. When that file changes, doOnChange rereads
 * the queue-name property and adds or closes receivers so the listened queues match the file;
 * receiverMap holds the receivers keyed by queue name. tranMessage turns a received text or object
 * message back into its payload.
 */
package com.cyvaza.wireless.util.notify.data;

import com.cyvaza.wireless.jy.msg.JYActiveMQMsgReceiver;
import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.log4j.helpers.FileWatchdog;

public class JmsRecieverConnector extends FileWatchdog{
	private QueueConnection conn = null;
	private QueueSession sess = null;
	private QueueReceiver queueReceiver = null;
	/**
	 * Long.MAX_VALUE until band succeeds and after close, 0 once connected; isRight refuses
	 * positive times up to 30 seconds old.
	 */
	private long lastErrorTime = Long.MAX_VALUE;
	/**
	 * Set only after band and start succeed, so doOnChange ignores file changes until receivers
	 * exist.
	 */
	private boolean init = false;
	private Log logger = null;
	private Map<String,QueueReceiver> receiverMap=new HashMap<String, QueueReceiver>();
	private MessageListener listener ;
	private static final String DEFAULT_CONFIG_FILE = "common.properties";
	
	public JmsRecieverConnector() {
		this(DEFAULT_CONFIG_FILE);
	}
	
	public JmsRecieverConnector(String filename) {
		super(filename);
	}
	
	/**
	 * topicBindingName carries '|'-separated queue names. Connectors that fail to bind are
	 * dropped, and null is returned when none bind. Each successful connector checks the file
	 * every 180000 ms (3 minutes).
	 */
	public static List<JmsRecieverConnector> bandConnector(MessageListener listener,
			String providerURL, 
			String topicBindingName,
			String userName, String password,
			Log logger) {
		
		// Points at common.properties under the class-path root seen by JYActiveMQMsgReceiver;
		// every connector watches the same file.
		String root = JYActiveMQMsgReceiver.class.getResource("/").getPath();
		String realPath=root+File.separator+DEFAULT_CONFIG_FILE;
		List<JmsRecieverConnector> l = new ArrayList<JmsRecieverConnector>();
		if (Tools.stringIsNotNull(providerURL)) {
			for (String url : providerURL.split("\\|")) {
				JmsRecieverConnector conn = new JmsRecieverConnector(realPath);
				if (conn.band(listener, url.trim(), topicBindingName, userName, password, logger)) {
					l.add(conn);
					conn.setDelay(1000*60*3);//三分钟扫描一次
					conn.start();
					logger.debug("start activeMq connetor,now listen file:"+conn.filename);
					conn.init = true;//初始化成功，去监听
				}
			}
		}
		return (l.size() > 0) ? l : null;
	}
	
	/**
	 * A text message yields its String and an object message its deserialized object; any other
	 * type, or any error, yields null.
	 */
	public static Serializable tranMessage(Message msg) {
		try {
			Serializable data = null; 
	        if (msg instanceof  ActiveMQTextMessage) { 
                data = ((ActiveMQTextMessage) msg).getText(); 
	        } 
	        if (msg instanceof ActiveMQObjectMessage) { 
                data = ((ActiveMQObjectMessage) msg).getObject(); 
	        }
	        return data;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void closeConnectors(List<JmsRecieverConnector> l) {
		for (JmsRecieverConnector conn : l) {
			if (conn != null) {
				conn.close();
			}
		}
		l.clear();
	}
	
	/**
	 * Refuses for 30 seconds after an error and also while lastErrorTime is Long.MAX_VALUE, since
	 * the difference is then negative.
	 */
	public boolean isRight() {
		return lastErrorTime > 0 && (System.currentTimeMillis() - lastErrorTime) <= 30 * 1000 ? false : true;
	}
	
	/**
	 * Returns false before touching the broker unless Tools.stringIsNotNull accepts both the URL
	 * and the queue names. All receivers share one non-transacted auto-acknowledge session and the
	 * same listener. The connection starts only after they are registered. On a JMSException,
	 * everything opened so far is closed.
	 */
	public boolean band(MessageListener listener,
			String providerURL, 
			String queueBindingName,
			String userName, String password,
			Log logger) {
		this.logger = logger;
		if (!Tools.stringIsNotNull(providerURL, queueBindingName)) return false;
		this.listener = listener;
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(providerURL);
		// ActiveMQ deserializes object-message payloads only from the packages in this list.
		factory.setTrustedPackages(JmsSubscriberConnector.TRUSTED_PACKAGES);
		try {
			if (userName != null) {
				conn = factory.createQueueConnection(userName, password);
			} else {
				conn = factory.createQueueConnection();
			}
			sess = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			for (String q : queueBindingName.split("\\|")) {
				createReciver(q);
			}
			conn.start();
			lastErrorTime = 0l;
			return true;
		} catch (JMSException e) {
			if (logger != null) {
				logger.error("JMS server init failed", e);
			}
			close();
			return false;
		}
	}
	
	/**
	 * Closing the session also closes the receivers created on it, as the JMS contract requires.
	 */
	public void close() {
		this.lastErrorTime = Long.MAX_VALUE;
		if (queueReceiver != null) {
			try {
				queueReceiver.close();
			} catch (Exception e) {}
			queueReceiver = null;
		}
		if (sess != null) {
			try {
				sess.close();
			} catch (Exception e) {}
			sess = null;
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {}
			conn = null;
		}
	}


	/**
	 * Called by the watchdog thread when the watched file's modification time changes.
	 */
	@Override
	protected void doOnChange() {
		if(init){
			creatQueueByQueueName();
		}
		
	}


	/**
	 * Example: with receivers for A and B and the property set to B|C, C is added and A is closed
	 * and removed. Both difference sets are fresh copies, so removing from receiverMap while
	 * iterating oldQueue is allowed. Because old is the live key set, the final log line lists the
	 * queues after the change.
	 */
	private void creatQueueByQueueName() {
		String queues=getQueueName("cyvaza.msg.activemq.queuename");
		logger.info("listen file change:"+queues);
		List<String> newNameList=Arrays.asList(queues.split("\\|"));
		Set<String> old =receiverMap.keySet();
		Set<String> newQueue=diff(newNameList, old);
		Set<String> oldQueue=diff(old, newNameList); 
		
		// A JMSException stops the remaining additions, but the removal pass below still runs.
		try {
			StringBuilder sb=new StringBuilder();
			sb.append("add queue:");
			for (String q : newQueue) {
				createReciver(q);
				sb.append(q).append(",");
			}
			
			logger.info(sb.toString());
		} catch (JMSException e) {
			e.printStackTrace();
		}
		
		try {
			StringBuilder sb=new StringBuilder();
			sb.append("remove queue:");
			for (String o : oldQueue) {
				
				if(receiverMap.containsKey(o)){
					receiverMap.get(o).close();
					receiverMap.remove(o);
					sb.append(o).append(",");
				}
			}
			logger.info(sb.toString());
		
		} catch (JMSException e) {
			e.printStackTrace();
		}
		
		StringBuilder sb=new StringBuilder();
		
		for (String queueName : old) {
			sb.append(queueName+",");
		}
		
		logger.info("now alive queue:"+sb.toString());
		
		
	}


	/**
	 * Uses the shared session, so band must have opened sess first; the receiver is stored under
	 * its queue name.
	 */
	private void createReciver(String q) throws JMSException {
		Queue queue = sess.createQueue(q);
		QueueReceiver receiver=sess.createReceiver(queue);
		receiver.setMessageListener(this.listener);
		receiverMap.put(q, receiver);
		System.out.println("new:"+q);
	}
	
	/**
	 * Returns a new set of the elements of a that are not in b; neither input is changed.
	 */
	private Set<String> diff( Collection<String> a , Collection<String> b){
		Set<String> set=new HashSet<String>();
		set.addAll(a);
		set.removeAll(b);
		return set;
	}
	
	/**
	 * 根据key获取properties文件值
	 * @param propertieKey
	 * @return
	 */
	private String getQueueName(String propertieKey){
		// Rereads the watched file on every call. A read failure prints the stack trace, and the
		// lookup then runs on empty Properties and returns null.
		Properties pro=new Properties();
		File file=new File(filename);
		FileInputStream fin=null;
		try {
			fin=new FileInputStream(file);
			pro.load(fin);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String queues=pro.getProperty(propertieKey);
		return queues;
		
	}
	
}
