package io.fabric.sdk.android.services.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Stand-in for Fabric's CommonUtils, which no registry serves. The code calls its static check
 * isAppDebuggable, computed here from the application's flags.
 */
public class CommonUtils {

    public static boolean isAppDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
