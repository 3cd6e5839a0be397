package com.cyvaza.wireless.util.Log.server;

import com.cyvaza.wireless.util.Tools;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
* UDP服务器监听器,启动一个UDP数据接收器<br>
* 需要在web.xml中配置如下:<br>
* &lt;listener&gt;<br>
* &lt;listener-class&gt;com.cyvaza.wireless.util.Log.server.LogUdpServerLinstener&lt;/listener-class&gt;<br>
* &lt;/listener&gt;<br>
* 可能的初始化参数如下:<br>
* &lt;context-param&gt;<br>
* &lt;param-name&gt;udpLogServerPort&lt;/param-name&gt;<br>
* &lt;param-value&gt;65110&lt;/param-value&gt;<br>
* &lt;/context-param&gt;<br>
* &lt;context-param&gt;<br>
* &lt;param-name&gt;udpServerLogger&lt;/param-name&gt;<br>
* &lt;param-value&gt;serverlogger&lt;/param-value&gt;<br>
* &lt;/context-param&gt;<br>
*/
public class LogUdpServerLinstener implements ServletContextListener
{
   /**
    * UDP服务器
    */
   LogUdpServer m_server ;

   /**
    * destroy
    * @param sce ServletContextEvent
    */
   public void contextDestroyed(ServletContextEvent sce)
   {
      if (m_server != null)
         m_server.stop();
      m_server = null ;
   }

   /**
    * get parameter:<br>
    * udpLogServerPort: server port (default:65110)<br>
    * udpServerLogger: logger name: optional
    * @param sce ServletContextEvent
    */
   public void contextInitialized(ServletContextEvent sce)
   {
      ServletContext context = sce.getServletContext() ;
      m_server = new LogUdpServer() ;

      // in case you set different listener, you can change the logger name per listeners
      String logger = context.getInitParameter("udpServerLogger") ;
      if (logger != null)
      {
         m_server.logger.init(logger);
         System.out.println("UdpServerListener: set UdpServer logger " + logger);
      }

      if (context.getInitParameter("udpLogServerPort") != null)
      {
         m_server.setPort(Tools.toInt(context.getInitParameter("udpLogServerPort")));
      }

      // start it
      m_server.start();
   }
}
