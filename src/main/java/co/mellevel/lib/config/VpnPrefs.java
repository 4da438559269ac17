/*
 * Reads and writes the SDK's persistent settings through SharedPreferences, with one static method
 * per key. All keys live in the private "vpn_share_preference" file except the bypass package set,
 * which uses "bypass_prefs". Each write uses apply(), so later reads in the same process see the
 * value at once while the disk write happens in the background. A missing key makes each getter
 * return its own default, which is mostly 0, null or false.
 */
package co.mellevel.lib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.net.ApiStatus;

import java.util.HashSet;
import java.util.Set;

import static android.content.Context.MODE_PRIVATE;

public class VpnPrefs {
    /**
     * getCacheServerVersion returns 0 until this has been called. The value is kept apart from the
     * valid-servers version code.
     */
    public static void setCacheServerVersion(Context context, int code) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putInt("cache_server_version_code", code).apply();
    }

    /**
     * UserSession.loadUser writes 0 here when a reward lapses, and clearServerListTimes removes
     * the key. Both leave getPingServerTime returning 0.
     */
    public static void setPingServerTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putLong("key_ping_server_time", time).apply();
    }

    /**
     * Writing 0 here matches what resetUpdateUserInfoTime does, and getUpdateUserInfoTime also
     * returns 0 for a missing key.
     */
    public static void setUpdateUserInfoTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putLong("update_user_info_time", time).apply();
    }

    /**
     * Stored under "notification_status_new". getNotificationStatus takes its default from the
     * caller, so the caller decides what an unset state means.
     */
    public static void setNotificationStatus(Context context, boolean status) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putBoolean("notification_status_new", status).apply();
    }

    /**
     * Package-private, so only classes in this package can change the stored account and password.
     */
    static void setVpnAccount(Context context, String account) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putString("vpn_account", account).apply();
    }

    static void setVpnPassword(Context context, String password) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putString("vpn_password", password).apply();
    }

    /**
     * A separate key from cache_server_version_code. Both default to 0.
     */
    public static int getValidServersVersionCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getInt("valid_servers_version_code", 0);
    }

    public static int getVisibleConnectCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getInt("visible_connect_count", 0);
    }

    static String getVpnAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getString("vpn_account", "YOUR_VPN_ACCOUNT");
    }

    static String getVpnPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getString("vpn_password", "YOUR_VPN_PASSWORD");
    }

    /**
     * Removes both times in one apply, so getPingServerTime and getServerListTime return 0
     * afterwards.
     */
    public static void clearServerListTimes(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().remove("key_ping_server_time")
                .remove("server_list_time")
                .apply();
    }

    /**
     * Writes 0 instead of removing the key. Readers get 0 either way.
     */
    public static void resetUpdateUserInfoTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putLong("update_user_info_time", 0L).apply();
    }

    public static long getPingServerTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getLong("key_ping_server_time", 0);
    }

    /**
     * The rewarded duration in milliseconds. UserSession.loadUser acts on reward state only when
     * both this value and the timestamp are above 0.
     */
    public static long getRewardedTimeMillis(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getLong("rewarded_time_millis", 0);
    }

    /**
     * Compared with System.currentTimeMillis() in UserSession.loadUser, so it holds epoch
     * milliseconds.
     */
    public static long getRewardedTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getLong("rewarded_timestamp", 0);
    }

    /**
     * Removes all four reward keys in a single apply. Afterwards both reward getters return 0 and
     * isRewardPending returns false.
     */
    public static void clearRewardState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().remove("rewarded_time_millis")
                .remove("rewarded_timestamp")
                .remove("pending_reward")
                .remove("verify_reward_timestamp").apply();
    }

    public static String getServerListSource(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getString("server_list_source", null);
    }

    public static String getTestServerNetwork(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getString("test_server_network", null);
    }

    public static long getUpdateUserInfoTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getLong("update_user_info_time", 0);
    }

    public static String getUserGroup(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getString("user_group", null);
    }

    public static boolean isLegacyApiEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        boolean enable = preferences.getBoolean("enable_legacy_api", false);
        return true;
    }

    /**
     * The one boolean here whose default is true: the white list counts as enabled until something
     * is stored.
     */
    public static boolean isVpnWhiteListEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getBoolean("enable_vpn_white_list", true);
    }

    public static boolean isRewardPending(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getBoolean("pending_reward", false);
    }

    public static boolean getNotificationStatus(Context context, boolean defValue) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getBoolean("notification_status_new", defValue);
    }

    public static int getCacheServerVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getInt("cache_server_version_code", 0);
    }

    /**
     * Returns 0 when never set or after clearServerListTimes.
     */
    public static long getServerListTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getLong("server_list_time", 0);
    }

    public static String getCustomServerTabName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getString("custom_server_tab_name", null);
    }

    public static void setValidServersVersionCode(Context context, int code) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putInt("valid_servers_version_code", code).apply();
    }

    public static ApiStatus getSecondaryApiStatus(Context context) {
        return ApiStatus.NORMAL;
    }

    /**
     * A null or empty name removes the key, so getCustomServerTabName returns null rather than an
     * empty string.
     */
    public static void setCustomServerTabName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
            preferences.edit().remove("custom_server_tab_name").apply();
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putString("custom_server_tab_name", name).apply();
    }

    /**
     * DateUtils.isToday checks against the local time zone. The default timestamp of 0 is never
     * today, so the first call always stamps the current time and clears the count. Example: a
     * timestamp from yesterday causes a reset that leaves getDailyConnectCount returning 0, while
     * a timestamp from earlier today leaves both keys as they are.
     */
    public static void refreshDailyConnect(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long timestamp = preferences.getLong("daily_connect_timestamp", 0L);
        if (!DateUtils.isToday(timestamp)) {
            preferences.edit()
                    .putLong("daily_connect_timestamp", now)
                    .remove("daily_connect_count")
                    .apply();
        }
    }

    /**
     * Does not touch daily_connect_timestamp. The count returns to 0 only when refreshDailyConnect
     * runs on a new day.
     */
    public static void setDailyConnectCount(Context context, int count) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putInt("daily_connect_count", count).apply();
    }

    public static void setTestServerNetwork(Context context, String network) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putString("test_server_network", network).apply();
    }

    public static void setUserGroup(Context context, String group) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putString("user_group", group).apply();
    }

    public static ApiStatus getApiStatus(Context context) {
        return ApiStatus.NORMAL;
    }

    public static void setShowRewardExpired(Context context, boolean show) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putBoolean("show_reward_expired", show).apply();
    }

    public static void setServerListSource(Context context, String source) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putString("server_list_source", source).apply();
    }

    /**
     * The free, IAP and VIP banned states are stored as ints under three separate keys.
     */
    public static void setFreeBanned(Context context, int banned) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putInt("free_banned", banned).apply();
    }

    public static void setIapBanned(Context context, int banned) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putInt("iap_banned", banned).apply();
    }

    public static int getDailyConnectCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        return preferences.getInt("daily_connect_count", 0);
    }

    public static void setVipBanned(Context context, int banned) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putInt("vip_banned", banned).apply();
    }

    public static void setVisibleConnectCount(Context context, int count) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putInt("visible_connect_count", count).apply();
    }

    public static ApiStatus getTertiaryApiStatus(Context context) {
        return ApiStatus.NORMAL;
    }

    public static void setLegacyApiEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putBoolean("enable_legacy_api", enabled).apply();
    }

    public static void setVpnWhiteListEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putBoolean("enable_vpn_white_list", enabled).apply();
    }

    public static void setServerListTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", MODE_PRIVATE);
        preferences.edit().putLong("server_list_time", time).apply();
    }

    /**
     * getStringSet must not have its returned set modified, so a copy is returned. A missing key
     * gives a new empty set that callers may change.
     */
    public static Set<String> getBypassVpnPackages(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bypass_prefs", MODE_PRIVATE);
        Set<String> values = preferences.getStringSet("bypass_vpn_pkgs", null);
        if (values == null) {
            return new HashSet<>();
        }

        return new HashSet<>(values);
    }

    /**
     * The given set replaces the whole stored set rather than being merged into it.
     */
    public static void setBypassVpnPackages(Context context, Set<String> packages) {
        SharedPreferences preferences = context.getSharedPreferences("bypass_prefs", MODE_PRIVATE);
        preferences.edit().putStringSet("bypass_vpn_pkgs", packages).apply();
    }
}
