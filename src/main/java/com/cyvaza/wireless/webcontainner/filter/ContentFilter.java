/*
 * Wraps each HTTP request whose URL has no "/static/" in buffering request and response proxies,
 * binds per-request data, runs the chain, then post-processes the buffered result. A clean HTML or
 * WML response that is not an XMLHttpRequest has its whitespace compacted before being written
 * out. A status of 400 or more other than 401, or any exception, is logged, stored in request
 * attributes and sent to a redirect or the 500 page. Non-HTTP and static requests pass straight
 * through. The filter also registers itself so an interrupted request thread gets its logger
 * recycled.
 */
package com.cyvaza.wireless.webcontainner.filter;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.common.web.UserBoundInfo;
import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Log.SystemInfoBound;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.webcontainner.filter.data.RequestBound;
import com.cyvaza.wireless.webcontainner.filter.data.RequestLogger;
import com.cyvaza.wireless.webcontainner.filter.data.ThreadCloseReceiver;
import com.cyvaza.wireless.webcontainner.filter.data.buffer.BufferRequest;
import com.cyvaza.wireless.webcontainner.filter.data.buffer.BufferResponse;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 网页过滤器
 * <p>
 * 功能：对网页内容和WEB容器行为进行过滤，统一处理
 */
public class ContentFilter implements Filter, ThreadCloseReceiver {
    /**
     * 打印输出文件路径
     */
    private String debugResponseFilePath;

    /**
     * 初始化方法（不要改动）
     */
    public void init(final FilterConfig filterConfig) throws ServletException {
        // Backslashes become forward slashes and a trailing slash is added, e.g. C:\logs becomes
        // C:/logs/, so a file name can be appended directly.
        debugResponseFilePath = Tools.replaceAll(filterConfig.getInitParameter("debugResponseFilePath"), "\\", "/");
        if (debugResponseFilePath != null && !debugResponseFilePath.endsWith("/")) {
            debugResponseFilePath = debugResponseFilePath + "/";
        }
    }

    /**
     * 销毁方法（不要改动）
     */
    public void destroy() {
    }

