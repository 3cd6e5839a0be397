package com.cyvaza.wireless.util.jspRun;

import static org.junit.Assert.*;

import com.cyvaza.wireless.webcontainner.filter.data.RequestBound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class JspFunctionTest {

	@Test
	public void runJspWithData() {
		final List<String> seen = new ArrayList<String>();
		final ServletContext ctx = new MockServletContext() {
			public RequestDispatcher getRequestDispatcher(final String path) {
				return new RequestDispatcher() {
					public void include(ServletRequest q, ServletResponse s) throws IOException {
						seen.add(path + " k=" + q.getAttribute("k") + " data="
								+ JspFunction.createJspFunction(null).getData((HttpServletRequest) q));
						s.getWriter().print("dropped");
					}

					public void forward(ServletRequest q, ServletResponse s) {
					}
				};
			}
		};
		MockHttpServletRequest live = new MockHttpServletRequest();
		RequestBound.boundRequest(live);
		try {
			JspFunction.runJsp(ctx, "/x.jsp", "k", "v");
			JspFunction.createJspFunction(ctx).runJsp("/y.jsp", 7);
		} finally {
			RequestBound.clean();
		}
		assertEquals("[/x.jsp k=v data=null, /y.jsp k=null data=7]", seen.toString());
		assertNull(live.getAttribute("k"));
	}
}
