package com.cyvaza.wireless.util;

import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.array.ArrayFunction;
import com.cyvaza.wireless.util.sort.SortObjectByKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ClassUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Plain Java helpers (strings, numbers, time, files, JSON, reflection, net); util.Tools adds the web ones.
 */
public class JavaTools {

	/** "pid@host" of this JVM, reduced to cookie-safe chars */
	public static final String JVM = ManagementFactory.getRuntimeMXBean().getName().replaceAll("[^A-Za-z0-9@._-]", "");

	public static boolean isDebug;

	private static final ObjectMapper MAPPER = new ObjectMapper().configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);

	private static final Pattern ESCAPE = Pattern.compile("%u([0-9a-fA-F]{4})|&#(\\d{1,7});|&#[xX]([0-9a-fA-F]{1,6});");

	protected JavaTools() {}

	// ---- strings

	public static boolean stringIsNotNull(String... s) {
		if (s == null)
			return false;
		for (String one : s)
			if (one == null || one.length() == 0)
				return false;
		return true;
	}

	/** literal (not regex) replace of every key */
	public static String replaceAll(String str, String key, String to) {
		if (str == null || key == null || key.length() == 0)
			return str;
		return str.replace(key, to == null ? "" : to);
	}

	public static String removeAll(String str, String key) {
		return replaceAll(str, key, "");
	}

	public static String[] splitToList(String s) {
		return splitToList(s, new char[] { ',' });
	}

	/** splits on any of seps; items trimmed, empty ones dropped */
	public static String[] splitToList(String s, char[] seps) {
		if (s == null)
			return null;
		List<String> l = new ArrayList<String>();
		for (StringTokenizer st = new StringTokenizer(s, new String(seps)); st.hasMoreTokens();) {
			String t = st.nextToken().trim();
			if (t.length() > 0)
				l.add(t);
		}
		return l.toArray(new String[l.size()]);
	}

	public static String[] splitToUniqList(String s, char[] seps) {
		String[] a = splitToList(s, seps);
		return a == null ? null : new LinkedHashSet<String>(Arrays.asList(a)).toArray(new String[0]);
	}

	public static String[] splitToLines(String s) {
		return s == null ? null : removeAll(s, "\r").split("\n");
	}

	public static String trimBlankAndReturnChar(String s) {
		return s == null ? null : s.replaceAll("[\r\n\t]", " ").trim();
	}

	public static String trimHeadTailBlankReturn(String s) {
		return s == null ? null : s.replaceAll("^[ \t\r\n]+|[ \t\r\n]+$", "");
	}

	public static String trimLineBlankChar(String s, boolean head, boolean tail) {
		if (s != null && head)
			s = s.replaceAll("(?m)^[ \t]+", "");
		if (s != null && tail)
			s = s.replaceAll("(?m)[ \t]+$", "");
		return s;
	}

	public static String trimSerialBlankChar(String s) {
		return s == null ? null : s.replaceAll("[ \t]+", " ");
	}

	public static String trimSerialReturn(String s) {
		return s == null ? null : s.replaceAll("[\r\n]+", "\n");
	}

	public static String trimReturnChar(String s) {
		return s == null ? null : s.replaceAll("[\r\n]", "");
	}

	public static String fixValue(String s) {
		return s == null ? null : s.trim();
	}

	/** joins the items with '|'; an Object[] item is joined in place */
	public static String logString(Object... o) {
		StringBuilder b = new StringBuilder();
		if (o != null)
			for (int i = 0; i < o.length; i++) {
				if (i > 0)
					b.append('|');
				b.append(o[i] instanceof Object[] ? logString((Object[]) o[i]) : String.valueOf(o[i]));
			}
		return b.toString();
	}

	public static String encodeString(String s, String from, String to) {
		try {
			return new String(from == null ? s.getBytes() : s.getBytes(from), to);
		} catch (Exception e) {
			return s;
		}
	}

	/** turns %uXXXX, &amp;#N; and &amp;#xH; escapes into chars */
	public static String tranToUTF16(String s) {
		if (s == null)
			return null;
		Matcher m = ESCAPE.matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			int cp = m.group(1) != null ? Integer.parseInt(m.group(1), 16)
					: m.group(2) != null ? Integer.parseInt(m.group(2)) : Integer.parseInt(m.group(3), 16);
			String c = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
			m.appendReplacement(b, Matcher.quoteReplacement(c));
		}
		return m.appendTail(b).toString();
	}

	/** drops U+FFFD and unpaired surrogates */
	public static String removeWrongChar(String s) {
		if (s == null)
			return null;
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)))
				b.append(c).append(s.charAt(++i));
			else if (c != '\uFFFD' && !Character.isSurrogate(c))
				b.append(c);
		}
		return b.toString();
	}

	/** drops control chars other than \t \r \n */
	public static String removeNoReadChar(String s) {
		return s == null ? null : s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
	}

	public static String encodePar(String s) {
		return encodePar(s, null);
	}

	public static String encodePar(String s, String charset) {
		if (s == null)
			return null;
		try {
			return URLEncoder.encode(s, charset == null ? "UTF-8" : charset);
		} catch (Exception e) {
			return s;
		}
	}

	public static String decodePar(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** percent-encodes the UTF-8 bytes of non-ASCII chars and spaces only */
	public static String encodeParForUrl(String s) {
		if (s == null)
			return null;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
			int cp = s.codePointAt(i);
			if (cp > 127 || cp == ' ') {
				for (byte x : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8))
					b.append(String.format("%%%02X", x & 0xff));
			} else
				b.append((char) cp);
		}
		return b.toString();
	}

	public static String addParToUrl(String url, String par) {
		if (url.indexOf('?') < 0)
			return url + "?" + par;
		return url.endsWith("?") || url.endsWith("&") ? url + par : url + "&" + par;
	}

	/** removes every "&amp;name=value" pair from a query starting with '&amp;' */
	public static String removeParString(String query, String name) {
		return query == null ? null : query.replaceAll("&" + Pattern.quote(name) + "=[^&]*", "");
	}

	public static boolean arrayIsNotNull(Object[] a, int minLen) {
		return ArrayFunction.arrayIsNotNull(a, minLen);
	}

	public static boolean isIpString(String s) {
		if (s == null || !s.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return false;
		for (String p : s.split("\\."))
			if (Integer.parseInt(p) > 255)
				return false;
		return true;
	}

	public static boolean isMobileNum(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	// ---- numbers and conversion

	public static int toInt(String s) {
		return toInt(s, -1);
	}

	public static long toLong(String s) {
		return toLong(s, -1);
	}

	public static int toInt(Object o, int def) {
		try {
			return o instanceof Number ? ((Number) o).intValue() : o instanceof String ? Integer.parseInt(((String) o).trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long toLong(Object o, long def) {
		try {
			return o instanceof Number ? ((Number) o).longValue() : o instanceof String ? Long.parseLong(((String) o).trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double toDouble(Object o, double def) {
		try {
			return o instanceof Number ? ((Number) o).doubleValue() : o instanceof String ? Double.parseDouble(((String) o).trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean toBoolean(Object o) {
		return toBoolean(o, false);
	}

	public static boolean toBoolean(Object o, boolean def) {
		if (o instanceof Boolean)
			return (Boolean) o;
		String s = o instanceof String ? ((String) o).trim() : "";
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false") ? Boolean.parseBoolean(s) : def;
	}

	public static String toString(Object o, String def) {
		return o == null ? def : o.toString();
	}

	/** IPv4 as an unsigned 32-bit value, -1 when not an IP */
	public static long getIpNum(String ip) {
		if (!isIpString(ip))
			return -1;
		long n = 0;
		for (String p : ip.split("\\."))
			n = n << 8 | Integer.parseInt(p);
		return n;
	}

	/** the smallest value >= 0, or -1 */
	public static int getMinUpZero(int... n) {
		int r = -1;
		for (int i : n)
			if (i >= 0 && (r < 0 || i < r))
				r = i;
		return r;
	}

	/** big-endian value of the first len bytes */
	public static long byteArrayToNumber(byte[] b, int len) {
		long v = 0;
		for (int i = 0; i < len; i++)
			v = v << 8 | (b[i] & 0xff);
		return v;
	}

	public static String formatNumberString(double v, int minFrac, int maxFrac) {
		NumberFormat f = NumberFormat.getInstance(Locale.US);
		f.setGroupingUsed(false);
		f.setMinimumFractionDigits(minFrac);
		f.setMaximumFractionDigits(maxFrac);
		return f.format(v);
	}

	public static String formatNumberString(long n, int len) {
		return String.format("%0" + len + "d", n);
	}

	/** a random value in [min, max) */
	public static long Random(long min, long max) {
		return min + (long) (Math.random() * (max - min));
	}

	/** as FileOperate.getFileLengthHuman: "1.5 G", "M", "K", "B"; "0" when <= 0 */
	public static String getByteHuman(long n) {
		if (n <= 0)
			return "0";
		if (n > 1L << 30)
			return formatNumberString(n / (double) (1L << 30), 0, 1) + " G";
		if (n > 1L << 20)
			return formatNumberString(n / (double) (1L << 20), 0, 1) + " M";
		if (n > 1L << 10)
			return formatNumberString(n / (double) (1L << 10), 0, 1) + " K";
		return formatNumberString(n, 0, 1) + " B";
	}

	// ---- time

	public static String getTimeString(String fmt) {
		return getTimeString(System.currentTimeMillis(), fmt);
	}

	public static String getTimeString(long ms, String fmt) {
		return new SimpleDateFormat(fmt).format(new Date(ms));
	}

	/** an elapsed time such as "1天2小时3分4秒", leading zero units left out */
	public static String getTimeLastString(long ms) {
		long s = ms / 1000, d = s / 86400, h = s / 3600 % 24, m = s / 60 % 60;
		StringBuilder b = new StringBuilder();
		if (d > 0)
			b.append(d).append("天");
		if (d > 0 || h > 0)
			b.append(h).append("小时");
		if (d > 0 || h > 0 || m > 0)
			b.append(m).append("分");
		return b.append(s % 60).append("秒").toString();
	}

	/** local time; month is 1-based */
	public static long getTimeMillis(int y, int month, int d, int h, int mi, int s) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, month - 1, d, h, mi, s);
		return c.getTimeInMillis();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// ignored, like ServerInf.sleep
		}
	}

	// ---- files and streams

	public static String getResourceFileName(String name) {
		URL u = JavaTools.class.getClassLoader().getResource(name);
		try {
			return u == null ? null : u.toURI().getSchemeSpecificPart();
		} catch (URISyntaxException e) {
			return u.getFile();
		}
	}

	public static byte[] getFileBytes(String f) {
		return FileOperate.getFileBytes(f);
	}

	public static boolean writeFileBytes(String f, byte[] data) {
		return FileOperate.writeToFile(f, data);
	}

	public static boolean appendFileBytes(String f, byte[] data) {
		return FileOperate.writeToFile(f, data, true);
	}

	public static byte[] inputStreamToByteArray(InputStream in, int maxLen) {
		return inputStreamToByteArray(in, maxLen, true);
	}

	/** reads to EOF or up to maxLen bytes (-1 = no limit); null on a read error */
	public static byte[] inputStreamToByteArray(InputStream in, int maxLen, boolean close) {
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			for (int n = 0; n >= 0 && (maxLen < 0 || out.size() < maxLen);) {
				n = in.read(buf, 0, maxLen < 0 ? buf.length : Math.min(buf.length, maxLen - out.size()));
				if (n > 0)
					out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if (close)
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
		}
	}

	// ---- JSON (failures give null)

	public static String objectToJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (Exception e) {
			return null;
		}
	}

	public static Object jsonStringToObject(String s) {
		return jsonStringToObject(s, Object.class);
	}

	public static <T> T jsonStringToObject(String s, Class<T> c) {
		try {
			return MAPPER.readValue(s, c);
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	public static List jsonStringToList(String s) {
		return jsonStringToObject(s, List.class);
	}

	// ---- reflection

	/** Map key, List/array index, or a (private) field of o's class or a superclass */
	public static Object getObjectByKey(Object o, String key) {
		if (o == null || key == null)
			return null;
		if (o instanceof Map)
			return ((Map<?, ?>) o).get(key);
		int i = toInt(key);
		if (i >= 0 && o instanceof List)
			return i < ((List<?>) o).size() ? ((List<?>) o).get(i) : null;
		if (i >= 0 && o.getClass().isArray())
			return i < Array.getLength(o) ? Array.get(o, i) : null;
		Field f = findField(o, key);
		try {
			return f == null ? null : f.get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object getObjectByKeys(Object o, String... keys) {
		if (keys != null)
			for (int i = 0; o != null && i < keys.length; i++)
				o = getObjectByKey(o, keys[i]);
		return o;
	}

	@SuppressWarnings("unchecked")
	public static void setObjectDataByKey(Object target, Object value, String key) {
		if (target instanceof Map) {
			((Map<String, Object>) target).put(key, value);
			return;
		}
		Field f = findField(target, key);
		try {
			if (f != null)
				f.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field findField(Object o, String key) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(key);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		return null;
	}

	public static Object runClassMethod(String cls, String method, Object[] args) throws Exception {
		return runClassMethod4(null, cls, method, args, false);
	}

	/** "pkg.Class.method()" */
	public static Object runClassMethod2(String fullMethod, Object[] args) throws Exception {
		String s = removeAll(fullMethod, "()").trim();
		int i = s.lastIndexOf('.');
		return runClassMethod(s.substring(0, i), s.substring(i + 1), args);
	}

	public static Object runClassMethod3(Object target, String method, Object[] args) throws Exception {
		return runClassMethod4(target, null, method, args, true);
	}

	/**
	 * Runs a static method of cls (target null) or a method of target, found by name and argument count;
	 * args are converted to the parameter types, and a method taking them unconverted wins.
	 */
	public static Object runClassMethod4(Object target, String cls, String method, Object[] args, boolean nonPublic) throws Exception {
		Class<?> c = target != null ? target.getClass() : Class.forName(cls);
		Object[] a = args == null ? new Object[0] : args;
		List<Method> ms = new ArrayList<Method>(Arrays.asList(c.getMethods()));
		for (Class<?> k = c; nonPublic && k != null; k = k.getSuperclass())
			ms.addAll(Arrays.asList(k.getDeclaredMethods()));
		Method found = null;
		Object[] foundArgs = null;
		for (Method m : ms) {
			Class<?>[] t = m.getParameterTypes();
			if (!m.getName().equals(method) || t.length != a.length || (target == null && !Modifier.isStatic(m.getModifiers())))
				continue;
			Object[] v = new Object[a.length];
			boolean exact = true;
			int i = 0;
			for (; i < a.length; i++) {
				v[i] = translateObjectValueType(a[i], t[i]);
				if (v[i] == null && a[i] != null)
					break;
				exact &= v[i] == a[i];
			}
			if (i == a.length && (found == null || exact)) {
				found = m;
				foundArgs = v;
				if (exact)
					break;
			}
		}
		if (found == null)
			throw new NoSuchMethodException(c.getName() + "." + method + " with " + a.length + " parameter(s)");
		if (nonPublic)
			found.setAccessible(true);
		return found.invoke(target, foundArgs);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void sortList(List list, String[][] args) {
		if (list == null || list.isEmpty())
			return;
		SortObjectByKey s = new SortObjectByKey();
		if (s.setSortArgDefine(args)) {
			s.setSortData(list);
			s.putSortResultInList(list);
		}
		s.recycle();
	}

	/** casts o to c, or converts a String/Number/Boolean to String, a number type or Boolean; otherwise null */
	@SuppressWarnings("unchecked")
	public static <T> T translateObjectValueType(Object o, Class<T> c) {
		Class<?> w = ClassUtils.primitiveToWrapper(c);
		if (o == null || w.isInstance(o))
			return (T) o;
		if (!(o instanceof String || o instanceof Number || o instanceof Boolean))
			return null;
		String s = o.toString().trim();
		if (w == String.class)
			return (T) o.toString();
		if (w == Boolean.class)
			return (T) (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false") ? Boolean.valueOf(s) : null);
		try {
			Number n = o instanceof Number ? (Number) o : new BigDecimal(s);
			if (w == Integer.class)
				return (T) Integer.valueOf(n.intValue());
			if (w == Long.class)
				return (T) Long.valueOf(n.longValue());
			if (w == Short.class)
				return (T) Short.valueOf(n.shortValue());
			if (w == Byte.class)
				return (T) Byte.valueOf(n.byteValue());
			if (w == Double.class)
				return (T) Double.valueOf(n.doubleValue());
			if (w == Float.class)
				return (T) Float.valueOf(n.floatValue());
		} catch (NumberFormatException e) {
			// a Boolean or a non-numeric String
		}
		return null;
	}

	// ---- net

	/** the first "host:port" of a comma-separated list, resolved; null when bad or unresolved */
	public static InetSocketAddress getOneInetSocketAddress(String s) {
		try {
			String one = s.split(",")[0].trim();
			int i = one.lastIndexOf(':');
			InetSocketAddress a = new InetSocketAddress(one.substring(0, i), Integer.parseInt(one.substring(i + 1).trim()));
			return a.isUnresolved() ? null : a;
		} catch (Exception e) {
			return null;
		}
	}
}
