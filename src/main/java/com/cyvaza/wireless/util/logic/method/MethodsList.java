/*
 * Registry of methods carrying a given annotation, gathered by reflection from objects' classes
 * and looked up by name without regard to case. Each class is scanned once, and a lookup returns
 * the method together with its owning class name. The static getParList splits an argument string
 * on commas that lie outside braces and brackets.
 */
package com.cyvaza.wireless.util.logic.method;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MethodsList {
	/**
	 * Keyed by lowercase name, so same-named methods, whether overloads or from different classes,
	 * overwrite each other and the last one scanned is kept.
	 */
	private Map<String, MethodsInf>	  m_methodes	   = new HashMap<String, MethodsInf>();
	private Set<String>				  m_methodesclass  = new HashSet<String>();
	private Class					  m_annotation;
	public MethodsList(Class annotation) {
		m_annotation = annotation;
	}
	
	public void initCommandMethods(Object obj) {
		if (obj == null || m_methodesclass.contains(obj.getClass().getName())) return;
		synchronized (m_methodesclass) {
			// Checked again inside the lock so two threads don't both scan the same class.
			if (m_methodesclass.contains(obj.getClass().getName())) return;
			m_methodesclass.add(obj.getClass().getName());
			// getDeclaredMethods returns private methods too, but not inherited ones.
			Method[] ms = obj.getClass().getDeclaredMethods();
			if (ms != null && ms.length > 0) {
				for (int i = 0; i < ms.length; i++) {
					if (!isCanRun(ms[i])) continue;
					m_methodes.put(ms[i].getName().toLowerCase(), new MethodsInf(ms[i], obj.getClass().getName()));
				}
			}
		}
	}
	public boolean isCanRun(final Method method) {
		if (method == null || m_annotation == null) return false;
		Annotation[] an = method.getAnnotations();
		if (an != null && an.length > 0) {
			for (int i = 0; i < an.length; i++) {
				if (an[i].annotationType().isAssignableFrom(m_annotation)) return true;
			}
		}
		return false;
	}
	
	public MethodsInf getMethodsInf(String methodname) {
		return methodname == null ? null : m_methodes.get(methodname.toLowerCase());
	}
	
	/**
	 * 通过{}[]以及逗号，来区分参数，
	 * 
	 * @param parstr
	 */
	public static String[] getParList(String parstr) {
		if (parstr != null) {
			List<String> parlist = new LinkedList<String>();
			char c = '\0';
			int lastsplit = 0;
			int parstrlen = parstr.length();
			int peidui = 0;
			// Commas split only at nesting depth zero, so "a,{b,c},d" yields a, {b,c} and d.
			for (int i = 0; i < parstrlen; i++) {
				c = parstr.charAt(i);
				if (c == '{' || c == '[') {
					peidui++;
				} else if (c == '}' || c == ']') {
					peidui--;
				} else if (c == ',' && peidui == 0) {
					parlist.add(parstr.substring(lastsplit, i));
					lastsplit = i + 1;
				}
			}
			// A trailing comma adds no empty final piece ("a," gives ["a"]), and empty input
			// returns null.
			if (lastsplit < parstrlen) parlist.add(parstr.substring(lastsplit));
			if (parlist.size() > 0) {
				String[] par = new String[parlist.size()];
				parlist.toArray(par);
				parlist.clear();
				parlist = null;
				return par;
			}
		}
		return null;
	}
}
