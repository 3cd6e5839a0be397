package com.cyvaza.wireless.webcontainner;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.conn.UrlConnect;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class WebServerStartNotifyListener implements ServletContextListener {
    public WebServerStartNotifyListener() {
    }

    public void contextInitialized(ServletContextEvent sce) {
        notify("tomcat_start");
    }

    public void contextDestroyed(ServletContextEvent sce) {
        notify("tomcat_stop");
    }

    private void notify(String act) {
        String notifyUrl = WirelessProperties.S().getString("WebServerStartNotifyUrl");
        if (notifyUrl != null && notifyUrl.startsWith("http://")) {
            UrlConnect conn = new UrlConnect(notifyUrl);
            conn.addGetPar("server", Tools.JVM);
            conn.addGetPar("act", act);
            conn.setTimeout(1000, 2000);
            conn.connect(false);
        }

    }
}
