/*
 * Stand-in for the jCookie library's com.sonalb.net.http.cookie.CookieJar, which no registry serves:
 * a snapshot of the cookies a CookieStore holds.
 */
package com.sonalb.net.http.cookie;

import java.net.HttpCookie;
import java.util.ArrayList;

public class CookieJar extends ArrayList<HttpCookie> {
	private static final long serialVersionUID = 1L;
}
