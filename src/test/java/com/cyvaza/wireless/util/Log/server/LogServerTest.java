package com.cyvaza.wireless.util.Log.server;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.Log.CaptureAppender;
import com.cyvaza.wireless.util.Log.client.LogJmsClient;
import com.cyvaza.wireless.util.Log.client.LogUdpClient;
import com.cyvaza.wireless.util.notify.JmsPublisher;
import com.cyvaza.wireless.util.notify.JmsSubscriber;
import com.cyvaza.wireless.util.notify.TestBroker;

import java.io.Serializable;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class LogServerTest
{
	@Test
	public void udpListenerReplaysPacketsAndTheServerRestartsOnItsPort() throws Exception
	{
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		CaptureAppender cap = CaptureAppender.on("udp.z");
		MockServletContext ctx = new MockServletContext();
		ctx.addInitParameter("udpLogServerPort", String.valueOf(port));
		LogUdpServerLinstener listener = new LogUdpServerLinstener();
		try
		{
			listener.contextInitialized(new ServletContextEvent(ctx));
			Thread.sleep(500);
			new LogUdpClient("127.0.0.1", port).sendLog(Level.INFO_INT, "udp.z", "via-udp 中文", null);
			assertTrue(cap.await(1, 1000));
			assertEquals("via-udp 中文", cap.message(0));
			assertEquals(Level.INFO, cap.events.get(0).getLevel());
			listener.contextDestroyed(new ServletContextEvent(ctx));

			// stop() released the port: a new server binds it again
			LogUdpServer server = new LogUdpServer();
			server.setPort(port);
			server.start();
			Thread.sleep(500);
			LogUdpClient client = LogUdpClient.getInstance("127.0.0.1", port);
			assertSame(client, LogUdpClient.getInstance("127.0.0.1", port));
			client.sendLog(Level.ERROR_INT, "udp.z", "again", null);
			assertTrue(cap.await(2, 1000));
			assertEquals("again", cap.message(1));
			server.stop();
		}
		finally
		{
			cap.detach("udp.z");
		}
	}

	@Test
	public void udpCodecRoundTripsAndRejectsForeignPackets() throws Exception
	{
		LogUdpClient.LogData d = new LogUdpClient.LogData();
		d.logLevel = Level.WARN_INT;
		d.logName = "名.n";
		d.msg = "m 中文";
		d.logTime = 5;
		d.sendTime = 7;
		LogUdpClient.LogData back = LogUdpClient.packageToLogData(LogUdpClient.logDataToPackage(d));
		assertEquals(Level.WARN_INT, back.logLevel);
		assertEquals("名.n", back.logName);
		assertEquals("m 中文", back.msg);
		assertEquals(5, back.logTime);
		assertEquals(7, back.sendTime);
		assertNull(LogUdpClient.packageToLogData("NotLogger-and-some-more-bytes-here".getBytes("GBK")));

		// a message of more than 32767 GBK bytes is cut to what the short length field holds
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 20000; i++)
			big.append('中');
		d.msg = big.toString();
		back = LogUdpClient.packageToLogData(LogUdpClient.logDataToPackage(d));
		assertTrue(back.msg.startsWith(big.substring(0, 16383)));
	}

	@Test
	public void httpServletLogsTheGbkBodyAtTheHeaderLevel() throws Exception
	{
		CaptureAppender cap = CaptureAppender.on("h.x");
		try
		{
			LogHttpServer servlet = new LogHttpServer();
			servlet.doPost(request("error"), new MockHttpServletResponse());
			assertEquals(1, cap.events.size());
			assertEquals(Level.ERROR, cap.events.get(0).getLevel());
			assertEquals("错误", cap.message(0));
			servlet.doPost(request("warn"), new MockHttpServletResponse());
			assertEquals(1, cap.events.size());
		}
		finally
		{
			cap.detach("h.x");
		}
	}

	private static MockHttpServletRequest request(String level) throws Exception
	{
		MockHttpServletRequest r = new MockHttpServletRequest("POST", "/simpleLog");
		r.addHeader("logname", "h.x");
		r.addHeader("loglevel", level);
		r.setContent("错误".getBytes("GB2312"));
		return r;
	}

	@Test
	public void jmsListenerRelogsEventsWithTheReceiveTime() throws Exception
	{
		TestBroker broker = new TestBroker();
		CaptureAppender cap = CaptureAppender.on("remote.y");
		MockServletContext ctx = new MockServletContext();
		ctx.addInitParameter("JmsLoggerProviderURL", broker.url);
		ctx.addInitParameter("JmsLoggerTopicBindingName", "logtopic");
		LogJmsServerLinstener listener = new LogJmsServerLinstener();
		JmsPublisher pub = null;
		try
		{
			listener.contextInitialized(new ServletContextEvent(ctx));
			Thread.sleep(1000);
			long t0 = System.currentTimeMillis();
			pub = JmsPublisher.createInstance("t", null, null, null, null, broker.url, "logtopic", null, null, null, 0, 1);
			pub.sendMessage(new LoggingEvent("fqcn", Logger.getLogger("remote.y"), 1000L, Level.INFO, "via-jms-log", null));
			assertTrue(cap.await(1, 3000));
			assertEquals("via-jms-log", cap.message(0));
			assertTrue(cap.events.get(0).getTimeStamp() >= t0);
		}
		finally
		{
			if (pub != null) pub.close();
			listener.contextDestroyed(new ServletContextEvent(ctx));
			cap.detach("remote.y");
			broker.stop();
		}
	}

	@Test
	public void jmsClientWithTwoThreadsDeliversEveryEvent() throws Exception
	{
		TestBroker broker = new TestBroker();
		JmsSubscriber sub = new JmsSubscriber();
		final List<Serializable> got = new CopyOnWriteArrayList<Serializable>();
		LogJmsClient client = null;
		try
		{
			sub.setProviderURL(broker.url);
			sub.setTopicBindingName("logtopic");
			sub.addReceiver(got::add);
			assertTrue(sub.start());
			client = LogJmsClient.createInstance("c", null, null, null, null, broker.url, "logtopic", null, null, null, 0, 2);
			for (int i = 0; i < 20; i++)
				client.sendLog(new LoggingEvent("fqcn", Logger.getLogger("remote.c"), Level.INFO, "e" + i, null));
			for (int i = 0; i < 300 && got.size() < 20; i++)
				Thread.sleep(10);
			assertEquals(20, got.size());
		}
		finally
		{
			if (client != null) client.close();
			sub.close();
			broker.stop();
		}
	}
}
