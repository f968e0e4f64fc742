/*
 * Stand-in for the Qiniu upload SDK's StringUtils (com.qiniu.android.utils), which the app uses for
 * isBlank: null, empty or only whitespace.
 */
package com.qiniu.android.utils;

public final class StringUtils {
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
