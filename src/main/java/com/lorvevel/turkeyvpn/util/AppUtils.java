package com.lorvevel.turkeyvpn.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.mellevel.lib.stat.util.NetworkUtils;

import com.lorvevel.turkeyvpn.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * App-level helpers: the store page, support e-mail, bundled assets and device class.
 */
public class AppUtils {

    /**
     * Opens the store page of pkg.
     */
    public static void openStorePage(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the mail app on a message to support whose subject names the app and its version.
     */
    public static void sendSupportEmail(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + NetworkUtils.getAppVersionName(activity));
        activity.startActivity(intent);
    }

    /**
     * Reads a bundled asset as UTF-8 text.
     */
    public static String readAssetFile(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public static boolean isLowEndDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }
}
