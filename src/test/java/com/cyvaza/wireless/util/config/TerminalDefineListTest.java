package com.cyvaza.wireless.util.config;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class TerminalDefineListTest {
	private static String root() throws Exception {
		return UaDefineListTest.root();
	}

	@Test
	public void linkBlocksPerChannel() throws Exception {
		TerminalDefineList l = new TerminalDefineList(root(), "terminal_def.txt");
		assertEquals("<a href=\"/a?x=1&amp;y=2\">Home</a><br />\n", l.getTerminalLink("term", "Baidu"));
		assertEquals("<a href=\"/m\">Main</a><br />\n", l.getTerminalLink("term", "unknown"));
		assertTrue(l.haveTerminal("term", "BAIDU"));
		assertFalse(l.haveTerminal("term", "unknown"));
		assertNull(l.getTerminalLink("none", "baidu"));
		TerminalInf t = l.getTerminal("term", "baidu");
		t.addLink("More", "/b?c=1&d=2");
		assertEquals("<a href=\"/b?c=1&amp;d=2\">More</a><br />\n", t.getALink(1));
		assertTrue(TerminalDefineList.isMainFrom("MainFrom"));
		assertTrue(TerminalDefineList.isMainFrom(null));
		assertFalse(TerminalDefineList.isMainFrom("baidu"));

		MockServletContext ctx = new MockServletContext();
		TerminalDefineList c = TerminalDefineList.createTerminalDefineListToServletContext(ctx, root(), "terminal_def.txt");
		assertSame(c, TerminalDefineList.getTerminalDefineListFromServletContext(ctx));
		TerminalInfConfig tc = new TerminalInfConfig(root() + "term.xml");
		assertEquals("term", tc.getName());
		assertEquals("MAINFROM", tc.getTerminal("mainfrom").getName());
	}
}
