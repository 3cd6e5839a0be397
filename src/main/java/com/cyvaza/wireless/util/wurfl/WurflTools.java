/*
 * Tells whether a requesting device supports a markup capability, using the WURFL library. One
 * static WURFLManager is built lazily from a wurfl.zip file, with a null check inside a lock so
 * only the first caller builds it. canHtml5 resolves the file under the web application's
 * WEB-INF/lib through the request, while main loads it from a fixed file path and prints several
 * capabilities for a sample iPhone user-agent.
 */
package com.cyvaza.wireless.util.wurfl;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import net.sourceforge.wurfl.core.CustomWURFLHolder;
import net.sourceforge.wurfl.core.Device;
import net.sourceforge.wurfl.core.WURFLManager;

public class WurflTools {
    /**
     * Shared by all callers and set once by whichever init runs first; later calls reuse it
     * whatever file the other init would have chosen.
     */
    private static  WURFLManager engine=null;
    /**
     * The archive path is resolved through request.getSession(), which creates a session if the
     * request has none.
     */
    private static void init(HttpServletRequest request) {
        if (engine == null) {
            synchronized (WurflTools.class) {
                // Checked again inside the lock so threads that waited on it do not build a second
                // manager.
                if (engine == null) {
                    engine  =  new CustomWURFLHolder(new File(request.getSession().getServletContext().getRealPath("/WEB-INF/lib/wurfl.zip"))).getWURFLManager();
                }
            }
        }
    }
    
    private static void init() {
        if (engine == null) {
            synchronized (WurflTools.class) {
                if (engine == null) {
                    engine  =  new CustomWURFLHolder(new File("D:/devuser/work/java/ubest/easyedit/WebRoot/WEB-INF/lib/wurfl.zip")).getWURFLManager();
                }
            }
        }
    }

    /**
     * True only when the capability value equals the string "true"; any other value, including
     * null, gives false.
     */
    public static boolean canHtml5(HttpServletRequest request) {
        init(request);
        Device d = engine.getDeviceForRequest(request);
        return "true".equals(d.getCapability("html_wi_imode_html_5"));
    }
    
    public static void main(String[] args) {
        init();
         
        // Looks the device up by a user-agent string instead of a servlet request.
        Device d = engine.getDeviceForRequest("Mozilla/5.0 (iPhone; CPU iPhone OS 6_0_1 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A525 Safari/8536.25");
        System.out.println("html_web_3_2:" + "true".equals(d.getCapability("html_web_3_2")));
        System.out.println("html_wi_imode_htmlx_1:" + "true".equals(d.getCapability("html_wi_imode_htmlx_1")));
        System.out.println("html_wi_imode_html_1:" + "true".equals(d.getCapability("html_wi_imode_html_1")));
        System.out.println("html_wi_oma_xhtmlmp_1_0:" + "true".equals(d.getCapability("html_wi_oma_xhtmlmp_1_0")));
        System.out.println("html_wi_imode_html_2:" + "true".equals(d.getCapability("html_wi_imode_html_2")));
        System.out.println("html_wi_w3_xhtmlbasic:" + "true".equals(d.getCapability("html_wi_w3_xhtmlbasic")));
        System.out.println("html_wi_imode_compact_generic:" + "true".equals(d.getCapability("html_wi_imode_compact_generic")));
        System.out.println("html_wi_imode_html_3:" + "true".equals(d.getCapability("html_wi_imode_html_3")));
        System.out.println("wml_1_1:" + "true".equals(d.getCapability("wml_1_1")));
        System.out.println("html_wi_imode_html_4:" + "true".equals(d.getCapability("html_wi_imode_html_4")));
        System.out.println("wml_1_2:" + "true".equals(d.getCapability("wml_1_2")));
        System.out.println("html_wi_imode_html_5:" + "true".equals(d.getCapability("html_wi_imode_html_5")));
        System.out.println("wml_1_3:" + "true".equals(d.getCapability("wml_1_3")));
        // Printed as the raw value because this capability is not a true/false flag.
        System.out.println("preferred_markup:" + d.getCapability("preferred_markup"));
        // Parsed as an int, so a non-numeric value throws NumberFormatException and ends main.
        System.out.println("xhtml_support_level:" + Integer.parseInt(d.getCapability("xhtml_support_level")));
        System.out.println("voicexml:" + "true".equals(d.getCapability("voicexml")));
        System.out.println("html_wi_imode_htmlx_1_1:" + "true".equals(d.getCapability("html_wi_imode_htmlx_1_1")));
        System.out.println("multipart_support:" + "true".equals(d.getCapability("multipart_support")));
        System.out.println("html_web_4_0:" + "true".equals(d.getCapability("html_web_4_0")));
    }
}
