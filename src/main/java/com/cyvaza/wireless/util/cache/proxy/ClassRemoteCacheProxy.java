/*
 * Wraps an object in a cglib subclass so that calls on the proxy instance go to intercept rather
 * than straight to the wrapped class. The constructor builds the subclass of the given object's
 * runtime class and keeps both objects; getObject hands out the proxy until recyle clears all
 * three references. The static helpers hand creation over to CacheMethod.
 */
package com.cyvaza.wireless.util.cache.proxy;

import com.cyvaza.wireless.util.cache.method.CacheMethod;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class ClassRemoteCacheProxy implements MethodInterceptor, Serializable {

	private Enhancer enhancer;

	private Object instanceObject = null;

	private Object m_runClass;

	public ClassRemoteCacheProxy(Object runClass) {
		this.m_runClass = runClass;
		enhancer = new Enhancer();
		// The superclass is the runtime class of runClass, so the proxy can be cast to that type.
		enhancer.setSuperclass(runClass.getClass());
		enhancer.setCallback(this);
		instanceObject = enhancer.create();
	}

	public void recyle() {
		enhancer = null;
		instanceObject = null;
		m_runClass = null;
	}

	public Object getObject() {
		return instanceObject;
	}

	public static Object newObject(Object runClass) {
		if (runClass != null) {
			CacheMethod cm = new CacheMethod(runClass);
			return cm.getObject();
		}
		return null;
	}

	public static Object initObject(Object runClass, Object cacheClass) {
		if (cacheClass == null && runClass != null) {
			synchronized (runClass) {
				if (cacheClass == null) {
					cacheClass = CacheMethod.newObject(runClass);
				}
			}
		}
		return cacheClass;
	}

	public void scanFields() {
		Class cl = this.m_runClass.getClass();
		Field[] fields = cl.getDeclaredFields();
		if (fields != null) {
			Map map = null;
			for (Field f : fields) {
			}
		}

	}

	@Override
	public Object intercept(Object _this, Method method, Object[] params, MethodProxy proxy) throws Throwable {

		if (_this != null && method != null && proxy != null) {
			if (method.getName().startsWith("set")) {
				// For setName the remaining part is Name, which is matched case-insensitively
				// against the public fields, including inherited ones, of the proxy's generated
				// class.
				String fieldname = method.getName().substring(3);
				Class c = _this.getClass();
				Field[] fs = c.getFields();
				if (fs != null) {
					for (Field f : fs) {
						if (f != null && f.getName().equalsIgnoreCase(fieldname)) {

							return null;
						}
					}
				}
			}
		}
		return null;
	}

}
