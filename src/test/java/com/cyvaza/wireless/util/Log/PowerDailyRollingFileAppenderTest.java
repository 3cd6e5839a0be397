package com.cyvaza.wireless.util.Log;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.Log.client.LogUdpClient;
import com.cyvaza.wireless.util.notify.JmsSubscriber;
import com.cyvaza.wireless.util.notify.TestBroker;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PowerDailyRollingFileAppenderTest
{
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String MINUTE = "'.'yyyy-MM-dd-HH-mm";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the message fixer used by the appender in these tests */
	public static String fix(String m)
	{
		if (m.startsWith("drop")) return "";
		if (m.startsWith("boom")) throw new IllegalStateException(m);
		return m.equals("fix me") ? "X" : null;
	}

	private PowerDailyRollingFileAppender appender(String base) throws Exception
	{
		PowerDailyRollingFileAppender a = new PowerDailyRollingFileAppender();
		a.setName("t");
		a.setLayout(new PatternLayout("%m%n"));
		a.setFile(base);
		a.setDatePattern(MINUTE);
		return a;
	}

	private static Logger logger(String name, PowerDailyRollingFileAppender a)
	{
		Logger l = Logger.getLogger(name);
		l.removeAllAppenders();
		l.setAdditivity(false);
		l.addAppender(a);
		return l;
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), UTF8);
	}

	@Test
	public void writesToADateNamedFileAndRollsInOverwriteMode() throws Exception
	{
		long sec = System.currentTimeMillis() / 1000 % 60;
		if (sec > 55) Thread.sleep((61 - sec) * 1000);
		String base = new File(tmp.getRoot(), "app.log").getPath();
		PowerDailyRollingFileAppender a = appender(base);
		a.activateOptions();
		Logger log = logger("roll.a", a);
		log.info("first");
		SimpleDateFormat f = new SimpleDateFormat(MINUTE);
		File current = new File(base + f.format(new Date()));
		assertEquals("first\n", read(current));

		// the next minute's file is opened in overwrite mode
		Date next = new Date(new RollingCalendar().getNextCheckMillis(new Date()));
		File nextFile = new File(base + f.format(next));
		Files.write(nextFile.toPath(), "stale\n".getBytes(UTF8));
		a.now.setTime(next.getTime());
		a.rollOver();
		log.info("second");
		assertEquals("second\n", read(nextFile));
		assertEquals("first\n", read(current));
		a.close();
	}

	@Test
	public void rollingCalendarGivesTheStartOfTheNextPeriod() throws Exception
	{
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(gmt);
		Date now = f.parse("2024-01-31 10:15:30");
		RollingCalendar rc = new RollingCalendar(gmt, Locale.ENGLISH);
		String[] expected = { "2024-01-31 10:16:00", "2024-01-31 11:00:00", "2024-01-31 12:00:00", "2024-02-01 00:00:00",
				"2024-02-04 00:00:00", "2024-02-01 00:00:00" };
		for (int type = 0; type <= 5; type++)
		{
			rc.setType(type);
			assertEquals("type " + type, expected[type], f.format(new Date(rc.getNextCheckMillis(now))));
		}
		rc.setType(PowerDailyRollingFileAppender.HALF_DAY);
		assertEquals("2024-02-01 00:00:00", f.format(new Date(rc.getNextCheckMillis(f.parse("2024-01-31 15:00:00")))));
		rc.setType(PowerDailyRollingFileAppender.TOP_OF_TROUBLE);
		assertEquals("2024-02-01 00:00:00", f.format(new Date(rc.getNextCheckMillis(now))));

		PowerDailyRollingFileAppender a = new PowerDailyRollingFileAppender();
		String[][] periods = { { "'.'yyyy-MM-dd", "3" }, { MINUTE, "0" }, { "'.'yyyy-MM", "5" }, { "'.log'", "-1" } };
		for (String[] p : periods)
		{
			a.setDatePattern(p[0]);
			assertEquals(p[0], Integer.parseInt(p[1]), a.computeCheckPeriod());
		}
	}

	@Test
	public void messageFixerRewritesDropsOrKeepsMessages() throws Exception
	{
		String base = new File(tmp.getRoot(), "fix.log").getPath();
		PowerDailyRollingFileAppender a = appender(base);
		a.setMessageFixer(getClass().getName() + ".fix");
		a.activateOptions();
		Logger log = logger("fix.a", a);
		log.info("keep");
		log.info("drop me");
		log.info("fix me");
		log.info("boom");
		assertEquals("keep\nX\nboom\n", read(new File(a.getFile())));
		a.close();
	}

	@Test
	public void closeWritesABufferedFileOutAndAnUnopenableFileDoesNotThrow() throws Exception
	{
		PowerDailyRollingFileAppender a = appender(new File(tmp.getRoot(), "buf.log").getPath());
		a.setBufferedIO(true);
		a.activateOptions();
		logger("buf.a", a).info("kept");
		File f = new File(a.getFile());
		a.close();
		assertEquals("kept\n", read(f));

		// the file's folder is a plain file, so the file cannot be opened
		PowerDailyRollingFileAppender b = appender(new File(tmp.newFile("plain"), "x.log").getPath());
		b.activateOptions();
		logger("bad.a", b).info("nowhere");
		b.close();
	}

	@Test
	public void forwardsEachEventToUdpHttpAndJms() throws Exception
	{
		DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		udp.setSoTimeout(3000);
		final List<String> posts = new CopyOnWriteArrayList<String>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/simpleLog", ex -> {
			posts.add(ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("logname") + "|"
					+ ex.getRequestHeaders().getFirst("loglevel") + "|" + new String(readAll(ex.getRequestBody()), "GBK"));
			try { Thread.sleep(300); } catch (InterruptedException e) { }
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		http.start();
		TestBroker broker = new TestBroker();
		JmsSubscriber sub = new JmsSubscriber();
		final List<Serializable> jms = new CopyOnWriteArrayList<Serializable>();
		PowerDailyRollingFileAppender a = appender(new File(tmp.getRoot(), "fwd.log").getPath());
		try
		{
			sub.setProviderURL(broker.url);
			sub.setTopicBindingName("log.fwd");
			sub.addReceiver(jms::add);
			assertTrue(sub.start());
			Thread.sleep(1000);

			a.setUdpIp("127.0.0.1");
			a.setUdpPort(udp.getLocalPort());
			a.setUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/simpleLog");
			a.setJmsProviderURL(broker.url);
			a.setJmsTopicBindingName("log.fwd");
			a.activateOptions();
			logger("fwd.z", a).info("hello 中文");
			assertFalse(Thread.currentThread().isInterrupted());	// the reply came after the 100 ms read timeout

			DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
			udp.receive(p);
			LogUdpClient.LogData d = LogUdpClient.packageToLogData(Arrays.copyOf(p.getData(), p.getLength()));
			assertEquals("hello 中文", d.msg);
			assertEquals("fwd.z", d.logName);

			for (int i = 0; i < 300 && (posts.isEmpty() || jms.isEmpty()); i++)
				Thread.sleep(10);
			assertEquals(Arrays.asList("POST|fwd.z|info|hello 中文"), posts);
			assertEquals(1, jms.size());
			assertEquals("hello 中文", ((LoggingEvent) jms.get(0)).getMessage());
		}
		finally
		{
			a.close();
			sub.close();
			broker.stop();
			http.stop(0);
			udp.close();
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}
}
