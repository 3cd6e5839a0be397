/*
 * Wraps an object in a cglib subclass proxy whose interceptor memoizes the results of methods
 * annotated with CacheMedthodRun. Each method has its own result map, keyed by a Parameter built
 * from class name, method name and arguments. intercept sends annotated calls to
 * runMethodWithCache, manager-flagged calls to runMethodCacheManage, and all other calls straight
 * to the wrapped object by reflection. getMethodResultMap supplies each method's map, either per
 * instance or shared by class name through a static registry, and remote-backed when static and
 * remote caching are both set. Invalidation is applied locally, or sent through a NotifyPicker and
 * applied when a later cached call polls it.
 */
package com.cyvaza.wireless.util.cache.method;

import com.cyvaza.wireless.common.notify.NotifyPicker;
import com.cyvaza.wireless.common.notify.NotifyUtil;
import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.lock.LockCtrlInterface;
import com.cyvaza.wireless.util.cache.map.CacheMap;
import com.cyvaza.wireless.util.cache.map.RemoteCacheMap;
import com.cyvaza.wireless.util.cache.method.annotations.CacheMedthodRun;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrl;
import com.cyvaza.wireless.util.cache.timeout.CacheTimeOutCtrlInterface;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.ClassUtils;

/**
 * 为指定方法添加缓存功能
 */
