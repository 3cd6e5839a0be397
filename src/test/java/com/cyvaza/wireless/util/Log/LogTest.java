package com.cyvaza.wireless.util.Log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LogTest {

	private static StringWriter capture(String... loggers) {
		StringWriter w = new StringWriter();
		WriterAppender a = new WriterAppender(new PatternLayout("%c %p %m%n"), w);
		for (String l : loggers) {
			Logger.getLogger(l).removeAllAppenders();
			Logger.getLogger(l).addAppender(a);
		}
		return w;
	}

	@Test
	public void writesJoinedLinesToNamedLoggers() {
		StringWriter w = capture("t.a", "t.aerr", "t.one");
		Log log = Log.newInstance().init("t.a", null, "t.aerr");
		log.info("x", 1);
		log.error2(new IllegalStateException("z"), "n", "k");
		log.debug1("d", "e"); // debug stays on the default logger
		Log.newInstance().init("t.one").init((String) null).error("e1");
		Log.newInstance().init(",,t.aerr").error("e2");
		String out = w.toString();
		assertTrue(out, out.contains("t.a INFO x|1\n"));
		assertTrue(out, out.contains("t.aerr ERROR n|k\njava.lang.IllegalStateException: z"));
		assertTrue(out, out.contains("t.one ERROR e1"));
		assertTrue(out, out.contains("t.aerr ERROR e2"));
		assertTrue(out, !out.contains("d|e"));
	}

	@Test
	public void errorStringAndLogString() {
		String s = Log.errorString("m", new IllegalStateException("z"));
		assertTrue(s, s.startsWith("m|java.lang.IllegalStateException: z|at "));
		assertEquals("java.lang.IllegalStateException: z", Log.errorString(null, new IllegalStateException("z"), false, '\n'));
		assertEquals("", Log.errorString(null, null));
		assertEquals("a|1|null", new LogString().append("a", 1).append((Object) null).toString());
		assertEquals("x", LogString.newInstance().append("x").toString());
	}
}
