/*
 * Wraps the Proxool JDBC pool: initProxool loads pool definitions from an XML file, after which
 * getConnection loads the Proxool driver and asks DriverManager for a connection by the given
 * name. Failures are logged through writeLog under the "Proxool" tag and give null. logFixer
 * rewrites a timing message into pipe-separated fields.
 */
package com.cyvaza.wireless.util.database;

import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.Log.SystemInfoBound;
import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.admin.SnapshotIF;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

/**
 * proxool连接池资源<br />
 * 主要实现mysql的连接池<br />
 * 初始化后在connection方法获得从连接池得到得数据库授权连接
 */
public class Proxool extends UtilLogger {

    protected Proxool() {
        // The instance logger is named "Proxool", and the static methods log with that same tag.
        super("Proxool");
    }

    /**
     * 如果为null,记录"No name error."日志并返回null
     *
     * @param name 连接池的映射名称
     * @return Connection对象
     */
    public static Connection getConnection(final String name) {
        Connection ret = null;

        if (name != null) {
            try {
                // Loading the driver class registers it with DriverManager so the pool name can be
                // resolved as a JDBC URL.
                Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");

                // The name is used directly as the JDBC URL, so it must be in a form the Proxool
                // driver accepts; on any error ret stays null.
                ret = DriverManager.getConnection(name);
            } catch (SQLException e) {
                writeLog("Proxool", "sql error.", e);
            } catch (ClassNotFoundException e) {
                writeLog("Proxool", "ClassNotFound error.", e);
            }
        } else {
            writeLog("Proxool", "No name error.");
        }

        return ret;
    }

    /**
     * 通行证connection
     *
     * @return conneciton
     */
    public static Connection getPassportConnection(String name) {
        return getConnection(name);
    }

    /**
     * 初始化连接池
     *
     * @param filename 配置文件
     */
    public static void initProxool(String filename) {
        if (filename == null) {
            // With no file given, the proxool.xml resource is used.
            filename = Tools.getResourceFileName("proxool.xml");
        }

        // A missing file ends initialization silently, without a log entry.
        if (filename == null || !FileOperate.fileExists(filename)) {
            return;
        }

        try {
            // The false argument turns off XML validation.
            JAXPConfigurator.configure(filename, false);
        } catch (Exception e) {
            writeLog("Proxool", "init proxool failed from " + filename, e);
            return;
        }

        writeLog("Proxool", "init proxool ok. " + filename, null);
    }

    public static void shutdown() {
    }

    public static void fetchConverseConnectionInfo() {
        try {
            // Takes a detailed snapshot of the pool named "converse"; a ProxoolException is only
            // printed.
            SnapshotIF snapshot = ProxoolFacade.getSnapshot("converse", true);
            snapshot.getConnectionInfo(0);
        } catch (ProxoolException e) {
            e.printStackTrace();
        }
    }

    public static Object logFixer(Object rs) {
        if (rs != null) {
            String rets = rs.toString();
            // Example: "select x (12 milliseconds)" gives npos at '(' and npos2 at the space after
            // 12, so t is 12 and the result is "12|select x".
            if (rets.endsWith(" milliseconds)")) {
                int npos = rets.lastIndexOf('(');
                // npos must be above zero, so there has to be text before the '('.
                if (npos > 0) {
                    long t = 0;
                    int npos2 = rets.indexOf(' ', npos);
                    if (npos2 > npos) {
                        // A non-numeric time falls back to 0 through Tools.toLong's default.
                        t = Tools.toLong(rets.substring(npos + 1, npos2), 0);
                    }
                    rets = t + "|" + rets.substring(0, npos).trim();
                    String s = SystemInfoBound.getInfo();
                    if (s != null) {
                        // When SystemInfoBound supplies text it is put in front, as in
                        // "info|12|select x".
                        rets = s + "|" + rets;
                    }
                    return rets;
                }
            } else if (rets.indexOf('|') > 0) {
                // Text that already holds a '|' after its first character is returned as the same
                // object.
                return rs;
            }
        }

        // Null input and any other text both become an empty string.
        return "";
    }
}
