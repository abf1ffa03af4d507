/*
 * Null-tolerant string checks and a truncation helper.
 */
package cn.uc.gamesdk.util;

/**
 * 字符串工具.
 */
public class StringUtils {

    /** null 或长度为0. */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** null, 空串或只有空白字符. */
    public static boolean isBlank(String str) {
        // trim removes only characters up to ' ', so " \t\n" counts as blank but a full-width
        // space does not.
        return str == null || str.trim().length() == 0;
    }

    /** 两个都为null, 或内容相同. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** 超过 maxLength 个字符时截断并在末尾加上 suffix. */
    public static String truncate(String str, int maxLength, String suffix) {
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        // The suffix is added after maxLength characters, so truncate("abcdef", 3, "...") gives
        // "abc...", which is longer than maxLength.
        return str.substring(0, maxLength) + (suffix == null ? "" : suffix);
    }
}
