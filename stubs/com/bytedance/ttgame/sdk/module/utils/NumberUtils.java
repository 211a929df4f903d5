// Stand-in for the host SDK's number parsing helpers.
package com.bytedance.ttgame.sdk.module.utils;

public final class NumberUtils {

    private NumberUtils() {
    }

    /** Parses s (trimmed) as an int; def when null or not a number. */
    public static int getInteger(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
