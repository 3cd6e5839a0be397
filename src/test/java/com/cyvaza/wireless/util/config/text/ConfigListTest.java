package com.cyvaza.wireless.util.config.text;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void textFileCache() throws Exception {
		File f = tmp.newFile("t.txt");
		Files.write(f.toPath(), " a \n#c\na\n\n中\nb\n".getBytes("GB2312"));
		ConfigList l = new ConfigList();
		assertArrayEquals(new String[] { "a", "中", "b" }, l.getLines(f.getPath()));
		assertEquals("a\n中\nb\n", l.getString(f.getPath()));
		assertSame(l.getConfigInf(f.getPath(), null), l.getConfigInf(f.getPath(), "UTF-8"));
		File u = tmp.newFile("u.txt");
		Files.write(u.toPath(), "中\n".getBytes("UTF-8"));
		assertEquals("中\n", l.getString(u.getPath(), "UTF-8"));
		assertNull(l.getLines(tmp.getRoot() + "/missing.txt"));
		assertNull(l.getConfigInf(null, null));
	}
}
