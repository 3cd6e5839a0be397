/*
 * Turns each HTTP request into one log4j event: the logname and loglevel headers choose the logger
 * and level, and the request body, decoded as GB2312, becomes the message. doPost forwards to
 * doGet, which reads the whole body, calls the matching level method and writes no output, so the
 * response is always empty.
 */
package com.cyvaza.wireless.util.Log.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
* HTTP日志服务器程序:<br>
* web.xml的servlet配置如下:<br>
* &lt;servlet&gt;<br>
* &lt;servlet-name&gt;LogServer&lt;/servlet-name&gt;<br>
* &lt;servlet-class&gt;com.cyvaza.wireless.util.Log.server.LogHttpServer&lt;/servlet-class&gt;<br>
* &lt;/servlet&gt;<br>
* &lt;servlet-mapping&gt;<br>
* &lt;servlet-name&gt;LogServer&lt;/servlet-name&gt;<br>
* &lt;url-pattern&gt;/simpleLog&lt;/url-pattern&gt;<br>
* &lt;/servlet-mapping&gt;<br>
* 实现方法是，先解析HTTPRequest的Header中的标签，logname为Log4j的log名称，loglevel为要记录的日志级别，取值error, info, debug<br>
* HTTP的BODY部分是日志文本(gb2312编码)；然后转成Log4j记录，直接执行Log4j的日志操作。<br>
 */
public class LogHttpServer extends HttpServlet
{

   private static final long serialVersionUID = 1L;

   /**
    * 销毁
    */
   public void destroy()
   {
      super.destroy();
   }

   /**
    * doGet 请求
    * 读取请求体并按指定级别写入日志
    * @param request HttpServletRequest
    * @param response HttpServletResponse
    * @throws ServletException ServletException
    * @throws IOException IOException
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      // getSession creates a session when the request has none, so this call always ends the
      // request without a live session.
      request.getSession().invalidate();
      response.resetBuffer();
      response.reset();

      // get process
      String logname = request.getHeader("logname") ;
      String level = request.getHeader("loglevel") ;
      // Both headers are required; if either is missing, the body is never read and nothing is
      // logged.
      if (logname != null && level != null)
      {
         String msg = null ;
         ServletInputStream inputStream = request.getInputStream() ;
         if(inputStream != null)
         {
            ByteArrayOutputStream bout = new ByteArrayOutputStream() ;
            byte[] buf = new byte[1024] ;
            int nbyte = 0 ;

            // read returns -1 only at end of stream, so short reads just continue the loop; a
            // 2500-byte body might arrive as 1024, 1024 and 452 bytes, appended in order.
            while((nbyte = inputStream.read(buf)) >= 0)
            {
               if(nbyte > 0)
                  bout.write(buf, 0, nbyte) ;
            }
            inputStream.close() ;
            inputStream = null ;

            bout.close() ;
            // An empty body leaves msg null, so valid headers with no text log nothing.
            if(bout.size() > 0)
            {
               // Decoding the joined buffer once keeps a two-byte GB2312 character intact even
               // when it is split across two reads.
               msg = new String(bout.toByteArray(), "gb2312");
            }
            bout = null ;
         }

         // 记录日志
         if (msg != null)
         {
            Logger log = Logger.getLogger(logname) ;
            // Matching is exact and case-sensitive, so values like "INFO" or "warn" drop the
            // message silently. log4j's configured level can still suppress info or debug.
            if ("info".equals(level))
            {
               log.info(msg) ;
            }
            else if ("debug".equals(level))
            {
               log.debug(msg) ;
            }
            else if ("error".equals(level))
            {
               log.error(msg) ;
            }
            log = null ;
            msg = null ;
         }
      }
      logname = null ;
      level = null ;
   }

   /**
    * doPost 委派给doGet
    * @param request HttpServletRequest
    * @param response HttpServletResponse
    * @throws ServletException ServletException
    * @throws IOException IOException
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      // POST bodies take the same header checks and logging path as GET.
      doGet(request, response);
   }

   /**
    * 系统初始化
    * @throws ServletException ServletException
    */
   public void init() throws ServletException
   {
   }

   /**
    * 获取Servlet信息
    * @return 服务器信息
    */
   public String getServletInfo()
   {
      return ("This is Log Server");
   }
}
