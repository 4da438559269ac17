/*
 * Turns remote JSON settings, fetched by key from ConfigManager, into feature switches and
 * server-list refresh decisions. Several methods combine these settings with the device country
 * code from NetworkUtils or the last server-list time from VpnPrefs. When their condition holds,
 * the refresh methods queue a ServerFetcher on the shared PriorityExecutor at HIGH priority and
 * return a sync timeout read from the same settings. A return of -1 from them means no fetch was
 * started.
 */
package co.mellevel.lib.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.stat.util.NetworkUtils;

import io.fabric.sdk.android.services.common.CommonUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * Always false below API 21. Otherwise it is true unless bypass_vpn_config exists and sets
     * enable_select to false.
     */
    public static boolean isBypassVpnEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        JSONObject json = ConfigManager.getRemoteJson("bypass_vpn_config");
        if (json == null) {
            return true;
        }
        return json.optBoolean("enable_select", true);
    }

    /**
     * Returns encrypt_config's entry for the device country code if one exists, otherwise its
     * "default" entry. Returns null when neither entry exists or the config itself is absent.
     */
    public static JSONObject getEncryptConfig(Context context) {
        JSONObject settings = ConfigManager.getRemoteJson("encrypt_config");
        if (settings == null) {
            return null;
        }

        String countryCode = NetworkUtils.getCountryCode(context);
        if (settings.has(countryCode)) {
            return settings.optJSONObject(countryCode);
        }
        return settings.optJSONObject("default");
    }

    /**
     * Unless the server list was last fetched today and refresh_servers_config has a foreground
     * object, returns -1 without fetching. The rush-hour check runs first, then the
     * refresh_interval check.
     */
    public static int applyRefreshSchedule(Context context) {
        long lastTime = VpnPrefs.getServerListTime(context);
        if (!DateUtils.isToday(lastTime)) {
            return -1;
        }

        JSONObject settings = ConfigManager.getRemoteJson("refresh_servers_config");
        if (settings == null) {
            return -1;
        }

        JSONObject foreground = settings.optJSONObject("foreground");
        if (foreground == null) {
            return -1;
        }

        // Both hours come from the local calendar. A rush window fires only when the current hour
        // is inside it and the hour of the last fetch is not.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.setTimeInMillis(System.currentTimeMillis());
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);

        // foreground refresh
        JSONArray rushHours = foreground.optJSONArray("rush_hours");
        if (rushHours != null) {
            // A single value is one rush hour, taken mod 24. For example, [9] fires at 09:xx when
            // today's last fetch happened in any other hour.
            if (rushHours.length() == 1) {
                int rushHour = rushHours.optInt(0) % 24;
                if ((curHour == rushHour) && (hour != rushHour)) {
                    PriorityExecutor.getInstance().execute(new ServerFetcher(context, Priority.HIGH));
                    // A rush-triggered fetch returns sync_timeout_rush if present, otherwise
                    // sync_timeout, otherwise -1.
                    if (foreground.has("sync_timeout_rush")) {
                        return foreground.optInt("sync_timeout_rush", -1);
                    } else {
                        return foreground.optInt("sync_timeout", -1);
                    }
                }
            } else if (rushHours.length() == 2) {
                int startHour = rushHours.optInt(0) % 24;
                int durationHours = rushHours.optInt(1) % 24;
                // Two values are a start hour and a length. A window that crosses midnight is
                // tested as hour >= start or hour < start + length - 24. For example, [22, 4]
                // covers 22:00 to 01:59, so a current hour of 1 with a last fetch at hour 20
                // fires.
                if ((startHour + durationHours) >= 24) {
                    if (((curHour >= startHour) || (curHour < startHour + durationHours - 24)) && !((hour >= startHour) || (hour < (startHour + durationHours - 24)))) {
                        PriorityExecutor.getInstance().execute(new ServerFetcher(context, Priority.HIGH));
                        if (foreground.has("sync_timeout_rush")) {
                            return foreground.optInt("sync_timeout_rush", -1);
                        } else {
                            return foreground.optInt("sync_timeout", -1);
                        }
                    }
                } else {
                    // A window within one day, e.g. [12, 3], covers 12:00 to 14:59.
                    if ((curHour >= startHour && curHour < startHour + durationHours) && !((hour >= startHour) && (hour < startHour + durationHours))) {
                        PriorityExecutor.getInstance().execute(new ServerFetcher(context, Priority.HIGH));
                        if (foreground.has("sync_timeout_rush")) {
                            return foreground.optInt("sync_timeout_rush", -1);
                        } else {
                            return foreground.optInt("sync_timeout", -1);
                        }
                    }
                }
            }
        }

        // refresh by interval
        int refreshInterval = foreground.optInt("refresh_interval", -1);
        if (refreshInterval > 0) {
            // Minutes since the last fetch; e.g. fetched 09:50, now 10:05 gives diff 15, so an
            // interval of 60 minutes does not fire yet.
            long diff = (System.currentTimeMillis() - lastTime) / 60000;
            if (diff >= refreshInterval) {
                PriorityExecutor.getInstance().execute(new ServerFetcher(context, Priority.HIGH));
                return foreground.optInt("sync_timeout", -1);
            }
        }

        return -1;
    }

    /**
     * Returns false when the country code appears in retest_config's excluded_countries (compared
     * case-insensitively, with empty entries skipped). Without that config, only AE is excluded.
     */
    public static boolean isRetestAllowed(Context context) {
        String countryCode = NetworkUtils.getCountryCode(context);
        JSONObject settings = ConfigManager.getRemoteJson("retest_config");
        if (settings == null) {
            if ("AE".equalsIgnoreCase(countryCode)) {
                return false;
            }
        } else {
            JSONArray excludedCountries = settings.optJSONArray("excluded_countries");
            if (excludedCountries != null) {
                for (int i = 0; i < excludedCountries.length(); i++) {
                    String code = excludedCountries.optString(i);
                    if (!TextUtils.isEmpty(code) && code.equalsIgnoreCase(countryCode)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Enabled per country: true only when the device country code appears in ping_log_config's
     * enable_countries.
     */
    public static boolean isPingLogEnabled(Context context) {
        JSONObject settings = ConfigManager.getRemoteJson("ping_log_config");
        if (settings == null) {
            return false;
        }

        JSONArray enableCountries = settings.optJSONArray("enable_countries");
        if (enableCountries != null) {
            String countryCode = NetworkUtils.getCountryCode(context);
            for (int i = 0; i < enableCountries.length(); i++) {
                if (countryCode.equalsIgnoreCase(enableCountries.optString(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean shouldRecordConnection(Context context) {
        // When CommonUtils.isAppDebuggable(context) holds, connections are never recorded.
        if (CommonUtils.isAppDebuggable(context)) {
            return false;
        }

        // Records when there is no encrypt_config entry for this country, or when the entry lacks
        // a true conn_record_mandatory; a true flag makes this return false.
        JSONObject remoteConfig = RemoteConfig.getEncryptConfig(context);
        return remoteConfig == null
                || !remoteConfig.optBoolean("conn_record_mandatory", false);
    }

    public static boolean shouldResetRetryTimes() {
        JSONObject settings = ConfigManager.getRemoteJson("refresh_servers_config");
        if (settings == null) {
            return false;
        }

        JSONObject retrySettings = settings.optJSONObject("retry");
        if (retrySettings == null) {
            return false;
        }

        return retrySettings.optBoolean("reset_retry_times", false);
    }

    /**
     * Fetches when times equals a value in retry.retry_times and at least refresh_interval minutes
     * have passed since the last server-list fetch. The ping_only setting is passed to
     * ServerFetcher. A missing refresh_interval reads as 0, so a matching attempt always fetches.
     */
    public static int retryRefresh(Context context, int times) {
        JSONObject settings = ConfigManager.getRemoteJson("refresh_servers_config");
        if (settings == null) {
            return -1;
        }

        JSONObject retrySettings = settings.optJSONObject("retry");
        if (retrySettings == null) {
            return -1;
        }

        JSONArray retryTimes = retrySettings.optJSONArray("retry_times");
        if (retryTimes == null) {
            return -1;
        }

        for (int i = 0; i < retryTimes.length(); i++) {
            int value = retryTimes.optInt(i, -1);
            // The first matching value decides the result, e.g. retry_times [2, 5] with times 5
            // checks the interval once and returns from inside the loop either way.
            if (times == value) {
                long lastTime = VpnPrefs.getServerListTime(context);
                int refreshInterval = retrySettings.optInt("refresh_interval");
                if (System.currentTimeMillis() - lastTime >= refreshInterval * 60 * 1000) {
                    boolean pingOnly = retrySettings.optBoolean("ping_only", false);
                    PriorityExecutor.getInstance().execute(new ServerFetcher(context, Priority.HIGH, pingOnly));
                    return retrySettings.optInt("sync_timeout", -1);
                } else {
                    return -1;
                }
            }
        }

        return -1;
    }

    public static int reconnectRefresh(Context context, long lastConnectedTime) {
        JSONObject settings = ConfigManager.getRemoteJson("refresh_servers_config");
        if (settings == null) {
            return -1;
        }

        JSONObject reconnectSettings = settings.optJSONObject("reconnect");
        if (reconnectSettings == null) {
            return -1;
        }

        int connectedMinutes = reconnectSettings.optInt("connected_minutes", -1);
        // A missing connected_minutes reads as -1, giving a negative limit, so any
        // lastConnectedTime in the past returns -1.
        if (System.currentTimeMillis() - lastConnectedTime > connectedMinutes * 1000 * 60) {
            return -1;
        }

        long lastTime = VpnPrefs.getServerListTime(context);
        int refreshInterval = reconnectSettings.optInt("refresh_interval");
        // Once the connection counts as recent, the refresh_interval check, ping_only and
        // sync_timeout work as in retryRefresh, but read from the reconnect object.
        if (System.currentTimeMillis() - lastTime >= refreshInterval * 60 * 1000) {
            boolean pingOnly = reconnectSettings.optBoolean("ping_only", false);
            PriorityExecutor.getInstance().execute(new ServerFetcher(context, Priority.HIGH, pingOnly));
            return reconnectSettings.optInt("sync_timeout", -1);
        } else {
            return -1;
        }
    }

    /**
     * Tests membership only and starts no fetch. retry_times_random replaces retry_times whenever
     * it is present, rather than being added to it.
     */
    public static boolean isRetryTimesMatched(int times) {
        JSONObject settings = ConfigManager.getRemoteJson("refresh_servers_config");
        if (settings == null) {
            return false;
        }

        JSONObject retrySettings = settings.optJSONObject("retry");
        if (retrySettings == null) {
            return false;
        }

        JSONArray retryTimes = retrySettings.optJSONArray("retry_times_random");
        if (retryTimes == null) {
            retryTimes = retrySettings.optJSONArray("retry_times");
        }
        if (retryTimes == null) {
            return false;
        }

        for (int i = 0; i < retryTimes.length(); i++) {
            int value = retryTimes.optInt(i, -1);
            if (times == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the same recency rule as reconnectRefresh, then returns reconnect.random_server.
     * Returns false if any level of the config is missing.
     */
    public static boolean isRandomServerEnabled(long lastConnectedTime) {
        JSONObject settings = ConfigManager.getRemoteJson("refresh_servers_config");
        if (settings == null) {
            return false;
        }

        JSONObject reconnectSettings = settings.optJSONObject("reconnect");
        if (reconnectSettings == null) {
            return false;
        }

        int connectedMinutes = reconnectSettings.optInt("connected_minutes", -1);
        if (System.currentTimeMillis() - lastConnectedTime > connectedMinutes * 1000 * 60) {
            return false;
        }

        return reconnectSettings.optBoolean("random_server", false);
    }
}
