/*
 * Null-tolerant string helpers: isEmpty treats null like the empty string, and join puts a
 * separator between consecutive parts, null ones included.
 */
package com.welvotro.util;

public class StringUtil {
    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Joins every part in its place, a null part as empty: join(",", "CN", null, "Beijing") gives
     * "CN,,Beijing".
     */
    public static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The separator goes before every part but the first, so n parts give n-1 separators
            // and no parts give "".
            if (i > 0) {
                sb.append(separator);
            }
            if (parts[i] != null) {
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }
}
