/*
 * Thin subclass of UrlConnectWithCookie with no-argument and URL constructors.
 */
package com.cyvaza.wireless.util.conn;

public class UrlConnect extends UrlConnectWithCookie {
	public UrlConnect() {
	}

	public UrlConnect(String url) {
		super(url);
	}
}
