/*
 * Pairs a reflected command method with the class name of its owner, which RunFormula uses to find
 * the runner instance to invoke it on.
 */
package com.cyvaza.wireless.util.logic.method;

import java.lang.reflect.Method;

public class MethodsInf {
	private Method method;
	private String objname;
	
	protected MethodsInf(final Method method, final String objname) {
		setMethod(method);
		setObjName(objname);
	}
	
	public Method getMethod() {
		return method;
	}
	
	public String getObjName() {
		return objname;
	}
	
	private void setMethod(Method method) {
		this.method = method;
	}
	
	private void setObjName(String objname) {
		this.objname = objname;
	}
}
