/*
 * Reports a completed VPN connection to the API. The builder validates the connection time and
 * port index and resolves host, protocol, port and plugin. run() persists connection counts that
 * changed since the previous task, then builds a JSON body with user, device and connection
 * details and posts it. Start and success events are logged. The advertising id is cached in prefs
 * only as a SHA-1 hash. Failures during reporting are swallowed.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import co.mellevel.lib.config.BuildInfo;
import co.mellevel.lib.config.ProxyPool;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.util.Logger;
import co.mellevel.lib.stat.util.NetworkUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitConnTask implements Runnable, Prioritized {

    private static final String TAG = SubmitConnTask.class.getSimpleName();

    /**
     * Static, so the counts from the last task in this process decide whether prefs need writing
     * again.
     */
    private static int lastConnCount = 0;
    private static int lastDailyConnCount = 0;

    private Priority priority = Priority.NORMAL;

    private Context context;
    private long connTime;
    private String host;
    private String protocol;
    private int port;
    private int connCount;
    private int dailyConnCount;
    private String plugin;

    /**
     * Base64 of "installer#" plus BuildInfo.PACKAGE_NAME, with "unknown" when no installer is
     * recorded.
     */
    private String buildInstallerInfo() {
        PackageManager pm = context.getPackageManager();
        String installer = pm.getInstallerPackageName(context.getPackageName());
        if (TextUtils.isEmpty(installer)) {
            installer = "unknown";
        }
        installer += "#";
        context.getPackageName();

        installer += BuildInfo.PACKAGE_NAME;
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] installerBytes = installer.getBytes();
        return Base64.encodeToString(installerBytes, Base64.NO_WRAP);
    }

    private void reportConnection() {
        ProxyPool.loadConfig(context);
        try {
            JSONObject result = buildParams(UserSession.currentUser);
            // Null when building the params threw, for example with no current user, so nothing is
            // sent.
            if (result == null) return;

            StatAgent.logEvent(context, "report_connection_log_start");
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", VpnConfigUtils.getUserAgent(context));
            String response = ApiClient.sendConnLog(context, headers, result.toString());
            // Success is logged only when the response parses as a JSON object or array.
            if (isValidJson(response)) {
                StatAgent.logEvent(context, "report_connection_log_success");
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        // Prefs are written only when a count differs from the previous task's value in this
        // process.
        if (connCount != lastConnCount) {
            VpnPrefs.setVisibleConnectCount(context, connCount);
        }
        if (dailyConnCount != lastDailyConnCount) {
            VpnPrefs.setDailyConnectCount(context, dailyConnCount);
        }
        lastConnCount = connCount;
        lastDailyConnCount = dailyConnCount;

        // Runs after the prefs update, so stored counts are current even if reporting fails.
        reportConnection();
    }

    private SubmitConnTask(Context context, long connTime, String host, String protocol,
                           int port, int connCount, int dailyConnCount, String plugin) {
        this.context = context.getApplicationContext();
        this.connTime = connTime;
        this.host = host;
        this.protocol = protocol;
        this.port = port;
        this.connCount = connCount;
        this.dailyConnCount = dailyConnCount;
        this.plugin = plugin;
    }

    /**
     * Tries a JSON object first, then an array. For example, "[1]" fails as an object but passes
     * as an array, giving true.
     */
    private boolean isValidJson(String response) {
        if (TextUtils.isEmpty(response)) return false;
        try {
            new JSONObject(response);
        } catch (JSONException ex) {
            try {
                new JSONArray(response);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    private JSONObject buildParams(UserInfo user) {
        // The pref holds the SHA-1 of the advertising id. When it is empty, the id is fetched from
        // Play services, and only its hash is cached.
        String advertisingId = VpnConfigUtils.getStringPref(context, "play_service_id");
        if (TextUtils.isEmpty(advertisingId)) {
            try {
                // This is a blocking call. Any failure is ignored, leaving the pref empty so a
                // later task tries again.
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                advertisingId = idInfo.getId();
                String encodeId = NetworkUtils.sha1(advertisingId);
                if (!TextUtils.isEmpty(encodeId)) {
                    VpnConfigUtils.putStringPref(context, "play_service_id", encodeId);
                }
            } catch (Exception e) {
                //ignore.
            }
        }

        try {
            JSONObject result = new JSONObject();
            // A null user throws here; the catch below turns that into a null result.
            result.put("token", user.userToken);
            result.put("user_id", user.userId);
            result.put("is_vip", user.isVip());
            result.put("user_country", NetworkUtils.getCountryCode(context));
            result.put("host", host);
            result.put("protocol", protocol);
            result.put("port", port);
            result.put("isWifi", NetworkUtils.isWifiConnected(context));
            result.put("version_name", NetworkUtils.getVersionName(context));
            result.put("version_code", NetworkUtils.getVersionCode(context));
            result.put("channel_name", "google_play");
            result.put("system_language", Locale.getDefault().toString());
            // This is the offset computed by the builder, not a wall-clock timestamp.
            result.put("conn_time", connTime);
            result.put("app_type", VpnConfigUtils.getAppType(context));
            if (!TextUtils.isEmpty(plugin))
                result.put("plugin", plugin);
            // The counts are sent only when positive.
            if (connCount > 0) {
                result.put("conn_count", connCount);
            }
            if (dailyConnCount > 0) {
                result.put("daily_conn_count", dailyConnCount);
            }
            buildInstallerInfo();
            result.put("installer", "");

            String userGroup = VpnPrefs.getUserGroup(context);
            if (!TextUtils.isEmpty(userGroup)) {
                result.put("user_group", userGroup);
            }
            return result;
        } catch (Throwable e) {
            Logger.error(TAG, "SubmitConnTask Exception", e);
        }
        return null;
    }

    public static class Builder {

        private Context context;
        private long connTime;
        private int portIndex;
        private boolean recent;
        private VpnServer server;
        private int connCount;
        private int dailyConnCount;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setConnTime(long connTime) {
            this.connTime = connTime;
            return this;
        }

        public Builder setPortIndex(int portIndex) {
            this.portIndex = portIndex;
            return this;
        }

        public Builder setConnCount(int count) {
            this.connCount = count;
            return this;
        }

        public Builder setServer(VpnServer server) {
            this.server = server;
            return this;
        }

        public Builder setDailyConnCount(int count) {
            this.dailyConnCount = count;
            return this;
        }

        public Builder setRecent(boolean recent) {
            this.recent = recent;
            return this;
        }

        public SubmitConnTask build() {
            // Returns null when no connection time is set or there is no current user, so callers
            // must handle null.
            if (connTime == 0L || UserSession.currentUser == null) return null;
            long connTimeChange = 0L;

            // For a recent connection, connTime must be within the last minute. For example, 30 s
            // ago gives 30000; 90 s ago or a future time gives null.
            if (recent) {
                long diff = (System.currentTimeMillis() - connTime);
                if (diff < 0 || diff > 60 * 1000) {
                    return null;
                }
                connTimeChange = diff;
            } else {
                // Otherwise the value is connTime minus now, e.g. -5000 for a time 5 s in the
                // past.
                connTimeChange = connTime - System.currentTimeMillis();
            }

            // Builds only when a server is set, it has ports and portIndex is within range; any
            // other case returns null.
            if (server != null
                    && server.getTotalPorts() != null
                    && portIndex >= 0
                    && portIndex < server.getTotalPorts().size()) {
                Port targetPort = server.getTotalPorts().get(portIndex);
                // Servers with protocol "ipsec" always report "IKEv2"; others use the chosen
                // port's proto.
                String protocol = TextUtils.equals(server.protocol, "ipsec") ?
                        "IKEv2" : server.getTotalPorts().get(portIndex).proto;
                return new SubmitConnTask(context, connTimeChange, server.host, protocol,
                        targetPort.port, connCount, dailyConnCount, targetPort.plugin);
            }
            return null;
        }
    }
}
