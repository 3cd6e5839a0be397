package com.cyvaza.wireless.util.idCard.text.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FontMapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 10x14 的 "0": 上下左右各两点宽的环 */
	private static ImgMap zero() {
		ImgMap m = new ImgMap(10, 14);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 14; y++)
				if (x < 2 || x > 7 || y < 2 || y > 11)
					m.setIsPoint(x, y);
		return m;
	}

	/** 10x14 的 "1": 第3到5列的竖线 */
	private static ImgMap one() {
		ImgMap m = new ImgMap(10, 14);
		for (int x = 3; x <= 5; x++)
			for (int y = 0; y < 14; y++)
				m.setIsPoint(x, y);
		return m;
	}

	/** 5x5 点阵部分; 具有上/下直边 不会被读回 */
	private static String map(FontMap f) {
		String c = f.toConfigString();
		return c.substring(c.indexOf("Map:"));
	}

	@Test
	public void glyphToTemplate() {
		String conf = new FontMap(zero(), 0, new StringBuffer()).toConfigString();
		assertTrue(conf, conf.contains("Config:具有通体封闭空白区域=1\n"));
		assertTrue(conf, conf.contains("Config:具有左直边=1\n"));
		assertTrue(conf, conf.contains("Config:具有右直边=1\n"));
		assertTrue(conf, conf.endsWith("Map:\n*****\n*---*\n*---*\n*---*\n*****\n"));
	}

	@Test
	public void templatesWrittenAndLoaded() throws Exception {
		FontMap f0 = new FontMap(zero(), 0, new StringBuffer());
		f0.setFontChar('0');
		FontMap f1 = new FontMap(one(), 0, new StringBuffer());
		f1.setFontChar('1');
		assertTrue(f1.toConfigString(), f1.toConfigString().contains("\n-**--\n"));
		File file = tmp.newFile("fontmap.txt");
		Files.write(file.toPath(), ("# templates\n" + f0.toConfigString() + f1.toConfigString()).getBytes("GBK"));

		List<FontMap> list = FontMapConfigList.getInstance(file.getPath()).getFontMapList();
		assertEquals(2, list.size());
		assertEquals('0', list.get(0).getFontChar());
		assertTrue(list.get(0).isHaveWholeClosedBlankRect());
		assertTrue(list.get(0).isHaveRightStraightEdgePointRect());
		assertEquals(map(f0), map(list.get(0)));
		assertEquals('1', list.get(1).getFontChar());
		assertEquals(map(f1), map(list.get(1)));
	}
}
