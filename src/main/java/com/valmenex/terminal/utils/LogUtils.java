package com.valmenex.terminal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to an in-memory log.
 */
public final class LogUtils {
    private LogUtils() {
    }

    /** Adds "HH:mm:ss.SSS tag: message" and a line end; a null log is left alone. */
    public static void appendLine(StringBuilder log, String tag, String message) {
        if (log != null) {
            synchronized (log) {
                log.append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()))
                        .append(' ').append(tag).append(": ").append(message).append('\n');
            }
        }
    }
}
