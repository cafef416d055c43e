package logging.core;

import android.util.Log;

/**
 * The app's static logging facade: format-string messages to the Android log under one tag.
 */
public final class Logger {
    private static final String TAG = "SshClient";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
