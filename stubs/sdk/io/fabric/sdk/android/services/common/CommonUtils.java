package io.fabric.sdk.android.services.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Stand-in for Fabric's CommonUtils, which no registry serves. The code calls one of its
 * static checks under the shortened name m; here it is the plain "is the app debuggable" check,
 * computed from the application's flags.
 */
public class CommonUtils {

    public static boolean m(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
