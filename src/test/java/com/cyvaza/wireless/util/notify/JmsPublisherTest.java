package com.cyvaza.wireless.util.notify;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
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
}
