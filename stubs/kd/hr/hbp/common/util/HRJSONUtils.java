/*
 * Stand-in for the host platform's reading of a custom parameter as a Long.
 */
package kd.hr.hbp.common.util;

import kd.hdtc.hrdbs.common.util.ConvertUtils;

public class HRJSONUtils {

    public static Long getLongValOfCustomParam(Object value) {
        return ConvertUtils.toLong(value);
    }
}
