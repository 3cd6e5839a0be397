/*
 * Treats the last path segment of any request URI that lacks "make/shortUrl" as a short-URL id and
 * cleans it into a run of ASCII letters and digits. It then looks up the target through
 * ShortUrlService, appends the incoming query string, updates user tracking and the cookie id,
 * redirects and logs the hit. URIs ending in '/' or with no '/' go on down the chain. When the
 * lookup fails or the target is not one of the listed sites, the session is invalidated.
 */
package com.cyvaza.wireless.webcontainner.filter;

import com.cyvaza.wireless.common.action.JumpController;
import com.cyvaza.wireless.common.db.service.backstage.editor.ShortUrlService;
import com.cyvaza.wireless.webcontainner.ServiceAwareContextFactory;
import com.cyvaza.wireless.epro.user.User;
import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.conn.RequestParameter;
import com.cyvaza.wireless.webcontainner.cookie.CookieManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShortUrlFilter implements Filter {
	private static Log log = Log.newInstance().init("shorturl",null,"shorturlerror");

	@Override
	public void destroy() {}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String uri = ((HttpServletRequest)request).getRequestURI();
		if(uri.indexOf("make/shortUrl")<0){
			int npos = uri.lastIndexOf('/');
			// The segment must be non-empty: "/s/" gives npos 2, which is not below length-1 (2),
			// so the request goes on down the chain; "/s/Ab3" gives the id "Ab3".
			if(npos>=0 && npos<uri.length()-1){
				// Returning here means the chain is not called, so jump alone produces the
				// response.
				jump((HttpServletRequest)request,(HttpServletResponse)response,fixUrlId(uri.substring(npos+1)));
				return;
			}
		}
		chain.doFilter(request, response);
	}

	/**
	 * Strips '_', '-' and '.', then cuts at the first other non-alphanumeric character:
	 * "Ab_3-x.y!z" becomes "Ab3xy!z" and then "Ab3xy". A bad first character, or input rejected by
	 * Tools.stringIsNotNull, gives null.
	 */
	private String fixUrlId(String urlId){
		if(Tools.stringIsNotNull(urlId)){
			urlId = Tools.removeAll(urlId, "_");
			urlId = Tools.removeAll(urlId, "-");
			urlId = Tools.removeAll(urlId, ".");
			char c = 0;
			for(int i=0;i<urlId.length();i++){
				c = urlId.charAt(i);
				if((c<'a' || c>'z') && (c<'A' || c>'Z') && (c<'0' || c>'9')){
					if(i>0){
						return urlId.substring(0, i);
					}else{
						return null;
					}
				}
			}
			return urlId;
		}
		return null;
	}
	
	@Override
	public void init(FilterConfig config) throws ServletException {}
	
	public void jump(HttpServletRequest request, HttpServletResponse response,String urlId){
		if(urlId!=null){
			String id = JumpController.checkUrlId(urlId);
			if(id!=null){
				String url = ((ShortUrlService)ServiceAwareContextFactory.getBean(ShortUrlService.class)).getShortUrl(id);
				if(url!=null){
					String qstr = request.getQueryString();
					if(qstr!=null){
						if(url.indexOf('?')<0){
							url = new StringBuilder(url).append("?").toString();
						}else{
							url = new StringBuilder(url).append("&").toString();
						}
						url = new StringBuilder(url).append(qstr).toString();
					}
					// The parameters are read from the combined URL, so values from the incoming
					// query string are seen too.
					RequestParameter rp = new RequestParameter(url);
					String from = rp.getParameterNoCase("from");
					String sfrom = rp.getParameterNoCase("sfrom");
					String clk = rp.getParameterNoCase("clk");
					String pin = rp.getParameterNoCase("pin");
					String plot = rp.getParameterNoCase("plot");
					String pusr = rp.getParameterNoCase("pusr");
					String user = rp.getParameterNoCase("usr");
					try{
						// A missing User class or any failure in tracking is caught, so the
						// redirect still happens.
						if(ShortUrlFilter.class.getClassLoader().loadClass("com.cyvaza.wireless.epro.user.User")!=null){
							User u = User.getFromRequestex(request);
							if(u!=null){
								u.setFrom(from);
								u.setSubFrom(sfrom);
								u.setClick(clk);
								u.setToken(pin);
								u.setNewPage(url, null);
								u.log("shorturl", null);
							}
						}
					}catch (Exception e) {}
					CookieManager cm = new CookieManager();
					cm.setRequestCookies(request);
					String cookieUserKey = cm.getCookieId();
					// A key is made when the browser sent none, so the log line always carries an
					// id.
					if(cookieUserKey==null){
						cookieUserKey=cm.createUserKey();
						cm.setCookieId(cookieUserKey);
					}
					try{
						// The cookie must be added before sendRedirect commits the response.
						cm.sendCookie(response);
					}catch (Exception e) {}
					try{
						response.sendRedirect(url);
						// Written only after the redirect succeeds; on failure an error entry is
						// logged instead.
						log.info(new Object[]{request.getRemoteAddr(),cookieUserKey,request.isSecure()?"HTTPS":request.getProtocol(), request.getMethod(),request.getServerName(),urlId,url,user,from,sfrom,clk,pin,pusr,plot,Tools.GetUserMobileUa(request, response)});
					}catch (Exception e) {
						log.error2(e,"Redirect error",urlId,url);
					}
					cm.recycle();
					// the session is kept only for redirects to these sites
					if(url.startsWith("http://w.site-one.example/") ||
					   url.startsWith("http://admin.w.site-one.example/") ||
					   url.startsWith("http://w.site-two.example/") ||
					   url.indexOf("site-three.example")>0 ||
					   url.indexOf("site-four.example")>0){
						// Returning skips the session invalidation at the end.
						return;
					}
				}
			}
		}
		// Reached when the id is null, unknown or has no target URL, or when the target matches
		// none of the sites above.
		Tools.invalidateSession(request);
	}
}
