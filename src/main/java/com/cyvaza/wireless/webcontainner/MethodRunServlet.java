package com.cyvaza.wireless.webcontainner;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class MethodRunServlet
 */
public class MethodRunServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * @see HttpServlet#HttpServlet()
     */
    public MethodRunServlet() {
        super();
    }

    /**
     * @see javax.servlet.GenericServlet#destroy()
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.resetBuffer();
        response.reset();
        response.setContentType("application/json;charset=utf-8");
        OutputStream out = response.getOutputStream();

        String className = request.getParameter("c");
        String methodName = request.getParameter("m");
        String pars = request.getParameter("p");

        String s = runClassMethod(className, methodName, pars);
        out.write(s.getBytes("utf-8"));

        out.flush();
        out.close();
        Tools.invalidateSession(request);
    }

    //执行方法
    private String runClassMethod(String className, String methodName, String pars) {
        String s = null;
        try {
            List<?> parameters = Tools.jsonStringToList(pars);
            if (Tools.stringIsNotNull(className, methodName)) {
                // 只执行 methodrun.allow 中列出的 类名.方法名
                String[] allow = WirelessProperties.S().getStringArray("methodrun.allow");
                if (allow == null || !Arrays.asList(allow).contains(className + "." + methodName))
                    throw new IllegalAccessException(className + "." + methodName + " is not in methodrun.allow");
                Object[] ol = null;
                if (parameters != null && parameters.size() > 0) {
                    ol = new Object[parameters.size()];
                    for (int i = 0; i < parameters.size(); i++) {
                        ol[i] = parameters.get(i);
                        if (ol[i] != null && ol[i] instanceof String && ((String) ol[i]).equalsIgnoreCase("null"))
                            ol[i] = null;
                    }
                }
                Object o = Tools.runClassMethod4(null, className, methodName, ol, false);
                if (o != null) s = Tools.objectToJsonString(o);
            }
        } catch (Exception e) {
            UtilLogger.writeErrorLog(e, "MethodRunServlet", className, methodName, pars);
        }
        if (s == null) s = "null";
        return s;
    }

    /**
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * @throws ServletException
     * @see javax.servlet.GenericServlet#init()
     */
    public void init() throws ServletException {
    }

    public String getServletInfo() {
        return "MethodRunServlet";
    }

    public static void main(String[] args) {
    }
}
