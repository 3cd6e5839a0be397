package com.cyvaza.wireless.util.cache;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class CacheFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, byte[] b) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), b);
		return f;
	}

	@Test
	public void localFileLinesAndReload() throws Exception {
		File f = write("a.txt", "hi\r\nthere".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(new String[] { "hi", "there" }, MemFileList.getInstance().getLines(f.getPath()));
		assertArrayEquals(new String[] { "hi" }, MemFileList.getInstance().getConfigLines(write("c.conf", "# x\n\nh i\n".getBytes()).getPath()));
		assertNull(MemFileList.getInstance().getLines(new File(tmp.getRoot(), "none").getPath()));

		MemFileInf m = new MemFileInf(f.getPath(), 1);
		m.setNoUseThread(true);
		assertTrue(m.isChanged());
		Files.write(f.toPath(), "<r x=\"2\"/>".getBytes());
		f.setLastModified(f.lastModified() + 5000);
		assertFalse("not due yet", m.isChanged());
		Thread.sleep(1100);
		assertTrue(m.isChanged());
		assertEquals("2", m.getXmlDocument().getRootElement().getAttributeValue("x"));
		assertEquals("2", m.getXml4jDocument().getRootElement().attributeValue("x"));
		Thread.sleep(1100);
		assertFalse("same modification time", m.isChanged());
	}

	@Test
	public void zipYieldsFirstEntry() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream zo = new ZipOutputStream(bo);
		zo.putNextEntry(new ZipEntry("hello.txt"));
		zo.write("hello".getBytes());
		zo.closeEntry();
		zo.close();
		File f = write("h.zip", bo.toByteArray());
		assertEquals("hello", new String(MemFileList.getInstance().getBytes(f.getPath())));
	}

	@Test
	public void httpFileWithIfModifiedSinceAndGzip() throws Exception {
		final List<String> seen = new ArrayList<String>();
		final String lm = "Wed, 01 Jan 2020 00:00:00 GMT";
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/f.txt", ex -> {
			String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
			seen.add(String.valueOf(ims));
			if (lm.equals(ims)) {
				ex.sendResponseHeaders(304, -1);
			} else {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				GZIPOutputStream gz = new GZIPOutputStream(bo);
				gz.write("a\nb".getBytes());
				gz.close();
				ex.getResponseHeaders().add("Last-Modified", lm);
				ex.getResponseHeaders().add("Content-Encoding", "gzip");
				ex.sendResponseHeaders(200, bo.size());
				ex.getResponseBody().write(bo.toByteArray());
			}
			ex.close();
		});
		srv.start();
		try {
			MemFileInf m = new MemFileInf("http://127.0.0.1:" + srv.getAddress().getPort() + "/f.txt", 1);
			m.setNoUseThread(true);
			assertTrue(m.isChanged());
			assertArrayEquals(new String[] { "a", "b" }, m.toLines("utf-8"));
			Thread.sleep(1100);
			m.checkTimeout(); // 304: the content stays
			assertArrayEquals(new String[] { "a", "b" }, m.toLines("utf-8"));
			assertEquals(Arrays.asList("null", lm), seen);
		} finally {
			srv.stop(0);
		}
	}

	@Test
	public void objectFileRoundTrip() throws Exception {
		String p = new File(tmp.getRoot(), "o.ser").getPath();
		ObjectFile of = new ObjectFile(p, 0);
		assertNull(of.getObj());
		of.setObj(new ArrayList<Integer>(Arrays.asList(1, 2)));
		of.save();
		assertEquals(Arrays.asList(1, 2), new ObjectFile(p, 0).getObj());
		ObjectFile slow = new ObjectFile(p, 60000);
		assertTrue(slow.needSave());
		assertFalse("min save interval", slow.needSave());
	}

	@Test
	public void failedSaveKeepsTheFile() throws Exception {
		String p = new File(tmp.getRoot(), "k.ser").getPath();
		ObjectFile of = new ObjectFile(p, 0);
		of.setObj(new ArrayList<Integer>(Arrays.asList(1, 2)));
		of.save();
		of.setObj(new ArrayList<Object>(Arrays.asList(1, new Object())));
		of.save();
		assertEquals(Arrays.asList(1, 2), new ObjectFile(p, 0).getObj());
	}

	@Test
	public void xmlFileSaveAndLoad() throws Exception {
		XmlFile x = new XmlFile(new File(tmp.getRoot(), "x.xml").getPath());
		x.saveXmlDocument(new Document(new Element("a").setAttribute("x", "1")));
		Document d = x.getFileXmlDocument();
		assertEquals("a", d.getRootElement().getName());
		assertEquals("1", d.getRootElement().getAttributeValue("x"));
		assertNull(new XmlFile(new File(tmp.getRoot(), "none.xml").getPath()).getFileXmlDocument());
		assertNull(x.getXmlDocument(new java.io.ByteArrayInputStream("<a".getBytes())));
	}
}
