package co.mellevel.lib.ad.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Ad-library settings and helpers: its own prefs file, values named in the app's resources,
 * install checks, and opening click targets.
 */
public class AdConfigReader {
    /**
     * Not "ad.prefs", which HomeNativeAd clears every day.
     */
    private static final String PREFS_NAME = "ad_config";

    public static SharedPreferences getPrefs(Context context) {
        // The application context keeps the caller's activity out of the prefs lookup.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The string resource of that name, or null when the app defines none.
     */
    public static String getValue(Context context, String key) {
        // getIdentifier returns 0 when the app has no string of that name, which gives null.
        int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return resId == 0 ? null : context.getString(resId);
    }

    /**
     * Audience Network native ads fill only with the Facebook app on the device, so without it they
     * are not created.
     */
    public static boolean isFacebookNativeBlocked(Context context) {
        return !isInstalled(context, "com.facebook.katana");
    }

    public static boolean isInstalled(Context context, String packageName) {
        // A null or empty name counts as not installed, without asking PackageManager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0: only existence matters. A missing package throws NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a tracking or redirect URL in the browser.
     */
    public static void openTrackingUrl(Context context, String url) {
        // A null or empty URL does nothing. A URL that no app can open is dropped by startView.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        startView(context, Uri.parse(url));
    }

    /**
     * Opens the app's store page, in the store app when there is one, else on the web.
     */
    public static void openStorePage(Context context, String packageName) {
        // The market: scheme needs a store app. Without one, startView returns false and the web
        // page is opened instead.
        if (!startView(context, Uri.parse("market://details?id=" + packageName))) {
            startView(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    private static boolean startView(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets an application context start the activity, since it has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
