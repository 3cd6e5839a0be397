/*
 * Builds a version suffix for resource URIs from a file's time value, so a URI changes when its
 * file changes. fixResourceVersion maps a root-relative URI to a real path, asks the static
 * fileTime for a version string and appends it as a v parameter. fileTime obtains an instance once
 * through CacheMethod.initObject and then calls getFileTimeLocal in debug mode or getFileTime
 * otherwise, each marked with CacheMedthodRun and its own timeout.
 */
package com.cyvaza.wireless.util.tags.data;

import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.method.CacheMethod;
import com.cyvaza.wireless.util.cache.method.annotations.CacheMedthodRun;
import com.cyvaza.wireless.util.number.NumberConverter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class FileTime {
	private final static FileTime m_this=new FileTime();
	private FileTime t;
	public static String fileTime(String fileName){
		// The instance is set on the first call and reused by all later calls.
		if (m_this.t == null)
			m_this.t = (FileTime) CacheMethod.initObject(m_this, m_this.t);
		if(Tools.isDebug)return m_this.t.getFileTimeLocal(fileName);
		return m_this.t.getFileTime(fileName);
	}
	@CacheMedthodRun(timeOut = 60000, staticCache = false)
	public String getFileTime(String fileName){
		if(Tools.stringIsNotNull(fileName)){
			long t = FileOperate.getFileTime(fileName);
			// A time of zero or less yields no version, so the caller leaves the URI unchanged.
			if (t > 0) {
				if (Tools.isDebug)return NumberConverter.decToN62((t / 100) % 1000000);
				// Minute granularity: t=120000 gives 120000/60000=2, and 2%500000=2 before
				// conversion.
				return NumberConverter.decToN62((t / (60000)) % 500000);// 按分钟产生不同的版本值
			}
		}
		return null;
	}
	@CacheMedthodRun(timeOut = 500, staticCache = false)
	public String getFileTimeLocal(String fileName){
		return getFileTime(fileName);
	}

	/**
	 * 修正资源URI,用来起到资源版本控制作用
	 * @param request	web请求,用来映射网站路径
	 * @param uri		原始URI
	 * @return	修正过的URI
	 */
	public static String fixResourceVersion(HttpServletRequest request, String uri) {
		return fixResourceVersion(request.getSession().getServletContext(), uri);
	}
	/**
	 * 修正资源URI,用来起到资源版本控制作用
	 * @param scx	Servlet上下文,用来映射网站路径
	 * @param uri		原始URI
	 * @return	修正过的URI
	 */
	public static String fixResourceVersion(ServletContext scx, String uri) {
		String ver=null;
		if(uri.startsWith("/")){
			// Only the part before any '?' is mapped, so "/a.js?x=1" looks up "/a.js".
			ver = FileTime.fileTime(scx.getRealPath(uri.split("\\?")[0]));
			if(ver != null) {
				// An existing query gets "&v=", as in "/a.js?x=1&v=…".
				if(uri.indexOf('?')>0)ver = "&v=" + ver;
				else ver = "?v=" + ver;
			}
		}
		return ver==null?uri:(uri+ver);
	}
}
