/*
 * Static wrappers over android.util.Log, each gated by one private level.
 */
package co.mellevel.lib.stat.util;

import android.util.Log;

public class Logger {
    /**
     * A method logs only when level is at least its Log priority, so a higher level enables more
     * output. Log.DEBUG (3) allows only debug, while Log.ERROR (6) allows all five methods.
     */
    private static int level;

    public static void debug(String TAG, String message) {
        if (level >= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void error(String TAG, String message) {
        if (level >= Log.ERROR) {
            Log.e(TAG, message);
        }
    }

    public static void info(String TAG, String message) {
        if (level >= Log.INFO) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String TAG, String message) {
        if (level >= Log.WARN) {
            Log.w(TAG, message);
        }
    }

    public static void error(String TAG, String message, Throwable t) {
        if (level >= Log.ERROR) {
            Log.e(TAG, message, t);
        }
    }

}
