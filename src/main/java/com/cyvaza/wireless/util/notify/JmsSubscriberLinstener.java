/*
 * Starts a JmsSubscriber when the web application starts and closes it when the application shuts
 * down. Startup can configure log4j from a watched properties file and set the subscriber's log
 * name. It copies the JMS provider URL, topic, user name and password from init parameters when
 * they are present, then calls start without checking its result.
 */
package com.cyvaza.wireless.util.notify;

import com.cyvaza.wireless.util.Tools;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.PropertyConfigurator;

public class JmsSubscriberLinstener
		implements ServletContextListener
{
	JmsSubscriber m_server;
	public void contextDestroyed(ServletContextEvent sce)
	{
		if (m_server != null){
			m_server.close();
		}
		// Cleared even when already null, so a repeated shutdown does nothing.
		m_server = null;

	}

	public void contextInitialized(ServletContextEvent sce)
	{
		ServletContext context = sce.getServletContext();

		String loggerconfig = context.getInitParameter("loggerconfig");
		if(Tools.stringIsNotNull(loggerconfig))
		{
			// configureAndWatch rereads the file when it changes.
			PropertyConfigurator.configureAndWatch(context.getRealPath(loggerconfig));
		}

		m_server = new JmsSubscriber();
		String logger = context.getInitParameter("udpServerLogger");

		if (logger != null)
		{
			m_server.logger.init(logger);
			System.out.println("UdpServerListener: set UdpServer logger " + logger);
		}

		if (context.getInitParameter("JmsProviderURL") != null)
		{
			m_server.setProviderURL(context.getInitParameter("JmsProviderURL"));
		}
		
		if (context.getInitParameter("JmsTopicBindingName") != null)
		{
			m_server.setTopicBindingName(context.getInitParameter("JmsTopicBindingName"));
		}

		if(context.getInitParameter("JmsUserName")!= null){
			m_server.setUserName(context.getInitParameter("JmsUserName"));
		}

		if(context.getInitParameter("JmsPassword")!= null){
			m_server.setPassword(context.getInitParameter("JmsPassword"));
		}
		m_server.start();

	}

	
}
