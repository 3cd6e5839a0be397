package com.cyvaza.wireless.util.File;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELContextListener;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockPageContext;

/** FileData outside a JSP container: a test JspFactory must be in place before either FileData class loads. */
public class FileDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final ExpressionFactory EF = ExpressionFactory.newInstance();

	@BeforeClass
	public static void jspFactory() {
		final JspApplicationContext app = new JspApplicationContext() {
			public void addELResolver(ELResolver r) {}
			public ExpressionFactory getExpressionFactory() { return EF; }
			public void addELContextListener(ELContextListener l) {}
		};
		JspFactory.setDefaultFactory(new JspFactory() {
			public PageContext getPageContext(Servlet s, ServletRequest q, ServletResponse r, String e, boolean b, int i, boolean f) { return null; }
			public void releasePageContext(PageContext pc) {}
			public JspEngineInfo getEngineInfo() { return null; }
			public JspApplicationContext getJspApplicationContext(ServletContext c) { return app; }
		});
	}

	@Test
	public void templateWithExpressions() throws Exception {
		final StandardELContext el = new StandardELContext(EF);
		Map<String, String> user = Collections.singletonMap("name", "Amy");
		el.getVariableMapper().setVariable("user", EF.createValueExpression(user, Map.class));
		PageContext pc = new MockPageContext() {
			public ELContext getELContext() { return el; }
		};
		File f = tmp.newFile("t.html");
		Files.write(f.toPath(), "Hi ${user.name}! ${not valid} $x".getBytes("UTF-8"));
		assertEquals("Hi Amy! ${not valid} $x", FileData.getInstance(f.getPath(), null).getFileString(pc));
		assertSame(FileData.getInstance(f.getPath(), "GBK"), FileData.getInstance(f.getPath(), null));
		assertEquals("Hi Amy! ${not valid} $x",
				com.cyvaza.wireless.util.tags.data.FileData.getInstance(f.getPath(), null).getFileString(pc));

		File g = tmp.newFile("g.html");
		Files.write(g.toPath(), "中${user.name} ${open".getBytes("GBK"));
		assertEquals("中Amy ${open", FileData.getInstance(g.getPath(), "GBK").getFileString(pc));
		assertEquals("中Amy ${open", com.cyvaza.wireless.util.tags.data.FileData.getInstance(g.getPath(), "GBK").getFileString(pc));
		assertEquals("", FileData.getInstance(tmp.getRoot() + "/none", null).getFileString(pc));
		assertNull(FileData.getInstance(null, null));
	}
}
