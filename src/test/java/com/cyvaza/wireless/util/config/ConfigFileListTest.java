package com.cyvaza.wireless.util.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("GBK"));
		return f.getPath();
	}

	@Test
	public void namedLineFiles() throws Exception {
		String a = write("a.txt", "x\n#c\n 中 \nx\n");
		write("b.txt", "k=v\nnosep\n");
		write("c.txt", "p;q ; r\n");
		String idx = write("index.txt", "n=a.txt\nkv=b.txt,asgmt,=\nsp=c.txt,2,;\nt1=b.txt,asgmt\ngone=missing.txt\nabs=" + a + "\n");
		ConfigFileList l = ConfigFileList.newInstence(idx);
		assertEquals(Arrays.asList("x", "中"), l.getLines("n"));
		assertTrue(l.isIn("n", "x"));
		assertFalse(l.isIn("n", "#c"));
		List<String[]> kv = l.getLinesArray("kv");
		assertEquals(1, kv.size());
		assertArrayEquals(new String[] { "k", "v" }, kv.get(0));
		assertEquals(Arrays.asList("k=v"), l.getLines("kv"));
		assertFalse(l.isIn("kv", "k=v"));
		assertArrayEquals(new String[] { "p", "q", "r" }, l.getLinesArray("sp").get(0));
		assertEquals(Arrays.asList("k=v", "nosep"), l.getLines("t1"));	// a type without a separator column counts as 0
		assertNull(l.getConfigFile("gone"));
		assertTrue(l.getLines("gone").isEmpty());
		assertArrayEquals(new String[] { "x" }, l.getLinesArray("abs").get(0));
		assertNull(ConfigFileList.newInstence(tmp.getRoot() + "/none.txt"));

		ConfigFile f = ConfigFile.newInstence(a);
		assertEquals(Arrays.asList("x", "中"), f.getLines());
		assertTrue(f.isIn("中"));
		assertNull(ConfigFile.newInstence(null));
	}

	@Test
	public void namedSetsOfDistinctLines() throws Exception {
		ConfigLineList l = ConfigLineList.createConfigLineList(write("rules.txt", "a\n#c\n\na\nb\n"));
		assertArrayEquals(new String[] { "a", "b" }, l.getList());
		assertTrue(l.isIn("a"));
		assertFalse(l.isIn(" "));
		assertTrue(ConfigLineList.isIn("rules", "b"));
		assertFalse(ConfigLineList.isIn("rules", "#c"));
		ConfigLineList.createConfigLineList(write("noext", "a\n"));
		assertFalse(ConfigLineList.isIn("noext", "a"));
		assertNull(ConfigLineList.createConfigLineList(write("empty.txt", "#only\n")).getList());
	}
}
