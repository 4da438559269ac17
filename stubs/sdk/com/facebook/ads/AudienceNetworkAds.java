package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Audience Network's SDK entry: remembers that it was initialized.
 */
public class AudienceNetworkAds {
    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
