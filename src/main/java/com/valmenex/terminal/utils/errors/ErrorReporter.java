/*
 * Hands out one shared instance, whose Logger sends each exception to the java.util.logging logger
 * named "terminal" at WARNING level, with the exception's toString as the message.
 */
package com.valmenex.terminal.utils.errors;

import java.util.logging.Level;

/**
 * Where the library reports exceptions it handles: the platform log.
 */
public final class ErrorReporter {

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    /**
     * The nested Logger interface shadows the JDK class here, so the JDK class is written out in
     * full.
     */
    private final Logger logger = e -> java.util.logging.Logger.getLogger("terminal")
            .log(Level.WARNING, e.toString(), e);

    public interface Logger {
        void logException(Throwable e);
    }

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public Logger getLogger() {
        return logger;
    }
}
