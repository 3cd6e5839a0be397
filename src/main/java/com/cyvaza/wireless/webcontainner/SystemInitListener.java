package com.cyvaza.wireless.webcontainner;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.Log.Log;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cl.ClassFunction;
import com.cyvaza.wireless.webcontainner.annotation.ContextDestroyed;
import com.cyvaza.wireless.webcontainner.annotation.ContextInitialized;

import java.lang.reflect.Method;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * tomcat启动监听
 * 实现扫描切面定义项目
 * 可以用于所有应用服务初始化（无spring，如spring定义的单例等）或属性初始化类
 */
public class SystemInitListener implements ServletContextListener {
    private static String m_rootpath = "";
    private static ServletContext m_sc = null;

    private static final char[] spliter = {',', '|', '\r', '\n',};

    @Override
    public void contextInitialized(ServletContextEvent event) {
        m_sc = event.getServletContext();
        m_rootpath = m_sc.getRealPath("/");
        subRunList("contextInitializedRun", true);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        subRunList("contextDestroyedRun", false);
    }

    public static String getRootPath() {
        return m_rootpath;
    }

    public static ServletContext servletContext() {
        return m_sc;
    }

    private void subRunList(String parameter, boolean isInit) {
        try {
            String packages[] = Tools.splitToUniqList(m_sc.getInitParameter(parameter), spliter);
            if (packages != null) {
                for (String pack : packages) {
                    if (Tools.stringIsNotNull(pack))
                        subRun(pack.trim(), isInit);
                }
            }
        } catch (Exception e) {
            System.out.println(Tools.logString((isInit ? "init" : "destroy"), parameter,
                    Log.errorString("SystemInitListener error", e)));
        }
    }

    private void subRun(String packageName, boolean isInit) {
        if (Tools.stringIsNotNull(packageName)) {
            Set<Class<?>> cl = ClassFunction.getClasses(packageName);
            if (cl != null && cl.size() > 0) {
                for (Class<?> c : cl) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (isInit) doWithInit(c, m);
                        else doWithDestroy(c, m);
                    }
                }
            }
        }
    }

    private void doWithInit(Class<?> c, Method m) {
        ContextInitialized ci = m.getAnnotation(ContextInitialized.class);
        if (ci != null) {
            if (!ci.runDefineFromProperties() || WirelessProperties.S().getBoolean("initrun." + c.getName() + "." + m.getName(), false)) {
                try {
                    m.invoke(null, new Object[0]);
                } catch (Exception e) {
                    System.out.println(Tools.logString("systemInit", c.getName(), m.getName(), Log.errorString("SystemInitListener run error", e)));
                }
            }
        }
    }

    private void doWithDestroy(Class<?> c, Method m) {
        ContextDestroyed cd = m.getAnnotation(ContextDestroyed.class);
        if (cd != null) {
            if (!cd.runDefineFromProperties() || WirelessProperties.S().getBoolean("initrun." + c.getName() + "." + m.getName(), false)) {
                try {
                    m.invoke(null, new Object[0]);
                } catch (Exception e) {
                    System.out.println(Tools.logString("systemDestroy", c.getName(), m.getName(), Log.errorString("SystemInitListener run error", e)));
                }
            }
        }
    }
}
