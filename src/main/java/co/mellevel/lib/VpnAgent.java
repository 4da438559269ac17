/*
 * Runs the app's VPN connections as one shared instance: on first use it loads the user, the
 * server lists and the proxy setup on a background executor, then picks a server by protocol ("ov"
 * or "ipsec"), server type and recommendation level, and starts ACVpnService with an Intent.
 * Status broadcasts from the service go to StatusReceiver, which records timing, submits
 * connection stats and, when an attempt ends without connecting, calls tryNextPort to move on to
 * the next port or server. ActionReceiver handles the server-fetch steps: it resumes a pending
 * connect, or switches protocol when one server list is empty. Listener callbacks are posted to a
 * main-thread Handler and loop over a snapshot of the listener list, and StatusReceiver is only
 * registered by the first onConnectStart.
 */
package co.mellevel.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.config.OpenVpnBinary;
import co.mellevel.lib.config.ProxyPool;
import co.mellevel.lib.config.RemoteConfig;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.RecommendType;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.NetDiagManager;
import co.mellevel.lib.net.RemainQueryTask;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.net.SubmitConnTask;
import co.mellevel.lib.res.StringRes;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.stat.executor.SingleThreadExecutor;
import co.mellevel.lib.stat.util.NetworkUtils;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class VpnAgent {

    /**
     * The singleton keeps only the application context taken in the constructor, which is why the
     * static-field lint warning is suppressed. It is published by double-checked locking in init,
     * so it has to stay volatile.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile VpnAgent instance;
    /**
     * Guarded by synchronizing on the list itself. Notifiers loop over a copy from
     * snapshotListeners, so a listener may add or remove listeners inside its own callback.
     */
    private final List<VpnEventListener> listeners = new ArrayList<>();
    private Context appContext;
    private String customTag;
    /**
     * Decides which servers matchesServer accepts. loadServersAsync resets it from the VIP status,
     * and pickNextServer may drop it to FREE when no VIP server matches.
     */
    private ServerType serverType = ServerType.FREE;
    private boolean vipUser;
    private ActivityTracker activityTracker;
    private Handler handler;
    /**
     * The server being connected or last tried. pickServer, tryNextPort, startConnection and
     * switchToFreeServers replace it, and it can become null when no server matches.
     */
    private VpnServer currentServer;
    /**
     * Set only by resolveServer: it holds the first server passed in while random selection
     * applies, and it is cleared on the next call that does not apply random selection.
     */
    private VpnServer cachedServer;
    /**
     * Index into currentServer.getTotalPorts(). It is reset to 0 whenever the server changes, and
     * startConnection moves to another server when it has run past the end of the list.
     */
    private int portIndex;
    /**
     * Null after a connection succeeds. RECONNECT means a failure while the VPN was up and RETRY a
     * failed start; either one can switch findServerIn to random mode through RemoteConfig.
     */
    private ReconnectType reconnectType;
    private long connectedTime;
    /**
     * Used twice: as the delay before healthCheckTask runs after a start, and as the elapsed-time
     * limit in isReconnectTimedOut.
     */
    private long reconnectTimeoutMs = 20000L;
    /**
     * Set when a connect was asked for but no server could be picked yet. loadServersAsync and the
     * ping-success steps in ActionReceiver call connect when it is set, and ErrorNotifier clears
     * it.
     */
    private volatile boolean pendingConnect = false;
    /**
     * True from onConnectStart until a connected status or onConnectFailed. tryNextPort and
     * ReconnectTask only act while this or forceReconnect is set.
     */
    private volatile boolean connecting = false;
    private long lastStartTime;
    /**
     * Starts true, so an onConnectStart before the first load finishes only sets pendingConnect
     * and leaves the connect to loadServersAsync.
     */
    private volatile boolean loadingServers = true;
    private boolean autoSwitch = true;
    /**
     * Set by onConnectFailed and cleared by onConnectStart. While set, connect, tryNextPort,
     * ReconnectTask and healthCheckTask all stand down.
     */
    private volatile boolean userStopped;
    /**
     * Set by beginReconnect. The next ended-attempt broadcast then jumps straight to another
     * server, and ReconnectTask clears it once and starts the service in background mode.
     */
    private volatile boolean forceReconnect = false;
    private volatile boolean reconnectSucceededPending = false;
    /**
     * Start of a refresh-wait window that lasts cacheDurationSec seconds. A value of -1 or 0 means
     * no window is open, and the ping-success steps close the window by setting -1.
     */
    private long cacheStartTime;
    /**
     * Set by switchToFreeServers with autoConnect. It suppresses the failure stat for one
     * ended-attempt broadcast, and that broadcast clears it.
     */
    private volatile boolean resetPending = false;
    private boolean authFailed = false;
    private int cacheDurationSec = -1;
    private int retryCount = 0;
    private String listSource;

    /**
     * Posted reconnectTimeoutMs after each service start. If the VPN has still not connected and
     * the user stopped or the start timed out, it tells the running service to disconnect, passing
     * the negation of userStopped, and schedules stopServiceTask 10 s later.
     */
    private Runnable healthCheckTask = new Runnable() {
        @Override
        public void run() {
            if (ACVpnService.isConnected()) return;

            if (userStopped || isReconnectTimedOut()) {
                if (ACVpnService.getInstance() != null) ACVpnService.getInstance().disconnect(!userStopped);
                // Removing before posting keeps at most one stopServiceTask pending, so repeated
                // failures do not stack up stop attempts.
                handler.removeCallbacks(stopServiceTask);
                handler.postDelayed(stopServiceTask, 10000L);
            }
        }
    };

    /**
     * Stops ACVpnService only if an instance exists and it is neither connected nor running, so a
     * connection started again within the 10 s delay is left alone.
     */
    private Runnable stopServiceTask = new Runnable() {
        @Override
        public void run() {

            if (ACVpnService.getInstance() == null) return;

            if (!ACVpnService.isConnected() && !ACVpnService.running) {
                appContext.stopService(new Intent(appContext, ACVpnService.class));
            }
        }
    };
    /**
     * Posted by onConnectStart while a refresh window is open. It calls connect(false) so that an
     * IllegalStateException goes to onConnectFailed rather than being thrown on the Handler
     * thread.
     */
    private Runnable retryConnectTask = new Runnable() {
        @Override
        public void run() {
            if (!ACVpnService.isConnected()) {
                connect(false);
            }
        }
    };
    private StatusReceiver statusReceiver;
    private String abTestTag;
    private volatile String protocol;
    private volatile boolean openVpnBanned;
    private boolean ipsecBanned;
    private boolean multiProtoEnabled;

    private int connectCount;
    private int sessionCount;
    private volatile boolean statDisabled;
    private String simIsp;

    // value of Context.RECEIVER_NOT_EXPORTED (API 33)
    private static final int RECEIVER_NOT_EXPORTED = 0x4;

    /**
     * Reads the saved protocol settings and connect counters, records the SIM operator for event
     * params, and registers ActionReceiver for the activate and replace-server actions.
     * Registering the lifecycle callbacks casts the application context to Application.
     */
    private VpnAgent(Context context) {
        appContext = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        multiProtoEnabled = VpnConfigUtils.getPrefs(appContext).getBoolean("multi_proto_enabled", true);
        protocol = VpnConfigUtils.getPref(appContext, "preferred_protocol", "ov");
        // the stored ban flags are read but not applied; both start cleared
        VpnConfigUtils.getPrefs(appContext).getBoolean("ban_openvpn2", false);
        openVpnBanned = false;
        VpnConfigUtils.getPrefs(appContext).getBoolean("ban_ipsec2", false);
        ipsecBanned = false;
        // Counters are refreshed for the day before being read, so sessionCount starts from
        // today's count rather than yesterday's.
        VpnPrefs.refreshDailyConnect(appContext);
        connectCount = VpnPrefs.getVisibleConnectCount(appContext);
        sessionCount = VpnPrefs.getDailyConnectCount(appContext);
        statDisabled = VpnPrefs.isLegacyApiEnabled(appContext);

        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            simIsp = telephonyManager.getSimOperator();
        }

        listSource = VpnPrefs.getServerListSource(appContext);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(OpenVpnBinary.getActivateAction(appContext));
        intentFilter.addAction(OpenVpnBinary.getReplaceServerAction(appContext));
        registerInternalReceiver(new ActionReceiver(), intentFilter);

        activityTracker = new ActivityTracker();
        ((Application) appContext).registerActivityLifecycleCallbacks(activityTracker);
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so only broadcasts from
     * inside the app reach it. Older platforms use the two-argument form.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    public void setServerType(ServerType serverType) {
        this.serverType = serverType;
    }

    /**
     * True only when a cached server list exists and the version code saved with the valid server
     * list equals the running app's version code, which means the lists were saved by this build.
     */
    private boolean isSameCarrier() {
        int lastVersionCode = VpnPrefs.getValidServersVersionCode(appContext);
        return UserSession.hasCachedServers(appContext) && lastVersionCode == NetworkUtils.getVersionCode(appContext);
    }

    /**
     * Example with the default 20000 ms: lastStartTime of 0 (never started) gives false, and a
     * start 25 s ago with the service still not connected gives true.
     */
    private boolean isReconnectTimedOut() {
        return !isVpnRunning() && lastStartTime > 0 && System.currentTimeMillis() - lastStartTime > reconnectTimeoutMs;
    }

    /**
     * All steps run on the single-thread executor in this order: user, proxy pool, VIP type,
     * sorted OpenVPN list, then the IPsec list or forcing "ov", and backup servers. The sort
     * matters because pickNextServer and findServerIn move through servers by position.
     */
    private void loadServersAsync() {
        SingleThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Set again here because init may trigger this load while onConnectStart checks
                // the flag on another thread.
                loadingServers = true;

                if (UserSession.currentUser == null) {
                    UserSession.currentUser = UserSession.loadUser(appContext);

                    if (UserSession.currentUser != null) {
                        FirebaseAnalytics.getInstance(appContext).setUserId(String.valueOf(UserSession.currentUser.userId));
                    }
                }

                ProxyPool.init(appContext);
                // isVip is read only after the user has been loaded above, so a restored VIP user
                // starts with the UNIFIED server type.
                vipUser = UserSession.isVip();
                serverType = vipUser ? ServerType.UNIFIED : ServerType.FREE;
                UserSession.validServers = VpnConfigUtils.loadValidServers(appContext);
                Collections.sort(UserSession.validServers);

                // Without StrongSwan, multi-protocol is turned off and the protocol is forced to
                // "ov". The IPsec list is then not reloaded here.
                if (!VpnConfigUtils.isStrongSwanEnabled(appContext)) {
                    setMultiProtoEnabled(false, "ov");
                } else {
                    UserSession.cachedServers = VpnConfigUtils.loadValidIpsecServers(appContext);
                    Collections.sort(UserSession.cachedServers);
                }

                // Cleared before pendingConnect is checked, so an onConnectStart arriving after
                // this point connects itself and does not wait on this block.
                loadingServers = false;
                UserSession.serverCache.clear();
                UserSession.serverCache.putAll(VpnConfigUtils.loadBackupServersByArea(appContext));
                ProxyPool.loadConfig(appContext);

                if (pendingConnect) {
                    connect(false);
                }
                refreshConnectionState(false);

                // A refresh schedule is applied only in the foreground with the fetcher idle. A
                // positive duration opens a wait window starting now; zero or less instead checks
                // whether the network changed since the servers were last tested.
                if (activityTracker.isForeground() && !ServerFetcher.isBusy()) {
                    cacheDurationSec = RemoteConfig.applyRefreshSchedule(appContext);
                    if (cacheDurationSec > 0) {
                        cacheStartTime = System.currentTimeMillis();
                    } else {
                        refreshServerForCountry();
                    }
                }

                NetDiagManager.init();
            }
        });
    }

    /**
     * With a valid cache and no force, listeners hear that the agent is ready at once and a
     * HIGH-priority fetch may still run in the background. Otherwise an IMMEDIATE fetch starts
     * unless one is already running. Callers pass true when no server could be picked.
     */
    public void refreshConnectionState(boolean forceLoad) {
        boolean isSameCarrier = isSameCarrier();
        if (isSameCarrier && !forceLoad) {
            handler.post(new PreparedNotifier());
            activityTracker.notifyReadyToConnect();

            if (ServerFetcher.canStartFetch(appContext)) {
                PriorityExecutor.getInstance().execute(new ServerFetcher(appContext, Priority.HIGH));
            }
        } else if (!ServerFetcher.isBusy()) {
            PriorityExecutor.getInstance().execute(new ServerFetcher(appContext, Priority.IMMEDIATE));
        }
    }

    /**
     * Reuses the current server's host when possible, but takes the matching entry from the
     * current list so that updated ports and fields are used. A server from the other protocol
     * restarts selection from the top. If there is no current server or its host is missing from
     * the list, the next server is picked.
     */
    private VpnServer pickServer() {
        List<VpnServer> servers = TextUtils.equals(protocol, "ipsec") ? UserSession.cachedServers : UserSession.validServers;
        if (servers == null || servers.isEmpty()) return null;

        if (currentServer != null) {
            if (!TextUtils.equals(protocol, currentServer.protocol)) {
                return pickNextServer(null);
            }

            // Auto-switch with the remote random rule satisfied moves on from the current server
            // even though its host is still listed.
            if (autoSwitch) {
                if (reconnectType == ReconnectType.RETRY) {
                    if (RemoteConfig.isRetryTimesMatched(retryCount)) {
                        return pickNextServer(currentServer);
                    }
                } else if (reconnectType == ReconnectType.RECONNECT) {
                    if (RemoteConfig.isRandomServerEnabled(connectedTime)) {
                        return pickNextServer(currentServer);
                    }
                }
            }

            for (VpnServer server : servers) {
                if (TextUtils.equals(server.host, currentServer.host)) {
                    return server;
                }
            }
        }

        return pickNextServer(currentServer);
    }

    /**
     * With auto-switch on (or no previous server), it steps to the entry after lastServer in list
     * order and wraps to the top with a forced refresh. With auto-switch off, it stays in
     * lastServer's area. Example with 5 servers: last at index 2 gives findServerIn(servers, 3);
     * last at index 4 wraps to findServerIn(servers, 0) and reloads the lists.
     */
    private VpnServer pickNextServer(VpnServer lastServer) {
        List<VpnServer> servers = TextUtils.equals(protocol, "ipsec") ? UserSession.cachedServers : UserSession.validServers;
        if (servers == null || servers.size() <= 0) {
            return null;
        }

        if (autoSwitch || lastServer == null) {
            VpnServer server;
            // Also restarts from the top when the last server was FREE but the applied type no
            // longer is, so that servers of the new type can be reached. If nothing matches, a VIP
            // user with an idle fetcher falls back to FREE and tries once more; otherwise the
            // result is null.
            if (lastServer == null || (lastServer.serverType == ServerType.FREE && serverType != ServerType.FREE)) {
                if ((server = findServerIn(servers, 0)) != null) return server;
                if (UserSession.isVip() && !ServerFetcher.isBusy()) {
                    setServerType(ServerType.FREE);
                    return findServerIn(servers, 0);
                }

                return null;
            }

            // A lastServer that is missing from the list (indexOf is -1) falls through to a fresh
            // pick from index 0.
            int index = servers.indexOf(lastServer);
            if (index != -1) {
                index++;
                if (index < servers.size()) {
                    return findServerIn(servers, index);
                } else {
                    server = findServerIn(servers, 0);
                    refreshConnectionState(true);
                    return server;
                }
            }

            return findServerIn(servers, 0);
        }

        // Area-only selection returns the first same-area server found after the entry sharing
        // lastServer's host, or else the first same-area server. Example: [A1 h1, A2 h2, B1] with
        // last host h2 finds no later A entry, so the second loop returns A1.
        boolean hasSameHost = false;
        for (VpnServer server : servers) {
            if (server.isSameArea(lastServer)) {
                if (hasSameHost) {
                    return server;
                }

                if (TextUtils.equals(server.host, lastServer.host)) {
                    hasSameHost = true;
                }
            }
        }

        for (VpnServer server : servers) {
            if (server.isSameArea(lastServer)) {
                return server;
            }
        }

        return null;
    }

    /**
     * Returns true only when a ReconnectTask was scheduled. It needs a current server, an attempt
     * that is still active or forced, and VPN permission still granted. It waits 1 s before the
     * retry, or 2 s for IPsec.
     */
    private boolean tryNextPort() {

        if (currentServer == null) return false;

        if (userStopped || (!connecting && !forceReconnect)) {
            return false;
        }

        try {
            // A non-null prepare intent means the VPN consent has been revoked, so no silent retry
            // is tried. The catch treats a failing prepare call the same way.
            if (VpnService.prepare(appContext) != null) {
                return false;
            }
        } catch (Throwable throwable) {
            return false;
        }

        long delay = 1000L;
        if (TextUtils.equals(protocol, "ipsec")) {
            delay = 2000L;
        }

        // A forced reconnect, or any IPsec attempt, skips straight to another server, since the
        // IPsec start in startConnection does not use a port.
        if (forceReconnect || (TextUtils.equals(protocol, "ipsec"))) {
            portIndex = 0;
            currentServer = pickNextServer(currentServer);
        } else {
            // Example: a server with ports [p0, p1, p2] that fails on p0 moves to p1. The first
            // listener whose onRetryError returns true causes a retry on that port. If every
            // listener declines, or the index passes p2, the agent moves to the next server.
            portIndex++;
            if (portIndex < currentServer.getTotalPorts().size()) {
                Port port = currentServer.getTotalPorts().get(portIndex);
                Object[] copy = snapshotListeners();
                if (copy != null) {
                    for (Object item : copy) {
                        VpnEventListener listener = (VpnEventListener) item;
                        if (listener.onRetryError(port.port, port.proto)) {
                            handler.postDelayed(new ReconnectTask(), delay);
                            return true;
                        }
                    }
                }
            }

            portIndex = 0;
            currentServer = pickNextServer(currentServer);
        }

        // A new server needs some listener's isServerUsable to accept it. With no listeners at
        // all, only a forced reconnect goes ahead. A null server leaves currentServer null and
        // returns false.
        if (currentServer != null) {
            Object[] copy = snapshotListeners();
            if (copy != null) {
                for (Object item : copy) {
                    VpnEventListener listener = (VpnEventListener) item;
                    if (listener.isServerUsable(currentServer)) {
                        handler.postDelayed(new ReconnectTask(), delay);
                        return true;
                    }
                }
            } else if (forceReconnect) {
                handler.postDelayed(new ReconnectTask(), delay);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null rather than an empty array when nobody is registered, and every caller checks
     * for null before looping.
     */
    private Object[] snapshotListeners() {
        synchronized (listeners) {
            return listeners.size() > 0 ? listeners.toArray() : null;
        }
    }

    /**
     * Without random mode, lists that have LEVEL_1 entries are scanned from index to the end for
     * LEVEL_1 servers only, then the whole list with any level. Example, size 4 and index 2:
     * entries 2 and 3 at LEVEL_1, then 0, 1, 2, 3 at any level. Lists without LEVEL_1 are scanned
     * from index to the end only.
     */
    private VpnServer findServerIn(List<VpnServer> servers, int index) {
        boolean hasLevel1 = false;
        for (VpnServer item : servers) {
            if (item.recommendType == RecommendType.LEVEL_1) {
                hasLevel1 = true;
                break;
            }
        }

        int size = servers.size();
        boolean tryRandomMode = false;
        if (reconnectType == ReconnectType.RETRY) {
            if (RemoteConfig.isRetryTimesMatched(retryCount)) {
                tryRandomMode = true;
            }
        } else if (reconnectType == ReconnectType.RECONNECT) {
            if (RemoteConfig.isRandomServerEnabled(connectedTime)) {
                tryRandomMode = true;
            }
        }

        // In random mode the start index is replaced by a random one, and the scans wrap with a
        // modulo. With LEVEL_1 entries, i below 2×size checks LEVEL_1 only and the last size steps
        // accept any level, so each server is checked at least once at each stage.
        if (tryRandomMode) {
            index = new Random(System.currentTimeMillis()).nextInt(size);
        }

        if (hasLevel1) {
            if (tryRandomMode) {
                for (int i = index; i < size * 3; i++) {
                    VpnServer server = servers.get(i % size);
                    if (matchesServer(server, i < size * 2)) {
                        return server;
                    }
                }
            } else {
                for (int i = index; i < size * 2; i++) {
                    VpnServer server;
                    boolean level1Only = false;
                    if (i >= size) {
                        server = servers.get(i % size);
                    } else {
                        server = servers.get(i);
                        level1Only = true;
                    }
                    if (matchesServer(server, level1Only)) {
                        return server;
                    }
                }
            }
        } else {
            if (tryRandomMode) {
                for (int i = index; i < size * 2; i++) {
                    VpnServer server = servers.get(i % size);
                    if (matchesServer(server, false)) {
                        return server;
                    }
                }
            } else {
                for (int i = index; i < size; i++) {
                    VpnServer server = servers.get(i);
                    if (matchesServer(server, false)) {
                        return server;
                    }
                }
            }

        }

        return null;
    }

    /**
     * FREE accepts any non-VIP server. VIP and CUSTOM require exactly the same server type and no
     * Netflix server. UNIFIED accepts only VIP servers that are not Netflix servers. When level1
     * is true, the match is further limited to LEVEL_1 recommendations.
     */
    private boolean matchesServer(VpnServer server, boolean level1) {
        switch (serverType) {
            case FREE:
                if (server.isVipServer) {
                    return false;
                }

                if (level1 && server.recommendType != RecommendType.LEVEL_1) {
                    return false;
                }

                return true;

            case VIP:
            case CUSTOM:

                if (server.isNetflixServer()) {
                    return false;
                }

                if (server.serverType == serverType) {
                    return level1 ? server.recommendType == RecommendType.LEVEL_1 : true;
                }

                return false;

            case UNIFIED:

                if (server.isNetflixServer()) {
                    return false;
                }

                if (server.isVipServer) {
                    return level1 ? server.recommendType == RecommendType.LEVEL_1 : true;
                }

                return false;

            default:
                return false;
        }
    }

    /**
     * Starts a retest fetch only when the network is up and a test network name is saved that
     * differs from the current one. RemoteConfig decides whether the fetch is forced.
     */
    private void refreshServerForCountry() {
        if (NetworkUtils.isNetworkAvailable(appContext)) {
            String network = VpnPrefs.getTestServerNetwork(appContext);
            if (!TextUtils.isEmpty(network) && !TextUtils.equals(network, NetworkUtils.getNetworkName(appContext))) {
                boolean force = RemoteConfig.isRetestAllowed(appContext);
                PriorityExecutor.getInstance().execute(new ServerFetcher(appContext, Priority.HIGH, force));
            }
        }
    }

    /**
     * Sorts the session length into fixed buckets by whole seconds since connectedTime. Example:
     * 45 s goes in "30s-60s", 4 s in "1s-5s" and 7200 s in "1h+". Host and flag are added only
     * when a current server is known.
     */
    private void reportUseTime() {
        Map<String, String> values = new HashMap<>();
        long useTime = (System.currentTimeMillis() - connectedTime) / 1000L;
        if (useTime < 5L) {
            values.put("use_time", "1s-5s");
        } else if (useTime < 10L) {
            values.put("use_time", "5s-10s");
        } else if (useTime < 30L) {
            values.put("use_time", "10s-30s");
        } else if (useTime < 60L) {
            values.put("use_time", "30s-60s");
        } else if (useTime < 180L) {
            values.put("use_time", "1m-3m");
        } else if (useTime < 300L) {
            values.put("use_time", "3m-5m");
        } else if (useTime < 600L) {
            values.put("use_time", "5m-10m");
        } else if (useTime < 1800L) {
            values.put("use_time", "10m-30m");
        } else if (useTime < 3600L) {
            values.put("use_time", "30m-60m");
        } else {
            values.put("use_time", "1h+");
        }

        if (currentServer != null) {
            values.put("host_ip", currentServer.host);
            values.put("server", currentServer.flag);
        }

        StatAgent.logEventWithParams(appContext, "vpn_5_connection_info", values);
    }

    public boolean isAutoSwitch() {
        return autoSwitch;
    }

    public void setAutoSwitch(boolean autoSwitch) {
        this.autoSwitch = autoSwitch;
    }

    public ServerType getAppliedServerType() {
        return serverType;
    }

    /**
     * Returns true while the apply_default_protocol pref is still true, its default. Once
     * disableDefaultProtocol has run, the remote protocol_config's force_to_switch decides, and a
     * missing config gives false.
     */
    public boolean shouldSwitchProtocol() {
        boolean isDefaultApplied = VpnConfigUtils.getPrefs(appContext).getBoolean("apply_default_protocol", true);
        if (isDefaultApplied) return true;

        JSONObject config = ConfigManager.getRemoteJson("protocol_config");
        return config != null ? config.optBoolean("force_to_switch", false) : isDefaultApplied;
    }

    public boolean isVpnRunning() {
        return ACVpnService.isConnected();
    }

    public boolean isStatDisabled() {
        return statDisabled;
    }

    public boolean isAuthFailed() {
        return authFailed;
    }

    public VpnServer getCurrentServer() {
        return currentServer;
    }

    /**
     * The parameter shadows the currentServer field. While random selection applies with
     * auto-switch on, the given server is returned unchanged and the first one is remembered. The
     * next call without random selection returns the server after the remembered one and forgets
     * it. Every other case returns the next server after the argument.
     */
    public VpnServer resolveServer(VpnServer currentServer) {
        boolean shouldPickServer;
        if (reconnectType == ReconnectType.RETRY) {
            shouldPickServer = RemoteConfig.isRetryTimesMatched(retryCount);
        } else if (reconnectType == ReconnectType.RECONNECT) {
            shouldPickServer = RemoteConfig.isRandomServerEnabled(connectedTime);
        } else {
            shouldPickServer = false;
        }

        if (autoSwitch) {
            if (shouldPickServer) {
                if (cachedServer == null) {
                    cachedServer = currentServer;
                }

                return currentServer;
            }

            if (cachedServer != null) {
                VpnServer result = pickNextServer(cachedServer);
                cachedServer = null;
                return result;
            }
        }

        return pickNextServer(currentServer);
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Values other than "ipsec" and "ov" are ignored, which leaves both the field and the saved
     * pref unchanged.
     */
    public void setProtocol(String protocol) {
        if (TextUtils.equals(protocol, "ipsec") || TextUtils.equals(protocol, "ov")) {
            VpnConfigUtils.getPrefs(appContext).edit().putString("preferred_protocol", protocol).apply();
            this.protocol = protocol;
        }
    }

    /**
     * Applies only when StrongSwan is enabled. canSwitchProtocol then returns false, and
     * STEP_FINISH will not switch back to "ov".
     */
    public void banOpenVpn() {
        if (VpnConfigUtils.isStrongSwanEnabled(appContext)) {
            openVpnBanned = true;
            setProtocol("ipsec");
            disableDefaultProtocol();
            VpnConfigUtils.getPrefs(appContext).edit().putBoolean("ban_openvpn2", true).apply();
        }
    }

    public void banIpsec() {
        ipsecBanned = true;
        setProtocol("ov");
        disableDefaultProtocol();
        VpnConfigUtils.getPrefs(appContext).edit().putBoolean("ban_ipsec2", true).apply();
    }

    public boolean isIpsecBanned() {
        return ipsecBanned;
    }

    /**
     * All three conditions must hold. A single ban from either banOpenVpn or banIpsec blocks
     * protocol switching for the whole process.
     */
    public boolean canSwitchProtocol() {
        return multiProtoEnabled && !openVpnBanned && !ipsecBanned;
    }

    /**
     * Disabling forces the given protocol. Enabling keeps the current protocol and only updates
     * the flag and the pref.
     */
    public void setMultiProtoEnabled(boolean enabled, String protocol) {
        VpnConfigUtils.getPrefs(appContext).edit().putBoolean("multi_proto_enabled", enabled).apply();

        multiProtoEnabled = enabled;
        if (!multiProtoEnabled) {
            setProtocol(protocol);
        }
    }

    public void disableDefaultProtocol() {
        VpnConfigUtils.getPrefs(appContext).edit().putBoolean("apply_default_protocol", false).apply();
    }

    /**
     * Before Android 8 it always applies. From Android 8 on, it applies only while the service
     * notification is shown, the same condition startConnection needs before it uses
     * startForegroundService for the background restart.
     */
    public void beginReconnect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ACVpnService.isNotificationShown(appContext)) {
            forceReconnect = true;
            VpnConfigUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
        }
    }

    public String getCustomTag() {
        return customTag;
    }

    public void setCustomTag(String customTag) {
        this.customTag = customTag;
    }

    public void sendServiceAction(String value) {
        ACVpnService.sendAction(value);
    }

    /**
     * The stored pref is named for a legacy API, but here it controls whether SubmitConnTask stats
     * are sent.
     */
    public void setStatDisabled(boolean disabled) {
        VpnPrefs.setLegacyApiEnabled(appContext, disabled);
        statDisabled = disabled;
    }

    public void setListSource(String listSource) {
        this.listSource = listSource;
        VpnPrefs.setServerListSource(appContext, listSource);
    }

    public void reportSimpleEvent(String eventName) {
        reportEvent(eventName, null);
    }

    /**
     * A map passed by the caller is changed in place. vpn_status is "3" while connected; otherwise
     * "1" if the user stopped, then "4" for RECONNECT, "6" for RETRY and "2" for no retry type.
     * The server flag is added only while connected.
     */
    public void reportEvent(String eventName, Map<String, String> params) {
        Map<String, String> mergeParams = params != null ? params : new HashMap<String, String>();
        mergeParams.put("net_type", NetworkUtils.getNetworkType(appContext));
        mergeParams.put("vpn_count", String.valueOf(connectCount));

        if (!TextUtils.isEmpty(simIsp)) {
            mergeParams.put("sim_isp", simIsp);
        }

        if (!TextUtils.isEmpty(abTestTag)) {
            mergeParams.put("ab_test_tag", abTestTag);
        }

        if (!TextUtils.isEmpty(listSource)) {
            mergeParams.put("list_source", listSource);
        }

        if (isVpnRunning()) {
            if (currentServer != null) {
                mergeParams.put("server", currentServer.flag);
            }

            mergeParams.put("vpn_status", "3");
        } else {
            if (userStopped) {
                mergeParams.put("vpn_status", "1");
            } else {
                if (reconnectType == ReconnectType.RECONNECT) {
                    mergeParams.put("vpn_status", "4");
                } else if (reconnectType == ReconnectType.RETRY) {
                    mergeParams.put("vpn_status", "6");
                } else {
                    mergeParams.put("vpn_status", "2");
                }
            }
        }

        StatAgent.logEventWithParams(appContext, eventName, mergeParams);
    }

    /**
     * Creates the channel only once on Android 8 and later, with low importance and no lights,
     * vibration or badge. An existing channel keeps its settings.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager == null) return;

            NotificationChannel channel = notificationManager.getNotificationChannel("VPN Service");
            if (channel == null) {
                String name = context.getString(StringRes.channel_connection_status_name);
                String description = context.getString(StringRes.channel_connection_status_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                channel = new NotificationChannel("VPN Service", name, importance);
                channel.setDescription(description);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Double-checked locking makes sure the constructor, channel creation and the background load
     * each run once per process.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (VpnAgent.class) {
                if (instance == null) {
                    instance = new VpnAgent(context);
                    instance.createNotificationChannel(context);
                    instance.loadServersAsync();
                }
            }
        }
    }

    /**
     * Each call goes through init, so the first caller's context creates the agent and later
     * contexts are ignored.
     */
    public static VpnAgent getInstance(Context context) {
        init(context);
        return instance;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener gets each callback once.
     */
    public void addListener(VpnEventListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void removeListener(VpnEventListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * onConnectStart passes throwError true, so an IllegalStateException from starting the service
     * reaches that caller; other paths pass false and go to onConnectFailed instead. The counters
     * raised in onConnectStart are lowered again whenever no service start took place.
     */
    private void connect(boolean throwError) {
        handler.removeCallbacks(retryConnectTask);
        pendingConnect = false;
        // Returns early if the user has stopped or the service is already running, so a connect
        // arriving late from a background load cannot start a second session.
        if (userStopped || (ACVpnService.getInstance() != null && ACVpnService.running)) {
            return;
        }

        currentServer = pickServer();
        // With no usable server yet, the request is kept as pending and a forced reload is
        // started. The ping-success steps or the loader then call connect again.
        if (currentServer == null) {
            pendingConnect = true;
            refreshConnectionState(true);
            return;
        }

        try {
            if (VpnService.prepare(appContext) != null) {
                connectCount--;
                sessionCount--;
                handler.post(new PermissionNotifier());
                return;
            }
        } catch (Throwable throwable) {
            handler.post(new ErrorNotifier(4));
            return;
        }

        portIndex = 0;
        try {
            if (startConnection(false)) {
                handler.post(new ConnectingNotifier());
                return;
            }
        } catch (IllegalStateException e) {
            if (throwError) {
                throw e;
            } else {
                onConnectFailed();
            }
        }

        connectCount--;
        sessionCount--;
    }

    /**
     * Returns true when the service was started, or when a reload was queued with pendingConnect
     * set. It returns false only after an unexpected error, which is reported and shown as error
     * 3. Each start records lastStartTime and posts healthCheckTask.
     */
    private boolean startConnection(boolean background) {
        handler.removeCallbacks(healthCheckTask);
        try {
            String lastHost = currentServer.host;
            boolean clearServerTimes = false;
            int times = 0;
            // Moves to other servers, at most 5 times, while portIndex is past the end of the port
            // list. Example: portIndex 3 on a 3-port server picks the next server and resets the
            // index to 0. Reaching the same host again stops the loop. Either way, running the
            // loop resets the user-info and server-list times.
            while (portIndex >= currentServer.getTotalPorts().size() && times < 5) {
                times++;
                portIndex = 0;
                currentServer = pickNextServer(currentServer);
                if (currentServer == null) {
                    pendingConnect = true;
                    refreshConnectionState(true);
                    return true;
                }

                if (!TextUtils.equals(lastHost, currentServer.host)) {
                    clearServerTimes = true;
                } else {
                    clearServerTimes = true;
                    break;
                }
            }

            if (clearServerTimes) {
                VpnPrefs.resetUpdateUserInfoTime(appContext);
                VpnPrefs.clearServerListTimes(appContext);
            }
            handler.removeCallbacks(stopServiceTask);

            // The IPsec start sends only the host. When the app may be in the background (a forced
            // reconnect on Android 8+ with the notification shown), startForegroundService is used
            // instead of startService.
            if (TextUtils.equals(currentServer.protocol, "ipsec")) {
                Intent intent = new Intent(appContext, ACVpnService.class);
                intent.putExtra("protocol", "ipsec");
                intent.putExtra("server_address", currentServer.host);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && background && ACVpnService.isNotificationShown(appContext)) {
                    intent.putExtra("foreground_service", true);
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
                lastStartTime = System.currentTimeMillis();
                handler.postDelayed(healthCheckTask, reconnectTimeoutMs);

                return true;
            } else {
                // An "ov" server with an empty port list makes this get throw
                // IndexOutOfBoundsException, which the catch below treats as a need to reload and
                // connect later.
                Port port = currentServer.getTotalPorts().get(portIndex);
                Intent intent = new Intent(appContext, ACVpnService.class);
                intent.putExtra("protocol", "ov");
                intent.putExtra("connect_port", port);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && background && ACVpnService.isNotificationShown(appContext)) {
                    intent.putExtra("foreground_service", true);
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
                lastStartTime = System.currentTimeMillis();
                handler.postDelayed(healthCheckTask, reconnectTimeoutMs);
                return true;
            }
        } catch (Throwable throwable) {
            if (throwable instanceof IndexOutOfBoundsException) {
                pendingConnect = true;
                refreshConnectionState(true);
                return true;
            }

            // Starting a service from the background on Android 8+ can throw
            // IllegalStateException. It is rethrown so that connect or ReconnectTask decides how
            // to report the failure.
            if (throwable instanceof IllegalStateException) {
                throw throwable;
            }

            Crashlytics.logException(throwable);
            handler.postDelayed(new ErrorNotifier(3), 1000L);

            return false;
        }
    }

    /**
     * Passes the PendingIntent to ACVpnService through setConfigureIntent; nothing is launched
     * here.
     */
    public void launchPermissionIntent(PendingIntent pendingIntent) {
        ACVpnService.setConfigureIntent(pendingIntent);
    }

    /**
     * Removes VIP servers from both lists, re-sorts them and saves them, then moves the current
     * server to a FREE-eligible one. With autoConnect and a loaded user, it also expires the VIP
     * info, clears reward state and saves the user, and sets resetPending to skip one failure
     * stat.
     */
    public void switchToFreeServers(boolean autoConnect) {
        vipUser = false;

        List<VpnServer> removed = UserSession.validServers;
        List<VpnServer> list = new ArrayList<>();
        for (VpnServer server : removed) {
            if (!server.isVipServer) {
                list.add(server);
            }
        }
        UserSession.validServers = list;
        Collections.sort(UserSession.validServers);
        VpnConfigUtils.saveValidServers(appContext, UserSession.validServers);

        removed = UserSession.cachedServers;
        list = new ArrayList<>();
        for (VpnServer server : removed) {
            if (!server.isVipServer) {
                list.add(server);
            }
        }
        UserSession.cachedServers = list;
        Collections.sort(UserSession.cachedServers);
        VpnConfigUtils.saveValidIpsecServers(appContext, UserSession.cachedServers);

        serverType = ServerType.FREE;
        autoSwitch = true;
        portIndex = 0;
        if (currentServer != null) {
            currentServer = pickNextServer(currentServer);
        }

        if (autoConnect && UserSession.currentUser != null) {
            resetPending = true;
            VipInfo vipInfo = UserSession.currentUser.getVipInfo();
            if (vipInfo != null) {
                vipInfo.setExpireTime(0L);
            }
            VpnPrefs.clearRewardState(appContext);
            UserSession.saveUser(appContext, UserSession.currentUser, true);
        }
    }

    private enum ReconnectType {
        RECONNECT,
        RETRY,
    }

    /**
     * Posted by tryNextPort after a delay, so the same preconditions are checked again because
     * state may have changed since then. A forced reconnect is used up here: only that start runs
     * in background mode, and only it marks a success event as pending.
     */
    private class ReconnectTask implements Runnable {
        @Override
        public void run() {

            if (currentServer == null) return;

            if (userStopped || (!connecting && !forceReconnect)) {
                return;
            }

            boolean shouldReconnect = forceReconnect;
            if (forceReconnect) {
                forceReconnect = false;
                reconnectSucceededPending = true;

                reportSimpleEvent("vpn_5_reconnect_start");
            }

            try {
                startConnection(shouldReconnect);
            } catch (IllegalStateException e) {
                onConnectFailed();
                handler.postDelayed(new ErrorNotifier(8), 1000L);
            }
        }
    }

    private class LatencyPoller implements Runnable {
        @Override
        public void run() {
            // The largest value from the listeners wins. Example: listeners returning 300 and 1000
            // make this same poller run again 1000 ms later. currentServer is read again on each
            // poll.
            long latency = 0;
            Object[] copy = snapshotListeners();
            if (copy != null) {
                for (Object item : copy) {
                    VpnEventListener listener = (VpnEventListener) item;
                    long listenerLatency = listener.getServerLatency(currentServer);
                    if (listenerLatency > latency) {
                        latency = listenerLatency;
                    }
                }
            }

            // Polling continues while any listener returns a positive delay. When all listeners
            // return 0, the poll stops and ConnectedNotifier is posted once.
            if (latency == 0) {
                handler.post(new ConnectedNotifier());
            } else {
                handler.postDelayed(this, latency);
            }
        }
    }

    /**
     * Posted when an ended attempt could not be retried. It hands listeners the current server,
     * which may be null after selection failed.
     */
    private class ServerChangedNotifier implements Runnable {
        @Override
        public void run() {
            Object[] copy = snapshotListeners();
            if (copy != null) {
                for (Object item : copy) {
                    VpnEventListener listener = (VpnEventListener) item;
                    listener.onServerSelected(currentServer);
                }
            }
        }
    }

    private class ConnectedNotifier implements Runnable {
        @Override
        public void run() {
            Object[] copy = snapshotListeners();
            if (copy != null) {
                for (Object item : copy) {
                    VpnEventListener listener = (VpnEventListener) item;
                    listener.onServerConnected(currentServer);
                }
            }
        }
    }

    // 真正开始连接。
    private class ConnectingNotifier implements Runnable {
        @Override
        public void run() {
            Object[] copy = snapshotListeners();
            if (copy != null) {
                for (Object item : copy) {
                    VpnEventListener listener = (VpnEventListener) item;
                    listener.onServerConnecting(currentServer);
                }
            }
        }
    }

    // 主要用来提醒用户授权
    private class PermissionNotifier implements Runnable {
        @Override
        public void run() {
            // Permission is checked again when the notifier runs, because the user may have
            // granted it after the post. Listeners receive the system consent intent only when it
            // is still needed.
            Intent intent = VpnService.prepare(appContext);
            if (intent != null) {
                Object[] copy = snapshotListeners();
                if (copy != null) {
                    for (Object item : copy) {
                        VpnEventListener listener = (VpnEventListener) item;
                        listener.onServiceIntent(intent);
                    }
                }
            }
        }
    }

    // 错误提示。
    private class ErrorNotifier implements Runnable {

        private int errorCode;

        ErrorNotifier(int code) {
            errorCode = code;
        }

        @Override
        public void run() {
            // Clearing pendingConnect stops a later server-ready step from connecting on its own
            // after an error has been shown.
            pendingConnect = false;
            Object[] copy = snapshotListeners();
            if (copy != null) {
                for (Object item : copy) {
                    VpnEventListener listener = (VpnEventListener) item;
                    listener.onError(errorCode, VpnErrorMessages.getErrorName(errorCode));
                }
            }

            Map<String, String> params = new HashMap<>();
            if (TextUtils.equals(protocol, "ipsec")) {
                params.put("protocol", "ipsec");
            } else {
                params.put("protocol", "ov");
            }
            reportEvent("vpn_4_connect_error", params);
        }
    }

    // 已经准备好了现在可以连接了。
    private class PreparedNotifier implements Runnable {
        @Override
        public void run() {
            Object[] copy = snapshotListeners();
            if (copy != null) {
                for (Object item : copy) {
                    VpnEventListener listener = (VpnEventListener) item;
                    listener.onPrepared();
                }
            }

            // The prepare event is reported only while disconnected, so a list refresh during a
            // live session logs nothing.
            if (!isVpnRunning()) {
                reportSimpleEvent("vpn_4_connect_prepare");
            }
        }
    }

    /**
     * lastStatus and lastStatusTime track the last handled status and when it arrived.
     * lastStatusTime serves as the attempt start time in submitted stats and as the throttle clock
     * for failure stats.
     */
    private class StatusReceiver extends BroadcastReceiver {

        private int lastStatus = 0;
        private long lastStatusTime = 0L;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and goes down the ended-attempt path.
            int status = intent.getIntExtra("status", 0);
            if (status == 2) {
                lastStatus = 2;
                lastStatusTime = System.currentTimeMillis();
            } else if (status == 8) {
                // Stats and the LatencyPoller run only on the first status-8 broadcast after
                // another status. Repeated 8s still clear the retry state below. Example: 2, 8, 8
                // gives one success report.
                if (lastStatus != 8) {
                    connectedTime = System.currentTimeMillis();
                    lastStatus = 8;
                    refreshUserInfo();
                    handler.post(new LatencyPoller());

                    Map<String, String> params = new HashMap<>();
                    if (TextUtils.equals(protocol, "ipsec")) {
                        params.put("protocol", "ipsec");
                    } else {
                        params.put("protocol", "ov");
                    }
                    reportEvent("vpn_4_connect_succ", params);
                    if (reconnectType == ReconnectType.RETRY) {
                        reportEvent("vpn_4_retry_connect_succ", params);
                    }

                    if (!statDisabled) {
                        SubmitConnTask.Builder builder = new SubmitConnTask.Builder(appContext);
                        builder.setConnTime(lastStatusTime);
                        builder.setServer(currentServer);
                        builder.setPortIndex(portIndex);
                        builder.setRecent(true);
                        builder.setConnCount(connectCount);
                        builder.setDailyConnCount(sessionCount);
                        SubmitConnTask submitConnTask = builder.build();
                        if (submitConnTask != null) {
                            PriorityExecutor.getInstance().execute(submitConnTask);
                        }
                    }
                }

                // Clearing reconnectType and cancelling healthCheckTask ends the retry cycle, so
                // the next failure starts counting as a fresh one.
                if (RemoteConfig.shouldResetRetryTimes()) {
                    retryCount = 0;
                }
                reconnectType = null;
                handler.removeCallbacks(healthCheckTask);
                connecting = false;
                if (reconnectSucceededPending) {
                    reconnectSucceededPending = false;

                    reportSimpleEvent("vpn_5_reconnect_success");
                }

            } else if (status == 0) {

                if (reconnectSucceededPending) {
                    reconnectSucceededPending = false;
                }
                // Reports session length only if this ended a connection that had reached status 8
                // and a connect time is known.
                if (currentServer != null && lastStatus == 8) {
                    if (connectedTime > 0L) {
                        reportUseTime();
                    }
                }
                // Failure stats are sent only for attempts that never reached status 8 and were
                // not reset by switchToFreeServers. After a user stop, or on IPsec, they are
                // throttled to one per timeout (default 9000 ms): a broadcast 10 s after
                // lastStatusTime is sent, one 3 s after is skipped.
                if (currentServer != null && lastStatus != 8 && !resetPending) {

                    JSONObject remoteParam = ConfigManager.getRemoteJson("connect_vpn_param");
                    long timeout = remoteParam != null ? remoteParam.optLong("timeout", 9000L) : 9000L;
                    if (userStopped || TextUtils.equals(protocol, "ipsec")) {
                        if (System.currentTimeMillis() - lastStatusTime > timeout) {
                            if (!statDisabled) {
                                SubmitConnTask.Builder builder = new SubmitConnTask.Builder(appContext);
                                builder.setConnTime(lastStatusTime);
                                builder.setServer(currentServer);
                                builder.setPortIndex(portIndex);
                                builder.setRecent(false);
                                builder.setConnCount(connectCount);
                                builder.setDailyConnCount(sessionCount);
                                SubmitConnTask submitConnTask = builder.build();
                                if (submitConnTask != null) {
                                    PriorityExecutor.getInstance().execute(submitConnTask);
                                }
                            }

                            lastStatusTime = System.currentTimeMillis();
                        }
                    } else {
                        if (!statDisabled) {
                            SubmitConnTask.Builder builder = new SubmitConnTask.Builder(appContext);
                            builder.setConnTime(lastStatusTime);
                            builder.setServer(currentServer);
                            builder.setPortIndex(portIndex);
                            builder.setRecent(false);
                            builder.setConnCount(connectCount);
                            builder.setDailyConnCount(sessionCount);
                            SubmitConnTask submitConnTask = builder.build();
                            if (submitConnTask != null) {
                                PriorityExecutor.getInstance().execute(submitConnTask);
                            }
                        }
                        lastStatusTime = System.currentTimeMillis();
                    }
                }

                resetPending = false;
                // If a retry was scheduled, the status is reset and listeners are not told the
                // server changed, because the attempt goes on.
                if (tryNextPort()) {
                    lastStatus = 0;
                    return;
                }

                // A repeated ended status with no retry returns here, so ServerChangedNotifier and
                // the stop timer run only once per ended attempt.
                if (lastStatus == 0) return;

                lastStatus = 0;
                handler.post(new ServerChangedNotifier());

                handler.removeCallbacks(stopServiceTask);
                handler.postDelayed(stopServiceTask, 10000L);
            } else if (status == 9) {
                // Records the time and tells each listener it has disconnected. Session length is
                // reported when a later ended status arrives.
                lastStatus = 9;
                lastStatusTime = System.currentTimeMillis();
                Object[] copy = snapshotListeners();
                if (copy != null) {
                    for (Object item : copy) {
                        VpnEventListener listener = (VpnEventListener) item;
                        listener.onDisconnected();
                    }
                }
            }
        }
    }

    /**
     * The entry point for a user-started connect. It resets the stop and reconnect flags, counts
     * the attempt, and registers StatusReceiver on first use. It then waits for an open refresh
     * window, connects now if servers are loaded, or leaves the connect pending for the loader or
     * fetcher.
     */
    public void onConnectStart(VpnServer connectServer) {
        Map<String, String> params = new HashMap<>();
        if (TextUtils.equals(protocol, "ipsec")) {
            params.put("protocol", "ipsec");
        } else {
            params.put("protocol", "ov");
        }

        reportEvent("vpn_4_connect_start", params);
        if (reconnectType == ReconnectType.RETRY) {
            reportEvent("vpn_4_retry_connect_start", params);
        }

        VpnConfigUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());

        connecting = true;
        forceReconnect = false;
        reconnectSucceededPending = false;
        userStopped = false;
        currentServer = connectServer;
        connectCount++;
        sessionCount++;
        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver();
            registerInternalReceiver(statusReceiver, new IntentFilter(OpenVpnBinary.getBroadcastStatusAction(appContext)));
        }

        // The retry delay is the time already spent in the window, not the time left. Example: a
        // 30 s window opened 5 s ago retries after 5000 ms, and only while the fetcher is busy.
        if (cacheDurationSec > 0 && System.currentTimeMillis() - cacheStartTime <= cacheDurationSec * 1000 && ServerFetcher.isBusy()) {
            pendingConnect = true;
            long delay = System.currentTimeMillis() - cacheStartTime;
            handler.postDelayed(retryConnectTask, delay);
        } else if (!loadingServers && UserSession.hasCachedServers(appContext)) {
            connect(true);
        } else {
            pendingConnect = true;
            // While the first load is running, no refresh is started here, since loadServersAsync
            // calls connect itself once pendingConnect is set.
            if (!loadingServers) {
                refreshConnectionState(false);
            }
        }
    }

    /**
     * A failure while the VPN is up is counted as RECONNECT, with a refresh window based on how
     * long the session lasted. Otherwise the failure is reported, the type becomes RETRY and
     * retryCount is raised. In both cases the agent stops further automatic attempts and schedules
     * the service stop.
     */
    public void onConnectFailed() {
        if (isVpnRunning()) {
            reconnectType = ReconnectType.RECONNECT;
            if (!ServerFetcher.isBusy()) {
                cacheDurationSec = RemoteConfig.reconnectRefresh(appContext, connectedTime);
                if (cacheDurationSec > 0) {
                    cacheStartTime = System.currentTimeMillis();
                }
            }
        } else {
            Map<String, String> params = new HashMap<>();
            if (TextUtils.equals(protocol, "ipsec")) {
                params.put("protocol", "ipsec");
            } else {
                params.put("protocol", "ov");
            }

            reportEvent("vpn_4_connect_fail", params);
            if (reconnectType == ReconnectType.RETRY) {
                reportEvent("vpn_4_retry_connect_fail", params);
            }

            reconnectType = ReconnectType.RETRY;
            retryCount++;

            if (!ServerFetcher.isBusy()) {
                cacheDurationSec = RemoteConfig.retryRefresh(appContext, retryCount);
                if (cacheDurationSec > 0) {
                    cacheStartTime = System.currentTimeMillis();
                }
            }
        }

        VpnConfigUtils.putLongPref(appContext, "connect_time_stamp", 0L);

        // Setting userStopped makes tryNextPort, ReconnectTask, retryConnectTask and connect all
        // stand down until the next onConnectStart.
        userStopped = true;
        connecting = false;
        forceReconnect = false;
        reconnectSucceededPending = false;
        ACVpnService.setConnectionEnabled(false);
        handler.removeCallbacks(stopServiceTask);
        handler.removeCallbacks(retryConnectTask);
        handler.postDelayed(stopServiceTask, 10000L);
    }

    /**
     * Counts started activities to decide whether the app is in the foreground. It reports launch,
     * return and background events, and starts a fetch or remain query when the app comes to the
     * foreground.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        private int activityCount = 0;
        private volatile boolean foreground = false;
        private long lastPausedTime = 0L;
        private boolean readyNotified = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            foreground = true;
            // Runs only when the first activity starts. lastPausedTime is 0 only on the first
            // start in this process, which is reported as a launch; later starts are returns. A
            // return after more than 30 s re-arms the ready event.
            if (activityCount == 0) {
                ACVpnService.cancelNotification(appContext);
                if (lastPausedTime == 0L) {
                    reportSimpleEvent("vpn_0_launch");

                    if (!NetworkUtils.isNetworkAvailable(appContext)) {
                        reportSimpleEvent("vpn_0_network_not_available");
                    }
                } else {
                    if (System.currentTimeMillis() - lastPausedTime > 3000L) {
                        reportSimpleEvent("app_return_app");
                    }

                    if (System.currentTimeMillis() - lastPausedTime > 30000L) {
                        if (UserSession.hasCachedServers(appContext)) {
                            reportSimpleEvent("vpn_4_ready_to_connect");
                            readyNotified = true;
                        } else {
                            readyNotified = false;
                        }
                    }
                }
            }

            // Skipped while the first load is still running, because loadServersAsync applies the
            // refresh schedule itself when it finishes.
            if (activityCount == 0 && !loadingServers) {
                SingleThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (ServerFetcher.canStartFetch(appContext)) {
                            PriorityExecutor.getInstance().execute(new ServerFetcher(appContext, Priority.HIGH));
                        } else {
                            if (RemainQueryTask.shouldQuery(appContext)) {
                                PriorityExecutor.getInstance().execute(new RemainQueryTask(appContext, UserSession.currentUser));
                            }

                            if (!ServerFetcher.isBusy()) {
                                cacheDurationSec = RemoteConfig.applyRefreshSchedule(appContext);
                                if (cacheDurationSec > 0) {
                                    cacheStartTime = System.currentTimeMillis();
                                } else {
                                    refreshServerForCountry();
                                }
                            }
                        }
                    }
                });
            }
            activityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            lastPausedTime = System.currentTimeMillis();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Foreground ends only when the count reaches zero, so moving between activities does
            // not report going to the background.
            activityCount--;
            if (activityCount == 0) {
                foreground = false;
                reportSimpleEvent("app_go_to_background");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        private boolean isForeground() {
            return foreground;
        }

        /**
         * readyNotified limits the ready event to once per foreground period; onActivityStarted
         * re-arms it after long absences.
         */
        private void notifyReadyToConnect() {
            if (!readyNotified && foreground) {
                reportSimpleEvent("vpn_4_ready_to_connect");
                readyNotified = true;
            }
        }
    }

    /**
     * Without a user, or with user id 0, a fetch is started so the connected session gets user
     * info. It is skipped when a fetch is already running.
     */
    private void refreshUserInfo() {
        if (UserSession.currentUser == null || UserSession.currentUser.userId == 0) {
            if (!ServerFetcher.isBusy()) {
                PriorityExecutor.getInstance().execute(new ServerFetcher(appContext, Priority.HIGH));
            }
        }
    }

    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();
            if (TextUtils.equals(action, OpenVpnBinary.getActivateAction(context))) {

                STEP step = (STEP) intent.getSerializableExtra("step");
                if (step == STEP.STEP_REFRESH_USER_INFO) {

                    // Acts only on a change in VIP status. Losing VIP sets FREE and removes VIP
                    // servers; gaining VIP sets UNIFIED.
                    boolean shouldVip = UserSession.isVip();
                    if (vipUser != shouldVip) {
                        if (vipUser) {
                            setServerType(ServerType.FREE);
                        } else {
                            setServerType(ServerType.UNIFIED);
                        }

                        vipUser = shouldVip;
                        if (!vipUser) {
                            switchToFreeServers(false);
                        }
                    }

                    return;
                }

                boolean available = false;
                boolean cachedSuccess = false;
                // A ping success counts only for the protocol now in use and only with a non-empty
                // list for it. It then connects if a connect is pending, or else announces
                // readiness, and closes any refresh window.
                if (step == STEP.STEP_PING_SERVER_SUCCESS_IPSEC) {
                    available = TextUtils.equals(protocol, "ipsec");
                    cachedSuccess = UserSession.cachedServers != null && !UserSession.cachedServers.isEmpty();
                    if (available && cachedSuccess) {
                        if (pendingConnect) {
                            VpnConfigUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                            connect(false);
                        } else {
                            handler.post(new PreparedNotifier());
                        }
                        cacheDurationSec = -1;

                        activityTracker.notifyReadyToConnect();
                    }
                } else if (step == STEP.STEP_PING_SERVER_SUCCESS) {
                    available = TextUtils.equals(protocol, "ov");
                    cachedSuccess = UserSession.validServers != null && !UserSession.validServers.isEmpty();
                    if (available && cachedSuccess) {

                        if (pendingConnect) {
                            VpnConfigUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                            connect(false);
                        } else {
                            handler.post(new PreparedNotifier());
                        }
                        cacheDurationSec = -1;

                        activityTracker.notifyReadyToConnect();
                    }
                } else if (step == STEP.STEP_FINISH) {
                    // When the current protocol's list is empty after a fetch, it switches to the
                    // other protocol if switching is allowed, that protocol is not banned and its
                    // list is non-empty. Otherwise error 2 is shown while disconnected. A
                    // non-empty current list changes nothing here.
                    if (TextUtils.equals(protocol, "ipsec")) {
                        available = UserSession.cachedServers == null || UserSession.cachedServers.isEmpty();
                        if (available) {
                            cachedSuccess = UserSession.validServers != null && !UserSession.validServers.isEmpty();
                            if (shouldSwitchProtocol() && cachedSuccess && !openVpnBanned) {
                                setProtocol("ov");

                                if (pendingConnect) {
                                    VpnConfigUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                                    connect(false);
                                } else {
                                    handler.post(new PreparedNotifier());
                                }
                                cacheDurationSec = -1;

                                activityTracker.notifyReadyToConnect();
                            } else {
                                if (!isVpnRunning()) {
                                    handler.post(new ErrorNotifier(2));
                                }
                            }
                        }
                    } else {
                        available = UserSession.validServers == null || UserSession.validServers.isEmpty();
                        if (available) {
                            cachedSuccess = UserSession.cachedServers != null && !UserSession.cachedServers.isEmpty();
                            if (shouldSwitchProtocol() && cachedSuccess && !ipsecBanned) {
                                setProtocol("ipsec");

                                if (pendingConnect) {
                                    VpnConfigUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                                    connect(false);
                                } else {
                                    handler.post(new PreparedNotifier());
                                }
                                cacheDurationSec = -1;

                                activityTracker.notifyReadyToConnect();
                            } else {
                                if (!isVpnRunning()) {
                                    handler.post(new ErrorNotifier(2));
                                }
                            }
                        }
                    }

                    authFailed = false;
                } else if (step == STEP.STEP_FAIL_TO_AUTHORIZE) {
                    // The server-list times are cleared so the next fetch is not held back by the
                    // schedule after an authorization failure.
                    authFailed = true;

                    if (!isVpnRunning()) {
                        handler.post(new ErrorNotifier(7));
                    }
                    VpnPrefs.clearServerListTimes(appContext);
                }
            } else if (TextUtils.equals(action, OpenVpnBinary.getReplaceServerAction(context))) {

                // The new server is inserted right after the old entry when it sorts no later than
                // that entry; otherwise it is appended and the list re-sorted. The old entry is
                // marked for removal instead of being deleted, and the list is saved on the
                // single-thread executor.
                VpnServer oldServer = (VpnServer) intent.getSerializableExtra("old_server");
                VpnServer newServer = (VpnServer) intent.getSerializableExtra("new_server");
                if (oldServer != null && newServer != null && !ServerFetcher.isBusy()) {
                    boolean success = false;
                    for (int i = 0; i < UserSession.validServers.size(); i++) {
                        VpnServer server = UserSession.validServers.get(i);
                        if (TextUtils.equals(server.host, oldServer.host)) {
                            if (newServer.compareTo(server) <= 0) {
                                UserSession.validServers.add(i + 1, newServer);
                            } else {
                                UserSession.validServers.add(newServer);
                                Collections.sort(UserSession.validServers);
                            }
                            server.delay = VpnServer.DELAY_PENDING_TO_REMOVE;
                            success = true;
                            break;
                        }
                    }

                    if (success) {
                        SingleThreadExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                VpnConfigUtils.saveValidServers(appContext, UserSession.validServers);
                            }
                        });
                    }
                }
            }

        }
    }
}
