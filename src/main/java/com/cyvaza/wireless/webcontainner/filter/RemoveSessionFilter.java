/*
 * Runs the rest of the filter chain first and then, in a finally block, invalidates any session
 * that was created during this request, so requests passing through it leave no new session
 * behind. Sessions that already existed are left alone, and errors during this cleanup are caught
 * and ignored.
 */
package com.cyvaza.wireless.webcontainner.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class RemoveSessionFilter implements Filter {
	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, 
			FilterChain chain) throws IOException, ServletException {
		// Stays null if the request is not an HttpServletRequest (the cast failure is caught),
		// which later turns off the session cleanup.
		String uri = null;
		try{
			uri = ((HttpServletRequest)request).getRequestURI();
		}catch (Exception e) {}
		try{
			chain.doFilter(request, response);
		}finally{
			if(uri != null){
				try{
					// Passing false means no session is created just to be discarded.
					HttpSession se = ((HttpServletRequest)request).getSession(false);
					if(se!=null && se.isNew()){
						try{
							se.invalidate();
						}catch (Exception e) {}
						try{
							// A second attempt that cuts the inactivity timeout to one second; any
							// exception it throws is ignored.
							se.setMaxInactiveInterval(1);
						}catch (Exception e) {}
					}
				}catch (Exception e) {}
			}
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

}