    /**
     * 过滤器执行方法（不要改动）
     */
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse)) {
            // Http请求才进行过滤
            final HttpServletRequest httpRequest = (HttpServletRequest) request;
            final HttpServletResponse httpResponse = (HttpServletResponse) response;

            // 过滤静态文件之外的请求
            final String url = httpRequest.getRequestURL().toString();
            // Any URL containing /static/ anywhere, not only as a prefix, skips the wrapping and
            // binding below.
            if (url.indexOf("/static/") < 0) {
                // 记录堆栈
                SystemInfoBound.boundInfo(Tools.logString(Tools.JVM, Thread.currentThread().getId(),
                        httpRequest.getRequestURI(), httpRequest.getQueryString()));
                // 绑定请求
                RequestBound.boundRequest(httpRequest);
                // 请求前操作
                doWithCtx(httpRequest);
                // 创建请求记录器
                final RequestLogger logger = new RequestLogger(httpRequest, httpResponse);
                // Lets onThreadInterrupt recycle this request's logger if the watch filter reports
                // the request thread interrupted.
                RequestThreadWatchFilter.addThreadCloseReceiver(httpRequest, this);

                // 代理请求和响应的数据流
                final BufferRequest req = new BufferRequest(httpRequest);
                final BufferResponse res = new BufferResponse(httpResponse);
                try {
                    // 执行请求
                    chain.doFilter(req, res);
                    // 判断session处理
                    boolean invalidateSession = false;
                    // For an API request the underlying response is reset and set to GBK, and its
                    // session is always invalidated.
                    if (Tools.toBoolean(req.getAttribute("Request_Is_Api"), false)) {
                        // 如果是api接口
                        httpResponse.resetBuffer();
                        httpResponse.reset();
                        httpResponse.setCharacterEncoding("GBK");
                        invalidateSession = true;
                    }
                    if (Tools.toBoolean(req.getAttribute("Request_InvalidateSession"), false)) {
                        // 手动清除session
                        invalidateSession = true;
                    }
                    // Session cleanup runs before the buffered output is handled. The call below
                    // treats statuses of 400 and up other than 401 as errors, e.g. 404 becomes
                    // "Wrong status: 404", while a 401 is written out normally.
                    if (invalidateSession) {
                        // 清除session防止占用
                        Tools.invalidateSession(httpRequest);
                    }
                    // 处理错误
                    doWithError(request, res, response, logger,
                            res.getStatus() >= 400 && res.getStatus() != 401 ? "Wrong status: " + res.getStatus()
                                    : null, null);
                } catch (final IOException e) {
                    // Each exception type is passed with a label and the exception itself, which
                    // forces the error branch in doWithError.
                    doWithError(request, res, response, logger, "IOException", e);
                } catch (final ServletException e) {
                    doWithError(request, res, response, logger, "ServletException", e);
                } catch (final Exception e) {
                    doWithError(request, res, response, logger, "Exception", e);
                } finally {
                    // 回收请求/响应对象
                    try {
                        // Recycling failures are ignored, and UserBoundInfo is cleaned in its own
                        // try so a failure in one does not skip the other.
                        logger.recycle();
                        req.recycle();
                        res.recycle();
                    } catch (final Exception e) {
                    }
                    try {
                        // 回收请求绑定
                        UserBoundInfo.clean();
                    } catch (final Exception e) {
                    }
                }
            } else {
                // 静态文件请求
                chain.doFilter(request, response);
                return;
            }
        } else {
            // 非http请求
            chain.doFilter(request, response);
            return;
        }
        // Reached only for filtered requests, because both pass-through branches return early
        // after binding nothing.
        try {
            // 回收请求绑定
            RequestBound.clean();
        } catch (final Exception e) {
        }
        try {
            // 清除堆栈数据
            SystemInfoBound.clean();
        } catch (final Exception e) {
        }
    }

    /**
     * 请求前操作
     */
    private void doWithCtx(final HttpServletRequest request) {
        // 获取部署路径
        final String ctx = request.getContextPath();
        //设置服务路径
        request.setAttribute("ctx", ctx);
        //设置静态文件的服务器路径
        //单服务器开发模式下cdn=无，多服务器模式下cdn=当前服务器的外网ip加静态文件目录（如：http://192.168.0.0/static/）
        String cdnUrl = WirelessProperties.S().getString("date.static.cdn.url");
        // A configured CDN URL replaces the default static base in the ctxs attribute; with
        // context /app and no CDN, ctxs is /app/static.
        if (Tools.stringIsNotNull(cdnUrl)) {
            request.setAttribute("ctxs", cdnUrl);
        } else {
            request.setAttribute("ctxs", ctx + "/static");
        }
    }

    /**
     * 发生错误或异常时的处理方法
     */
    private void doWithError(final ServletRequest request, final BufferResponse res, final ServletResponse response,
                             final RequestLogger logger, final String errorMessage, final Throwable e) throws IOException, ServletException {
        // Only a 200 is raised to 500 on error; other statuses such as 404 keep their code.
        if ((e != null || errorMessage != null) && res.getStatus() == 200) {
            // 出现异常后，状态码是200时，统一更改为500
            res.setStatus(500);
        }
        try {
            if ((e == null) && (errorMessage == null)) {
                // 无程序错误（异常、请求错误）
                byte[] body = null;
                // Only HTML or WML content outside XMLHttpRequest is compacted; for any other
                // response body stays null when passed to writeToResponse.
                if ((res.getContentType() != null) && (res.getContentType().toLowerCase().indexOf("html") >= 0
                        || res.getContentType().toLowerCase().indexOf("wml") >= 0)
                        && !"XMLHttpRequest".equalsIgnoreCase(((HttpServletRequest) request).getHeader("X-Requested-With"))) {
                    String s = res.getText();
                    // If getText returns null, body also stays null; text that compacts to nothing
                    // becomes an empty array.
                    if (s != null) {
                        // HTML文本修正
                        s = Tools.trimHeadTailBlankReturn(s);
                        s = Tools.trimLineBlankChar(s, true, true);
                        s = Tools.trimSerialBlankChar(s); // 修正空字符（空格或制表符）
                        s = Tools.trimSerialReturn(s); // 修正回车和换行
                        // 修正后结果可能为空，需判空
                        if (Tools.stringIsNotNull(s)) {
                            body = s.getBytes(res.getEncoding());
                        } else {
                            body = new byte[0];
                        }
                    }
                }
                res.writeToResponse((HttpServletResponse) response, body, (HttpServletRequest) request,
                        debugResponseFilePath);
            } else {
                // 程序错误（异常、请求错误）
                logger.errorLog(res.getStatus(), res.getContentType(), errorMessage, e);
                // 将错误信息，状态码存入请求中，供错误页面获取
                request.setAttribute("ErrorMessage", Log.errorString(null, e, true, '\n'));
                // Both attributes go on the original request so the forwarded 500.jsp can read
                // them.
                request.setAttribute("ErrorStatus", res.getStatus());
                // 由ContentFilter统一跳转到错误页面
                outPutError(request, res, response);
            }
        } catch (final Exception ee) {
            // Failures while writing or forwarding are only printed, so doFilter still reaches its
            // cleanup.
            ee.printStackTrace();
        }
    }

    /**
     * 错误页面输出
     * 
     * @param request
     * @param res
     * @param response
     * @return 是否完成
     */
    private boolean outPutError(final ServletRequest request, final BufferResponse res, final ServletResponse response) {
        // An error page is produced only when there is no content type or a text type; otherwise
        // nothing is sent and false is returned.
        if ((res.getContentType() == null) || (res.getContentType().toLowerCase().indexOf("text") >= 0)) {
            // Client errors other than 404, e.g. 403, redirect to the context's index.jsp. A 404,
            // a 5xx or a failed redirect falls through to forwarding to 500.jsp.
            if ((res.getStatus() >= 400) && (res.getStatus() < 500) && (res.getStatus() != 404)) {
                try {
                    ((HttpServletResponse) response).sendRedirect(
                            ((HttpServletRequest) request).getContextPath() + "/index.jsp");
                    return true;
                } catch (final Exception e) {
                }
            }
            try {
                request.getRequestDispatcher("/WEB-INF/jsp/500.jsp").forward(request, response);
                return true;
            } catch (final Exception e) {
            }
        }
        return false;
    }

    /**
     * 线程中断时，回收请求记录器
     */
    @Override
    public void onThreadInterrupt(final Thread t, final HttpServletRequest request, final long startTime) {
        // The logger is looked up from the request and recycled only if one is found.
        final RequestLogger logger = RequestLogger.getFromRequest(request);
        if (logger != null) {
            logger.recycle();
        }
    }
}
