/*
 * Receives serialized log4j LoggingEvent objects from a JMS topic and replays them through the
 * local log4j loggers of the same names. The constructor registers the instance as the receiver of
 * its own JmsSubscriber, and all connection getters and setters delegate to that subscriber. Each
 * incoming message updates received, logged and error counters, and a status line with those
 * counters is logged at most once per 20 seconds from the message path.
 */
package com.cyvaza.wireless.util.Log.server;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.notify.JmsSubscriber;
import com.cyvaza.wireless.util.notify.data.NotifyDataSubscriberInterface;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
* JMS日志服务器程序:<br>
* web.xml可以配置如下:<br>
* &lt;listener&gt;<br>
* &lt;listener-class&gt;com.cyvaza.wireless.util.Log.server.LogJmsServerLinstener&lt;/listener-class&gt;<br>
* &lt;/listener&gt;<br>
* 实现方法是，差不多把它当成一个JMS Consumer来实现，Consumer的消息就是服务的消息<br>
*/
public class LogJmsServer implements NotifyDataSubscriberInterface
{
   /**
    * 日志
    */
   public final Log logger = Log.newInstance();

   /**
    * 记录次数
    */
   private long logTimes ;

   /**
    * 接收次数
    */
   private long recTimes ;

   /**
    * 错误
    */
   private long errorTimes ;

   /**
    * 状态时间
    */
   private long stateTime ;

   /**
    * JMS连接
    */
   private JmsSubscriber conn ;

   /**
    * 构造
    */
   public LogJmsServer()
   {
      // The subscriber is created and wired up before any setter runs, so the setters and start()
      // always have a connection to act on.
      conn = new JmsSubscriber() ;
      // Registering this instance makes the subscriber deliver each incoming message to onMessage.
      conn.addReceiver(this) ;
   }

   /**
    * 开始
    * @return 是否开始成功
    */
   public boolean start()
   {
      if (conn.start())
      {
         // Counters are not reset here, so a restart reports the totals accumulated before it; on
         // the first start they are all zero.
         logger.info("jmssrvstarted",
               getProviderURL(),getTopicBindingName(),
               recTimes, logTimes, errorTimes) ;

         return true ;
      }

      return false ;
   }

   /**
    * LogJmsServer 关闭
    */
   public void close()
   {
      if (conn != null)
         conn.close();

      logger.info("jmssrvclosed",
            recTimes, logTimes, errorTimes) ;
   }

   /**
    * 写状态
    */
   private void writeState()
   {
      // per 20 seconds
      if (System.currentTimeMillis() - stateTime > 20000)
      {
         // Only onMessage calls this, so no status lines appear while no messages arrive;
         // stateTime starts at 0, so the first message always logs one.
         logger.info("jmssrvstat",
               getProviderURL(),getTopicBindingName(),
               recTimes, logTimes, errorTimes) ;

         // The time is reset only after logging, which limits output to one status line per
         // 20-second window however many messages arrive.
         stateTime = System.currentTimeMillis() ;
      }
   }

   /**
    * 获取Provider 地址
    * @return providerURL
    */
   public String getProviderURL()
   {
      return conn.getProviderURL();
   }

   /**
    * 获取TopicBinding名称
    * @return topicBindingName
    */
   public String getTopicBindingName()
   {
      return conn.getTopicBindingName() ;
   }

   /**
    * 获取用户名
    * @return userName
    */
   public String getUserName()
   {
      return conn.getUserName() ;
   }

   /**
    * 获取密码
    * @return password
    */
   public String getPassword()
   {
      return conn.getPassword() ;
   }

   /**
    * 设置Provider 地址
    * @param providerURL PROVIDER地址
    */
   public void setProviderURL(String providerURL)
   {
      conn.setProviderURL(providerURL);
   }

   /**
    * 设置TopicBinding名称
    * @param topicBindingName TOPIC名称
    */
   public void setTopicBindingName(String topicBindingName)
   {
      conn.setTopicBindingName(topicBindingName);
   }

   /**
    * 设置用户名
    * @param userName 用户名
    */
   public void setUserName(String userName)
   {
      conn.setUserName(userName);
   }

   /**
    * 设置密码
    * @param password 密码
    */
   public void setPassword(String password)
   {
      conn.setPassword(password);
   }

   /**
    * another message, must implements NotifyDataSubscriberInterface
    * 当有消息进入
    * @param msg MESSAGE
    */
   public void onMessage(Serializable msg)
   {
      // Counted before the cast, so every delivered message counts, including ones that later fail
      // and land in errorTimes.
      recTimes += 1 ;
      try
      {
         // A message that is not a LoggingEvent throws ClassCastException here and is counted as
         // an error, not logged.
         LoggingEvent event = (LoggingEvent)msg ;
         // Routing by the sender's logger name lets this process's own log4j configuration decide
         // where each replayed event goes.
         Logger log = Logger.getLogger(event.getLoggerName());

         // replace the timestamp with the receive time
         Tools.setObjectDataByKey(event, System.currentTimeMillis(), "timeStamp");
         // callAppenders sends the event to this logger's appenders and, while additivity holds,
         // its ancestors', without checking the logger's level.
         log.callAppenders(event);
         logTimes += 1 ;
      }
      catch (Exception e)
      {
         errorTimes += 1 ;
         e.printStackTrace();
      }

      writeState() ;
   }
}
