/*
 * Reads and writes the user-key cookie through the inherited setCookie/getCookie methods, and
 * builds new key values. A new key joins four parts: today's date as yyyyMMdd, the current
 * millisecond converted by NumberConverter.decToN62, a counter for that millisecond, and
 * Tools.JVM.
 */
package com.cyvaza.wireless.webcontainner.cookie;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.number.NumberConverter;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cookie操作类
 * 
 */
public class CookieManager extends com.cyvaza.wireless.util.cookie.CookieManager {
    public static final String COOKIE_USER_KEY = "w_uk";
    private static long lastIdTime = 0;
    private static long lastIdIndex = 0;
    private static final Lock m_lastIdIndexLock = new ReentrantLock();

    /**
     * 添加/修改cookieId
     * 
     * @param cookieId
     *            cookieId，为空则不做处理
     */
    public void setCookieId(final String cookieId) {
        if (Tools.stringIsNotNull(cookieId)) {
            setCookie(COOKIE_USER_KEY, cookieId);
        }
    }

    /**
     * 获取cookieId
     */
    public String getCookieId() {
        return getCookie(COOKIE_USER_KEY);
    }

    /**
     * 创建cookieId
     */
    public String createUserKey() {
        long t = 0;
        long add = 0;
        m_lastIdIndexLock.lock();
        try {
            t = System.currentTimeMillis();
            // The counter starts again at 1 whenever the millisecond changes. The lock keeps the
            // time check and the increment together, so two threads in the same millisecond get
            // different counters.
            if (lastIdTime != t) {
                lastIdTime = t;
                lastIdIndex = 0;
            }
            add = ++lastIdIndex;
        } finally {
            m_lastIdIndexLock.unlock();
        }
        return new StringBuilder(Tools.getTimeString("yyyyMMdd")).append(NumberConverter.decToN62(t))
                .append(add).append(Tools.JVM).toString();
    }
}
