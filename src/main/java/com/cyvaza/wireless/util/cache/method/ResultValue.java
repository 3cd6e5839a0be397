/*
 * Serializable holder for one cached result object, which may be null, read back through getO.
 */
package com.cyvaza.wireless.util.cache.method;

import java.io.Serializable;

class ResultValue implements Serializable {
	private static final long serialVersionUID = -6992823212620482968L;

	private Object o;

	protected ResultValue(Object o) {
		this.o = o;
	}

	protected Object getO() {
		return o;
	}
	
}
