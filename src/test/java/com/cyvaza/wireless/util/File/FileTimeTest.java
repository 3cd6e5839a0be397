package com.cyvaza.wireless.util.File;

import static org.junit.Assert.*;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.number.NumberConverter;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

/** Needs the cache area's CacheMethod (cglib) and --add-opens java.base/java.lang=ALL-UNNAMED. */
public class FileTimeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void debugOff() {
		Tools.isDebug = false;
	}

	@Test
	public void resourceVersions() throws Exception {
		File js = new File(tmp.newFolder("s"), "a.js");
		js.createNewFile();
		long mtime = 1000000000000L;
		js.setLastModified(mtime);
		String v = NumberConverter.decToN62((mtime / 60000) % 500000);
		MockServletContext ctx = new MockServletContext("file:" + tmp.getRoot());
		assertEquals("/s/a.js?v=" + v, FileTime.fixResourceVersion(ctx, "/s/a.js"));
		assertEquals("/s/a.js?v=" + v, FileTime.fixResourceVersion(new MockHttpServletRequest(ctx), "/s/a.js"));
		assertEquals("/s/a.js?v=" + v, com.cyvaza.wireless.util.tags.data.FileTime.fixResourceVersion(ctx, "/s/a.js"));
		assertEquals("/s/a.js?x=1&v=" + v, FileTime.fixResourceVersion(ctx, "/s/a.js?x=1"));
		assertEquals("/s/a.js?x=1&v=" + v, com.cyvaza.wireless.util.tags.data.FileTime.fixResourceVersion(ctx, "/s/a.js?x=1"));
		assertEquals("/s/b.js", FileTime.fixResourceVersion(ctx, "/s/b.js"));
		assertEquals("s/a.js", FileTime.fixResourceVersion(ctx, "s/a.js"));
		assertNull(FileTime.fileTime(null));

		js.setLastModified(mtime + 600000);
		assertEquals(v, FileTime.fileTime(js.getPath()));	// cached for 60 s
		Tools.isDebug = true;	// 0.5 s cache, 0.1 s resolution
		assertEquals(NumberConverter.decToN62(((mtime + 600000) / 100) % 1000000), FileTime.fileTime(js.getPath()));
		js.setLastModified(mtime + 700000);
		Thread.sleep(700);
		assertEquals(NumberConverter.decToN62(((mtime + 700000) / 100) % 1000000),
				com.cyvaza.wireless.util.tags.data.FileTime.fileTime(js.getPath()));
	}
}
