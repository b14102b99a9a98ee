/*
 * Validation helper that tells whether any of several strings is unusable.
 */
package com.pritatix.sdk.util;

public class PreCheck {
    /**
     * 任一值为 null、空白或文本 "null"（String.valueOf(null) 的结果）时返回 true
     */
    public static boolean isAnyBlankOrNull(String... values) {
        // Stops at the first bad value; called with no arguments it returns false.
        for (String value : values) {
            if (value == null || value.trim().isEmpty() || "null".equals(value)) {
                return true;
            }
        }
        return false;
    }
}
