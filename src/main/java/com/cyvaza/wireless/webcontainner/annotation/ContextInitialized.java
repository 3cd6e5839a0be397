package com.cyvaza.wireless.webcontainner.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 说明：标记tomcat启动时执行的初始化方法
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContextInitialized {
	/***
	 * 是否可以从配置文件中控制
	 * @return
	 */
	boolean runDefineFromProperties() default true;
}
