package com.cyvaza.wireless.webcontainner;

import org.springframework.web.context.WebApplicationContext;

public class ServiceAwareContextFactory {

    private static WebApplicationContext applicationContext;


    /**
     * 设置容器
     *
     * @param ac
     */
    public static void setApplicationContext(WebApplicationContext ac) {
        applicationContext = ac;
    }

    public static WebApplicationContext getApplicationContext() {

        return applicationContext;
    }

    /**
     * 获取容器里的对象
     *
     * @param clazz
     * @return
     */
    public static Object getBean(Class clazz) {
        return applicationContext.getBean(clazz);
    }
}
