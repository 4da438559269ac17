package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (Fabric), which no registry serves: a caught exception is logged to
 * logcat instead of being reported.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
