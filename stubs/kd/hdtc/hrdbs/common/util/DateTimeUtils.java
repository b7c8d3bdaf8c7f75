/*
 * Stand-in for the host platform's date arithmetic.
 */
package kd.hdtc.hrdbs.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Shifts a date by whole days through Calendar.
 */
public class DateTimeUtils {

    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }
}
