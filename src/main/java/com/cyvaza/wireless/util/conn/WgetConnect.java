/*
 * Provides a connect method that always reports failure by returning false.
 */
package com.cyvaza.wireless.util.conn;

public class WgetConnect {
	public boolean connect() {
		return false;
	}
}
