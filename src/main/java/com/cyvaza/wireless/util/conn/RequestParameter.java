/*
 * Holds request parameters in insertion order and converts between them and query strings.
 * setQueryString splits off the address before '?' and decodes each pair into setParameter.
 * Setting the key "p" decodes its value as a further query string and merges those parameters in
 * as well. The to* methods and addQueryStringToUrl build strings from the same ordered map.
 */
package com.cyvaza.wireless.util.conn;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.words.EncodeString;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParameter {
	/**
	 * The linked map keeps first-insertion order for output, and a key that is set again keeps its
	 * original position.
	 */
	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	private String m_address;

	public RequestParameter() {
	}

	public RequestParameter(String qstring) {
		this();
		setQueryString(qstring);
	}

	public RequestParameter(Map<String, String> m) {
		this();
		setParameter(m);
	}

	public void setQueryString(String qstring) {
		setQueryString(qstring, "utf-8");
	}

	/**
	 * A pair is kept only if '=' is neither first nor last. For "h/x?a=1&amp;b=%20&c=", the
	 * address becomes "h/x", a="1", b=" ", and c is skipped. A pair whose decoding throws is
	 * dropped silently.
	 */
	public void setQueryString(String qstring, String encode) {
		if (qstring != null) {
			qstring = Tools.replaceAll(qstring, "&amp;", "&");
			int npos = qstring.indexOf('?');
			if (npos >= 0) {
				this.m_address = qstring.substring(0, npos);
				qstring = qstring.substring(npos + 1);
			}
			String[] qlist = qstring.split("\\&");
			if ((qlist != null) && (qlist.length > 0)) {
				int len = 0;
				for (int i = 0; i < qlist.length; i++) {
					if (qlist[i] != null) {
						len = qlist[i].length();
						if (len > 0) {
							npos = qlist[i].indexOf('=');
							if ((npos > 0) && (npos < len - 1))
								try {
									setParameter(qlist[i].substring(0, npos),
											URLDecoder.decode(
													qlist[i].substring(npos + 1),
													encode));
								} catch (Exception e) {
								}
						}
					}
				}
			}
		}
	}

	public void setParameter(String key, int value) {
		setParameter(key, String.valueOf(value));
	}

	public void setParameter(String key, long value) {
		setParameter(key, String.valueOf(value));
	}

	public void setParameter(String key, Object value) {
		setParameter(key, value == null ? null : value.toString());
	}

	/**
	 * Null keys and null values are ignored. The raw "p" value is stored too, and each "p" found
	 * in the decoded text recurses again.
	 */
	public void setParameter(String key, String value) {
		if ((key != null) && (value != null)) {
			this.parameters.put(key, value);
			// "p" carries an encoded query string of further parameters
			if ("p".equals(key))
				setPParameter(value);
		}
	}

	/**
	 * Because this goes through setQueryString, a '?' in the decoded text also replaces the stored
	 * address.
	 */
	public void setPParameter(String value) {
		setQueryString(EncodeString.decodeFromNumberString(value, null));
	}

	public void setParameter(Map<String, String> m) {
		if (m != null)
			for (String key : m.keySet())
				if (Tools.stringIsNotNull(key))
					setParameter(key, m.get(key));
	}

	public String getParameter(String key) {
		return key == null ? null : this.parameters.get(key);
	}

	/**
	 * Scans the keys linearly and returns the first case-insensitive match in insertion order.
	 */
	public String getParameterNoCase(String key) {
		if (key != null) {
			for (String k : this.parameters.keySet()) {
				if (key.equalsIgnoreCase(k)) {
					return this.parameters.get(k);
				}
			}
		}
		return null;
	}

	public Map<String, String> getParameterMap() {
		// Returns the live field, so changes made through the returned map change this object.
		return this.parameters;
	}

	public String toQueryString() {
		StringBuffer strbuf = new StringBuffer();
		for (String key : this.parameters.keySet()) {
			if (strbuf.length() > 0)
				strbuf.append('&');
			strbuf.append(key).append('=').append(this.parameters.get(key));
		}

		return strbuf.toString();
	}

	/**
	 * Only values go through Tools.encodePar; keys are appended as they are.
	 */
	public String toQueryStringUrlEncode() {
		StringBuffer strbuf = new StringBuffer();
		for (String key : this.parameters.keySet()) {
			if (strbuf.length() > 0)
				strbuf.append('&');
			strbuf.append(key).append('=')
					.append(Tools.encodePar(this.parameters.get(key)));
		}

		return strbuf.toString();
	}

	public String toQueryStringPValue() {
		return EncodeString.encodeToNumberString(toQueryStringUrlEncode(), null);
	}

	public void removeParameter(String key) {
		if (key != null)
			this.parameters.remove(key);
	}

	public void setAddress(String address) {
		this.m_address = address;
	}

	public String addQueryStringToUrl() {
		return addQueryStringToUrl(this.m_address);
	}

	/**
	 * Appends with '&' if the URL already has '?', otherwise with '?'. An empty parameter set
	 * leaves the URL unchanged, and a null URL, including an unset address, returns null.
	 */
	public String addQueryStringToUrl(String url) {
		if (url != null) {
			String qstr = toQueryStringUrlEncode();
			if (Tools.stringIsNotNull(qstr)) {
				if (url.indexOf('?') >= 0)
					url = url + "&";
				else {
					url = url + "?";
				}
				url = url + qstr;
			}
		}
		return url;
	}
}
