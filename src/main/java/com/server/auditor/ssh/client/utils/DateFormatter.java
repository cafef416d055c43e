package com.server.auditor.ssh.client.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the database and the sync keep them (UTC, "yyyy-MM-dd HH:mm:ss").
 */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
