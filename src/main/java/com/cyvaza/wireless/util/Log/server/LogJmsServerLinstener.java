package com.cyvaza.wireless.util.Log.server;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
* JMS服务器监听器,启动一个JMS数据接收器<br>
* 需要在web.xml中配置如下:<br>
* &lt;listener&gt;<br>
* &lt;listener-class&gt;com.cyvaza.wireless.util.Log.server.LogJmsServerLinstener&lt;/listener-class&gt;<br>
* &lt;/listener&gt;<br>
* 可能的初始化参数如下:<br>
* &lt;context-param&gt;<br>
* &lt;param-name&gt;jmsServerLogger&lt;/param-name&gt;<br>
* &lt;param-value&gt;serverlogger&lt;/param-value&gt;<br>
* &lt;/context-param&gt;<br>
* &lt;context-param&gt;<br>
* &lt;param-name&gt;JmsLoggerProviderURL&lt;/param-name&gt;<br>
* &lt;param-value&gt;t3://0.0.0.0:0000&lt;/param-value&gt;<br>
* &lt;/context-param&gt;<br>
* &lt;context-param&gt;<br>
* &lt;param-name&gt;JmsLoggerTopicBindingName&lt;/param-name&gt;<br>
* &lt;param-value&gt;logtopic&lt;/param-value&gt;<br>
* &lt;/context-param&gt;<br>
*/
public class LogJmsServerLinstener implements ServletContextListener
{
   /**
    * LogJmsServer 服务器
    */
   LogJmsServer m_server ;

   /**
    * destroy
    * @param sce ServletContextEvent
    */
   public void contextDestroyed(ServletContextEvent sce)
   {
      if (m_server != null)
         m_server.close();
      m_server = null ;
   }

   /**
    * get parameter:<br>
    * JmsLoggerProviderURL: provider url<br>
    * JmsLoggerTopicBindingName: topic binding name<br>
    * JmsLoggerUserName: optional<br>
    * JmsLoggerPassword: optional<br>
    * jmsServerLogger: logger name: optional
    * @param sce ServletContextEvent
    */
   public void contextInitialized(ServletContextEvent sce)
   {
      ServletContext context = sce.getServletContext() ;
      m_server = new LogJmsServer() ;

      // in case you set different listener, you can change the logger name per listeners
      String logger = context.getInitParameter("jmsServerLogger") ;
      if (logger != null)
      {
         m_server.logger.init(logger);
         System.out.println("JmsServerListener: set JmsServer logger " + logger);
      }

      if (context.getInitParameter("JmsLoggerProviderURL") != null)
         m_server.setProviderURL(context.getInitParameter("JmsLoggerProviderURL"));
      if (context.getInitParameter("JmsLoggerTopicBindingName") != null)
         m_server.setTopicBindingName(context.getInitParameter("JmsLoggerTopicBindingName")) ;
      if (context.getInitParameter("JmsLoggerUserName") != null)
         m_server.setUserName(context.getInitParameter("JmsLoggerUserName"));
      if (context.getInitParameter("JmsLoggerPassword") != null)
         m_server.setPassword(context.getInitParameter("JmsLoggerPassword"));

      System.out.println("starting LogJmsServerLinstener ...") ;
      m_server.start();
      System.out.println("LogJmsServerLinstener started") ;
   }
}
