package com.cyvaza.wireless.util.words;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WordsListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wordList() throws Exception {
		File f = tmp.newFile("bad.gb.txt");
		Files.write(f.toPath(), "坏词, alt1 ,,x\n#c\n\nbad2\n".getBytes("GB2312"));
		WordsList w = new WordsList(f.getPath());
		assertEquals("bad", w.getName());
		assertEquals(2, w.getWordsNum());
		assertEquals("坏词", w.getWord(0));
		assertEquals("alt1", w.getWord(0, 1));
		assertEquals("x", w.getWord(0, 2));	// empty parts are dropped
		assertNull(w.getWord(0, 3));
		assertNull(w.getWord(1, -1));
		assertNull(w.getWord(2));
		assertNull(w.getWords(-1));
		assertArrayEquals(new String[] { "坏词", "bad2" }, w.getWords());
		assertEquals(2, w.getList().size());
		WordsList none = new WordsList(tmp.getRoot() + "/none.txt");
		assertEquals(0, none.getWordsNum());
		assertNull(none.getWords());
	}
}
