package com.cyvaza.wireless.common.notify;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NotifyPickerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the shipped settings name no topic: delivery stays inside the JVM */
	@Test
	public void inJvmToEveryPickerOfTypeAndName() {
		String[] got = deliver();
		assertArrayEquals(new String[] { "1", "1", "0", "a" }, got);
	}

	/** a topic is set: delivery goes through JMS (child JVM, since the keys are read once per JVM) */
	@Test
	public void throughJmsTopic() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		TransportConnector tc = broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		try {
			File dir = tmp.newFolder();
			Files.write(new File(dir, "wireless.properties").toPath(), ("notify.jms.providerurl=tcp://127.0.0.1:" + tc.getConnectUri().getPort()
					+ "\nnotify.jms.topic=cache.notify.test\n").getBytes());
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
					"-cp", dir.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
					NotifyPickerTest.class.getName()).redirectErrorStream(true).start();
			StringBuilder out = new StringBuilder();
			byte[] b = new byte[4096];
			for (int n; (n = p.getInputStream().read(b)) > 0;) {
				out.append(new String(b, 0, n));
			}
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertTrue(out.toString(), out.toString().contains("RESULT 1 1 0 a\n"));
		} finally {
			broker.stop();
		}
	}

	public static void main(String[] a) {
		String[] got = deliver();
		System.out.println("RESULT " + String.join(" ", got));
		System.exit(0);
	}

	/** two pickers (T,n) and one (T,m); one of the n pickers sends */
	static String[] deliver() {
		String type = "T" + System.nanoTime();
		NotifyPicker p1 = new NotifyPicker(type, "n"), p2 = new NotifyPicker(type, "n"), m = new NotifyPicker(type, "m");
		assertEquals(0, p1.getLastPickTime());
		sleep(1500); // a JMS subscriber may report started before its consumer exists
		p1.send(new String[] { "a" });
		LinkedList<NotifyUtil.NotifyData> g1 = new LinkedList<NotifyUtil.NotifyData>(), g2 = new LinkedList<NotifyUtil.NotifyData>();
		for (int i = 0; i < 100 && (g1.isEmpty() || g2.isEmpty()); i++) {
			g1.addAll(p1.getNotify());
			g2.addAll(p2.getNotify());
			sleep(50);
		}
		sleep(300);
		g1.addAll(p1.getNotify());
		g2.addAll(p2.getNotify());
		assertTrue(p1.getLastPickTime() > 0);
		return new String[] { "" + g1.size(), "" + g2.size(), "" + m.getNotify().size(), g1.isEmpty() ? "-" : ((String[]) g1.get(0).getMsg())[0] };
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
