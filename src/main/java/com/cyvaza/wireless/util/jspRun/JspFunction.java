/*
 * Renders a JSP page in-process by building a fake request on a servlet context, copying caller
 * data into its attributes, and including the page through the context's request dispatcher. Every
 * public runJsp overload goes through runJspex, which fills the attributes and then calls run.
 * getData reads back a non-map value stored under the default key. The response is one static
 * object shared by all instances and reset after each include.
 */
package com.cyvaza.wireless.util.jspRun;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.jspRun.servlet.FakeServletRequest;
import com.cyvaza.wireless.util.jspRun.servlet.FakeServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * jsp运行类
 * 
 */
public class JspFunction extends UtilLogger {

	/**
	 * Shared across instances; run resets it after each include so one page's output does not
	 * carry into the next.
	 */
	private static final FakeServletResponse response = new FakeServletResponse();
	private static final String Request_Data_Key="Request_Data_Key";
	private ServletContext context;
	
	private JspFunction() {
		super("jsprun");
	}
	
	public static JspFunction createJspFunction(ServletContext context) {
		JspFunction jsp=new JspFunction();
		jsp.context=context;
		return jsp;
	}
	
	
	/**
	 * 运行jsp
	 * @param uri
	 * @param key
	 * @param data
	 */
	private void runJspex(String uri,String key,Object data) {
		FakeServletRequest request = new FakeServletRequest(context);
		if (data!=null) {
			// A map is spread into one attribute per entry, keyed by toString; keys that are null
			// or rejected by Tools.stringIsNotNull are skipped.
			if (data instanceof Map<?, ?>) {
				for (Object k : ((Map<?, ?>) data).keySet()) {
					if (k!=null&&Tools.stringIsNotNull(k.toString()))
						request.setAttribute(k.toString(), ((Map<?, ?>) data).get(k));
				}
			} else {
				// With a null key the value goes under Request_Data_Key, which is the only
				// attribute getData can return.
				if (key!=null)
					request.setAttribute(key, data);
				else
					request.setAttribute(Request_Data_Key, data);					
			}
		}
		run(request, uri);
		// Attributes are cleared even when run returned early on a null uri.
		request.clear();
		request=null;
	}

	private void run(FakeServletRequest request,String uri) {
		if (uri == null)
			return;
		RequestDispatcher dis = request.getRequestDispatcher(uri);
		if (dis != null) {
			try {
				// Failures are only logged with the uri, not rethrown, so the response reset below
				// still runs.
				dis.include(request, response);
			} catch (ServletException e) {
				log(e,"jspServleterror|"+uri);
			} catch (IOException e) {
				log(e,"jspIOerror|"+uri);
			}
			response.resetBuffer();
			response.reset();
		}
	}

	/**
	 * 运行jsp页面
	 * @param uri 	           --jsp页面位置
	 * @param data 	           --传入数据
	 */
	public void runJsp(String uri,String key,Object data) {
		runJspex(uri,key, data);
	}
	
	/**
	 * 运行jsp页面
	 * @param uri 	           --jsp页面位置
	 * @param data 	           --传入数据
	 */
	public void runJsp(String uri,Object data) {
		runJspex(uri,null, data);
	}
	
	/**
	 * 运行jsp页面
	 * @param context		   --servlet上下文
	 * @param uri 	           --jsp页面位置
	 * @param key              --键
	 * @param data 	           --传入数据
	 */
	public static void runJsp(ServletContext context,String uri,String key,Object data) {
		JspFunction jsp=createJspFunction(context);
		jsp.runJspex(uri,key, data);
	}
	
	/**
	 * 运行jsp页面
	 * @param context		   --servlet上下文
	 * @param uri 	           --jsp页面位置
	 * @param data 	           --传入数据
	 */
	public static void runJsp(ServletContext context,String uri,Object data) {
		runJsp(context,uri,null, data);
	}
	
	
	/**
	 * 获取传入jsp页面的数据
	 * @param request  
	 */
	public Object getData(HttpServletRequest request) {
		// Returns null for map data or data passed with an explicit key, since neither is stored
		// under Request_Data_Key.
		return request.getAttribute(Request_Data_Key);
	}
	
}
