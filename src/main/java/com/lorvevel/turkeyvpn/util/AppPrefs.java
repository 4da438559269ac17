package com.lorvevel.turkeyvpn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.stat.config.ConfigManager;

import com.lorvevel.turkeyvpn.core.ServerIapGuide;

import org.json.JSONObject;

/**
 * The user's VIP offer state and prompt settings; clicks and shown flags are kept in the
 * preferences file "app_prefs".
 */
public class AppPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A non-VIP user's server list opens on the FREE tab; the VIP tab after it offers the trial.
     */
    public static ServerIapGuide getIapGuide() {
        // This is fixed: every user gets the same guide.
        return ServerIapGuide.VIP_TAB_SECOND_WITH_TRIAL;
    }

    /**
     * A trial is offered only to a user who is not VIP and has never had a subscription.
     */
    public static boolean isTrialAvailable(Context context) {
        UserInfo user = UserSession.currentUser;
        // A null user, missing VIP info or empty product id all count as never having subscribed.
        return !UserSession.isVip() && (user == null || user.getVipInfo() == null
                || TextUtils.isEmpty(user.getVipInfo().getProductId()));
    }

    /**
     * Counts taps on VIP-only servers per source ("server" or "festival").
     */
    public static void recordVipClick(Context context, String source) {
        SharedPreferences preferences = prefs(context);
        // The key is "vip_click_" plus the source. The first tap on "server" stores
        // vip_click_server = 1.
        preferences.edit().putInt("vip_click_" + source, preferences.getInt("vip_click_" + source, 0) + 1).apply();
    }

    public static void markShown(Context context, String key) {
        // The stored key is "shown_" plus the given key.
        prefs(context).edit().putBoolean("shown_" + key, true).apply();
    }

    /**
     * The connect-fail popup texts from remote config, or null when none are published.
     */
    public static JSONObject getConnectFailPopupConfig(Context context) {
        return ConfigManager.getRemoteJson("connect_fail_popup_config");
    }

    /**
     * Four stars and up count as a good rating, which goes on to the store.
     */
    public static boolean isGoodRating(Context context, int rating) {
        // Ratings of 4 and 5 count as good; 1 to 3 do not.
        return rating >= 4;
    }
}
