/*
 * Receives log records as UDP datagrams and replays them through local log4j loggers using two
 * threads that share a queue. The accept thread reads each packet, drops ones with a bad header
 * and queues a copy with its receive time; the writer thread drains the queue, decodes each packet
 * with LogUdpClient and calls the appenders of the named logger. The queue is guarded by a
 * ReentrantLock, and the stopNow flag, set by stop() and cleared by start(), ends both loops.
 * Received, logged and error counters are logged as a status line at most once every 20 seconds.
 */
package com.cyvaza.wireless.util.Log.server;

import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Log.client.LogUdpClient;
import com.cyvaza.wireless.util.Tools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
* UDP远程服务器端:<br>
* 可以通过JAVA或者WEB-XML配置使用:<br>
* JAVA方式:<br>
* LogUdpServer server = new LogUdpServer();<br>
* server.setPort(65110);<br>
* server.start();<br>
* <br>
* WEB-XML配置:<br>
* web.xml可以配置如下:<br>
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
public class LogUdpServer
{
   /**
    * 最大包大小
    */
   public static final int MAX_PACKET_SIZE = 65536 ;

   /**
    * 缺省端口
    */
   public static final int DEFAULT_PORT = 65110 ;

   /**
    * 日志
    */
   public final Log logger = Log.newInstance();
   /**
    * Passed to each LoggingEvent as the fully qualified caller class name.
    */
   private final static String FQCN = LogUdpServer.class.getName();

   /**
    * Zero or negative means DEFAULT_PORT is used when the socket is opened.
    */
   private int port ;
   private boolean stopNow ;
   /**
    * FIFO queue: the accept thread appends at the end and the writer thread takes from the front,
    * both under m_dataListLock.
    */
   private LinkedList<RecData> m_dataList ;
   private Lock m_dataListLock = new ReentrantLock();
   /**
    * Each thread field is cleared when its run method returns, which is how stop() sees that the
    * thread has ended.
    */
   private Thread m_acceptThread ;

   private long logTimes ;
   private long recTimes ;
   private long errorTimes ;

   private long stateTime ;

   /**
    * 构造
    */
   public LogUdpServer()
   {
      m_dataList = new LinkedList<RecData>() ;
   }

   /**
    * 设置端口
    * @param port 端口号
    */
   public void setPort(int port)
   {
      this.port = port ;
      logger.info("system", "set LogUdpServer port", port) ;
   }

   private Thread m_writeLogThread ;

   /**
    * 停止
    */
   public void stop()
   {
      // Setting the flag first lets both loops exit on their own; the wait below gives them up to
      // 1000 ms, polling every 10 ms, before any thread still running is interrupted.
      stopNow = true ;

      logger.info("system", "stopping LogUdpServer") ;
      try
      {
         long t = System.currentTimeMillis();
         while (true)
         {
            if (m_acceptThread != null || m_writeLogThread != null)
            {
               // in case if we are in some IO state, wait some time to stop
               if (System.currentTimeMillis()-t >= 1000)
                  break ;
               Tools.sleep(10);
               continue ;
            }
            break ;
         }

         if (m_acceptThread != null)
         {
            try
            {
               m_acceptThread.interrupt();
            }
            catch (Exception e) {}
            m_acceptThread = null ;
         }

         if (m_writeLogThread != null)
         {
            try
            {
               m_writeLogThread.interrupt();
            }
            catch (Exception e) {}
            m_writeLogThread = null ;
         }
      }
      catch (Exception e) {}
      logger.info("system", "LogUdpServer stopped") ;
   }

   /**
    * 开始
    */
   public void start()
   {
      stopNow = false ;
      try
      {
         m_acceptThread = new Thread()
         {
            public void run()
            {
               accept();
               // Clearing the field tells stop() this thread has finished.
               m_acceptThread = null ;
            }
         } ;
         m_acceptThread.start();

         m_writeLogThread = new Thread()
         {
            public void run()
            {
               writeLog();
               m_writeLogThread = null ;
            }
         };
         m_writeLogThread.start();
      }
      catch (Exception e) {}
   }


