package com.cyvaza.wireless.webcontainner.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 说明：标记tomcat停止时执行的方法
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContextDestroyed {
	/***
	 * 是否可以从配置文件中控制
	 * @return
	 */
	boolean runDefineFromProperties() default true;



}
