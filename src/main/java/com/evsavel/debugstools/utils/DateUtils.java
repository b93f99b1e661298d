/*
 * Date texts for log file names and log entries.
 */
package com.evsavel.debugstools.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Formats the local-time day, such as yyyy-MM-dd, with US digits. A new formatter is made on
     * every call because SimpleDateFormat must not be shared between threads.
     */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /**
     * Same as formatDate, with the time of day added to the second in 24-hour form.
     */
    public static String formatDateTimeSecond(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
