package com.pelvevan.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatHelper {

    /**
     * Graph API time stamps, e.g. "2017-05-04T10:15:30+0000".
     */
    public static final String FACEBOOK_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Dates as shown in the app, e.g. "04 May 2017, 10:15 AM".
     */
    public static final String DISPLAY_DATE_FORMAT = "dd MMM yyyy, hh:mm a";

    private DateFormatHelper() {
    }

    /**
     * The date in value read with the given pattern, or null when it does not match.
     */
    public static Date parseDate(String value, String format) {
        try {
            return new SimpleDateFormat(format, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The value rewritten from one pattern to another; "" when it does not match fromFormat.
     */
    public static String convertDateFormat(String fromFormat, String toFormat, String value) {
        Date date = parseDate(value, fromFormat);
        if (date == null) return "";
        return new SimpleDateFormat(toFormat, Locale.getDefault()).format(date);
    }

    public static String getCurrentDate(String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
    }

    /**
     * How long ago the date was, e.g. "5 minutes ago"; "" for a null date.
     */
    public static String getTimeAgo(Date date, Context context) {
        if (date == null) return "";
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
