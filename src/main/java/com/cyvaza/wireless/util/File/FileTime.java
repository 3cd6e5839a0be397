/*
 * Turns a file's last-modified time into a short base-62 token and appends it as a v= query
 * parameter to resource URIs. fileTime does not call its instance methods on the static singleton
 * directly. It calls them on the object that CacheMethod.initObject returns, and those methods
 * carry CacheMedthodRun timeouts of 60000 and 500. In debug mode fileTime goes through
 * getFileTimeLocal, which has the shorter timeout.
 */
package com.cyvaza.wireless.util.File;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.method.CacheMethod;
import com.cyvaza.wireless.util.cache.method.annotations.CacheMedthodRun;
import com.cyvaza.wireless.util.number.NumberConverter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * 专门用于取文件更新日期
 * 
 */
public class FileTime {

	private static final FileTime m_this = new FileTime();
	
	private FileTime t;
	
	public static String fileTime(String fileName) {
		if (m_this.t == null) {
			// Filled on first use without a lock. Later calls reuse the object that
			// CacheMethod.initObject returned.
			m_this.t = (FileTime)CacheMethod.initObject(m_this, m_this.t);
		}
		
		if (Tools.isDebug) {
			return m_this.t.getFileTimeLocal(fileName);
		} else {
			return m_this.t.getFileTime(fileName);
		}
	}
	
	@CacheMedthodRun(timeOut = 60000, staticCache = false)
	public String getFileTime(String fileName) {
		if (Tools.stringIsNotNull(fileName)) {
			long t = FileOperate.getFileTime(fileName);
			if (t > 0) {
				if (Tools.isDebug) {
					// Debug tokens use tenths of a second modulo 1,000,000, so they change on
					// almost every save.
					return NumberConverter.decToN62(( t / 100) % 1000000);
				} else {
					// Production tokens use whole minutes modulo 500,000. For example, t =
					// 1,200,000 ms gives 1,200,000 / 60,000 = 20, which is encoded as
					// decToN62(20).
					return NumberConverter.decToN62(( t / 60000) % 500000);
				}
			} 
		}
		return null;
	}
	
	@CacheMedthodRun(timeOut = 500, staticCache = false)
	public String getFileTimeLocal(String fileName) {
		return this.getFileTime(fileName);
	}
	
	/**
	 * 资源文件版本补正，增加一个版本号后缀（当前更新时间时间）到 URL。
	 * 属于修复性信息，不论修补是否成功也不提在之外反馈。
	 * @param request
	 * @param uri ：/v1/de/de.mp/aa.img  或 /v1/de/de.mp/a.js?sdfa=dfasd
	 * @return ：如：/v1/de/de.mp/aa.img?v=_ShDeqwdw  或 /v1/de/de.mp/a.js?sdfa=dfasd&v=_ShDeqwdw
	 */
	public static String fixResourceVersion(HttpServletRequest request, String uri) {		
		return fixResourceVersion(request.getSession().getServletContext(), uri);
	}
	
	
	/**
	 * 资源文件版本补正，增加一个版本号后缀（当前更新时间时间）到 URL。
	 * 属于修复性信息，不论修补是否成功也不提在之外反馈。
	 * @param scx
	 * @param uri ：/v1/de/de.mp/aa.img  或 /v1/de/de.mp/a.js?sdfa=dfasd
	 * @return ：如：/v1/de/de.mp/aa.img?v=_ShDeqwdw  或 /v1/de/de.mp/a.js?sdfa=dfasd&v=_ShDeqwdw
	 */
	public static String fixResourceVersion(ServletContext scx, String uri) {		
		String ver = null;
		if (uri.startsWith("/")) {
			// The query string is cut off before the path is mapped to a real file. A URI not
			// starting with "/", or a file with no time, is returned unchanged.
			ver = fileTime(scx.getRealPath(uri.split("\\?")[0]));
			if (ver != null) {
				// A URI that already has a query after its first character gets "&v=". Otherwise
				// it gets "?v=".
				if (uri.indexOf('?') > 0) {
					ver = "&v=" + ver;
				} else {
					ver = "?v=" + ver;
				}
			}
		}
		return ver == null ? uri : (uri + ver);
	}
}
