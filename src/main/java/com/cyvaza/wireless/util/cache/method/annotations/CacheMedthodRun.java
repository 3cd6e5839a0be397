/*
 * Declares a runtime-retained annotation for types and methods that carries caching options: a
 * timeout, flags for static, remote and managed caching, and a group of settings under the
 * autocontrol heading; each defaulted element takes its value from the constants below.
 */
package com.cyvaza.wireless.util.cache.method.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheMedthodRun {

	// Evaluates to 60001, one more than 1000 * 60.
	public static final long Default_Timeout = 1000 * 60 + 1;
	public static final boolean Default_StaticCache = false;
	public static final boolean Default_RemoteCache = false;
	public static final boolean Default_CacheManager = false;
	
	public static final boolean Default_NeedNotified = false;
	public static final boolean Default_NeedTimeoutCtrl = false;

	long timeOut() default Default_Timeout;

	boolean staticCache() default Default_StaticCache;

	boolean remoteCache() default Default_RemoteCache;

	boolean cacheManager() default Default_CacheManager;

	
	/*----  for autocontrol ----*/
	boolean needNotified() default Default_NeedNotified;
	
	boolean needTimeoutCtrl() default Default_NeedTimeoutCtrl;
	
	int[] timeoutCtrlKeyIndex() default { 0 };
	
	public String timeoutCtrlMedthod() default "";
	
	public boolean staticSync() default false;

}
