/*
 * Builds the device's working VPN server lists in the background. run() activates the device when
 * no user is stored, then takes a server list from the API, the cached file, a bundled encrypted
 * asset or a remote config entry, in that order. It picks a subset per protocol, pings it and
 * publishes the reachable servers into UserSession. Each stage sets the static currentStep and
 * broadcasts it, and most stages also report an event with the seconds since construction. The
 * static running, pendingRerun and forcedRerun flags are shared by all instances, so other code
 * can ask a running fetch to repeat, and ping outcomes gathered in reportJson are sent once when
 * run() ends.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.config.CryptoUtils;
import co.mellevel.lib.config.ObjectFileStore;
import co.mellevel.lib.config.OpenVpnBinary;
import co.mellevel.lib.config.ProxyPool;
import co.mellevel.lib.config.RemoteConfig;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.RecommendType;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.Conn;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.util.NetworkUtils;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.services.common.CommonUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable job submitted with a Priority, whose ordinal getPriority exposes for the executor's
 * ordering. The rerun paths call run() again on the same instance, so instance fields such as
 * reportJson, usedFallback and configJson carry over into the repeat.
 */
public class ServerFetcher implements Runnable, Prioritized {
    /**
     * True from the start of run() until the final reset. requestRerun and setForcedRerun only act
     * while it is set, and it is volatile because other threads read it.
     */
    private static volatile boolean running;
    /**
     * Set by requestRerun. It is honored at the end of a successful run only when no VIP server
     * ended up in UserSession.validServers.
     */
    private static volatile boolean pendingRerun;
    /**
     * Set by setForcedRerun. It makes a successful run repeat itself with no further condition.
     */
    private static volatile boolean forcedRerun;
    /**
     * Last step passed to broadcastStep, readable by getCurrentStep from any thread.
     */
    private static volatile STEP currentStep = STEP.STEP_INIT;
    /**
     * Construction time of the newest instance, cleared to 0 when run() begins. isBusy treats a
     * value less than 10 seconds old as a fetch about to start.
     */
    private static AtomicLong lastStartMillis = new AtomicLong(0);
    /**
     * The config object from the most recent parseServerConfig input that had one. parseServers
     * falls back to its openvpn entry for servers without their own config.
     */
    private JSONObject configJson;
    private Context context;
    private long startTime;
    private Priority priority;

    /**
     * Ping outcome shared by both ping phases. The first phase creates it with country, app type
     * and network, then OpenVPN adds valid/invalid and IPsec adds valid_ipsec/invalid_ipsec. It is
     * set to null if building it throws, which stops sendReport.
     */
    private JSONObject reportJson;
    /**
     * Set when the list came from the bundled asset or the remote config. It blocks
     * persistServersWithRetry and stops spare servers being stored in UserSession.serverCache.
     */
    private boolean usedFallback = false;
    /**
     * When true, run() starts from the cached server file alone and skips activation and the API.
     * It is reset to false if no cache can be read.
     */
    private boolean cacheOnly;

    public ServerFetcher(Context context, Priority priority) {
        this(context, priority, false);
    }

    public ServerFetcher(Context context, Priority priority, boolean cacheOnly) {
        this.context = context.getApplicationContext();
        this.startTime = System.currentTimeMillis();
        this.priority = priority;
        this.cacheOnly = cacheOnly;
        // startTime anchors the sec_used value in reportStep. Storing it in lastStartMillis as
        // well makes isBusy true from construction until run() starts, for at most 10 seconds.
        lastStartMillis.set(startTime);
    }

    /**
     * Fresh means both the last successful ping and the last API list download fall on the current
     * local calendar day, per DateUtils.isToday, and a user is signed in. No other time window
     * applies, so a list fetched at 23:50 is stale at 00:05.
     */
    private static boolean isServerCacheFresh(Context context) {
        if (DateUtils.isToday(VpnPrefs.getPingServerTime(context))
                && DateUtils.isToday(VpnPrefs.getServerListTime(context))
                && UserSession.currentUser != null) {
            return true;
        }
        return false;
    }

    /**
     * A new fetch is worth starting only when none is running or just queued and the cached
     * results are not fresh.
     */
    public static boolean canStartFetch(Context context) {
        return !isBusy() && !isServerCacheFresh(context);
    }

    /**
     * Pings IPsec servers over TCP in slices of 50 and keeps those with a positive delay. The
     * sorted survivors replace UserSession.cachedServers and are saved. Failed hosts feed the
     * daily failure file and the report. An empty or null input returns at once, with no
     * broadcast.
     */
    private void pingIpsecServers(List<VpnServer> ipsecServers) {
        if (ipsecServers == null || ipsecServers.isEmpty()) {
            return;
        }

        broadcastStep(STEP.STEP_PING_SERVER_IPSEC);
        reportStep(STEP.STEP_PING_SERVER_IPSEC, "count", String.valueOf(ipsecServers.size()));

        // Example: 120 servers give the slices 0-50, 50-100 and 100-120.
        int begin = 0;
        while (begin < ipsecServers.size()) {
            int end = begin + 50;
            if (end > ipsecServers.size()) {
                end = ipsecServers.size();
            }

            // The tester gets a subList view over the same VpnServer objects, and the loop below
            // reads their delay fields afterwards.
            TcpPingTester tester = new TcpPingTester();
            tester.setServers(ipsecServers.subList(begin, end));
            tester.start();

            // Every slice but the last is merged early into UserSession.cachedServers so partial
            // results are visible. The last slice is covered by the full replacement further down.
            if (end < ipsecServers.size()) {
                mergeIpsecServers(new ArrayList<>(ipsecServers.subList(begin, end)));
            }
            begin = end;
        }

        List<VpnServer> validIpsec = new ArrayList<>();
        JSONArray failedIpsec = new JSONArray();
        JSONArray validJsonArray = new JSONArray();
        // A positive delay marks a reachable server. Zero or a negative value counts as failed,
        // and the host goes into the failed list.
        for (VpnServer server : ipsecServers) {
            if (server.delay > 0) {
                validIpsec.add(server);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("host", server.host);
                    jsonObject.put("latency", server.delay);
                    validJsonArray.put(jsonObject);
                } catch (JSONException e) {
                    // Nothing
                }
            } else {
                failedIpsec.put(server.host);
            }
        }
        Collections.sort(validIpsec);
        // The failure file is written at most once per calendar day: the first run each day stamps
        // the time and saves its failures, and later runs that day leave the file alone.
        // extractFailedServers reads it during the next selection.
        if (!DateUtils.isToday(VpnConfigUtils.getLongPref(context, "server_failed_time_ipsec"))) {
            VpnConfigUtils.putLongPref(context, "server_failed_time_ipsec", System.currentTimeMillis());
            String path = VpnConfigUtils.getCachePath(context, "server_failed_ipsec.json");
            try {
                ObjectFileStore.writeText(path, failedIpsec.toString(), "UTF-8");
            } catch (Throwable e) {
                // Nothing
            }
        }
        try {
            // Whichever ping phase runs first creates the report header, and the other phase adds
            // its own keys.
            if (reportJson == null) {
                reportJson = new JSONObject();
                reportJson.put("country", NetworkUtils.getCountryCode(context));
                reportJson.put("app_type", VpnConfigUtils.getAppType(context));
                reportJson.put("network", NetworkUtils.getNetworkType(context));
            }

            reportJson.put("valid_ipsec", validJsonArray);
            reportJson.put("invalid_ipsec", failedIpsec);
        } catch (Exception e) {
            // A partly built report is dropped rather than sent.
            reportJson = null;
        }
        // Replaces any partial merge with the complete sorted list, even when that list is empty.
        UserSession.cachedServers = validIpsec;

