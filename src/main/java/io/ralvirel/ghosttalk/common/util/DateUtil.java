package io.ralvirel.ghosttalk.common.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static long getTimeStamp() {
        return new Date().getTime();
    }

    /**
     * Formats a time in ms with the given pattern. time may be a Long (or other number); anything
     * else, such as a server timestamp not yet resolved, is shown as the current time.
     */
    public static String getDateTimeFormat(String pattern, Object time) {
        Date date = (time instanceof Number) ? new Date(((Number) time).longValue()) : new Date();
        // A new formatter on each call, since SimpleDateFormat can't be shared across threads. The
        // default locale decides month names and digits.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * List label: the time for today, otherwise the date, in the device's formats.
     */
    public static String getDateTimeFormat(Context context, long time) {
        Date date = new Date(time);
        // "Today" follows the device's current time zone.
        if (DateUtils.isToday(time)) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        return DateFormat.getDateFormat(context).format(date);
    }

    public static String getDateTimeFormat(long time) {
        // The long is boxed to a Long, so the Number branch always applies here.
        return getDateTimeFormat("yyyy-MM-dd HH:mm:ss", time);
    }

    public static String getDateTimeLogFormat(long time) {
        return getDateTimeFormat("yyyy-MM-dd HH:mm:ss.SSS", time);
    }
}
