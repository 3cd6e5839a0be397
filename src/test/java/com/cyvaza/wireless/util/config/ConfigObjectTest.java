package com.cyvaza.wireless.util.config;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigObjectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Object> got = new ArrayList<Object>();

	static File write(File f, String text, long mtime) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		f.setLastModified(mtime);
		return f;
	}

	@Test
	public void linesCallbackAndReload() throws Exception {
		File f = write(tmp.newFile("a.conf.txt"), "a=1\n#x\n b = 2 \nnoeq\n", 1000000000000L);
		ConfigObject c = new ConfigObject(f.getPath());
		c.setNoUseThread(true);
		c.setConfConfigInterface(l -> got.add(l), 1, "=");
		List<String[]> l = (List<String[]>) got.get(0);
		assertEquals(2, l.size());
		assertArrayEquals(new String[] { "a", "1" }, l.get(0));
		assertArrayEquals(new String[] { "b", "2" }, l.get(1));
		assertEquals("a", c.getName());
		assertEquals(f.getParent() + "/", c.getPath());

		write(f, "c=3\n", 1000000060000L);
		c.check();
		assertEquals(1, got.size());	// not due yet
		c.reload();
		assertArrayEquals(new String[] { "c", "3" }, ((List<String[]>) got.get(1)).get(0));

		write(f, "x  y\n", 1000000120000L);
		c.reload();
		assertTrue(((List<?>) got.get(2)).isEmpty());	// no "=" in the line
		c.setConfConfigInterface(got::add, 2, " +");	// split on a regex
		assertArrayEquals(new String[] { "x", "y" }, ((List<String[]>) got.get(3)).get(0));
		c.setConfConfigInterface(got::add);	// type 0: whole lines
		assertEquals("x  y", ((List<?>) got.get(4)).get(0));
	}

	@Test
	public void streamBytesAndXmlCallbacks() throws Exception {
		File f = write(tmp.newFile("r.xml"), "<r><i>1</i></r>", 1000000000000L);
		ConfigObject c = new ConfigObject(f.getPath(), "UTF-8");
		c.setTxtConfigInterface((InputStream in) -> {
			try { got.add(IOUtils.toString(in, "UTF-8")); } catch (Exception e) { throw new RuntimeException(e); }
		});
		c.setByteArrayConfigInterface(b -> got.add(new String(b, StandardCharsets.UTF_8)));
		c.setXmlConfigInterface(root -> got.add("jdom " + root.getChildText("i")));
		c.setXml4jConfigInterface(root -> got.add("dom4j " + root.elementText("i")));
		assertEquals("<r><i>1</i></r>", got.get(0));	// each setter re-runs every callback set so far
		assertEquals("[jdom 1, dom4j 1, <r><i>1</i></r>, <r><i>1</i></r>]", got.subList(got.size() - 4, got.size()).toString());

		got.clear();
		write(f, "<r><i>2</i></r>", 1000000060000L);
		c.reload();	// later reloads run on their own thread
		for (int i = 0; i < 100 && got.size() < 4; i++) Thread.sleep(50);
		assertTrue(got.contains("jdom 2"));
		assertTrue(got.contains("dom4j 2"));
		assertTrue(got.contains("<r><i>2</i></r>"));
	}

	/** Local files are re-read about every 20 s, http ones about every 10 min. */
	static class Probe extends ConfigObject {
		Probe(String f) { super(f); }
		long timeout() { return getTimeOut(); }
	}

	@Test
	public void refreshIntervalsAndNames() throws Exception {
		long local = new Probe(tmp.newFile("p.txt").getPath()).timeout();
		long http = new Probe("http://127.0.0.1:1/p.txt").timeout();
		assertTrue(local + "", local >= 20000 && local < 21000);
		assertTrue(http + "", http >= 600000 && http < 601000);

		assertEquals("mobile", ConfigObject.computeFileName("/x/mobile.gbk.txt"));
		assertNull(ConfigObject.computeFileName("/x.y/noext"));
		assertEquals("/x/", ConfigObject.computeFilePath("/x/mobile.gbk.txt"));
		assertNull(ConfigObject.computeFilePath("a.txt"));
		ConfigObject c = new ConfigObject(tmp.getRoot() + "/missing.txt");
		assertArrayEquals(new String[] { "k", "v=w" }, c.getConfigLine("k=v=w"));
		assertNull(c.getConfigLine("=v"));
	}
}