        VpnConfigUtils.saveValidIpsecServers(context, UserSession.cachedServers);

        if (validIpsec.isEmpty()) {
            broadcastStep(STEP.STEP_PING_SERVER_ERROR_IPSEC);
            reportStep(STEP.STEP_PING_SERVER_ERROR_IPSEC, "count", "0");
        } else {
            broadcastStep(STEP.STEP_PING_SERVER_SUCCESS_IPSEC);
            reportStep(STEP.STEP_PING_SERVER_SUCCESS_IPSEC, "count", String.valueOf(validIpsec.size()));
        }
        // The version code and ping time are recorded only when IPsec is the active protocol, and
        // the ping time only after at least one success. A run that found nothing therefore leaves
        // isServerCacheFresh false.
        String protocol = VpnAgent.getInstance(context).getProtocol();
        if (TextUtils.equals(protocol, "ipsec")) {
            VpnPrefs.setValidServersVersionCode(context, NetworkUtils.getVersionCode(context));
            if (validIpsec.size() > 0) {
                VpnPrefs.setPingServerTime(context, System.currentTimeMillis());
            }
        }
    }

    public static STEP getCurrentStep() {
        return currentStep;
    }

    /**
     * Tries four sources in order and stops at the first that yields a non-null list: the API
     * (only with a signed-in user), the cached file, the bundled asset, then the remote config
     * entry. The source name goes to VpnAgent.setListSource. AuthorizeException from the API
     * propagates to run() instead of falling through to the other sources.
     */
    private List<VpnServer> fetchServerList() throws AuthorizeException {
        broadcastStep(STEP.STEP_GET_SERVER);
        reportStep(STEP.STEP_GET_SERVER, null, null);

        List<VpnServer> serverList = null;

        // Marks that pruneStaleScoreRecords already copied stored scores onto the servers, so the
        // copy below is skipped for API lists.
        boolean isApiServer = false;
        // 这里通过 api 从服务器获取
        if (UserSession.currentUser != null) {
            serverList = fetchServersFromApi(UserSession.currentUser);
            if (serverList != null) {
                VpnAgent.getInstance(context).setListSource("api");
                pruneStaleScoreRecords(serverList);
                isApiServer = true;
                broadcastStep(STEP.STEP_GET_SERVER_FROM_API);
                reportStep(STEP.STEP_GET_SERVER_FROM_API, "count", String.valueOf(serverList.size()));
            }
        }

        // 如果获取服务器失败，使用之前缓存的服务器列表
        if (serverList == null) {
            serverList = loadCachedServers();
            if (serverList != null) {
                VpnAgent.getInstance(context).setListSource("cache");
                broadcastStep(STEP.STEP_GET_SERVER_FROM_CACHE);
                reportStep(STEP.STEP_GET_SERVER_FROM_CACHE, "count", String.valueOf(serverList.size()));
            }
        }

        // 如果 api 获取失败，且没有可用的缓存，使用打包的资源文件
        if (serverList == null) {
            // Asset and remote lists count as fallback. They are not backed up, and no spare
            // servers are cached from them.
            usedFallback = true;
            serverList = loadOfflineServers();
            if (serverList != null) {
                VpnAgent.getInstance(context).setListSource("default");
                broadcastStep(STEP.STEP_GET_SERVER_FROM_APK);
                reportStep(STEP.STEP_GET_SERVER_FROM_APK, "count", String.valueOf(serverList.size()));
            }
        }

        // 如果打包的资源文件也无法使用，从 Firebase 查找在线服务器
        if (serverList == null) {
            usedFallback = true;
            serverList = fetchOnlineServers();
            if (serverList != null) {
                VpnAgent.getInstance(context).setListSource("firebase");
                broadcastStep(STEP.STEP_GET_SERVER_ONLINE);
                reportStep(STEP.STEP_GET_SERVER_ONLINE, "count", String.valueOf(serverList.size()));
            }
        }

        if (serverList != null && !serverList.isEmpty()) {
            // For non-API lists, stored scores are copied without deleting any records. Each Conn
            // row gives its score only to the first server with the same host.
            if (!isApiServer) {
                StatRoomDatabase database = StatRoomDatabase.getInstance(context);
                if (database != null) {
                    try {
                        List<Conn> conns = database.connDao().getAll();
                        if (conns != null && !conns.isEmpty()) {
                            for (Conn conn : conns) {
                                for (VpnServer server : serverList) {
                                    if (TextUtils.equals(conn.serverIp, server.host)) {
                                        server.scoreRecord = conn.score;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        //Nothing
                    }
                }
            }

            // Only a non-empty list reaches saveServerAreas. A null or empty result reports
            // failure and is returned as is, and run() then skips filtering and pinging.
            VpnConfigUtils.saveServerAreas(context, serverList);
            broadcastStep(STEP.STEP_GET_SERVER_SUCCESS);
            reportStep(STEP.STEP_GET_SERVER_SUCCESS, "count", String.valueOf(serverList.size()));
        } else {
            broadcastStep(STEP.STEP_GET_SERVER_FAILED);
            reportStep(STEP.STEP_GET_SERVER_FAILED, "count", String.valueOf(0));
        }

        return serverList;
    }

    /**
     * Decrypts the packaged server_offline.ser asset with the app signature and parses it. Any
     * failure or an empty list gives null, so fetchServerList moves to the next source.
     */
    private List<VpnServer> loadOfflineServers() {
        try {
            String text = VpnConfigUtils.readEncryptedAsset(context, "server_offline.ser", VpnConfigUtils.getAppSign(context));
            if (text == null) return null;
            JSONObject json = new JSONObject(text);
            List<VpnServer> serverList = parseServerConfig(json);
            if (serverList == null || serverList.size() == 0) return null;
            return serverList;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Publishes one batch of IPsec results while later batches are still pending. Each server
     * replaces the entry with the same host or is appended. The work happens on a copy that is
     * sorted and then assigned, so holders of the old list see no change midway. Nothing is
     * published while UserSession.cachedServers is empty.
     */
    private void mergeIpsecServers(List<VpnServer> ipsecList) {
        List<VpnServer> all = new ArrayList<>(UserSession.cachedServers);
        if (all.isEmpty()) return;
        for (VpnServer server : ipsecList) {
            boolean exists = false;
            for (int i = 0; i < all.size(); i++) {
                VpnServer existing = all.get(i);
                if (TextUtils.equals(server.host, existing.host)) {  // 判断主机地址是否一致
                    all.set(i, server);
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                all.add(server);
            }
        }
        Collections.sort(all);
        UserSession.cachedServers = all;
    }

    /**
     * Last source, read from the remote config key online_servers. Parse errors and empty lists
     * give null.
     */
    private List<VpnServer> fetchOnlineServers() {
        JSONObject remote = ConfigManager.getRemoteJson("online_servers");
        if (remote != null) {
            try {
                List<VpnServer> serverList = parseServerConfig(remote);
                if (serverList != null && serverList.size() != 0) {
                    return serverList;
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * True when the current country code matches an entry of the countries array in the remote
     * mandatory_apk_servers_config, ignoring case. A missing config or array gives false.
     */
    private boolean isInMandatoryApkCountry() {
        JSONObject remote = ConfigManager.getRemoteJson("mandatory_apk_servers_config");
        if (remote != null) {
            try {
                String iso = NetworkUtils.getCountryCode(context);
                JSONArray array = remote.getJSONArray("countries");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        String element = array.getString(i);
                        if (!TextUtils.isEmpty(element) && element.equalsIgnoreCase(iso)) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }

    /**
     * Example: an instance built 4 seconds ago but not yet run makes this true. Once run() clears
     * lastStartMillis, only the running flag counts; 10 * SECOND_IN_MILLIS is 10000 ms.
     */
    public static boolean isBusy() {
        return running || System.currentTimeMillis() - lastStartMillis.get() < 10 * DateUtils.SECOND_IN_MILLIS;
    }

    /**
     * True when there are no valid servers at all or none of them is a VIP server. It gates the
     * pendingRerun path at the end of run().
     */
    private boolean hasNoVipServers() {
        List<VpnServer> servers = UserSession.validServers;
        if (servers == null || servers.isEmpty()) {
            return true;
        }

        for (VpnServer server : servers) {
            if (server.isVipServer) {
                return false;
            }
        }
        return true;
    }

    /**
     * Retries saveBackupServers when it throws ConcurrentModificationException, with up to six
     * attempts 40 ms apart. On the sixth failure the exception is logged and the method returns.
     * An InterruptedException from the pause reaches run()'s catch and is logged there.
     */
    private void persistServersWithRetry() throws InterruptedException {
        int count = 0;
        //noinspection InfiniteLoopStatement
        do {
            count++;
            try {
                VpnConfigUtils.saveBackupServers(context);
                return;
            } catch (ConcurrentModificationException e) {
                if (count > 5) {
                    Crashlytics.logException(e);
                    return;
                } else {
                    Thread.sleep(40);
                }
            }
        } while (true);

    }

    /**
     * The report is sent only when ping logging is enabled remotely, a report was built, a user
     * exists and stats are not disabled. The task runs on the priority executor, not on this
     * thread.
     */
    private void sendReport() {
        if (!RemoteConfig.isPingLogEnabled(context)
                || reportJson == null
                || UserSession.currentUser == null
                || VpnAgent.getInstance(context).isStatDisabled()) {
            return;
        }

        final PingResultTask task = new PingResultTask(context, reportJson);
        co.mellevel.lib.stat.executor.PriorityExecutor.getInstance().execute(task);
    }

    @Override
    public int getPriority() {
        // Returns the ordinal of the Priority enum, so ordering follows the order in which
        // Priority declares its values.
        return priority.ordinal();
    }

    @Override
    public void run() {
        // Clearing the start stamp hands the busy signal over to the running flag, which is set
        // just below.
        lastStartMillis.set(0);

        boolean success = true;
        // Every Throwable is caught, so the flag reset after the try is reached. Only
        // AuthorizeException marks the run unsuccessful.
        try {
            running = true;
            // Without a network the run only broadcasts STEP_FINISH, reruns if asked, and clears
            // the flags.
            if (NetworkUtils.isNetworkAvailable(context)) {
                List<VpnServer> serverList;
                if (!cacheOnly) {
                    ProxyPool.loadConfig(context);
                    // Without a stored user the device is activated first, and fetchServerList
                    // then uses the API only if activation produced a user. With a user, a
                    // RemainQueryTask is queued on the priority executor when shouldQuery allows
                    // it.
                    if (UserSession.currentUser == null) {
                        activate();
                    } else if (RemainQueryTask.shouldQuery(context)) {
                        final RemainQueryTask task = new RemainQueryTask(context, UserSession.currentUser);
                        co.mellevel.lib.stat.executor.PriorityExecutor.getInstance().execute(task);
                    }

                    serverList = fetchServerList();
                    // The spare-server cache is cleared after fetching so that pickServersByArea
                    // refills it from this list during the selection below.
                    UserSession.serverCache.clear();
                } else {
                    // recover cache
                    serverList = loadCachedServers();
                    // No readable cache: the same instance is rerun as a full fetch and this call
                    // returns. Flag cleanup and reporting are left to the nested call.
                    if (serverList == null) {
                        cacheOnly = false;
                        run();
                        return;
                    }
                }

                if (serverList != null && !serverList.isEmpty()) {
                    // 过滤掉一些地区或端口
                    broadcastStep(STEP.STEP_FILTER_SERVER);
                    // Each call works on its own copy of serverList, so the failed-server
                    // extraction for one protocol does not touch the other.
                    List<VpnServer> ipsecServers = selectServersForProtocol(serverList, "ipsec");
                    List<VpnServer> openVpnServers = selectServersForProtocol(serverList, "ov");

                    broadcastStep(STEP.STEP_FILTER_SERVER_SUCCESS);

                    // Multi-protocol is turned off in favor of the protocol that still has
                    // servers. If both lists are empty the first branch applies and ov is kept.
                    if (ipsecServers.isEmpty()) {
                        VpnAgent.getInstance(context).setMultiProtoEnabled(false, "ov");
                    } else if (openVpnServers.isEmpty()) {
                        VpnAgent.getInstance(context).setMultiProtoEnabled(false, "ipsec");
                    } else {
                        VpnAgent.getInstance(context).setMultiProtoEnabled(true, null);
                    }

                    // Only lists from the API or the cached file are backed up.
                    if (!usedFallback) {
                        persistServersWithRetry();
                    }

                    String protocol = VpnAgent.getInstance(context).getProtocol();

                    // The active protocol's servers are pinged first, so its results are published
                    // before the other protocol's.
                    if (TextUtils.equals(protocol, "ipsec")) {
                        // ping server
                        pingIpsecServers(ipsecServers);
                        runPingPhase(openVpnServers);
                    } else {
                        runPingPhase(openVpnServers);
                        pingIpsecServers(ipsecServers);
                    }

                    VpnPrefs.setTestServerNetwork(context, NetworkUtils.getNetworkName(context));
                }
            }
        } catch (Throwable e) {
            // An authorization failure skips STEP_FINISH and any rerun. Other errors are logged
            // and still count as a finished run.
            if (e instanceof AuthorizeException) {
                broadcastStep(STEP.STEP_FAIL_TO_AUTHORIZE);
                success = false;
            } else {
                Crashlytics.logException(e);
            }
        }

        if (success) {
            broadcastStep(STEP.STEP_FINISH);

            // A forced rerun always repeats, and a requested one repeats only if no VIP server was
            // found. The flags are cleared before the recursive call, so the repeat does not loop
            // unless they are set again while it runs, and running stays true throughout.
            if (forcedRerun || (pendingRerun && hasNoVipServers())) {
                // 再次请求一次
                pendingRerun = false;
                forcedRerun = false;
                run();
                return;
            }
        }

        running = false;
        pendingRerun = false;
        forcedRerun = false;

        // A rerun sends from the nested call and returns before reaching here, so each top-level
        // call sends at most once, with the report gathered across all repeats.
        sendReport();
    }

    /**
     * Wraps pingServers with step broadcasts. It sends STEP_PING_SERVER with the count, then
     * success if any server kept ports and error otherwise; a null result is treated as a
     * cancellation.
     */
    private void runPingPhase(List<VpnServer> openVpnServers) {
        if (openVpnServers == null || openVpnServers.isEmpty()) {
            return;
        }

        int count = openVpnServers.size();
        broadcastStep(STEP.STEP_PING_SERVER);
        reportStep(STEP.STEP_PING_SERVER, "count", String.valueOf(count));

        List<VpnServer> list = pingServers(openVpnServers);
        if (list == null) {
            broadcastStep(STEP.STEP_PING_SERVER_CANCEL);
            reportStep(STEP.STEP_PING_SERVER_CANCEL, null, null);
            return;
        }

        STEP resultStep = list.size() > 0 ? STEP.STEP_PING_SERVER_SUCCESS : STEP.STEP_PING_SERVER_ERROR;
        broadcastStep(resultStep);
        reportStep(resultStep, "count", String.valueOf(list.size()));
    }

    /**
     * Has no effect when no fetch is running. The request is consumed at the end of the current
     * run.
     */
    public static void requestRerun() {
        if (running) {
            pendingRerun = true;
        }
    }

    /**
     * Acts only while a fetch is running, and can also clear a forced rerun set earlier.
     */
    public static void setForcedRerun(boolean status) {
        if (running) {
            forcedRerun = status;
        }
    }

    /**
     * Same merge as mergeIpsecServers, applied to UserSession.validServers during OpenVPN
     * batching: replace by host or append, sort a copy, then assign it. An empty current list
     * means nothing is published.
     */
    private void mergeOvServers(List<VpnServer> ovList) {
        List<VpnServer> all = new ArrayList<>(UserSession.validServers);
        if (all.isEmpty()) return;
        for (VpnServer server : ovList) {
            boolean exists = false;
            for (int i = 0; i < all.size(); i++) {
                VpnServer vpnServer = all.get(i);
                if (TextUtils.equals(server.host, vpnServer.host)) {
                    all.set(i, server);
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                all.add(server);
            }
        }
        Collections.sort(all);
        UserSession.validServers = all;
    }

    /**
     * Updates currentStep before broadcasting, so getCurrentStep matches the last intent sent. The
     * step travels as the step extra on the action returned by OpenVpnBinary.getActivateAction.
     */
    private void broadcastStep(STEP step) {
        currentStep = step;

        String action = OpenVpnBinary.getActivateAction(context);
        Intent intent = new Intent(action);
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    /**
     * Registers the device through VpnConfigUtils.activateDevice. On success the user becomes the
     * session user and is saved. On a null result only the error step is sent, currentUser stays
     * null, and fetchServerList skips the API.
     */
    private void activate() throws AuthorizeException {
        broadcastStep(STEP.STEP_ACTIVATE);
        reportStep(STEP.STEP_ACTIVATE, null, null);

        UserInfo user = VpnConfigUtils.activateDevice(context);
        if (user != null) {
            UserSession.currentUser = user;
            UserSession.saveUser(context, user, false);

            broadcastStep(STEP.STEP_ACTIVATE_SUCCESS);
            reportStep(STEP.STEP_ACTIVATE_SUCCESS, null, null);

            if (VpnConfigUtils.shouldQueryRemain(context)) {
                // Runs on this thread, so the fetch waits for the query before requesting servers.
                new RemainQueryTask(context, user).run();
            }
        } else {
            broadcastStep(STEP.STEP_ACTIVATE_ERROR);
            reportStep(STEP.STEP_ACTIVATE_ERROR, null, null);
        }
    }

    /**
     * Returns null, so the caller moves on, when the app has been updated since the cache was
     * written and the country must use packaged servers. It also returns null when the file is
     * missing, empty, unreadable or parses to no servers.
     */
    private List<VpnServer> loadCachedServers() {
        try {
            int cacheVersion = VpnPrefs.getCacheServerVersion(context);
            int currentVersion = NetworkUtils.getVersionCode(context);
            // Example: a cache written by version 40 with the app now at 41 in a listed country
            // gives null. At the same version the cache is used in any country.
            if (currentVersion > cacheVersion && isInMandatoryApkCountry()) {
                return null;
            }

            String path = VpnConfigUtils.getCachePath(context, "server_offline.ser");
            if (!new File(path).exists()) return null;
            boolean mandatory = false;
            String sharedPrefKey = null;
            JSONObject encryptConfig = RemoteConfig.getEncryptConfig(context);
            if (!CommonUtils.isAppDebuggable(context) && encryptConfig != null) {
                // the mandatory flag is read but not applied
                encryptConfig.optBoolean("cached_server_mandatory", false);
                if (!mandatory) {
                    sharedPrefKey = "cached_server_encryption";
                }
            }

            String text;
            SharedPreferences prefs = VpnConfigUtils.getPrefs(context);
            // The flag written by fetchServersFromApi decides how the file is read. It defaults to
            // true, so a file with no recorded flag is read as encrypted. sharedPrefKey is passed
            // only in non-debuggable builds that have an encryption config.
            if (prefs.getBoolean("cached_server_encryption", true)) {
                text = ObjectFileStore.readEncryptedText(context, path, "UTF-8", VpnConfigUtils.getAppSign(context), sharedPrefKey);
            } else {
                text = ObjectFileStore.readText(path, "UTF-8");
            }
            if (TextUtils.isEmpty(text)) return null;
            JSONObject json = new JSONObject(text);
            List<VpnServer> serverList = parseServerConfig(json);
            if (serverList == null || serverList.size() == 0) return null;
            return serverList;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Posts the user id, country, VIP state, activation time, locale and operator code to the
     * server-list API with salted headers. It stores the ban flags and user group, decodes the
     * reply in place and parses it. On success it rewrites the cache file and its stamps before
     * returning the servers.
     */
    private List<VpnServer> fetchServersFromApi(UserInfo user) throws AuthorizeException {
        try {
            JSONObject params = new JSONObject();
            params.put("user_id", user.userId);
            Random random = new Random(System.currentTimeMillis());
            // Random value below 10,000,000, passed as the salt to buildHeaders.
            int salt = random.nextInt(10000000);
            String country = NetworkUtils.getCountryIso(context);
            params.put("country", country);
            params.put("is_vip", UserSession.isVip());
            params.put("activated_at", user.activateAt);
            params.put("os_lang", Locale.getDefault().toString());
            String imsi = null;
            // For VIP users in country IR the imsi parameter is a fixed value. Otherwise it is the
            // SIM operator code, and it is left out when empty.
            if ("IR".equalsIgnoreCase(country) && UserSession.isVip()) {
                imsi = "43211";
            } else {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    imsi = manager.getSimOperator();
                }
            }
            if (!TextUtils.isEmpty(imsi)) {
                params.put("imsi", imsi);
            }

            Map<String, String> headers = VpnConfigUtils.buildHeaders(context, String.valueOf(salt));
            String result = ApiClient.getServers(context, headers, params.toString());
            if (TextUtils.isEmpty(result)) {
                return null;
            }
            JSONObject json = new JSONObject(result);
            // Ban flags default to 0 and the group to null. All four keys are removed afterwards,
            // so they are not written into the cache file.
            int freeBanned = json.optInt("free_banned", 0);
            int iapBanned = json.optInt("iap_banned", 0);
            int vipBanned = json.optInt("vip_banned", 0);
            VpnPrefs.setFreeBanned(context, freeBanned);
            VpnPrefs.setIapBanned(context, iapBanned);
            VpnPrefs.setVipBanned(context, vipBanned);
            String group = json.optString("user_group", null);
            VpnPrefs.setUserGroup(context, group);

            json.remove("free_banned");
            json.remove("iap_banned");
            json.remove("vip_banned");
            json.remove("user_group");

            // A reply that cannot be decoded is logged and treated as no list, so fetchServerList
            // falls back to the cache.
            try {
                decodeServerConfig(json);
            } catch (Throwable e) {
                Crashlytics.logException(e);
                return null;
            }
            List<VpnServer> servers = parseServerConfig(json);
            if (servers == null || servers.size() == 0) {
                return null;
            }

            // encrypt stays true unless the stored flag is already false and the build is not
            // debuggable. A debuggable build always writes the encrypted form.
            String path = VpnConfigUtils.getCachePath(context, "server_offline.ser");
            SharedPreferences prefs = VpnConfigUtils.getPrefs(context);
            boolean encrypt = true;
            if (!prefs.getBoolean("cached_server_encryption", true)) {
                JSONObject encryptConfig = RemoteConfig.getEncryptConfig(context);
                if (!CommonUtils.isAppDebuggable(context)) {
                    if (encryptConfig != null) {
                        // the mandatory flag is read but not applied
                        encryptConfig.optBoolean("cached_server_mandatory", false);
                    }
                    encrypt = false;
                }
            }
            if (encrypt) {
                // The file holds the decoded and stripped JSON, so loadCachedServers can parse it
                // without decodeServerConfig.
                ObjectFileStore.writeEncryptedText(path, json.toString(), "UTF-8", VpnConfigUtils.getAppSign(context));
            } else {
                ObjectFileStore.writeText(path, json.toString(), "UTF-8");
            }
            // These stamps feed the version check in loadCachedServers and isServerCacheFresh. The
            // flag records how the file was just written.
            VpnPrefs.setCacheServerVersion(context, NetworkUtils.getVersionCode(context));
            VpnPrefs.setServerListTime(context, System.currentTimeMillis());
            VpnConfigUtils.getPrefs(context).edit().putBoolean("cached_server_encryption", encrypt).apply();

            return servers;
        } catch (AuthorizeException e) {
            throw e;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Decodes the reply in place. request_digest decrypts to a decimal number whose value is XORed
     * into the OpenVPN prior ports and the server addresses, and obscure-key is decrypted. A reply
     * without request_digest is left unchanged. Missing config, openvpn or prior_ports objects
     * throw JSONException, and an undecryptable digest or key throws NullPointerException.
     */
    private void decodeServerConfig(JSONObject reply) throws JSONException {
        String requestDigest = reply.optString("request_digest");
        if (TextUtils.isEmpty(requestDigest)) return;
        String requestDigestStr = decryptServerField(context, requestDigest);
        if (TextUtils.isEmpty(requestDigestStr)) {
            throw new NullPointerException("null request digest");
        }

        JSONObject configJson = reply.getJSONObject("config");
        JSONObject openVpnJson = configJson.getJSONObject("openvpn");
        JSONObject portJson = openVpnJson.getJSONObject("prior_ports");
        JSONArray udpArray = portJson.optJSONArray("udp");
        // A non-numeric digest makes Integer.parseInt throw NumberFormatException, which the
        // caller's catch handles.
        int digest = Integer.parseInt(requestDigestStr);
        // Ports use only the last three decimal digits. Example: digest 123456 gives 456, and a
        // stored port 299 becomes 299 ^ 456 = 227.
        int portDigest = digest % 1000;
        if (udpArray != null && udpArray.length() > 0) {
            for (int i = 0; i < udpArray.length(); i++) {
                int value = udpArray.optInt(i, 0);
                value ^= portDigest;
                udpArray.put(i, value);
            }
        }

        String obscureKey = portJson.optString("obscure-key");
        String decryptedKey = decryptServerField(context, obscureKey);

        if (TextUtils.isEmpty(decryptedKey)) {
            throw new NullPointerException("null obscure key");
        }
        portJson.put("obscure-key", decryptedKey);

        JSONArray tcpArray = portJson.optJSONArray("tcp");
        if (tcpArray != null && tcpArray.length() > 0) {
            for (int i = 0; i < tcpArray.length(); i++) {
                int value = tcpArray.optInt(i, 0);
                value ^= portDigest;
                tcpArray.put(i, value);
            }
        }

        JSONArray serverArray = reply.optJSONArray("servers");
        if (serverArray != null && serverArray.length() > 0) {
            for (int i = 0; i < serverArray.length(); i++) {
                JSONObject serverJson = serverArray.getJSONObject(i);
                long hostIp = serverJson.optLong("host_ip", 0);
                // The int digest is widened to long before the XOR, and only the low 32 bits form
                // the address. Example: a result of 3232235777 (0xC0A80101) is written back as
                // 192.168.1.1.
                hostIp ^= digest;
                String hostAddress = ((hostIp >> 24) & 0xFF) + "." +
                        ((hostIp >> 16) & 0xFF) + "." +
                        ((hostIp >> 8) & 0xFF) + "." +
                        (hostIp & 0xFF);
                serverJson.put("host_ip", hostAddress);
            }
        }

        JSONArray vipServerArray = reply.optJSONArray("vip_servers");
        if (vipServerArray != null && vipServerArray.length() > 0) {
            for (int i = 0; i < vipServerArray.length(); i++) {
                JSONObject serverJson = vipServerArray.getJSONObject(i);
                long hostIp = serverJson.optLong("host_ip", 0);
                // Same decoding as for free servers, applied to the VIP entries.
                hostIp ^= digest;
                String hostAddress = ((hostIp >> 24) & 0xFF) + "." +
                        ((hostIp >> 16) & 0xFF) + "." +
                        ((hostIp >> 8) & 0xFF) + "." +
                        (hostIp & 0xFF);
                serverJson.put("host_ip", hostAddress);
            }
        }
        // ext and request_digest are removed, so parseServerConfig finds no custom servers in a
        // decoded reply and the cache file never holds the digest.
        reply.remove("ext");
        reply.remove("request_digest");
    }

    /**
     * For an API list, gives each server the score stored for its host and deletes stored Conn
     * rows whose host is no longer in the list. Each row scores only the first server with that
     * host. Database errors are ignored, and nothing is deleted in that case.
     */
    private void pruneStaleScoreRecords(List<VpnServer> currentServers) {
        if (currentServers == null || currentServers.isEmpty()) {
            return;
        }

        StatRoomDatabase database = StatRoomDatabase.getInstance(context);
        if (database == null) {
            return;
        }

        try {
            List<Conn> conns = database.connDao().getAll();
            if (conns == null || conns.isEmpty()) {
                return;
            }

            List<Conn> staleConns = new ArrayList<>();
            for (Conn conn : conns) {
                boolean found = false;
                for (VpnServer server : currentServers) {
                    if (TextUtils.equals(conn.serverIp, server.host)) {
                        server.scoreRecord = conn.score;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    staleConns.add(conn);
                }
            }
            if (!staleConns.isEmpty()) {
                Conn[] array = staleConns.toArray(new Conn[0]);
                database.connDao().delete(array);
            }
        } catch (Exception e) {
            // Nothing
        }

    }

    /**
     * Removes the servers whose host appears in the protocol's failure file from the given list
     * and returns them. A missing file gives an empty list.
     */
    private List<VpnServer> extractFailedServers(List<VpnServer> servers, String protocol) {
        List<VpnServer> failedServers = new ArrayList<>();
        // Any read or parse error ends the scan and returns whatever was collected up to that
        // point.
        try {
            String path;
            if (TextUtils.equals(protocol, "ipsec")) {
                path = VpnConfigUtils.getCachePath(context, "server_failed_ipsec.json");
            } else {
                path = VpnConfigUtils.getCachePath(context, "server_failed.json");
            }
            if (!new File(path).exists()) {
                return failedServers;
            }

            // The file holds a JSON array of host strings, as written by pingServers or
            // pingIpsecServers.
            JSONArray array = new JSONArray(ObjectFileStore.readText(path, "UTF-8"));
            Set<String> hosts = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                String host = array.getString(i);
                hosts.add(host);
            }

            // Matching is by host alone. Matches are taken out of the caller's list through the
            // iterator.
            Iterator<VpnServer> it = servers.iterator();
            while (it.hasNext()) {
                VpnServer server = it.next();
                if (hosts.contains(server.host)) {
                    failedServers.add(server);
                    it.remove();
                }
            }
        } catch (Throwable e) {
            // Nothing
        }
        return failedServers;
    }

    /**
     * Pings OpenVPN servers, splitting plugin servers (TCP tester) from plain ones (PingTester).
     * It keeps servers that still have ports, sorts them and publishes them as
     * UserSession.validServers. It also records valid and failed hosts in the report and, once a
     * day, in server_failed.json.
     */
    private List<VpnServer> pingServers(List<VpnServer> serverList) {
        List<VpnServer> pluginList = null;
        List<VpnServer> pureList = new ArrayList<>();
        for (VpnServer server : serverList) {
            if (server.hasPlugin()) {
                if (pluginList == null) pluginList = new ArrayList<>();
                pluginList.add(server);
            } else {
                pureList.add(server);
            }
        }

        if (pluginList != null) {
            pingInBatches(pluginList, true);
        }

        pingInBatches(pureList, false);

        List<VpnServer> validServers = new ArrayList<>();
        JSONArray failedArray = new JSONArray();
        JSONArray validJsonArray = new JSONArray();
        for (VpnServer server : serverList) {
            // A server counts as valid if it still has ports after pinging. Its delay goes into
            // the report whatever its value.
            List<Port> ports = server.getTotalPorts();
            if (ports != null && ports.size() > 0) {
                validServers.add(server);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("host", server.host);
                    jsonObject.put("latency", server.delay);
                    validJsonArray.put(jsonObject);
                } catch (JSONException e) {
                }
            } else {
                failedArray.put(server.host);
            }
        }

        try {
            if (reportJson == null) {
                reportJson = new JSONObject();
                reportJson.put("country", NetworkUtils.getCountryCode(context));
                reportJson.put("app_type", VpnConfigUtils.getAppType(context));
                reportJson.put("network", NetworkUtils.getNetworkType(context));
            }

            reportJson.put("valid", validJsonArray);
            reportJson.put("invalid", failedArray);
        } catch (Exception e) {
            reportJson = null;
        }

        // Same once-per-day rule as the IPsec failure file, with its own time key.
        if (!DateUtils.isToday(VpnConfigUtils.getLongPref(context, "server_failed_time"))) {
            VpnConfigUtils.putLongPref(context, "server_failed_time", System.currentTimeMillis());
            String path = VpnConfigUtils.getCachePath(context, "server_failed.json");
            try {
                ObjectFileStore.writeText(path, failedArray.toString(), "UTF-8");
            } catch (Throwable e) {
                // Nothing
            }
        }

        // Replaces the batch-merged list with the complete sorted result and saves it.
        Collections.sort(validServers);
        UserSession.validServers = validServers;
        VpnConfigUtils.saveValidServers(context, UserSession.validServers);

        // The version code and ping time are recorded only when OpenVPN is the active protocol,
        // and the ping time only after at least one valid server.
        String protocol = VpnAgent.getInstance(context).getProtocol();
        if (TextUtils.equals(protocol, "ov")) {
            VpnPrefs.setValidServersVersionCode(context, NetworkUtils.getVersionCode(context));
            if (validServers.size() > 0) {
                VpnPrefs.setPingServerTime(context, System.currentTimeMillis());
            }
        }
        return validServers;
    }

    /**
     * Base64-decodes the field, decrypts it with the app signature through CryptoUtils, and reads
     * the bytes as UTF-8. An empty field or a null decryption gives null.
     */
    private String decryptServerField(Context context, String field) {
        if (TextUtils.isEmpty(field)) {
            return null;
        }

        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which the callers'
        // catch blocks handle.
        byte[] bytes = Base64.decode(field, Base64.NO_WRAP);
        bytes = CryptoUtils.decryptBytes(context, bytes, VpnConfigUtils.getAppSign(context), null);

        if (bytes != null) {
            try {
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Crashlytics.logException(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Builds the ping candidates for one protocol from a copy of the list. It takes up to three
     * servers per area, adds failed servers when fewer than 10 remain, prepends VIP picks for VIP
     * users, then drops duplicate hosts.
     */
    private List<VpnServer> selectServersForProtocol(List<VpnServer> list, String protocol) {
        List<VpnServer> serverList = new ArrayList<>(list);

        List<VpnServer> failedServers = extractFailedServers(serverList, protocol);

        List<VpnServer> extracted = new ArrayList<>(pickServersByArea(serverList, protocol, 3, false));
        // Example: 7 area picks and 18 failed servers make 25, which are cut to the first 20,
        // meaning the 7 picks and the first 13 failed ones.
        if (extracted.size() < 10) {
            // 数量不足 10，放入之前失败过的服务器，最多保留列表头部 20 个
            extracted.addAll(failedServers);
            if (extracted.size() > 20) {
                extracted = extracted.subList(0, 20);
            }
        }

        // VIP users get up to three VIP servers per area at the head of the list.
        if (UserSession.isVip()) {
            List<VpnServer> vipServers = pickServersByArea(serverList, protocol, 3, true);
            // vip 服务器添加到列表头部
            extracted.addAll(0, vipServers);
        }

        // Deduplication runs last, so a host present both as a pick and as a failed server is kept
        // once.
        return dedupeByHost(extracted);
    }

    /**
     * Keeps one server per host, and a later duplicate replaces the earlier value. The returned
     * order follows HashMap iteration rather than input order.
     */
    private List<VpnServer> dedupeByHost(List<VpnServer> servers) {
        Map<String, VpnServer> serverMap = new HashMap<>();
        for (VpnServer server : servers) {
            serverMap.put(server.host, server);
        }

        return new ArrayList<>(serverMap.values());
    }

    /**
     * Groups servers matching the protocol and VIP flag by area key, then takes up to areaCount
     * per area. IPsec picks by load alone. OpenVPN favors servers with a stored score at or above
     * SCORE_AVERAGE_RECORD and fills the remaining slots from the others.
     */
    private List<VpnServer> pickServersByArea(List<VpnServer> serverList, String protocol, int areaCount, boolean isVip) {
        Map<String, List<VpnServer>> areaMap = new HashMap<>();
        for (VpnServer server : serverList) {
            if (server.isVipServer != isVip) {
                continue;
            }
            if (!TextUtils.equals(server.protocol, protocol)) {
                continue;
            }

            String key = VpnConfigUtils.serverKey(server);
            if (!areaMap.containsKey(key)) {
                areaMap.put(key, new ArrayList<>());
            }
            areaMap.get(key).add(server);
        }

        // Sorts by load value, highest first.
        Comparator<VpnServer> loadComparator = new Comparator<VpnServer>() {
            @Override
            public int compare(VpnServer o1, VpnServer o2) {
                if (o1.load > o2.load) {
                    return -1;
                } else if (o1.load < o2.load) {
                    return 1;
                }

                return 0;
            }
        };

        List<VpnServer> extracted = new ArrayList<>();
        // IPsec takes the first areaCount servers of each area after the load sort.
        if (TextUtils.equals(protocol, "ipsec")) {
            // 取各地区按负载排序后的前 areaCount 个
            for (List<VpnServer> areaList : areaMap.values()) {
                Collections.sort(areaList, loadComparator);
                extracted.addAll(areaList.subList(0, Math.min(areaCount, areaList.size())));
            }
        } else {
            // Sorts by stored score, highest first.
            Comparator<VpnServer> scoreRecordComparator = new Comparator<VpnServer>() {
                @Override
                public int compare(VpnServer o1, VpnServer o2) {
                    if (o1.scoreRecord > o2.scoreRecord) {
                        return -1;
                    } else if (o1.scoreRecord < o2.scoreRecord) {
                        return 1;
                    }

                    return 0;
                }
            };

            for (List<VpnServer> areaList : areaMap.values()) {
                List<VpnServer> record = new ArrayList<>();
                List<VpnServer> rest = new ArrayList<>();
                for (VpnServer server : areaList) {
                    List<Port> ports = server.getTotalPorts();
                    // Servers with no ports are never picked for OpenVPN.
                    if (ports == null || ports.isEmpty()) {
                        continue;
                    }

                    if (server.scoreRecord >= VpnServer.SCORE_AVERAGE_RECORD) {
                        record.add(server);
                    } else {
                        rest.add(server);
                    }
                }

                // index counts the servers already taken for this area.
                int index = 0;
                // 选择评分最高的位置
                if (!record.isEmpty()) {
                    Collections.sort(record, scoreRecordComparator);
                    extracted.add(record.remove(0));
                    index += 1;

                    if (!record.isEmpty()) {
                        Collections.sort(record, loadComparator);
                        // Example with areaCount 3 and five recorded servers: the top score is
                        // taken, then two by load, and the last two become spares.
                        List<VpnServer> recommended = record.subList(0, Math.min(areaCount - 1, record.size()));
                        extracted.addAll(recommended);
                        index += recommended.size();

                        // Spares are stored under their area key only for non-fallback lists. The
                        // stored value is a subList view of record.
                        if (!usedFallback && record.size() > recommended.size()) {
                            List<VpnServer> spares = record.subList(recommended.size(), record.size());
                            Collections.sort(spares, loadComparator);
                            UserSession.serverCache.put(VpnConfigUtils.serverKey(spares.get(0)), spares);
                        }
                    }
                }

                // Servers below the score threshold only fill the remaining slots. Example: one
                // recorded server leaves index at 1, so up to two of the highest-load rest servers
                // are added.
                if (index < areaCount && !rest.isEmpty()) {
                    Collections.sort(rest, loadComparator);
                    List<VpnServer> fulfilled = rest.subList(0, Math.min(areaCount - index, rest.size()));
                    extracted.addAll(fulfilled);
                }
            }
        }

        return extracted;
    }

    /**
     * Adds 500 to every positive delay already in UserSession.validServers. Servers with a delay
     * of zero or below are left as they are.
     */
    private void addDelayPenalty() {
        for (VpnServer server : UserSession.validServers) {
            if (server.delay > 0) {
                server.delay += 500;
            }
        }
    }

    /**
     * Pings one group in batches with either TcpPingTester or PingTester, merging each finished
     * batch except the last into UserSession.validServers. For VIP users it pings every VIP server
     * but only one non-VIP server per area, then copies that server's ports and delay to the
     * skipped servers of the same area.
     */
    private void pingInBatches(List<VpnServer> serverList, boolean tcp) {
        List<VpnServer> dupServers = new ArrayList<>();
        int batchSize;

        // Default batch sizes are 50 for TCP and 30 for PingTester. VIP users override them below.
        batchSize = tcp ? 50 : 30;

        // Servers are reduced by area key, where the first non-VIP server seen for an area is the
        // one pinged. The reduced list is sorted with VIP servers first, then by load, highest
        // first.
        if (UserSession.isVip()) {
            List<VpnServer> processed = new ArrayList<>();

            List<String> areaKeys = new ArrayList<>();
            for (VpnServer server : serverList) {
                if (server.isVipServer) {
                    processed.add(server);
                } else {
                    String key = VpnConfigUtils.serverKey(server);
                    if (!areaKeys.contains(key)) {
                        processed.add(server);
                        areaKeys.add(key);
                    } else {
                        dupServers.add(server);
                    }
                }
            }
            Collections.sort(processed, new Comparator<VpnServer>() {
                @Override
                public int compare(VpnServer o1, VpnServer o2) {
                    if (o1.isVipServer == o2.isVipServer) {
                        if (o1.load > o2.load) {
                            return -1;
                        } else if (o1.load < o2.load) {
                            return 1;
                        }
                        return 0;
                    } else {
                        return o1.isVipServer ? -1 : 1;
                    }
                }
            });
            // Example: 60 reduced servers use batches of 25, giving 0-25, 25-50 and 50-60. Lists
            // of 40 or fewer use batches of 20.
            batchSize = processed.size() > 40 ? 25 : 20;
            serverList = processed;
        }

        int begin = 0;
        while (begin < serverList.size()) {
            int end = begin + batchSize;
            if (end > serverList.size()) {
                end = serverList.size();
            }

            if (tcp) {
                TcpPingTester tester = new TcpPingTester();
                tester.setServers(serverList.subList(begin, end));
                tester.start();
            } else {
                PingTester tester = new PingTester();
                tester.setServers(serverList.subList(begin, end));
                tester.start();
            }

            // Before the first merge of each call, the delays in the existing valid list are
            // raised by 500. Each batch except the last is then merged.
            if (end < serverList.size()) {
                if (begin == 0) {
                    addDelayPenalty();
                }
                mergeOvServers(new ArrayList<>(serverList.subList(begin, end)));
            }
            begin = end;
        }

        // Each skipped server copies the ports and delay of the first pinged server in the same
        // area.
        if (!dupServers.isEmpty()) {
            for (VpnServer dupServer : dupServers) {
                for (VpnServer server : serverList) {
                    if (dupServer.isSameArea(server)) {
                        dupServer.setPorts(server.getTotalPorts());
                        dupServer.delay = server.delay;
                        break;
                    }
                }
            }
            // The skipped servers are appended to the local reduced list, not the caller's list.
            // The objects themselves carry the copied values.
            serverList.addAll(dupServers);
        }
    }

    /**
     * Applies the reply's config, which covers protocol choice and EAP credentials, and remembers
     * it in configJson. It then parses free, VIP and optional custom servers into one list, and
     * sets or clears the custom tab name.
     */
    private List<VpnServer> parseServerConfig(JSONObject json) throws JSONException {
        if (json.has("config")) {
            configJson = json.getJSONObject("config");

            if (configJson.has("connect_priority")) {
                JSONArray priorityArray = configJson.getJSONArray("connect_priority");
                if (priorityArray != null && priorityArray.length() != 0) {
                    // Only the first entry of connect_priority is read. Value 4 selects IPsec when
                    // strongSwan support is enabled, any other value selects OpenVPN, and nothing
                    // changes unless VpnAgent allows switching.
                    int protocol = priorityArray.getInt(0);
                    if (VpnAgent.getInstance(context).shouldSwitchProtocol()) {
                        int ipsecProtocol = 4;
                        if (protocol == ipsecProtocol && VpnConfigUtils.isStrongSwanEnabled(context)) {
                            VpnAgent.getInstance(context).setProtocol("ipsec");
                        } else {
                            VpnAgent.getInstance(context).setProtocol("ov");
                        }
                    }
                }
            }

            // The EAP credentials must be stored before parseServers runs, because parseServers
            // reads them to decide whether IPsec servers are accepted.
            if (configJson.has("ipsec")) {
                JSONObject ipsecJson = configJson.getJSONObject("ipsec");
                String user = ipsecJson.getString("eap_user");
                String passwd = ipsecJson.getString("eap_passwd");
                VpnConfigUtils.putStringPref(context, "eap_user", user);
                VpnConfigUtils.putStringPref(context, "eap_passwd", passwd);
            }
        }
        // servers is required, and a missing array throws JSONException. vip_servers is optional.
        JSONArray serverArray = json.getJSONArray("servers");
        List<VpnServer> serverList = parseServers(serverArray, ServerType.FREE);
        JSONArray vipServerArray = null;
        if (json.has("vip_servers")) {
            vipServerArray = json.getJSONArray("vip_servers");
            serverList.addAll(parseServers(vipServerArray, ServerType.VIP));
        }

        // A custom tab needs the first ext object to have a non-empty tag and a non-empty servers
        // array. Otherwise tabName ends as null or empty.
        String tabName = null;
        if (json.has("ext")) {
            JSONArray extArray = json.optJSONArray("ext");
            if (extArray != null && extArray.length() > 0) {
                JSONObject extCustom = extArray.optJSONObject(0);

                if (extCustom != null) {
                    tabName = extCustom.optString("tag");
                    if (!TextUtils.isEmpty(tabName)) {
                        if (extCustom.has("servers")) {
                            JSONArray customArray = extCustom.optJSONArray("servers");
                            if (customArray != null && customArray.length() > 0) {
                                serverList.addAll(parseServers(customArray, ServerType.CUSTOM));
                            } else {
                                tabName = null;
                            }
                        } else {
                            tabName = null;
                        }
                    }
                }
            }
        }

        // Always written, so a list without a valid custom tab replaces the previous tab name.
        VpnPrefs.setCustomServerTabName(context, tabName);

        return serverList;
    }

    /**
     * Turns a JSON server array into VpnServer objects of the given type. OpenVPN entries get
     * plugin or config ports, IPsec entries get one TCP port when IPsec is allowed, and all other
     * entries are dropped.
     */
    private ArrayList<VpnServer> parseServers(JSONArray serverArray, ServerType defaultType) throws JSONException {
        ArrayList<VpnServer> serverList = new ArrayList<>();
        if (serverArray.length() == 0) {
            return serverList;
        }

        // IPsec counts as allowed only when strongSwan is enabled, VpnAgent does not ban it and
        // both EAP credentials are stored.
        boolean ipsecBanned = true;
        if (VpnConfigUtils.isStrongSwanEnabled(context) && !VpnAgent.getInstance(context).isIpsecBanned()) {
            if (!TextUtils.isEmpty(VpnConfigUtils.getStringPref(context, "eap_user")) &&
                    !TextUtils.isEmpty(VpnConfigUtils.getStringPref(context, "eap_passwd"))) {
                ipsecBanned = false;
            }
        }

        // The plugin string is split on semicolons, and each part's name before the equals sign is
        // kept. Example: abc=1;def=2 yields abc and def.
        String plugins = VpnConfigUtils.getExternalPlugins(context);
        List<String> pluginList = new ArrayList<>();
        if (!TextUtils.isEmpty(plugins)) {
            String[] pluginArray = plugins.split(";");
            for (String plugin : pluginArray) {
                pluginList.add(plugin.split("=")[0]);
            }
        }

        for (int i = 0; i < serverArray.length(); i++) {
            JSONObject object = serverArray.getJSONObject(i);
            VpnServer server = new VpnServer(object.getString("country"));
            String hostIp = object.optString("host_ip");
            // host_ip, holding the decoded address for API replies, wins over host.
            server.host = TextUtils.isEmpty(hostIp) ? object.optString("host") : hostIp;
            int load = object.optInt("server_load", -1);
            // server_load wins when present, with -1 standing for absent. The fallback is load,
            // which defaults to 0.
            server.load = load == -1 ? object.optInt("load") : load;
            // Both VIP and CUSTOM entries are flagged as VIP servers.
            server.isVipServer = defaultType != ServerType.FREE;
            server.serverType = defaultType;
            server.area = object.optString("city");
            if (object.optInt("is_recommend", 0) == 1) {
                server.recommendType = RecommendType.LEVEL_1;
            } else {
                server.recommendType = RecommendType.LEVEL_0;
            }

            // A missing service_type counts as 3, which is handled as OpenVPN.
            int serviceType = object.optInt("service_type", 3);
            if (serviceType == 3) {
                server.protocol = "ov";
                JSONArray pluginArray = object.optJSONArray("plugins");
                JSONObject config = object.optJSONObject("config");
                // An OpenVPN server with neither its own config nor a global openvpn config is
                // skipped.
                if (config == null) config = configJson.optJSONObject("openvpn");
                if (config != null) {
                    // 先尝试使用外部插件
                    if (!addPluginPort(server, config, pluginArray, pluginList)) {
                        addPorts(server, config);
                    }
                    serverList.add(server);
                }
            } else {
                // Type 4 servers are kept only when IPsec is allowed, and they get one fixed TCP
                // port 80.
                if (serviceType == 4 && !ipsecBanned) {
                    server.protocol = "ipsec";
                    server.addPort(new DefaultPort(server.host, "tcp", 80));
                    serverList.add(server);
                }
            }
        }
        return serverList;
    }

    /**
     * Uses the server's first plugin URL when it matches an installed plugin and the config has
     * prior_ports. The server then gets a single TCP port 80 carrying the obscure key and the URL,
     * and the method returns true; otherwise nothing is added.
     */
    private boolean addPluginPort(VpnServer server, final JSONObject config, JSONArray pluginArray, List<String> availablePlugins) {
        if (pluginArray != null && pluginArray.length() > 0) {
            String pluginUrl = pluginArray.optString(0, null);
            if (!TextUtils.isEmpty(pluginUrl) && !availablePlugins.isEmpty() && matchesPlugin(pluginUrl, availablePlugins)) {
                if (config.has("prior_ports")) {
                    JSONObject portObject = config.optJSONObject("prior_ports");
                    String key = portObject.optString("obscure-key");
                    Port port = new PriorPort(key, server.host, "tcp", 80);
                    port.plugin = pluginUrl;
                    server.addPort(port);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * URL-decodes the plugin URL, reads its plugin query parameter, and checks whether the part
     * before the first semicolon starts with any installed name. Example: plugin=abc-x;opt matches
     * the name abc. Parse errors are logged and give false.
     */
    private boolean matchesPlugin(String pluginUrl, List<String> availablePlugins) {
        try {
            Uri uri = Uri.parse(URLDecoder.decode(pluginUrl, "UTF-8"));
            String plugin = uri.getQueryParameter("plugin");
            if (plugin != null) {
                String[] array = plugin.split(";");
                for (String p : availablePlugins) {
                    if (array[0].startsWith(p)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Adds the ports from config in a fixed order: plain TCP, plain UDP, prior TCP, then prior
     * UDP. Prior ports carry the obscure key, and a missing entry becomes port 0 through optInt.
     */
    private void addPorts(VpnServer server, JSONObject config) {
        List<Port> portList = new ArrayList<>();
        if (config.has("ports")) {
            JSONObject ports = config.optJSONObject("ports");
            JSONArray tcpArray = ports.optJSONArray("tcp");
            if (tcpArray != null) {
                for (int i = 0; i < tcpArray.length(); i++) {
                    portList.add(new DefaultPort(server.host, "tcp", tcpArray.optInt(i)));
                }
            }

            JSONArray udpArray = ports.optJSONArray("udp");
            if (udpArray != null) {
                for (int i = 0; i < udpArray.length(); i++) {
                    portList.add(new DefaultPort(server.host, "udp", udpArray.optInt(i)));
                }
            }
        }
        if (config.has("prior_ports")) {
            JSONObject priorObject = config.optJSONObject("prior_ports");
            String key = priorObject.optString("obscure-key");
            JSONArray tcpArray = priorObject.optJSONArray("tcp");
            if (tcpArray != null) {
                for (int i = 0; i < tcpArray.length(); i++) {
                    portList.add(new PriorPort(key, server.host, "tcp", tcpArray.optInt(i)));
                }
            }
            JSONArray udpArray = priorObject.optJSONArray("udp");
            if (udpArray != null) {
                for (int i = 0; i < udpArray.length(); i++) {
                    portList.add(new PriorPort(key, server.host, "udp", udpArray.optInt(i)));
                }
            }
        }
        server.addPorts(portList);
    }

    /**
     * Reports a step with sec_used, the whole seconds since construction. Steps more than 120
     * seconds in, or with a negative elapsed time, are not reported. The optional key and value
     * are added only when both are non-null.
     */
    private void reportStep(STEP step, String key, String value) {
        if (step == null) return;
        long now = System.currentTimeMillis();
        // 忽略异常的时间
        int secPassed = (int) ((now - startTime) / 1000L);
        if (secPassed < 0 || secPassed > 120) return;

        Map<String, String> params = new HashMap<>();
        params.put("sec_used", String.valueOf(secPassed));
        if (key != null && value != null) params.put(key, value);

        VpnAgent.getInstance(context).reportEvent(step.mStepInfo, params);
    }
}
