/*
 * Stand-in for the host platform's value conversion.
 */
package kd.hdtc.hrdbs.common.util;

public class ConvertUtils {

    /**
     * A number or its text as a Long; null stays null.
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
