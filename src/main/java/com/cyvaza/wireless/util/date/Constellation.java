/*
 * Turns a date into a zodiac sign name written in Chinese. The Calendar, Date and millisecond
 * overloads reduce it to a month and day, which the int overload encodes and matches against sign
 * start dates. Null or out-of-range input gives an empty string.
 */
package com.cyvaza.wireless.util.date;

import java.util.Calendar;
import java.util.Date;

/**
 * 生日自动转星座
 */
public class Constellation {
    /**
     * Sign start dates encoded as month*100+day, in descending order, with each index matching the
     * same index in constellation.
     */
    private final static int date[] = new int[] { 1222, 1122, 1023, 923, 823, 723, 622, 521, 421, 321, 219, 120 };

    private final static String[] constellation = new String[] { "摩羯座", "射手座", "天蝎座", "天秤座", "处女座", "狮子座", "巨蟹座", "双子座", "金牛座",
                                                                "白羊座", "双鱼座", "水瓶座" };

    /**
     * 根据日期，判断星座
     */
    public static String getConstellation(Calendar c) {
        if (c != null) {
            // Calendar.MONTH is zero-based, hence the +1.
            return getConstellation(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        }

        return "";
    }

    public static String getConstellation(Date date) {
        if (date != null) {
            return getConstellation(date.getTime());
        }
        return "";
    }

    public static String getConstellation(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        return getConstellation(c);
    }

    public static String getConstellation(int mouth, int num) {
        if (mouth > 0 && mouth < 13 && num > 0 && num < 32) {
            int num2 = mouth * 100 + num;
            for (int s = 0; s < date.length; s++) {
                // Example: March 25 encodes as 325, and the first entry not above it is 321, so
                // the result is index 9.
                if (num2 >= date[s]) {
                    return constellation[s];
                }
            }
            // January 1 to 19 encode below 120 and match nothing, so they fall back to index 0,
            // the same sign as from 1222.
            return constellation[0];
        } else {
            return "";
        }
    }
}
