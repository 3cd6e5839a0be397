package com.cyvaza.wireless.util.exec;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pipesAndArguments() {
		assertEquals("HELLO WORLD\n", Command.commandString("echo hello world | tr a-z A-Z", "UTF-8"));
		assertEquals("x\n", Command.commandString("echo  x", "UTF-8"));
		assertEquals(" a  b\n", Command.commandString("echo \" a  b\"", "UTF-8"));
		assertArrayEquals(new String[] { "1", "2" }, Command.commandStringArray("printf 1\\n2\\n", "UTF-8"));
	}

	@Test
	public void stdinDirAndErrors() throws Exception {
		byte[] out = Command.commandByteArray(new String[] { "tr", "a-z", "A-Z" }, "abc".getBytes(), null, null, null);
		assertEquals("ABC", new String(out, "UTF-8"));
		File dir = tmp.getRoot();
		assertEquals(dir.getCanonicalPath() + "\n",
				new String(Command.commandByteArray(new String[] { "pwd" }, null, null, dir, null), "UTF-8"));
		StringBuffer err = new StringBuffer();
		assertEquals(0, Command.commandByteArray(new String[] { "no-such-cmd-xyz" }, null, err).length);
		assertTrue(err.toString(), err.length() > 0);
		assertTrue(Command.runCmd("true"));
		assertFalse(Command.runCmd("no-such-cmd-xyz"));
	}

	@Test(timeout = 20000)
	public void muchOnTheErrorStream() {
		StringBuffer err = new StringBuffer();
		assertEquals("done\n", Command.commandString("sh -c \"seq 1 30000 >&2; echo done\"", "UTF-8", err));
		assertTrue(err.toString().endsWith("\n30000\n"));
	}

	@Test(timeout = 20000)
	public void muchThroughAPipe() {
		String out = Command.commandString("seq 1 100000 | tr 0-9 a-j", "UTF-8");
		assertEquals(588895, out.length());
		assertTrue(out.endsWith("\nbaaaaa\n"));
	}
}
