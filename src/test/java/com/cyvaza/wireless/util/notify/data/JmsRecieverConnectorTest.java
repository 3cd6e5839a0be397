package com.cyvaza.wireless.util.notify.data;

import static org.junit.Assert.*;

import com.cyvaza.wireless.jy.msg.JYActiveMQMsgReceiver;
import com.cyvaza.wireless.util.JavaTools;
import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.notify.JmsReciever;
import com.cyvaza.wireless.util.notify.JmsSender;
import com.cyvaza.wireless.util.notify.TestBroker;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class JmsRecieverConnectorTest
{
	@Test
	public void queueListIsReloadedFromCommonProperties() throws Exception
	{
		TestBroker broker = new TestBroker();
		File props = new File(JYActiveMQMsgReceiver.class.getResource("/").getPath(), "common.properties");
		props.delete();
		JmsReciever reciever = new JmsReciever();
		final List<Serializable> got = new CopyOnWriteArrayList<Serializable>();
		reciever.addReceiver(got::add);
		reciever.setProviderURL(broker.url);
		reciever.setTopicBindingName("q1|q2");
		JmsSender q2 = JmsSender.createInstance("s2", broker.url, "q2", null, null, 0, 1);
		JmsSender q3 = JmsSender.createInstance("s3", broker.url, "q3", null, null, 0, 1);
		try
		{
			assertTrue(reciever.start());
			q2.sendMessage("to-q2");
			for (int i = 0; i < 300 && got.isEmpty(); i++)
				Thread.sleep(10);
			assertEquals(Arrays.asList("to-q2"), got);

			Files.write(props.toPath(), "cyvaza.msg.activemq.queuename=q1|q3\n".getBytes("UTF-8"));
			@SuppressWarnings("unchecked")
			List<JmsRecieverConnector> conns = (List<JmsRecieverConnector>) JavaTools.getObjectByKey(reciever, "conn");
			conns.get(0).doOnChange();
			q3.sendMessage("to-q3");
			q2.sendMessage("late-q2");
			for (int i = 0; i < 300 && got.size() < 2; i++)
				Thread.sleep(10);
			Thread.sleep(300);
			assertEquals(Arrays.asList("to-q2", "to-q3"), got);
		}
		finally
		{
			q2.close();
			q3.close();
			reciever.close();
			props.delete();
			broker.stop();
		}
	}

	@Test
	public void senderSendsToEachCallsQueueWithItsExpiry() throws Exception
	{
		TestBroker broker = new TestBroker();
		Connection c = new ActiveMQConnectionFactory(broker.url).createConnection();
		JmsSender sender = JmsSender.createInstance("se", broker.url, "qa", null, null, 0, 1);
		List<JmsSenderConnector> l = JmsSenderConnector.openConnectors(broker.url, null, null, "c", Log.newInstance());
		try
		{
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			long exp = System.currentTimeMillis() + 60000;
			sender.sendMessage("a", exp);
			Message m = s.createConsumer(s.createQueue("qa")).receive(3000);
			assertEquals("a", ((ObjectMessage) m).getObject());
			assertTrue(m.getJMSExpiration() >= exp);

			assertTrue(JmsSenderConnector.send(l, "qb", "b", -1));
			assertTrue(JmsSenderConnector.send(l, "qc", "c", -1));
			m = s.createConsumer(s.createQueue("qc")).receive(3000);
			assertNotNull(m);
			assertEquals("c", ((ObjectMessage) m).getObject());
		}
		finally
		{
			sender.close();
			JmsSenderConnector.closeConnectors(l);
			c.close();
			broker.stop();
		}
	}
}
