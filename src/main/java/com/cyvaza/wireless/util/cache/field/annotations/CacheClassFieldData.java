/*
 * Runtime-retained marker read by ClassFieldCache: on a class, cacheAllField decides whether
 * unannotated fields are cached; on a field, cacheTheField false excludes that field.
 */
package com.cyvaza.wireless.util.cache.field.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记字段为缓存字段 1.注解在类上，表示参数为true是表示全部字段均为缓存字段，表示参数为false时
 * 表示字段默认非缓存字段 2.注解在字段上，表示参数为true时表示该字段为缓存字段
 */
@Target({ ElementType.TYPE, ElementType.FIELD })  
@Retention(RetentionPolicy.RUNTIME)  
public @interface CacheClassFieldData {

	boolean cacheAllField() default true;
	boolean cacheTheField() default true;
}
