/*
 * Converts an object into a Map of property names to values, and copies properties between beans.
 * describeToMap reads a SolrDocument's field entries directly, or for any other object its
 * getter-based properties through PropertyUtils. It then drops the "class" key and any key
 * containing "hibernate", formats date values as strings and collects the rest in a new map.
 * Exceptions are printed and swallowed, so callers get whatever was gathered before the failure,
 * possibly an empty map. copyProperties delegates to BeanUtils and likewise prints access or
 * invocation failures instead of throwing them.
 */
package com.cyvaza.wireless.util.utils.convert;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.solr.common.SolrDocument;

/**
 * 通过这个工具类实现Entity与Map的之间的相互转换
 *
 */
public class BeanUtilsEx {

    /**
     * 获取Entity的属性和属性值（需getter和setter方法）
     * 
     * @param orig
     *            Entity对象
     * @return 属性和属性值的Map对象
     */
    public static Map describeToMap(Object orig) {
        // Created outside the try block so that any failure still returns a map rather than null.
        Map rtnMap = new HashMap();
        try {
            Map dest = null;
            if (orig instanceof SolrDocument) {
                dest = new HashMap();
                Iterator<Map.Entry<String, Object>> iter = ((SolrDocument) orig).iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();
                    // A null entry from the document's iterator is skipped instead of causing a
                    // NullPointerException on getKey.
                    if (entry != null) {
                        dest.put(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                // PropertyUtils.describe also reports "class" from getClass(), which is why the
                // key filter below removes it.
                dest = PropertyUtils.describe(orig);
            }
            Iterator<String> iter = dest.keySet().iterator();
            while (null != iter && iter.hasNext()) {
                String key = iter.next();
                // Keys such as "class" or "hibernateLazyInitializer" are left out of the result.
                if (null != key && !key.equals("class") && key.indexOf("hibernate") < 0) {
                    Object value = dest.get(key);
                    System.out.println(key+":"+value);
                    if (value instanceof Date || value instanceof java.sql.Date || value instanceof Timestamp) { //把时间格式化
                        try {
                            String format = "yyyy-MM-dd HH:mm:ss";
                            // These two keys keep only the day part, while every other date keeps
                            // the time down to seconds.
                            if (key.equals("insertTime") || key.equals("lastUpdateTime")) {
                                format = "yyyy-MM-dd";
                            }
                            SimpleDateFormat df = new SimpleDateFormat(format);
                            // java.sql.Date and Timestamp both extend java.util.Date, so this cast
                            // holds for all three checked types.
                            String val = df.format((Date) value);
                            if (null != val) {
                                value = val;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (value instanceof Boolean && value == null) {
                        try {
                            value = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Values that are not dates are stored unchanged, and a null value is kept
                    // under its key, which HashMap allows.
                    rtnMap.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtnMap;
    }

    /**
     * 调用Commons Bean Utils的copyProperties(Object dest, Object orig)方法
     *
     * @param dest
     *            目标对象
     * @param orig
     *            源对象
     */
    public static void copyProperties(Object dest, Object orig) {
        try {
            BeanUtils.copyProperties(dest, orig);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
    }
}
