/*
 * Reads the cookies a request carried, stages cookies to set or delete, and writes only the
 * changes to the response. setRequestCookies fills cookieData and, if no domain is set yet,
 * derives one from the host name. setCookie and removeCookie stage entries in setCookieData, and
 * getCookie prefers a staged entry over the request value. sendCookie compares the staged entries
 * with the request values, adds a cookie for each difference, then clears the staging map. recycle
 * drops all three fields so the instance can serve another request.
 */
package com.cyvaza.wireless.util.cookie;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.recycle.RecycledInterface;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Cookie管理者
*/
public class CookieManager implements RecycledInterface
{
	/**
	 * Request cookie values by name; stays null until a request carries a cookie whose name and
	 * value are both non-null.
	 */
	protected Map<String, String> cookieData;
	/**
	 * Staged outgoing cookies; a key mapped to null (from removeCookie) means the cookie is to be
	 * deleted.
	 */
	protected Map<String, CookieData> setCookieData;
	private String domain;

	public void setRequestCookies(HttpServletRequest request)
	{
		Cookie[] cks = request.getCookies();

		if (cks != null)
		{
			for(Cookie cookie:cks)
			{
				if (cookie != null && cookie.getName() != null
						&& cookie.getValue() != null)
				{
					if (cookieData == null)
					{
						cookieData = new HashMap<String, String>();
					}

					cookieData.put(cookie.getName(), cookie.getValue());
				}
			}
		}

		String domain = request.getServerName();

		if (this.domain == null && !Tools.isIpString(domain))
		{
			String ds[] = domain.split("\\.");

			if (ds != null && ds.length > 2)
			{
				this.domain = ds[ds.length - 2] + "." + ds[ds.length - 1];
			}
			else
			{
				this.domain = domain;
			}
		}
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getRequestCookie(String name)
	{
		return (cookieData != null && Tools.stringIsNotNull(name)) ? cookieData
				.get(name)
				: null;
	}

	public String getSendCookie(String name)
	{
		return (setCookieData != null && Tools.stringIsNotNull(name)) ? (setCookieData
				.get(name) != null ? setCookieData.get(name).value : null)
				: null;
	}

	public String getCookie(String name)
	{
		// A staged key hides the request value even when it maps to null, so a cookie passed to
		// removeCookie reads as null here.
		return Tools.stringIsNotNull(name) ? ((setCookieData != null && setCookieData.containsKey(name)) ? getSendCookie(name)
				: getRequestCookie(name))
				: null;
	}

	public void setCookie(String name, String value)
	{
		setCookie(name, value, 0);
	}

	/**
	 * An expiry of 0 is turned by createCookie into Integer.MAX_VALUE seconds; other values are
	 * used as the max age in seconds.
	 */
	public void setCookie(String name, String value, int expiry)
	{
		if (Tools.stringIsNotNull(name, value))
		{
			if (setCookieData == null)
			{
				setCookieData = new HashMap<String, CookieData>();
			}

			setCookieData.put(name, new CookieData(value, expiry));
		}
	}

	public void removeCookie(String name)
	{
		if (Tools.stringIsNotNull(name))
		{
			if (setCookieData == null)
			{
				setCookieData = new HashMap<String, CookieData>();
			}

			setCookieData.put(name, null);
		}
	}

	public void sendCookie(HttpServletResponse response)
	{
		if (setCookieData != null)
		{
			String value = null;

			for(Map.Entry<String, CookieData> entry : setCookieData.entrySet())
			{
				if (cookieData != null)
				{
					value = cookieData.get(entry.getKey());
				}

				// value is the request's value for this key. A deletion is sent only if the
				// request carried the cookie. A set is sent only if the value differs, so setting
				// "lang" to "en" when the request already had lang=en writes nothing.
				if (entry.getValue() == null && value != null)
				{
					try
					{
						// An exception from building or adding a cookie is ignored, and the loop
						// moves on to the next entry.
						response.addCookie(createCookie(entry.getKey(), null, 0));
					}
					catch (Exception e)
					{
					}
				}
				else if (entry.getValue() != null
						&& (value == null || !value.equals(entry.getValue().value)))
				{
					try
					{
						response.addCookie(createCookie(entry.getKey(),
								entry.getValue().value,
								entry.getValue().expiry));
					}
					catch (Exception e)
					{
					}
				}
			}

			// Clearing the staging map means a second sendCookie writes nothing until setCookie or
			// removeCookie is called again.
			setCookieData.clear();
		}
	}

	private Cookie createCookie(String name, String value, int expiry)
	{
		Cookie cookie = new Cookie(name, value != null ? value : "");

		cookie.setSecure(false);

		if (domain != null)
		{
			cookie.setDomain(domain);
		}

		// A null value produces an empty cookie with max age 0, which tells the browser to delete
		// it; its domain and path "/" match cookies set by this class.
		if (value == null)
		{
			cookie.setMaxAge(0);
		}
		else
		{
			// For example, expiry 3600 gives one hour and 0 gives Integer.MAX_VALUE seconds; a
			// negative expiry is passed through unchanged.
			cookie.setMaxAge(expiry != 0 ? expiry : Integer.MAX_VALUE);
		}

		cookie.setPath("/");

		return cookie;
	}

	private class CookieData
	{
		private String value;
		private int expiry;

		private CookieData(String value, int expiry)
		{
			this.value = value;
			this.expiry = expiry;
		}
	}

	@Override
	public void recycle()
	{
		if (cookieData != null)
		{
			cookieData.clear();
		}
		cookieData = null;

		if (setCookieData != null)
		{
			setCookieData.clear();
		}
		setCookieData = null;

		domain = null;
	}
}
