package com.cyvaza.wireless.util.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String file() throws Exception {
		File f = tmp.newFile("site.properties");
		Files.write(f.toPath(), ("A=1\n a = 2 \ncn=中文\nt=2010-12-21 16:36:41\nt2=2010/12/21\nlist= x , y|z\n"
				+ "json={\"k\":[1,2]}\njl=[1,\"b\"]\nn.one=1\nn.two=2\nflag=true\nd=1.5\nbig=12345678901\nurl=http://h/?a=b\n")
				.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void keyValueSettings() throws Exception {
		Properties p = Properties.newInstance(file(), null);
		assertSame(p, Properties.newInstance(tmp.getRoot() + "/site.properties", null));
		assertEquals("2", p.getString("a"));
		assertArrayEquals(new String[] { "1", "2" }, p.getValues("A"));
		assertEquals("中文", p.getValue("CN"));
		assertEquals("http://h/?a=b", p.getString("url"));
		assertEquals(7, p.getInt("x", 7));
		assertEquals(-1, p.getInt("x"));
		assertEquals("d", p.getString("x", "d"));
		assertTrue(p.hasKey(" A "));
		assertFalse(p.hasKey("x"));
		assertEquals(new GregorianCalendar(2010, 11, 21, 16, 36, 41).getTimeInMillis(), p.getTimestamp("t"));
		assertEquals(new GregorianCalendar(2010, 11, 21).getTimeInMillis(), p.getTimestamp("t2"));
		assertEquals(0, p.getTimestamp("x"));
		assertArrayEquals(new String[] { "x", "y|z" }, p.getStringArray("list"));
		assertArrayEquals(new String[] { "x , y", "z" }, p.getStringArray("list", new char[] { '|' }));
		assertEquals(2, ((List<?>) p.getJsonMap("json").get("k")).size());
		assertEquals("b", p.getJsonList("jl").get(1));
		assertEquals(Arrays.asList("n.one", "n.two"), p.getKeysStartWith("N."));
		assertEquals(Arrays.asList("1", "2"), p.getValuesStartWith("n."));
		assertEquals(13, p.getKeys().size());
		assertTrue(p.getBoolean("flag"));
		assertEquals(1.5, p.getDouble("d"), 0);
		assertEquals(12345678901L, p.getLong("big"));

		assertNull(Properties.newInstance(tmp.getRoot() + "/missing.properties", null));
		assertNull(Properties.newInstance("resource:httpconfig/missing.properties", null));
		Properties r = Properties.newShareInstance("resource:httpconfig/config-test.properties", null);
		assertEquals("resource", r.getString("site"));
		assertSame(r, Properties.getShareInstance());
	}

	@Test
	public void propertyList() throws Exception {
		String f = file();
		PropertyList pl = PropertyList.getInstance();
		Properties p = pl.addProperties("Site", f, "utf-8");
		assertSame(p, pl.getProperties(" SITE "));
		assertSame(pl.getPropertiesFromFile(f, "utf-8"), pl.getProperties(f));
		assertEquals("2", PropertyList.getString("site", "a"));
		assertEquals(2, PropertyList.getInt("site", "a"));
		assertEquals(5, PropertyList.getInt("site", "x", 5));
		assertEquals(12345678901L, PropertyList.getLong("site", "big"));
		assertEquals(1.5, PropertyList.getDouble("site", "d"), 0);
		assertTrue(PropertyList.getBoolean("site", "flag"));
		assertNull(PropertyList.getString("none", "a"));
		assertEquals("d", PropertyList.getString("none", "a", "d"));
		assertEquals(-1, PropertyList.getInt("none", "a"));
		assertTrue(PropertyList.getBoolean("none", "a", true));
		assertNull(pl.addProperties("gone", tmp.getRoot() + "/missing.properties", null));
		assertNull(pl.addProperties(null, f, null));
	}
}
