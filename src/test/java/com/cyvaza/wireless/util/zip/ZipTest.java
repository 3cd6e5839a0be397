package com.cyvaza.wireless.util.zip;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void zipThenUnzipEntryByEntry() throws Exception {
		File src = tmp.newFolder("src");
		write(new File(src, "a.txt"), "aaa");
		write(new File(src, "中文/b.txt"), "中文内容");
		File zip = new File(tmp.getRoot(), "t.zip");
		zipFile z = new zipFile(zip.getPath());
		z.setParentPath(src.getPath());
		z.zip(src.getPath() + "/");
		z.close();

		List<String> names = new ArrayList<String>();
		ZipFile zf = new ZipFile(zip);
		for (ZipEntry e : Collections.list(zf.entries()))
			names.add(e.getName());
		zf.close();
		Collections.sort(names);
		assertEquals("[a.txt, 中文/b.txt]", names.toString());

		File out = tmp.newFolder("out");
		UnzipFile u = new UnzipFile(zip.getPath());
		int n = 0;
		for (String name; (name = u.nextName()) != null; n++) {
			assertFalse(u.isDirectory());
			u.SaveToFile(out.getPath() + "/" + name);
		}
		u.closeFile();
		assertEquals(2, n);
		assertEquals("aaa", read(new File(out, "a.txt")));
		assertEquals("中文内容", read(new File(out, "中文/b.txt")));
		u.deleteZipFile();
		assertFalse(zip.exists());
	}

	@Test
	public void unzipDropsParentAndRootParts() throws Exception {
		File zip = new File(tmp.getRoot(), "bad.jar");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : new String[] { "../x.txt", "/abs/y.txt" }) {
			zos.putNextEntry(new ZipEntry(name));
			zos.write(name.getBytes(StandardCharsets.UTF_8));
		}
		zos.close();
		UnzipFile u = new UnzipFile(zip.getPath());
		assertEquals("x.txt", u.nextName());
		byte[] b = new byte[20];
		assertEquals(8, u.getFileInputStream().read(b));
		assertEquals("abs/y.txt", u.nextName());
		assertNull(u.nextName());
		u.closeFile();
	}
}
