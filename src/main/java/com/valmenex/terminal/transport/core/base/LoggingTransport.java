package com.valmenex.terminal.transport.core.base;

import android.util.Pair;

import com.valmenex.terminal.transport.common.api.Transport;

/**
 * A transport that reports its connection log line by line and keeps the last error's text.
 * Levels are JSch's (0 debug, 1 info, 2 warn, 3 error, 4 fatal).
 */
public abstract class LoggingTransport implements Transport {

    public static final int INFO = 1;
    public static final int ERROR = 3;

    private volatile LogLineListener logLineListener;
    private volatile String errorMessage;

    public interface LogLineListener {
        void onLogLineReceived(Pair<Integer, String> logLine);
    }

    public void setLogLineListener(LogLineListener listener) {
        logLineListener = listener;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected void log(int level, String line) {
        LogLineListener listener = logLineListener;
        if (listener != null) {
            listener.onLogLineReceived(new Pair<>(level, line));
        }
    }

    protected void fail(Exception e) {
        errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        log(ERROR, errorMessage);
    }
}
