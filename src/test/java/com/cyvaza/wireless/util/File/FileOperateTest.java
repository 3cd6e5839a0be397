package com.cyvaza.wireless.util.File;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOperateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileUtilities() throws Exception {
		String root = tmp.getRoot().getPath();
		String a = root + "/src/sub/a.txt";
		assertTrue(FileOperate.createDirectorysOfTheFile(a));
		assertTrue(FileOperate.writeToFile(a, new byte[1000]));
		assertTrue(FileOperate.writeToFile(a, new byte[536], true));
		assertEquals(1536, FileOperate.getFileLength(a));
		assertEquals("1.5 K", FileOperate.getFileLengthHuman(a));
		FileOperate.writeToFile(root + "/b", new byte[2048]);
		assertEquals("2 K", FileOperate.getFileLengthHuman(root + "/b"));
		FileOperate.writeToFile(root + "/b", new byte[100]);
		assertEquals("100 B", FileOperate.getFileLengthHuman(root + "/b"));
		assertEquals("0", FileOperate.getFileLengthHuman(root + "/none"));

		new File(a).setLastModified(1000000000000L);
		assertTrue(FileOperate.copyDirectory(root + "/src", root + "/dst"));
		assertEquals(1000000000000L, FileOperate.getFileTime(root + "/dst/sub/a.txt"));
		assertTrue(FileOperate.copyFile(a, root + "/c.txt"));
		assertEquals(1000000000000L, FileOperate.getFileTime(root + "/c.txt"));
		assertFalse(FileOperate.copyFile(root + "/none", root + "/d.txt"));
		assertEquals(0, FileOperate.getFileTime(root + "/none"));
		assertTrue(FileOperate.renameDirectory(root + "/dst", root + "/moved"));
		assertTrue(FileOperate.fileExists(root + "/moved/sub/a.txt"));
		assertTrue(FileOperate.deleteDirectory(root + "/moved"));
		assertFalse(FileOperate.fileExists(root + "/moved"));
		assertFalse(FileOperate.fileExists(null));
		assertTrue(FileOperate.deleteFile(root + "/c.txt"));
		assertFalse(FileOperate.deleteFile(root + "/c.txt"));

		String t = root + "/t.txt";
		FileOperate.writeToFile(t, " x\r\n#c\nx\n\n中\n".getBytes("GBK"));
		assertArrayEquals(new String[] { " x", "#c", "x", "", "中" }, FileOperate.getFileLines(t, "GBK"));
		assertArrayEquals(new String[] { "x", "中" }, FileOperate.toConfigLines(FileOperate.getFileLines(t, "GBK")));
		assertArrayEquals(new String[] { "x" }, FileOperate.toConfigLines(new String[] { " x", "#c", "x", "" }));
		assertNull(FileOperate.toConfigLines(new String[] { "#c" }));
		assertEquals(" x\r\n", new String(FileOperate.getFileBytes(t), "GBK").substring(0, 4));
		assertNull(FileOperate.getFileBytes(root + "/none"));
		assertArrayEquals(new String[] { "x", "中" }, FileOperate.getCacheFileConfigLines(t, "GBK"));
		assertEquals(" x", FileOperate.getCacheFileLines(t, "GBK")[0]);
		assertEquals(FileOperate.getFileLength(t), FileOperate.getCacheFileBytes(t).length);
		FileOperate.writeToFile(root + "/r.xml", "<r><i>1</i></r>".getBytes());
		assertEquals("1", FileOperate.getCacheXmlDoc(root + "/r.xml").getRootElement().getChildText("i"));
		assertEquals("1", FileOperate.getCacheXml4jDoc(root + "/r.xml").getRootElement().elementText("i"));
		FileOperate.setToTempFile(t);

		assertEquals("/a/", FileOperate.getFilePath("/a/b.txt"));
		assertNull(FileOperate.getFilePath("b.txt"));
		assertEquals("b.tar.gz", FileOperate.getFileName("/a/b.tar.gz"));
		assertEquals("gz", FileOperate.getFileExtName("b.tar.gz"));
		assertEquals("README", FileOperate.getFileExtName("README"));
	}
}
