/*
 * Gives the current Unix time in whole seconds, truncated, as text.
 */
package com.telvolio.yysfc.util;

public class DateUtils {

    /**
     * 当前时间戳(秒)
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
