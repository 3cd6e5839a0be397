/*
 * Spring-managed service that holds shared string constants. It also lets static code reach the
 * managed Constants instance through the application context kept by ServiceAwareContextFactory.
 */
package com.cyvaza.wireless.util.utils;

import com.cyvaza.wireless.webcontainner.ServiceAwareContextFactory;

import javax.annotation.PostConstruct;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 常量及共用入口类
 */
@Service
public class Constants {

	
    @PostConstruct
    public void init() {
    }

    
    
    

    public static final String USER_OPERATE_LOGIN = "login";
	public static final String USER_OPERATE_PAY_LOGIN = "paylogin";
	public static final String TEACHER_TABLE_NAME = "Teacher";
	public static final String EMPLOYER_TABLE_NAME = "employer";

    
    

	/**
	 * Looks the bean up by type on every call. This needs the context to be available and to hold
	 * exactly one Constants bean; otherwise getBean throws.
	 */
	public static Constants getConstantsBean() {
        return getApplicationContext().getBean(Constants.class);
    }

    /**
     * spring 上下文
     */
    private static ApplicationContext getApplicationContext() {
        return ServiceAwareContextFactory.getApplicationContext();
    }
	
	
	
	
	
	
	
    
    
	
	
	
	
	
	
}
