/*
 * Caches the results of reflective method calls, keyed by the target's class name, the method name
 * and either a caller-supplied key or the argument values. A call resolves the method by name,
 * finds or creates the per-method result map in m_result, and invokes the method only when no
 * entry matches. m_result is either private to one proxy or shared through m_classCache by every
 * proxy for the same class, and runClassMethod keeps one shared proxy per class in m_classList.
 * Maps are created lazily with a check, lock and re-check.
 */
package com.cyvaza.wireless.util.cache;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.map.CacheMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MethodProxy{
	
	/**
	 * Default target for runMethod; null for proxies created by runClassMethod, which pass the
	 * target on every call.
	 */
	private Object m_runClass;
	private Map<String, Method> m_Methods = new HashMap<String, Method>();
	private Lock m_MethodsLock = new ReentrantLock();
	/**
	 * Method name to cached results for that method; may be the same map object as other proxies
	 * of the class.
	 */
	private Map<String,Map<Parameter,ResultValue>> m_result;
	private Lock m_resultLock = new ReentrantLock();
	private long cacheTimeout;
	
	private static final Map<String,MethodProxy> m_classList = new HashMap<String,MethodProxy>();
	private static final Lock m_classListLock = new ReentrantLock();
	
	private static final long Default_Cache_Timeout = 1000 * 60;
	
	private static final Map<String,Map<String,Map<Parameter,ResultValue>>> m_classCache = new HashMap<String,Map<String,Map<Parameter,ResultValue>>>();
	private static final Lock m_classCacheLock = new ReentrantLock();
	
	private MethodProxy(){
	}

	public MethodProxy(Object runClass,long cacheTimeout){
		this(runClass,cacheTimeout,false);
	}
	
	/**
	 * A timeout from 0 to 999 ms becomes the 60-second default, so 500 gives 60000, while negative
	 * values are kept unchanged.
	 */
	public MethodProxy(Object runClass,long cacheTimeout,boolean useClassStaticCache){
		this();
		this.cacheTimeout = cacheTimeout;
		
		if (this.cacheTimeout >= 0 && this.cacheTimeout < 1000){
			this.cacheTimeout = Default_Cache_Timeout;
		}
		
		this.m_runClass = runClass;
		
		if (useClassStaticCache){
			this.useClassStaticCache();
		}else{
			this.m_result = getMapCacheMap();
		}
	}
	
	private Map<String,Map<Parameter,ResultValue>> getMapCacheMap(){
		return new HashMap<String,Map<Parameter,ResultValue>>();
	}
	
	/**
	 * Because the constructor turns 0 into 60000, the first argument is 10000 only for negative
	 * timeouts and -1 otherwise.
	 */
	private Map<Parameter,ResultValue> getCacheMap(){
		return new CacheMap<Parameter, ResultValue>(this.cacheTimeout > 0 ? -1 : 10000,this.cacheTimeout);
	}
	
	/**
	 * Replaces m_result with the map registered for the target's class name, creating it on first
	 * use; with no target, m_result is left as it is.
	 */
	public void useClassStaticCache(){
		
		if (this.m_runClass != null){
			String className = this.m_runClass.getClass().getName();
			
			Map<String,Map<Parameter,ResultValue>> m = m_classCache.get(className);
			if (m == null){
				m_classCacheLock.lock();
				try{
					m = m_classCache.get(className);
					if (m == null){
						m = this.getMapCacheMap();
						m_classCache.put(className, m);
					}
				}finally{
					m_classCacheLock.unlock();
				}
			}
			m_result = m;
		}
	}
	
	private Method getClassMethod(Object c,String methodName){
		Method m = null;
		if (c != null){
			m = this.m_Methods.get(methodName);
			if (m == null){
				this.m_MethodsLock.lock();
				try{
					m = this.m_Methods.get(methodName);
					if (m == null){
						m = this.getMethod(c.getClass(), methodName);
						if (m != null){
							this.m_Methods.put(methodName, m);
						}
					}
				}finally{
					this.m_MethodsLock.unlock();
				}
			}
		}
		return m;
	}
	
	/**
	 * Returns null when the method name is null or no declared method has that name, and returns
	 * the cached value, which may itself be null, otherwise.
	 */
	public Object runMethodFromClass(Object runClass,String methodName,String key,Object... args){
		Object res = null;
		if (methodName != null){
			Method m = this.getClassMethod(runClass, methodName);
			if (m != null){
				Map<Parameter,ResultValue> mm = this.m_result.get(methodName);
				if (mm == null){
					this.m_resultLock.lock();
					try{
						mm = this.m_result.get(methodName);
						if (mm == null){
							mm = this.getCacheMap();
							this.m_result.put(methodName, mm);
						}
					}finally{
						this.m_resultLock.unlock();
					}
				}
				
				// With a non-empty key, only the class, method and key decide the cache entry and
				// the arguments are ignored.
				Parameter mp = new Parameter(runClass.getClass().getName(),methodName,key,args);
				ResultValue rres = mm.get(mp);
				if (rres == null){
					synchronized(mp){
						rres = mm.get(mp);
						if (rres == null){
							res = this.run(runClass,m, args);
							
							rres = new ResultValue(res);
							mm.put(mp, rres);
						}
					}
				}
				return rres.value;
			}
		}
		return null;
	}
	
	public Object runMethod(String methodName,String key,Object... args){
		return this.runMethodFromClass(this.m_runClass, methodName, key, args);
	}
	
	/**
	 * Returns null for a null target or a method name rejected by Tools.stringIsNotNull; otherwise
	 * it uses the proxy shared by the target's class.
	 */
	public static Object runClassMethod(Object runClass,String methodName,String key,Object... args){
		if (runClass != null && Tools.stringIsNotNull(methodName)){
			MethodProxy mp = m_classList.get(runClass.getClass().getName());
			if (mp == null){
				String className = runClass.getClass().getName();
				m_classListLock.lock();
				try{
					mp = m_classList.get(className);
					if (mp == null){
						mp = new MethodProxy(runClass, Default_Cache_Timeout, true);
						// The proxy must not keep the first instance it was built for, because
						// each call supplies its own target.
						mp.m_runClass = null;
						m_classList.put(className, mp);	
					}
				}finally{
					m_classListLock.unlock();
				}
			}
			
			return mp.runMethodFromClass(runClass, methodName, key, args);
		}
		return null;
	}
	
	private Object run(Object runClass,Method runMethod,Object... args){
		if (runClass != null && runMethod != null){
			try {
				return runMethod.invoke(runClass, args);
			} catch (InvocationTargetException e) {
				// Exceptions thrown by the invoked method pass through unchanged if unchecked and
				// wrapped otherwise; reflection failures are always wrapped.
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}
	
	/**
	 * Only methods declared on the class itself are searched, and the first one with the name wins
	 * regardless of parameter types.
	 */
	private Method getMethod(Class<?> runClass,String methodName){
		if (runClass != null && Tools.stringIsNotNull(methodName)){
			Method[] ms = runClass.getDeclaredMethods();
			if (ms != null){
				for (Method m:ms){
					if (methodName.equals(m.getName())){
						return m;
					}
				}
			}
		}
		return null;
	}
	
	
	private class Parameter {


		private Parameter(String className,String methodName,String key,Object[] args) {

			if (className != null){
				this.classMethodName += className;
			}

			if (methodName != null){
				this.classMethodName += "|" + methodName;
			}


			this.m_args = args;

			if (Tools.stringIsNotNull(key)){
				this.m_key = key;
				// The hash comes from the class and method plus the key, matching equals, which
				// compares keys whenever both sides have one.
				this.m_code = this.classMethodName.hashCode()*31 + this.m_key.hashCode()*31;
			}else{
				// A key-less Parameter with null args keeps hash 0, and null arguments add nothing
				// to the sum.
				if (args != null){
					this.m_code += this.classMethodName.hashCode()*31;
					for (Object o:args){
						if (o != null){
							this.m_code += o.hashCode() * 31;
						}
					}
				}
			}

		}

		private String classMethodName = "";
		private String m_key;
		private Object[] m_args;
		
		private int m_code;

		@Override
		public int hashCode() {
			return this.m_code;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof Parameter){
				Parameter mp = (Parameter)obj;
				if (this.classMethodName.equals(mp.classMethodName)){
					if (this.m_key != null && mp.m_key != null){
						return this.m_key.equals(mp.m_key);
					}else{
						if (this.m_args != null){
							// Arguments must match position by position with equal lengths, and
							// two nulls count as equal.
							if (mp.m_args != null && this.m_args.length == mp.m_args.length){
								for (int i=0;i<this.m_args.length;i++){
									if (m_args[i] != null){
										if (!m_args[i].equals(mp.m_args[i])){
											return false;
										}
									}else{
										if (mp.m_args[i] != null){
											return false;
										}
									}
								}
								return true;
							}
						}else{
							if (mp.m_args == null){
								return true;
							}
						}
					}
				}
			}
			return false;
		}

	}
	
	private class ResultValue{
		private ResultValue(Object value){
			this.value = value;
		}
		private Object value;
	}
	
	
	public static class Test{
		MethodProxy mp = new MethodProxy(this, 10000);
		int n;
		/**
		 * The argument changes every five calls: calls 1 to 4 pass "0" and calls 5 to 9 pass "1",
		 * so within the 10-second timeout each group returns the time string cached by its first
		 * call.
		 */
		public Object test(){
			n++;
			return mp.runMethod("print", null, "" + (n / 5));
		}
		
		public String print(String str){
			return Tools.getTimeString("yyyy-MM-dd HH:mm:ss SSS") + "|" + str;
		}
	}
	
	
	
}
