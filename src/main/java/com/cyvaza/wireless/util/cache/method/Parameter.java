/*
 * Turns a class name, method name and argument array into one fingerprint string, and bases
 * equality, hashing and toString on that string alone so instances can serve as map keys. The lock
 * flag appends a "lock" marker argument, so a lock key differs from the plain key for the same
 * arguments. The single-string constructor wraps an existing fingerprint directly.
 */
package com.cyvaza.wireless.util.cache.method;

import com.cyvaza.wireless.util.Secret.Md5String;
import com.cyvaza.wireless.util.Tools;

/**
 * 参数指纹由三部分组成：<br>
 * 类名|方法名的hashCode、类名|方法名|参数JSON的MD5、参数JSON的hashCode
 */
class Parameter {
	private String m_fingerPrint;

	protected Parameter(String className, String methodName, Object[] args, boolean lock) {
		if (lock) {
			if (args == null || args.length == 0) {
				args = new Object[1];
				args[0] = "lock";
			} else {
				// Copies into a new, longer array so the caller's array is left unchanged.
				Object[] argsbak = new Object[args.length + 1];
				for (int i = 0; i < args.length; i++) {
					argsbak[i] = args[i];
				}
				argsbak[argsbak.length - 1] = "lock";
				args = argsbak;
			}
		}
		init(className, methodName, args);
	}

	@SuppressWarnings("rawtypes")
	protected Parameter(String className, String methodName, Object[] args) {
		init(className, methodName, args);
	}

	private void init(String className, String methodName, Object[] args) {
		String classMethodName = "";
		if (className != null) {
			classMethodName += className;
		}
		if (methodName != null) {
			classMethodName += "|" + methodName;
		}
		String argstr = null;
		if (args != null) {
			try {
				argstr = Tools.objectToJsonString(args);
			} catch (Exception e) {
			}
		}
		// Null args and a failed JSON conversion both fall back to "{null}", so they give the same
		// fingerprint.
		if (argstr == null) {
			argstr = "{null}";
		}
		m_fingerPrint = classMethodName.hashCode() + "|" + Md5String.md5(classMethodName + "|" + argstr) + "|" + argstr.hashCode();
	}

	protected Parameter(String fingerPrint) {
		m_fingerPrint = fingerPrint;
	}

	@Override
	public int hashCode() {
		return m_fingerPrint.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Parameter)) {
			return false;
		} else {
			return this.m_fingerPrint.equals(((Parameter) obj).m_fingerPrint);
		}
	}

	@Override
	public String toString() {
		return m_fingerPrint;
	}

}
