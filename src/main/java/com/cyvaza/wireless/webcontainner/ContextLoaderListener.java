package com.cyvaza.wireless.webcontainner;

import com.cyvaza.wireless.common.db.util.DynamicDataSource;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * SpringFramework设置监听器
 *
 */
public class ContextLoaderListener implements ServletContextListener {
    protected final Log m_logger = LogFactory.getLog(ContextLoaderListener.class);


    private static String realPath;

    private static String contentPath;

    private boolean isIndexTimerStart = false;

    Logger jmsClusterLogger = Logger.getLogger("jmsClusterLog");

    private ContextLoader contextLoader;

    public void contextInitialized(ServletContextEvent event) {
        try {
            ServletContext application = event.getServletContext();
            realPath = application.getRealPath("/");
            contentPath = application.getContextPath();

            this.contextLoader = createContextLoader();
            this.contextLoader.initWebApplicationContext(application);
            final WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(application);
            if (wac == null) {
                m_logger.debug("--System do not run up yet--");
            } else {
                m_logger.debug("-------------------------------------");
                m_logger.debug("-- System begin to run up     --");
                m_logger.debug("-------------------------------------");
                System.out.println("-- System begin to run up --");
            }
            ServiceAwareContextFactory.setApplicationContext(wac);
            DynamicDataSource.setBeanInitOver();

        } catch (Exception e) {
            System.out.println("Exception in ContextLoaderListener.contextInitialized " + e.toString());
            m_logger.debug("Exception in ContextLoaderListener.contextInitialized " + e.toString(), e);
        }
    }

    protected ContextLoader createContextLoader() {
        return new ContextLoader();
    }

    public ContextLoader getContextLoader() {
        return this.contextLoader;
    }

    public void contextDestroyed(ServletContextEvent event) {
        m_logger.debug("-------------------------------------");
        m_logger.debug("-- System will be stop        --");
        m_logger.debug("-------------------------------------");

        if (this.contextLoader != null) {
            this.contextLoader.closeWebApplicationContext(event.getServletContext());
        }

    }


    public static String getRealPath() {
        return realPath;
    }

    public static String getContentPath() {
        return contentPath;
    }

}