   private boolean accept()
   {
      // server socket
      DatagramSocket server ;
      try
      {
         server = new DatagramSocket(port>0?port:DEFAULT_PORT);
         // A 1 ms timeout makes receive return regularly, so the loop rechecks stopNow; each
         // timeout lands in the catch below and the loop repeats.
         server.setSoTimeout(1);
         server.setReceiveBufferSize(MAX_PACKET_SIZE);
         logger.info("system", "LogUdpServer ReceiveBufferSize", server.getReceiveBufferSize());
      }
      catch (Exception e)
      {
         logger.error("create Socket failed", e);
         // If the socket cannot be opened the accept thread ends here while the writer thread
         // keeps running on an empty queue.
         return false ;
      }

      byte[] buffer = new byte[MAX_PACKET_SIZE];
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      while (!stopNow)
      {
         try
         {
            try
            {
               server.receive(packet);
            }
            catch (Exception e)
            {
               // receive failed, sleep 1 millsecond and loop again
               Tools.sleep(1);
               continue ;
            }

            // add data
            buffer = checkPackage(Arrays.copyOf(packet.getData(), packet.getLength()));
            if (buffer == null)
               continue;

            // Only packets that pass the header check are counted here; rejected ones are counted
            // in errorTimes by checkPackage.
            recTimes += 1 ;

            RecData ld = new RecData();
            // The receive time lets the writer express the record's log time in this server's
            // clock.
            ld.recTime = System.currentTimeMillis() ;
            // the packet buffer is reused by the next receive, so queue a copy
            ld.data = buffer.clone() ;

            // lock it
            m_dataListLock.lock();
            try
            {
               m_dataList.addLast(ld) ;
            }
            finally
            {
               m_dataListLock.unlock();
            }
         }
         catch (Exception e)
         {
            // An error in one iteration is logged and the loop keeps receiving.
            logger.error("accept thread error", e);
         }
      }

      server.close();
      return true ;
   }

   /**
    * A packet must be longer than udpDegitalDataLength plus the header length and start with
    * exactly the udpPackageHead bytes; otherwise errorTimes grows and null is returned.
    */
   private byte[] checkPackage(byte[] b)
   {
      // check if package head
      if (b == null || b.length <= LogUdpClient.udpDegitalDataLength+LogUdpClient.udpPackageHead.length)
      {
         errorTimes += 1 ;
         return null ;
      }

      for (int i=0;i<LogUdpClient.udpPackageHead.length;i++)
         if (LogUdpClient.udpPackageHead[i] != b[i])
         {
            errorTimes += 1 ;
            return null ;
         }

      return b ;
   }

   private void writeLog()
   {
      while (!stopNow)
      {
         try
         {
            while (!stopNow)
            {
               // The size is read without the lock; an empty queue leaves the inner loop for the
               // idle step below.
               if (m_dataList.size() <= 0)
                  break ;
               RecData d ;

               // getFirst and removeFirst run under one lock hold so the accept thread cannot
               // change the list between them.
               m_dataListLock.lock();
               try
               {
                  d = m_dataList.getFirst() ;
                  m_dataList.removeFirst() ;
               }
               finally
               {
                  m_dataListLock.unlock();
               }

               if (d == null)
                  break ;

               // A packet that cannot be decoded yields null and is counted as an error.
               LogUdpClient.LogData ld = LogUdpClient.packageToLogData(d.data);
               if (ld != null)
               {
                  // Keeps the client's delay between logging and sending but anchors it at the
                  // local receive time, e.g. logTime 1000, sendTime 1200 and recTime 5300 give
                  // 5100, so clock differences between hosts drop out.
                  ld.logTime = d.recTime-(ld.sendTime-ld.logTime) ;
                  // A decoded record with no message is skipped and counted neither as logged nor
                  // as an error.
                  if (ld.msg != null)
                  {
                     Logger log = Logger.getLogger(ld.logName);
                     // Level.toLevel falls back to DEBUG when the level value is not recognised.
                     LoggingEvent event = new LoggingEvent(FQCN, log, ld.logTime, Level.toLevel(ld.logLevel), ld.msg, null);

                     log.callAppenders(event);
                     logTimes += 1;
                  }
               }
               else
                  errorTimes += 1 ;

               writeState() ;
            }

            // idle when the queue is empty
            if (!stopNow)
            {
               // Sleeping 1 ms when the queue is empty keeps this loop from spinning at full CPU.
               if (m_dataList.size() == 0)
                  Tools.sleep(1) ;
            }

            writeState() ;
         }
         catch (Exception e)
         {
            logger.error("write log thread error", e);
         }
      }
   }

   private void writeState()
   {
      // per 20 seconds
      if (System.currentTimeMillis() - stateTime > 20000)
      {
         // The queue size shows how many received packets are still waiting to be written.
         logger.info("udpsrvstat",
               m_dataList.size(), recTimes, logTimes, errorTimes) ;
         stateTime = System.currentTimeMillis() ;
      }
   }

   /**
    * One queued packet: its bytes and the local time it was received.
    */
   private class RecData
   {
      long recTime ;
      byte[] data ;
   }
}
