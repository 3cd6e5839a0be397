package com.cyvaza.wireless.util.utils;

import static org.junit.Assert.*;

import com.cyvaza.wireless.webcontainner.ServiceAwareContextFactory;

import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class ConstantsTest {
	@Test
	public void constantsBean() {
		GenericWebApplicationContext ctx = new GenericWebApplicationContext();
		ctx.registerBeanDefinition("constants", new RootBeanDefinition(Constants.class));
		ctx.refresh();
		ServiceAwareContextFactory.setApplicationContext(ctx);
		assertSame(ctx.getBean(Constants.class), Constants.getConstantsBean());
		assertEquals("login", Constants.USER_OPERATE_LOGIN);
		ctx.close();
	}
}