public class CacheMethod implements MethodInterceptor, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Manager method names are matched ignoring case in intercept; the notify-remove name also
	 * tags the messages that notifyRemoveMethodCache sends and checkNotifyPicker accepts.
	 */
	private static final String Manage_Method_SetCacheTimeOutCtrl = "setCacheTimeOutCtrl";
	private static final String Manage_Method_RemoveMethodCache = "removeMethodCache";
	private static final String Manage_Method_NotifyRemoveMethodCache = "notifyRemoveMethodCache";

	private Enhancer enhancer;
	/**
	 * The proxy handed to callers; every call on it lands in intercept.
	 */
	private Object instanceObject;
	/**
	 * The wrapped target on which real method bodies run, never the proxy, so calls the target
	 * makes on itself skip caching.
	 */
	private Object m_runClass;
	private String m_runClassName;
	/**
	 * Per-instance cache from method to its result map, created lazily by initResultMap.
	 */
	private Map<Method, Map<Parameter, ResultValue>> m_result;
	private Lock m_resultLock;
	/**
	 * Map shared by every CacheMethod of this class name; it is fetched from m_classCache once and
	 * then kept here.
	 */
	private Map<Method, Map<Parameter, ResultValue>> m_staticResult;
	private Lock m_staticResultLock;
	/**
	 * Class-level annotation whose settings act as fallbacks for method-level ones in
	 * getMethodResultMap and runMethodWithCache.
	 */
	CacheMedthodRun m_runClassCr;

	/**
	 * Set only when the class annotation asks for notifications; one picker is shared per class
	 * name through notifyPickerCache.
	 */
	private NotifyPicker m_notifyPicker;

	/** key=className **/
	private final static Map<String, Map<Method, Map<Parameter, ResultValue>>> m_classCache = new HashMap<String, Map<Method, Map<Parameter, ResultValue>>>();
	private final static Lock m_classCacheLock = new ReentrantLock();
	/**
	 * One CacheMethod per class name, filled by getCachedStaticClass.
	 */
	private final static Map<String, CacheMethod> m_classList = new HashMap<String, CacheMethod>();
	private final static Lock m_classListLock = new ReentrantLock();
	private final static String NotifyPickerTypeKey = "NotifyPickerType_" + CacheMethod.class.getName();
	private final static Map<String, NotifyPicker> notifyPickerCache = new HashMap<String, NotifyPicker>();

	@SuppressWarnings("rawtypes")
	public CacheMethod(Object runClass) {
		m_runClass = runClass;
		m_runClassName = runClass.getClass().getName();
		m_runClassCr = runClass.getClass().getAnnotation(CacheMedthodRun.class);
		m_resultLock = new ReentrantLock();
		m_staticResultLock = new ReentrantLock();
		// The proxy is built at once; Enhancer.create() calls the superclass's no-argument
		// constructor, so the target class needs one.
		enhancer = new Enhancer();
		enhancer.setSuperclass(runClass.getClass());
		enhancer.setCallback(this);
		instanceObject = enhancer.create();
		if (m_runClassCr != null && m_runClassCr.needNotified()) {
			// The unsynchronized get skips locking once a picker exists; the re-check inside the
			// synchronized block keeps two constructors from registering two pickers for one class
			// name.
			m_notifyPicker = notifyPickerCache.get(m_runClassName);
			if (m_notifyPicker == null) {
				synchronized (notifyPickerCache) {
					m_notifyPicker = notifyPickerCache.get(m_runClassName);
					if (m_notifyPicker == null) {
						m_notifyPicker = new NotifyPicker(NotifyPickerTypeKey, m_runClassName);
						notifyPickerCache.put(m_runClassName, m_notifyPicker);
					}
				}
			}
		}
	}

	/**
	 * Nulls every field, including the target and the locks, so call it only when the proxy will
	 * no longer be used.
	 */
	public void recyle() {
		enhancer = null;
		instanceObject = null;
		m_runClass = null;
		m_runClassName = null;
		m_runClassCr = null;
		m_result = null;
		m_staticResult = null;
		m_resultLock = null;
		m_staticResultLock = null;
		m_notifyPicker = null;
	}

	public Object getObject() {
		return instanceObject;
	}

	/**
	 * Returns null for null input; otherwise it builds a fresh proxy whose non-static caches start
	 * empty.
	 */
	public static Object newObject(Object runClass) {
		if (runClass != null) {
			return (new CacheMethod(runClass)).getObject();
		}
		return null;
	}

	/**
	 * Returns cacheClass unchanged when it is set; otherwise it builds a new proxy. The caller
	 * must store the result, because Java passes the cacheClass reference by value.
	 */
	public static Object initObject(Object runClass, Object cacheClass) {
		if (cacheClass == null && runClass != null) {
			synchronized (runClass) {
				if (cacheClass == null) {
					cacheClass = newObject(runClass);
				}
			}
		}
		return cacheClass;
	}

	/**
	 * cglib calls this for every proxied method. Real work always runs on m_runClass, not on
	 * runClass, which is the proxy itself. Manager calls and calls with a null method or proxy
	 * return null.
	 */
	public Object intercept(Object runClass, Method runMethod, Object[] parameters, MethodProxy methodProxy) throws Throwable {
		if (runClass != null && runMethod != null && methodProxy != null) {
			CacheMedthodRun cr = runMethod.getAnnotation(CacheMedthodRun.class);
			if (cr != null) {
				if (!cr.cacheManager()) {
					return runMethodWithCache(m_runClass, runMethod, parameters, cr, methodProxy);
				}
				try {
					// A manager-flagged method with any other name does nothing.
					if (runMethod.getName().equalsIgnoreCase(Manage_Method_SetCacheTimeOutCtrl)) {
						runMethodCacheManage(m_runClass, parameters, cr, Manage_Method_SetCacheTimeOutCtrl);
					} else if (runMethod.getName().equalsIgnoreCase(Manage_Method_RemoveMethodCache)) {
						runMethodCacheManage(m_runClass, parameters, cr, Manage_Method_RemoveMethodCache);
					} else if (runMethod.getName().equalsIgnoreCase(Manage_Method_NotifyRemoveMethodCache)) {
						runMethodCacheManage(m_runClass, parameters, cr, Manage_Method_NotifyRemoveMethodCache);
					}
				} catch (Exception e) {
				}
			} else {
				return interceptSub(m_runClass, runMethod, parameters, methodProxy);
			}
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	private void runMethodCacheManage(Object runClass, Object[] parameters, CacheMedthodRun cr, String type) {
		if (parameters != null && parameters.length > 0 && parameters[0] != null && parameters[0] instanceof String) {
			String methodName = (String) parameters[0];
			if (!"".equals(methodName)) {
				Object[] pars = null;
				Class[] cs = null;
				if (parameters.length > 1) {
					pars = new Object[parameters.length - 1];
					cs = new Class[parameters.length - 1];
					for (int i = 1; i < parameters.length; i++) {
						pars[i - 1] = parameters[i];
						// A null argument leaves its class slot null, and findMethod then matches
						// it to any non-primitive parameter.
						if (parameters[i] != null) {
							cs[i - 1] = parameters[i].getClass();
						}
					}
				}
				try {
					Method rm = findMethod(runClass.getClass(), methodName, cs);
					if (rm != null) {
						// The target method's own annotation replaces the manager's, so its
						// staticCache and remoteCache settings select the same map that its cached
						// calls use.
						cr = rm.getAnnotation(CacheMedthodRun.class);
						if (Manage_Method_SetCacheTimeOutCtrl.equals(type)) {
							setCacheTimeOutCtrl(runClass, rm, cr, pars);
						} else if (Manage_Method_RemoveMethodCache.equals(type)) {
							removeMethodCache(m_runClassName, rm, cr, pars);
						} else if (Manage_Method_NotifyRemoveMethodCache.equals(type)) {
							notifyRemoveMethodCache(m_runClassName, rm.getName(), pars);
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 按参数的运行时类型查找被缓存的方法，基本类型、接口和null参数也能匹配；没有参数时按方法名查找
	 */
	@SuppressWarnings("rawtypes")
	private static Method findMethod(Class<?> c, String methodName, Class[] cs) throws NoSuchMethodException {
		try {
			// Tries an exact match first; a null cs asks getMethod for a method with no
			// parameters.
			return c.getMethod(methodName, cs);
		} catch (NoSuchMethodException e) {
			for (Method m : c.getMethods()) {
				Class<?>[] ps = m.getParameterTypes();
				if (m.getName().equals(methodName) && m.getAnnotation(CacheMedthodRun.class) != null && (cs == null || ps.length == cs.length)) {
					boolean fit = true;
					for (int i = 0; cs != null && i < ps.length && fit; i++) {
						// Primitive parameters are compared through their wrappers because
						// arguments arrive boxed, so an int parameter fits an Integer argument,
						// while a null argument fits only a reference type.
						fit = cs[i] == null ? !ps[i].isPrimitive() : ClassUtils.primitiveToWrapper(ps[i]).isAssignableFrom(cs[i]);
					}
					if (fit) {
						return m;
					}
				}
			}
			// Rethrows the exact-lookup failure when no annotated overload with the right arity
			// fits.
			throw e;
		}
	}

	/**
	 * 内部方法，禁止外部直接调用
	 * 
	 * @param runClass
	 * @param runMethod
	 * @param cr
	 * @param pars
	 */
	private void setCacheTimeOutCtrl(Object runClass, Method runMethod, CacheMedthodRun cr, Object[] pars) {
		if (pars != null && pars.length >= 1 && pars[0] != null && pars[0] instanceof CacheTimeOutCtrl) {
			try {
				// Creates the method's map if it is absent, so a control can be installed before
				// the first cached call.
				Map<Parameter, ResultValue> res = this.getMethodResultMap(m_runClassName, runMethod, cr, m_runClassCr);
				if (res != null && res instanceof CacheTimeOutCtrlInterface) {
					((CacheTimeOutCtrlInterface) res).setCacheTimeOutCtrl((CacheTimeOutCtrl) pars[0]);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 设置被缓存对象指定方法的超时机制
	 * 
	 * @param timeoutCtrl ：自定义的超时机制
	 * @param methodName ：被缓存对象中指定的方法名
	 * @param cs ：被缓存对象中指定的方法参数类型
	 */
	@SuppressWarnings("rawtypes")
	public void setCacheTimeOutCtrl(CacheTimeOutCtrl timeoutCtrl, String methodName, Class... cs) {
		// Unlike the manager path, this looks the method up by exact declared types and does not
		// require an annotation. Maps that lack CacheTimeOutCtrlInterface are left unchanged, and
		// failures are swallowed.
		if (methodName != null && timeoutCtrl != null) {
			try {
				Method rm = m_runClass.getClass().getMethod(methodName, cs);
				if (rm != null) {
					CacheMedthodRun cr = rm.getAnnotation(CacheMedthodRun.class);
					Map<Parameter, ResultValue> res = this.getMethodResultMap(m_runClassName, rm, cr, m_runClassCr);
					if (res != null && res instanceof CacheTimeOutCtrlInterface) {
						((CacheTimeOutCtrlInterface) res).setCacheTimeOutCtrl(timeoutCtrl);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 内部方法，禁止外部直接调用
	 * 
	 * @param className ：被缓存对象的类名
	 * @param rm ：被缓存对象中指定的方法
	 * @param cr ：指定的方法的Cache注解
	 * @param pars ：指定的方法参数，为空时清除该方法的全部缓存
	 */
	private void removeMethodCache(String className, Method rm, CacheMedthodRun cr, Object[] pars) {
		Map<Parameter, ResultValue> res = this.getMethodResultMap(className, rm, cr, m_runClassCr);
		if (res != null) {
			if (pars == null || pars.length == 0) {
				res.clear();
			} else {
				// The key uses the same constructor and inputs as the lookup key in
				// runMethodWithCache, so only the entry for these arguments is targeted.
				Parameter mp = new Parameter(className, rm.getName(), pars);
				res.remove(mp);
			}
		}
	}

	/**
	 * 内部方法，禁止外部直接调用
	 * 
	 * @param className ：被缓存对象的类名
	 * @param methodName ：被缓存对象中指定的方法名
	 * @param fingerPrint ：参数指纹，为空时清除该方法的全部缓存
	 */
	private void removeMethodCache(String className, String methodName, String fingerPrint) {
		Method rm = null;
		// Only declared methods are searched, and the first annotated one with this name is taken,
		// so among overloads just one method's map is affected.
		Method[] ml = m_runClass.getClass().getDeclaredMethods();
		if (ml != null) {
			for (Method m : ml) {
				if (m.getName().equals(methodName) && m.getAnnotation(CacheMedthodRun.class) != null) {
					rm = m;
					break;
				}
			}
		}
		if (rm != null) {
			Map<Parameter, ResultValue> res = this.getMethodResultMap(className, rm, rm.getAnnotation(CacheMedthodRun.class), m_runClassCr);
			if (res != null) {
				if (Tools.stringIsNotNull(fingerPrint)) {
					// The fingerprint is the string form of a Parameter from
					// notifyRemoveMethodCache; without one, the whole method map is cleared.
					Parameter mp = new Parameter(fingerPrint);
					res.remove(mp);
				} else {
					res.clear();
				}
			}
		}
	}

	/**
	 * Polls only when more than 1000 ms have passed since the picker's last pick time: 1500 ms
	 * polls, 800 ms skips. It accepts only String[] messages shaped [tag, methodName, optional
	 * fingerprint]. It runs only from runMethodWithCache, so a received invalidation takes effect
	 * on the next cached call.
	 */
	private void checkNotifyPicker() {
		if (m_notifyPicker != null) {
			long now = System.currentTimeMillis();
			if (now - m_notifyPicker.getLastPickTime() > 1000) {
				LinkedList<NotifyUtil.NotifyData> nd = m_notifyPicker.getNotify();
				if (nd != null && nd.size() > 0) {
					Object msg = null;
					String[] s = null;
					for (NotifyUtil.NotifyData d : nd) {
						msg = d.getMsg();
						if (msg != null && msg instanceof String[]) {
							s = (String[]) msg;
							if (Tools.arrayIsNotNull(s, 2) && Manage_Method_NotifyRemoveMethodCache.equals(s[0])) {
								removeMethodCache(m_runClassName, s[1], s.length >= 3 ? s[2] : null);
							}
						}
					}
				}
			}
		}
	}

	private void notifyRemoveMethodCache(String className, String methodName, Object[] pars) {
		// Sends nothing unless the class annotation enabled notifications. With no arguments the
		// fingerprint stays null, which tells receivers to clear the whole method map.
		if (m_notifyPicker != null) {
			String fingerPrint = null;
			if (pars != null && pars.length > 0) {
				fingerPrint = (new Parameter(className, methodName, pars)).toString();
			}
			String[] msg = new String[3];
			msg[0] = Manage_Method_NotifyRemoveMethodCache;
			msg[1] = methodName;
			msg[2] = fingerPrint;
			m_notifyPicker.send(msg);
		}
	}

	/**
	 * 内部方法，禁止外部直接调用
	 * 
	 * @param runClass ：被缓存的对象
	 * @param runMethod ：被缓存对象中指定的方法，以_force结尾时强制重新运行对应方法
	 * @param parameters ：指定的方法参数
	 * @param cr ：指定的方法的Cache注解
	 * @param methodProxy ：MethodProxy
	 * @return
	 * @throws Throwable
	 */
	private Object runMethodWithCache(Object runClass, Method runMethod, Object[] parameters, CacheMedthodRun cr, MethodProxy methodProxy) throws Throwable {
		Map<Parameter, ResultValue> res = null;
		boolean forceRun = false;
		Method realMethod = null;
		// A proxied name ending in _force, in any case, strips those six characters:
		// load_force(String) runs load(String), skipping the cache read, so a fresh result
		// overwrites the entry.
		if (runMethod.getName().toLowerCase().endsWith("_force")) {
			realMethod = m_runClass.getClass().getMethod(runMethod.getName().substring(0, runMethod.getName().length() - 6), runMethod.getParameterTypes());
			if (realMethod != null) {
				forceRun = true;
				runMethod = realMethod;
			}
		}
		try {
			// If no map can be obtained, the call runs uncached instead of failing.
			res = this.getMethodResultMap(m_runClassName, runMethod, cr, m_runClassCr);
		} catch (Exception e) {
			return interceptSub(runClass, runMethod, parameters, methodProxy);
		}
		if (res != null) {
			// Pending remote invalidations are applied before the lookup, so a removed entry is
			// not served.
			checkNotifyPicker();
			Parameter mp = new Parameter(m_runClassName, runMethod.getName(), parameters);
			ResultValue rres = null;
			if (!forceRun) {
				try {
					rres = res.get(mp);
				} catch (Exception e) {
					return interceptSub(runClass, runMethod, parameters, methodProxy);
				}
			}
			if (rres == null) {
				Parameter mplock = null;
				boolean canrun = true;
				// With staticSync and a lock-capable map, only the caller that wins tryLock with
				// zero wait runs the method. The others read the map once, which yields null
				// before the winner stores a result.
				if (cr.staticSync() && res instanceof LockCtrlInterface) {
					mplock = new Parameter(m_runClassName, runMethod.getName(), parameters, true);
					synchronized (mplock) {
						canrun = ((LockCtrlInterface) res).tryLock(mplock, 0);
					}
				}
				if (canrun) {
					synchronized (mp) {
						if (!forceRun) {
							// Re-read inside the monitor, because another caller may have stored a
							// result since the first read.
							rres = res.get(mp);
						}
						if (rres == null) {
							Object o = null;
							Exception ee = null;
							try {
								o = interceptSub(runClass, runMethod, parameters, methodProxy);
							} catch (Exception e) {
								ee = e;
							}
							// On failure nothing is cached, the lock is released and the exception
							// is rethrown, so the next call runs the method again.
							if (ee != null) {
								UtilLogger.writeLog(ee, "CacheMethod", runClass.toString(), m_runClass.getClass().getName(), runMethod.getName(), parameters);
								if (mplock != null) {
									((LockCtrlInterface) res).unLock(mplock);
								}
								throw ee;
							}
							// A null return is still cached as a ResultValue holding null, so it
							// is not recomputed.
							rres = new ResultValue(o);
							// Timeout-control storage is used when the method or class asks for
							// it, the map supports it and timeoutCtrlKeyIndex lists argument
							// positions. Indexes past the end are skipped, so {0, 5} on a
							// two-argument call keeps only argument 0.
							if (cr != null && (cr.needTimeoutCtrl() || (m_runClassCr != null && m_runClassCr.needTimeoutCtrl()))
									&& res instanceof CacheTimeOutCtrlInterface && cr.timeoutCtrlKeyIndex() != null && cr.timeoutCtrlKeyIndex().length > 0 && parameters != null
									&& parameters.length > 0) {
								List<Object> ol = new ArrayList<Object>(cr.timeoutCtrlKeyIndex().length);
								for (int ki : cr.timeoutCtrlKeyIndex()) {
									if (ki < parameters.length) {
										ol.add(parameters[ki]);
									}
								}
								((CacheTimeOutCtrlInterface) res).set(mp, rres, ol);
							} else {
								res.put(mp, rres);
							}
						}
					}
					if (mplock != null) {
						((LockCtrlInterface) res).unLock(mplock);
					}
				} else {
					rres = res.get(mp);
				}
			}
			return rres == null ? null : rres.getO();
		} else {
			return null;
		}
	}

	/**
	 * Runs the real method on the wrapped target by reflection rather than through methodProxy,
	 * and unwraps InvocationTargetException so callers see the method's own exception.
	 */
	protected Object interceptSub(Object runClass, Method runMethod, Object[] parameters, MethodProxy methodProxy) throws Throwable {
		runMethod.setAccessible(true);
		try {
			return runMethod.invoke(m_runClass, parameters);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * Lazily creates the per-instance map under m_resultLock, the same lock that later guards
	 * adding per-method maps to it.
	 */
	private Map<Method, Map<Parameter, ResultValue>> initResultMap() {
		if (m_result == null) {
			m_resultLock.lock();
			try {
				if (m_result == null) {
					m_result = new HashMap<Method, Map<Parameter, ResultValue>>();
				}
			} finally {
				m_resultLock.unlock();
			}
		}
		return m_result;
	}

	/**
	 * 内部方法，禁止外部直接调用
	 * 
	 * @param className
	 * @param runMethod
	 * @param cr
	 * @param classCr
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	private Map<Parameter, ResultValue> getMethodResultMap(String className, Method runMethod, CacheMedthodRun cr, CacheMedthodRun classCr) {
		Map<Method, Map<Parameter, ResultValue>> m = null;
		// A method annotation can only turn a flag on; when it is false the class annotation
		// decides, so a class-level true cannot be switched off per method.
		boolean useStaticCache = cr == null ? false : cr.staticCache();
		if (!useStaticCache && classCr != null) {
			useStaticCache = classCr.staticCache();
		}
		boolean useRemoteCache = cr == null ? false : cr.remoteCache();
		if (!useRemoteCache && classCr != null) {
			useRemoteCache = classCr.remoteCache();
		}
		if (useStaticCache) {
			m = getClassStaticCacheMap(className);
		} else {
			m = initResultMap();
		}
		Map<Parameter, ResultValue> res = null;
		if (m != null) {
			res = m.get(runMethod);
			if (res == null) {
				// The lock matches the map's scope: static maps take the global class-cache lock
				// because instances share them.
				Lock resLock = useStaticCache ? m_classCacheLock : m_resultLock;
				resLock.lock();
				try {
					res = m.get(runMethod);
					if (res == null) {
						// A method timeout equal to the annotation default falls back to the class
						// timeout.
						long timeout = cr == null ? 0 : cr.timeOut();
						if (timeout == CacheMedthodRun.Default_Timeout && classCr != null) {
							timeout = classCr.timeOut();
						}
						if (useRemoteCache && useStaticCache) {
							// The remote map is named from class and method, for example
							// "Foo|load".
							res = new RemoteCacheMap<Parameter, ResultValue>(className + "|" + runMethod.getName(), timeout);
						} else {
							// For a local map, timeout 0 passes 10000 as the first argument, while
							// timeout 3000 passes -1; the timeout itself is passed unchanged.
							res = new CacheMap<Parameter, ResultValue>(timeout <= 0 ? 10000 : -1, timeout);
						}
						// A control class named by the method annotation, or else by the class
						// annotation, is built through Tools.runClassMethod2 and installed only if
						// it is a CacheTimeOutCtrl; failures leave the map without one.
						if (res instanceof CacheTimeOutCtrlInterface
								&& (Tools.stringIsNotNull(cr == null ? null : cr.timeoutCtrlMedthod()) || Tools.stringIsNotNull(classCr == null ? null : classCr.timeoutCtrlMedthod()))) {
							String tcstr = cr == null ? null : cr.timeoutCtrlMedthod();
							if (!Tools.stringIsNotNull(tcstr)) {
								tcstr = classCr == null ? null : classCr.timeoutCtrlMedthod();
							}
							if (Tools.stringIsNotNull(tcstr)) {
								try {
									Object ctrl = Tools.runClassMethod2(tcstr, null);
									if (ctrl != null && ctrl instanceof CacheTimeOutCtrl) {
										((CacheTimeOutCtrlInterface) res).setCacheTimeOutCtrl((CacheTimeOutCtrl) ctrl);
									}
								} catch (Exception e) {
								}
							}
						}
						// The map is published after its control is set, so a caller that finds it
						// under the lock sees it fully configured.
						m.put(runMethod, res);
					}
				} finally {
					resLock.unlock();
				}
			}
		}
		return res;
	}

	/**
	 * Resolves this class name's map once per instance. The instance lock limits lookups to one
	 * per instance, and the global lock ensures one map per class name across instances. A null
	 * className yields null.
	 */
	private Map<Method, Map<Parameter, ResultValue>> getClassStaticCacheMap(String className) {
		if (className != null) {
			if (m_staticResult == null) {
				m_staticResultLock.lock();
				try {
					if (m_staticResult == null) {
						m_staticResult = m_classCache.get(className);
						if (m_staticResult == null) {
							m_classCacheLock.lock();
							try {
								m_staticResult = m_classCache.get(className);
								if (m_staticResult == null) {
									m_staticResult = new HashMap<Method, Map<Parameter, ResultValue>>();
									m_classCache.put(className, m_staticResult);
								}
							} finally {
								m_classCacheLock.unlock();
							}
						}
					}
				} finally {
					m_staticResultLock.unlock();
				}
			}
			return m_staticResult;
		} else {
			return null;
		}
	}

	/**
	 * 得到runClass对象的一个缓存对象
	 * 
	 * @param runClass ：需要获得缓存支持的对象
	 * @return ：按runClass.getClass().getName()共用的缓存对象，同类名的对象得到同一个缓存对象，
	 *         <br>
	 *         ：因此此时调用的方法必需是不需要子类资源的，或者父类的资源可以公用
	 */
	public static Object getCachedStaticClass(Object runClass) {
		// Unlike newObject, this reuses one proxy per class name, so a later call with a different
		// object of the same class gets a proxy over the first object registered.
		if (runClass != null) {
			String className = runClass.getClass().getName();
			CacheMethod mp = m_classList.get(className);
			if (mp == null) {
				m_classListLock.lock();
				try {
					mp = m_classList.get(className);
					if (mp == null) {
						mp = new CacheMethod(runClass);
						m_classList.put(className, mp);
					}
				} finally {
					m_classListLock.unlock();
				}
			}
			return mp.getObject();
		} else {
			return null;
		}
	}

}
