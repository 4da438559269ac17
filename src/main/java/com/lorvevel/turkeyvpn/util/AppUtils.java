package com.lorvevel.turkeyvpn.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.mellevel.lib.stat.util.NetworkUtils;

import com.lorvevel.turkeyvpn.R;

/**
 * App-level helpers: the support e-mail and device class.
 */
public class AppUtils {

    /**
     * Opens the mail app on a message to support whose subject names the app and its version.
     */
    public static void sendSupportEmail(Activity activity) {
        // A mailto: URI with ACTION_SENDTO offers only apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + NetworkUtils.getAppVersionName(activity));
        activity.startActivity(intent);
    }

    public static boolean isLowEndDevice(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null ActivityManager counts as not low-end.
        return activityManager != null && activityManager.isLowRamDevice();
    }
}
