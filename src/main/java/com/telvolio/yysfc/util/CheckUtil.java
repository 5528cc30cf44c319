/*
 * Validates phone input; null, spaces or a country prefix all fail.
 */
package com.telvolio.yysfc.util;

/**
 * 输入校验
 */
public class CheckUtil {

    /**
     * 大陆手机号: 11位, 1[3-9]开头
     */
    public static boolean isMobileNO(String mobiles) {
        return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
    }
}
