package com.cyvaza.wireless.util.config.mail;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addressBook() throws Exception {
		File f = tmp.newFile("mail.xml");
		Files.write(f.toPath(), ("<root><user name=\"Tom\" mail=\"tom@x.com\" mobile=\"13900000001\" keys=\"boss\"/>"
				+ "<user name=\"amy\" mail=\"amy.w@x.com\"/><user name=\"nomail\"/>"
				+ "<group name=\"Dev\" users=\"Tom,amy,nomail\" keys=\"all\"/><group name=\"empty\" users=\"nobody\"/></root>").getBytes());
		MailList m = new MailList(f.getPath());
		assertEquals("tom@x.com,amy.w@x.com", m.getMailList("dev"));	// "Tom" is found in the group
		assertEquals("Tom<tom@x.com>", m.getFullMailList("tom"));
		assertEquals("tom@x.com", m.getMailList("BOSS"));
		assertEquals("amy.w@x.com", m.getMailList("amy.w"));
		assertEquals("amy.w@x.com,tom@x.com", m.getMailList("amy, ALL ,tom"));
		assertEquals("13900000001", m.getMobileList("all"));
		assertEquals("", m.getMailList("nomail,empty"));
		assertEquals("", m.getMailList(null));
		assertSame(MailList.createDefaultMailList(f.getPath()), MailList.getDefaultMailList());
	}
}
