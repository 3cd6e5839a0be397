package com.cyvaza.wireless.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void strings() {
		assertEquals("a-b-c", JavaTools.replaceAll("a.b.c", ".", "-"));
		assertEquals("a,b", JavaTools.replaceAll("a+b", "+", ","));
		assertNull(JavaTools.replaceAll(null, "\\", "/"));
		assertEquals("ab", JavaTools.removeAll("a\rb", "\r"));
		assertFalse(JavaTools.stringIsNotNull("a", ""));
		assertFalse(JavaTools.stringIsNotNull((String) null) || JavaTools.stringIsNotNull((String[]) null));
		assertTrue(JavaTools.stringIsNotNull(" "));
		assertArrayEquals(new String[] { "a", "b" }, JavaTools.splitToUniqList(" a, b;a ", new char[] { ',', ';' }));
		assertArrayEquals(new String[] { "x", "y" }, JavaTools.splitToList("x, ,y"));
		assertArrayEquals(new String[0], JavaTools.splitToList(" ,"));
		assertArrayEquals(new String[] { "a", "b" }, JavaTools.splitToLines("a\r\nb"));
		assertEquals("a b", JavaTools.trimBlankAndReturnChar("\ta\nb\r\n"));
		assertEquals("a\nb", JavaTools.trimSerialReturn("a\r\n\r\nb"));
		assertEquals("<p> a </p>\n<b>", JavaTools.trimSerialBlankChar(JavaTools.trimSerialReturn(
				JavaTools.trimLineBlankChar(JavaTools.trimHeadTailBlankReturn("\n<p>  a  </p>  \n\n\n  <b>\t\n"), true, true))));
		assertEquals("&x=2", JavaTools.removeParString("&_t=1&x=2&_t=3", "_t"));
		assertEquals("/a?x=1&_t=5", JavaTools.addParToUrl("/a?x=1", "_t=5"));
		assertEquals("/a?_t=5", JavaTools.addParToUrl("/a", "_t=5"));
		assertEquals("a%2Fb+%E4%B8%AD", JavaTools.encodePar("a/b 中"));
		assertEquals("a/b 中", JavaTools.decodePar("a%2Fb+%E4%B8%AD"));
		assertEquals("/a%20b?c=%E4%B8%AD#x", JavaTools.encodeParForUrl("/a b?c=中#x"));
		assertEquals("中A中", JavaTools.tranToUTF16("%u4E2D&#65;&#x4e2d;"));
		assertEquals("ab\tc", JavaTools.removeNoReadChar("a\u0001b\tc"));
		assertEquals("ab", JavaTools.removeWrongChar("a\uFFFDb\uD800"));
		assertEquals("a|1|null|x|y", JavaTools.logString("a", 1, null, new Object[] { "x", "y" }));
		assertEquals("", JavaTools.logString());
		assertTrue(JavaTools.isIpString("0.0.0.0") && JavaTools.isIpString("255.1.1.1"));
		assertFalse(JavaTools.isIpString("256.1.1.1") || JavaTools.isIpString("localhost") || JavaTools.isIpString("1.2.3"));
		assertTrue(JavaTools.isMobileNum("13812345678"));
		assertFalse(JavaTools.isMobileNum("23812345678") || JavaTools.isMobileNum("1381234567") || JavaTools.isMobileNum(null));
		assertTrue(JavaTools.arrayIsNotNull(new String[] { "a", null }, 1));
		assertFalse(JavaTools.arrayIsNotNull(new String[] { "a", null }, 2));
		assertTrue(JavaTools.JVM.contains("@") && !JavaTools.JVM.contains("|"));
	}

	@Test
	public void numbers() {
		assertEquals(-1, JavaTools.toInt("x"));
		assertEquals(-1, JavaTools.toInt(null));
		assertEquals(-1L, JavaTools.toLong("12a"));
		assertEquals(7, JavaTools.toInt(" 7 ", 0));
		assertEquals(5L, JavaTools.toLong(Integer.valueOf(5), 0));
		assertEquals(1.5, JavaTools.toDouble("1.5", 0), 0);
		assertTrue(Double.isNaN(JavaTools.toDouble(new Object(), Double.NaN)));
		assertTrue(JavaTools.toBoolean(Boolean.TRUE) && JavaTools.toBoolean("TRUE") && JavaTools.toBoolean("x", true));
		assertFalse(JavaTools.toBoolean(" false ", true) || JavaTools.toBoolean(1));
		assertEquals("d", JavaTools.toString(null, "d"));
		assertEquals(16909060L, JavaTools.getIpNum("1.2.3.4"));
		assertEquals(-1L, JavaTools.getIpNum("1.2.3"));
		assertEquals(3, JavaTools.getMinUpZero(-1, 5, 3));
		assertEquals(-1, JavaTools.getMinUpZero(-1, -2));
		assertEquals(256L, JavaTools.byteArrayToNumber(new byte[] { 1, 0 }, 2));
		assertEquals(0xff000001L, JavaTools.byteArrayToNumber(new byte[] { -1, 0, 0, 1 }, 4));
		assertEquals("1.5", JavaTools.formatNumberString(1.5, 0, 1));
		assertEquals("2", JavaTools.formatNumberString(2.0, 0, 1));
		assertEquals("0007", JavaTools.formatNumberString(7L, 4));
		assertEquals("1.5 G", JavaTools.getByteHuman(3L << 29));
		assertEquals("2 K", JavaTools.getByteHuman(2048));
		assertEquals("0", JavaTools.getByteHuman(0));
		long r = JavaTools.Random(10, 12);
		assertTrue(r >= 10 && r < 12);
	}

	@Test
	public void time() {
		long t = JavaTools.getTimeMillis(2010, 12, 21, 16, 36, 41);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
		assertEquals("2010-12-21 16:36:41", JavaTools.getTimeString(t, "yyyy-MM-dd HH:mm:ss"));
		assertEquals(4, JavaTools.getTimeString("yyyy").length());
		assertEquals("1天2小时3分4秒", JavaTools.getTimeLastString(((26 * 60 + 3) * 60 + 4) * 1000L));
		assertEquals("3分0秒", JavaTools.getTimeLastString(180000));
	}

	@Test
	public void files() throws Exception {
		assertTrue(JavaTools.getResourceFileName("wireless.properties").endsWith("/wireless.properties"));
		assertNull(JavaTools.getResourceFileName("none.txt"));
		// a resource under a folder whose name has a space and Chinese: the name opens as a file
		File dir = tmp.newFolder("a b 中");
		assertTrue(new File(dir, "r.txt").createNewFile());
		List<URL> path = new ArrayList<URL>(Collections.singletonList(dir.toURI().toURL()));
		for (Class<?> c : new Class<?>[] { JavaTools.class, ObjectMapper.class, JsonFactory.class })
			path.add(c.getProtectionDomain().getCodeSource().getLocation());
		try (URLClassLoader loader = new URLClassLoader(path.toArray(new URL[0]),
				ClassLoader.getSystemClassLoader().getParent())) {
			Object name = loader.loadClass(JavaTools.class.getName()).getMethod("getResourceFileName", String.class)
					.invoke(null, "r.txt");
			assertEquals(new File(dir, "r.txt").getPath(), name);
		}
		String f = new File(tmp.getRoot(), "a.bin").getPath();
		assertTrue(JavaTools.writeFileBytes(f, "ab".getBytes()));
		assertTrue(JavaTools.appendFileBytes(f, "c".getBytes()));
		assertFalse(JavaTools.writeFileBytes(f, null));
		assertEquals("abc", new String(JavaTools.getFileBytes(f)));
		assertNull(JavaTools.getFileBytes(f + ".none"));
		assertEquals("ab", new String(JavaTools.inputStreamToByteArray(new ByteArrayInputStream("abc".getBytes()), 2)));
		assertEquals("abc", new String(JavaTools.inputStreamToByteArray(new ByteArrayInputStream("abc".getBytes()), -1, false)));
		assertNull(JavaTools.inputStreamToByteArray(null, -1));
	}

	@Test
	public void json() {
		Map<?, ?> m = (Map<?, ?>) JavaTools.jsonStringToObject("{\"a\":[1,\"x\",12345678901,1.5]}");
		assertTrue(m instanceof LinkedHashMap);
		List<?> a = (List<?>) m.get("a");
		assertTrue(a instanceof ArrayList);
		assertEquals(Arrays.<Object>asList(1, "x", 12345678901L, 1.5), a);
		assertEquals(m, JavaTools.jsonStringToObject(JavaTools.objectToJsonString(m)));
		assertEquals(a, JavaTools.jsonStringToList(JavaTools.objectToJsonString(a)));
		String s = "u_jy_heartbeat,03#5#hello0";
		assertEquals(s, JavaTools.jsonStringToObject(JavaTools.objectToJsonString(s)));
		Map<?, ?> typed = JavaTools.jsonStringToObject("{\"k\":true}", Map.class);
		assertEquals(Boolean.TRUE, typed.get("k"));
		assertEquals("{}", JavaTools.objectToJsonString(new Holder())); // no getters: an empty bean
		assertNull(JavaTools.jsonStringToObject("not json"));
		assertNull(JavaTools.jsonStringToObject(null));
		assertNull(JavaTools.jsonStringToList("{}"));
	}

	static class Holder {
		private final long t = 1;
		private String name = "n";
	}

	static class SubHolder extends Holder {
		private int hidden(int x) {
			return x * 2;
		}
	}

	@Test
	public void reflectionAndSort() throws Exception {
		Object o = JavaTools.jsonStringToObject("{\"detail\":[{\"x\":\"v\"}]}");
		assertEquals("v", JavaTools.getObjectByKeys(o, "detail", "0", "x"));
		assertNull(JavaTools.getObjectByKeys(o, "detail", "1", "x"));
		assertSame(o, JavaTools.getObjectByKeys(o));
		assertEquals("b", JavaTools.getObjectByKey(new String[] { "a", "b" }, "1"));
		SubHolder h = new SubHolder();
		assertEquals("n", JavaTools.getObjectByKey(h, "name"));
		assertNull(JavaTools.getObjectByKey(h, "none"));
		JavaTools.setObjectDataByKey(h, 5L, "t");
		assertEquals(5L, JavaTools.getObjectByKey(h, "t"));
		Map<String, Object> map = new HashMap<String, Object>();
		JavaTools.setObjectDataByKey(map, 1, "k");
		assertEquals(1, map.get("k"));

		assertEquals("101", JavaTools.runClassMethod2("java.lang.Integer.toBinaryString()", new Object[] { 5 }));
		assertEquals("ff", JavaTools.runClassMethod4(null, "java.lang.Integer", "toHexString", new Object[] { 255 }, false));
		assertEquals(7, JavaTools.runClassMethod("java.lang.Integer", "valueOf", new Object[] { "7" }));
		assertEquals(6, JavaTools.runClassMethod3(h, "hidden", new Object[] { "3" }));
		assertEquals(Long.valueOf(9), JavaTools.translateObjectValueType("9", long.class));
		assertEquals("9", JavaTools.translateObjectValueType(9, String.class));
		assertNull(JavaTools.translateObjectValueType("x", Integer.class));
		assertNull(JavaTools.translateObjectValueType(new Object(), Integer.class));

		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (int n : new int[] { 1, 3, 2 })
			l.add(Collections.<String, Object>singletonMap("n", n));
		JavaTools.sortList(l, new String[][] { { "n", "num", "desc" } });
		assertEquals("[{n=3}, {n=2}, {n=1}]", l.toString());
		List<Object> empty = new ArrayList<Object>();
		JavaTools.sortList(empty, new String[][] { { "n", "num", "desc" } });
		assertTrue(empty.isEmpty());
	}

	@Test
	public void net() {
		InetSocketAddress a = JavaTools.getOneInetSocketAddress("127.0.0.1:9000, 127.0.0.2:1");
		assertEquals("127.0.0.1", a.getAddress().getHostAddress());
		assertEquals(9000, a.getPort());
		assertNull(JavaTools.getOneInetSocketAddress("x"));
	}
}
