/*
 * Null-safe emptiness check; a whitespace-only string counts as non-empty.
 */
package com.renrador.apiclient.util;

/**
 * 字符串的一些工具方法
 */
public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }
}
