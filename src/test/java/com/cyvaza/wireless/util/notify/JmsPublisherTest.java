package com.cyvaza.wireless.util.notify;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.notify.data.JmsPublisherConnector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.servlet.ServletContextEvent;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class JmsPublisherTest
{
	@Test
	public void publishedObjectsReachTheListenersSubscriber() throws Exception
	{
		TestBroker broker = new TestBroker();
		MockServletContext ctx = new MockServletContext();
		ctx.addInitParameter("JmsProviderURL", broker.url);
		ctx.addInitParameter("JmsTopicBindingName", "notify");
		JmsSubscriberLinstener listener = new JmsSubscriberLinstener();
		JmsPublisher pub = null;
		try
		{
			listener.contextInitialized(new ServletContextEvent(ctx));
			final List<Serializable> got = new CopyOnWriteArrayList<Serializable>();
			listener.m_server.addReceiver(got::add);
			Thread.sleep(1000);

			// two connectors (a '|' list): close() takes longer, so the sender thread meets it mid-close
			pub = JmsPublisher.createInstance("n", null, null, null, null, broker.url + "|" + broker.url, "notify", null, null, null, 0, 1);
			assertTrue(pub.isConnected());
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("k", 1L);
			pub.sendMessage("hello");
			pub.sendMessage(new ArrayList<String>(Arrays.asList("x")));
			pub.sendMessage(map);
			for (int i = 0; i < 300 && got.size() < 3; i++)
				Thread.sleep(10);
			assertEquals(Arrays.asList("hello", Arrays.asList("x"), map), got);

			// a plain text message arrives as a String
			Connection c = new ActiveMQConnectionFactory(broker.url).createConnection();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			s.createProducer(s.createTopic("notify")).send(s.createTextMessage("text"));
			c.close();
			for (int i = 0; i < 300 && got.size() < 4; i++)
				Thread.sleep(10);
			assertEquals("text", got.get(3));

			// closing after sends prints no stack trace from the sender thread
			PrintStream err = System.err;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			System.setErr(new PrintStream(buf, true));
			try
			{
				pub.close();
				Thread.sleep(100);
			}
			finally
			{
				System.setErr(err);
			}
			assertEquals("", buf.toString());
			assertFalse(pub.isConnected());
		}
		finally
		{
			if (pub != null) pub.close();
			listener.contextDestroyed(new ServletContextEvent(ctx));
			broker.stop();
		}
	}

	@Test
	public void connectorPublishesToEachCallsTopicWithItsExpiry() throws Exception
	{
		TestBroker broker = new TestBroker();
		Connection c = new ActiveMQConnectionFactory(broker.url).createConnection();
		List<JmsPublisherConnector> l = null;
		try
		{
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer t1 = s.createConsumer(s.createTopic("t1")), t2 = s.createConsumer(s.createTopic("t2"));
			l = JmsPublisherConnector.openConnectors(null, null, null, null, broker.url, null, null, null, "c", Log.newInstance());
			long exp = System.currentTimeMillis() + 60000;
			assertTrue(JmsPublisherConnector.send(l, "t1", "one", -1));
			assertTrue(JmsPublisherConnector.send(l, "t2", "two", exp));
			assertEquals("one", ((ObjectMessage) t1.receive(3000)).getObject());
			Message m = t2.receive(3000);
			assertNotNull(m);
			assertEquals("two", ((ObjectMessage) m).getObject());
			assertTrue(m.getJMSExpiration() >= exp);
		}
		finally
		{
			if (l != null) JmsPublisherConnector.closeConnectors(l);
			c.close();
			broker.stop();
		}
	}

	@Test
	public void subscriberThatGaveUpKeepsNoLateConnection() throws Exception
	{
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		JmsSubscriber sub = new JmsSubscriber();
		final List<Serializable> got = new CopyOnWriteArrayList<Serializable>();
		sub.setProviderURL("failover:(tcp://127.0.0.1:" + port + ")?initialReconnectDelay=100&useExponentialBackOff=false");
		sub.setTopicBindingName("late");
		sub.addReceiver(got::add);
		assertFalse(sub.start());	// no broker within the 2 s that band waits
		TestBroker broker = new TestBroker(port);
		try
		{
			Thread.sleep(1000);
			Connection c = new ActiveMQConnectionFactory(broker.url).createConnection();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			s.createProducer(s.createTopic("late")).send(s.createTextMessage("late"));
			c.close();
			Thread.sleep(500);
			assertEquals(0, got.size());
		}
		finally
		{
			broker.stop();
		}
	}
}
