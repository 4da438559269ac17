package com.lorvevel.turkeyvpn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shown-once and counter state of the app's prompts, kept in the preferences file "app_settings".
 */
public class AppSettings {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static void onFullNativeAdClosed(Context context) {
        // This stores the wall-clock time of the close in milliseconds.
        prefs(context).edit().putLong("full_native_ad_closed_time", System.currentTimeMillis()).apply();
    }

    public static void markVipGuideShown(Context context) {
        prefs(context).edit().putBoolean("vip_guide_shown", true).apply();
    }

    public static boolean isVipGuideShown(Context context) {
        return prefs(context).getBoolean("vip_guide_shown", false);
    }

    public static int getConnectFailPopupCount(Context context) {
        // The count is 0 before the first popup.
        return prefs(context).getInt("connect_fail_popup_count", 0);
    }

    public static void setConnectFailPopupCount(Context context, int count) {
        prefs(context).edit().putInt("connect_fail_popup_count", count).apply();
    }

    /**
     * Returns "versionCode,count" of the upgrade prompt, or null before the first one.
     */
    public static String getUpgradeShowInfo(Context context) {
        // For example, "120,2" means the prompt was shown twice for version code 120.
        return prefs(context).getString("upgrade_show_info", null);
    }

    public static void setUpgradeShowInfo(Context context, String info) {
        prefs(context).edit().putString("upgrade_show_info", info).apply();
    }

    public static long getLastUpgradeShowTime(Context context) {
        // The time is 0 when the prompt has never been shown.
        return prefs(context).getLong("last_upgrade_show_time", 0);
    }

    public static void updateUpgradeShowTime(Context context) {
        prefs(context).edit().putLong("last_upgrade_show_time", System.currentTimeMillis()).apply();
    }

    public static void markRatedInStore(Context context) {
        // apply writes in the background, and a read right after it already sees the new value.
        prefs(context).edit().putBoolean("rated_in_store", true).apply();
    }

    public static void setRatingDismissed(Context context, boolean dismissed) {
        // This is kept apart from rated_in_store, so dismissing does not count as rating.
        prefs(context).edit().putBoolean("rating_dismissed", dismissed).apply();
    }

    public static boolean isRatedInStore(Context context) {
        return prefs(context).getBoolean("rated_in_store", false);
    }

    public static boolean isRatingDismissed(Context context) {
        return prefs(context).getBoolean("rating_dismissed", false);
    }
}
