package com.cyvaza.wireless.util.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class SendMailTest {
	private GreenMail mail;
	private File dir;

	@Before
	public void start() throws Exception {
		mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
		mail.start();
		dir = new File("target/http-sendmail");
		dir.mkdirs();
	}

	@After
	public void stop() {
		mail.stop();
	}

	private MimeMessage received() {
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage[] m = mail.getReceivedMessages();
		assertEquals(1, m.length);
		return m[0];
	}

	private static List<Part> parts(Part p) throws Exception {
		List<Part> l = new ArrayList<Part>();
		if (p.getContent() instanceof Multipart) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				l.addAll(parts(mp.getBodyPart(i)));
			}
		} else {
			l.add(p);
		}
		return l;
	}

	private static String personal(MimeMessage m) throws Exception {
		return ((InternetAddress) m.getFrom()[0]).getPersonal();
	}

	@Test
	public void addresses() {
		assertArrayEquals(new String[] { "addr@x.test", "name" }, SendMail.getEMail("name<addr@x.test>"));
		assertArrayEquals(new String[] { "b@z.test", "b" }, SendMail.getEMailList("a<x@y.test>,b@z.test")[1]);
		assertNull(SendMail.getEMail("not an address"));
		assertArrayEquals(new String[] { "Ab.C@X.test", "Ab.C" }, SendMail.getEMail("Ab.C@X.test"));
	}

	@Test
	public void sendMailWithAttachment() throws Exception {
		File f = new File(dir, "r.txt");
		Files.write(f.toPath(), "report".getBytes("UTF-8"));
		assertTrue(SendMail.sendMail("测试标题", SendMail.getEMail("发件人<from@a.test>"), null,
				SendMail.getEMailList("收件人<to@b.test>"), null, null, "text/html", "<b>正文</b>".getBytes("GBK"), "GBK",
				"127.0.0.1:3025", Collections.singletonList(f.getPath()), null, null, false, false));
		MimeMessage m = received();
		assertEquals("测试标题", m.getSubject());
		assertEquals("发件人", personal(m));
		List<String> names = new ArrayList<String>();
		for (Part p : parts(m)) {
			names.add(p.getFileName());
		}
		assertTrue(names.toString(), names.contains("r.txt"));
	}

	@Test
	public void sendMailWithEmbeddedPicture() throws Exception {
		File pic = new File(dir, "pic.png");
		Files.write(pic.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		assertTrue(SendMail.sendMail("t", SendMail.getEMail("from@a.test"), null, SendMail.getEMailList("to@b.test"), null,
				null, "text/html", "<img src=\"cid:{pic.png}\">".getBytes("UTF-8"), "UTF-8", "127.0.0.1:3025", null,
				Arrays.asList(pic.getPath()), null, null, false, false));
		String html = null;
		String cid = null;
		for (Part p : parts(received())) {
			if (p.isMimeType("text/html")) {
				html = (String) p.getContent();
			} else if (p.getHeader("Content-ID") != null) {
				cid = p.getHeader("Content-ID")[0].replaceAll("[<>]", "");
				assertEquals(Part.INLINE, p.getDisposition());
			}
		}
		assertEquals("<img src=\"cid:" + cid + "\">", html);
	}

	@Test
	public void sslHostWithoutPortDialsSslPort() throws Exception {
		ServerSocket server = new ServerSocket(465, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		Thread t = new Thread(() -> SendMail.sendMail("t", SendMail.getEMail("from@a.test"), null,
				SendMail.getEMailList("to@b.test"), null, null, "text/plain", new byte[] { 'x' }, "UTF-8", "ssl://127.0.0.1",
				null, null, null, false, false));
		t.start();
		try {
			server.accept().close();
		} finally {
			server.close();
			t.join(10000);
		}
	}

	@Test
	public void backstageMail() throws Exception {
		assertEquals("127.0.0.1:3025", WirelessProperties.S().getString("mail.backstage.host"));
		mail.setUser("system@mailer.example", "PASSWORD_PLACEHOLDER");
		SendMail.sendUbestBackstageMail("t", "x<to@b.test>", null, null, "body", null, null);
		MimeMessage m = received();
		assertEquals("系统邮件", personal(m));
		assertEquals("to@b.test", ((InternetAddress) m.getAllRecipients()[0]).getAddress());
	}

	@Test
	public void commandLine() throws Exception {
		File sub = new File(dir, "x\\y");
		sub.mkdirs();
		File att = new File(sub, "n.txt");
		Files.write(att.toPath(), "n".getBytes("UTF-8"));
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream("正文 body\n".getBytes("UTF-8")));
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			SendMail.main(new String[] { "-s", "测试标题", "-f", "发件人<from@a.test>", "-t", "to@b.test,c<c@b.test>", "-e",
					"utf-8", "-h", "127.0.0.1:3025", "-a", att.getPath() });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains("send mail accomplished"));
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals("测试标题", m.getSubject());
		assertEquals(2, m.getAllRecipients().length);
		String text = null;
		List<String> names = new ArrayList<String>();
		for (Part p : parts(m)) {
			if (p.isMimeType("text/plain") && p.getFileName() == null) {
				text = (String) p.getContent();
			}
			names.add(p.getFileName());
		}
		assertEquals("正文 body", text.trim());
		assertTrue(names.toString(), names.contains("n.txt"));
		assertFalse(names.contains("y/n.txt"));
	}
}
