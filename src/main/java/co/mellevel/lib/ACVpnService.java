/*
 * Runs an Android VPN service that starts either an OpenVPN connection or an IPsec proxy, chosen
 * by the "protocol" extra of each start intent, and mirrors their progress in one foreground
 * notification and in status broadcasts. Both engines report back through onStatusChanged and
 * onErrorReport, which ignore reports for any protocol other than the one last started; status 8
 * means connected and 0 disconnected. Traffic updates from TrafficMonitor refresh the notification
 * text, report data flow once per connection after a minute, and fire a timer broadcast on a
 * growing interval. Static state lets other classes query and control the service: the single
 * instance, the connected/running flags and the per-owner socket maps. Sockets added through the
 * static add methods are protected from the tunnel at once if an instance exists, or later through
 * protectSockets.
 */
package co.mellevel.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import co.mellevel.lib.config.OpenVpnBinary;
import co.mellevel.lib.config.TrafficMonitor;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.openvpn.OpenVpnCallback;
import co.mellevel.lib.openvpn.OpenVpnConfig;
import co.mellevel.lib.openvpn.OpenVpnConnection;
import co.mellevel.lib.res.BoolRes;
import co.mellevel.lib.res.ColorRes;
import co.mellevel.lib.res.StringRes;
import co.mellevel.lib.stat.util.Logger;
import co.mellevel.lib.strongswan.IpsecProxy;

import com.crashlytics.android.Crashlytics;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ACVpnService extends VpnService implements TrafficMonitor.TrafficListener, OpenVpnCallback {
    /**
     * One id is shared by notify, startForeground and cancel, so each status update replaces the
     * same notification.
     */
    private static final int NOTIFY_ID = 1000;

    /**
     * Set in onCreate and cleared in onDestroy; while it is null the static helpers return false
     * or do nothing.
     */
    private static ACVpnService instance;
    /**
     * Activity opened when the notification is tapped; if building its launch intent throws,
     * getContentIntent returns null.
     */
    private static Class activityClass;
    private static PendingIntent configureIntent;

    /**
     * Created on the first IPsec start through reflection and kept for the life of the service.
     */
    private volatile IpsecProxy ipsecProxy;
    /**
     * Created on the first non-IPsec start, with the handler made in onCreate, and reused by later
     * starts.
     */
    private volatile OpenVpnConnection openVpnConnection;

    /**
     * True only while the last status was 8; gates the speed text in onTrafficUpdated.
     */
    public volatile boolean showTraffic = false;

    /**
     * Cleared by onDestroy and onRevoke; disconnect passes its negation to the OpenVPN stop, and
     * showNotification uses it to keep the notification up on status 0.
     */
    public volatile boolean wantConnected = true;
    /**
     * When false, showNotification posts only calls made with always set to true.
     */
    private volatile boolean notificationEnabled;

    /**
     * Static so sockets can be registered before a service instance exists; the maps are only read
     * or changed while holding socketLock.
     */
    private static final Map<Object, List<Socket>> tcpSocketsByOwner = new HashMap<>();
    private static final Map<Object, List<DatagramSocket>> udpSocketsByOwner = new HashMap<>();
    private static final Object socketLock = new Object();

    private LocalBinder binder;
    private Handler handler;
    private NetworkChangeReceiver networkReceiver;

    /**
     * Kept even while notifications are off, so updateNotificationState can redraw them when they
     * are turned back on.
     */
    private String notificationTitle, notificationContent;
    /**
     * Together with retryCount this sets when the next timer broadcast goes out in
     * onTrafficUpdated; 0 means none is scheduled.
     */
    private long lastConnectedTime = 0;
    private int retryCount = 0;
    /**
     * Replaced by every start intent's extra, so it is null if the extra is missing; status and
     * error reports for other protocols are then ignored.
     */
    private String protocol = "ov";

    /**
     * Last status seen by onStatusChanged; reused as the notification state when notifications are
     * re-enabled.
     */
    private int status = 0;

    /**
     * Counts consecutive NullPointerExceptions from posting the notification; a successful post
     * resets it.
     */
    private AtomicInteger nullPointerCount = new AtomicInteger(0);

    /**
     * Holds only drawables that were found by name; a missing resource has no key here.
     */
    private Map<String, Integer> statusIconIds = new HashMap<>();

    /**
     * Static so isConnected can read it without a lock; it is true only after status 8 and cleared
     * by disconnect.
     */
    private static volatile boolean connected = false;
    /**
     * Set by successful starts and by status 9, cleared by failed starts and by status 8; with
     * connected, it stops cancelNotification from removing the notification.
     */
    static volatile boolean running = false;

    /**
     * Time status 8 was reached; zeroed after the flow report so the report happens once per
     * connection.
     */
    private long connectedSince = 0;

    /**
     * Synchronized on the class like the static getters, so swapping the instance cannot
     * interleave with their checks.
     */
    private synchronized static void setInstance(ACVpnService service) {
        instance = service;
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, so the check stores only icons the
     * app actually ships; setNotificationIcon falls back between these keys.
     */
    private void loadStatusIcons() {
        int graphId = getResources().getIdentifier("icon_vpn_status_connected", "drawable", getPackageName());
        if (graphId > 0) {
            statusIconIds.put("connected", graphId);
        }

        int graphRtlId = getResources().getIdentifier("icon_vpn_status_connected_rtl", "drawable", getPackageName());
        if (graphRtlId > 0) {
            statusIconIds.put("connected_rtl", graphRtlId);
        }

        int waveId = getResources().getIdentifier("icon_vpn_status_connecting", "drawable", getPackageName());
        if (waveId > 0) {
            statusIconIds.put("connecting", waveId);
        }

        int waveRtlId = getResources().getIdentifier("icon_vpn_status_connecting_rtl", "drawable", getPackageName());
        if (waveRtlId > 0) {
            statusIconIds.put("connecting_rtl", waveRtlId);
        }
    }

    public static ACVpnService getInstance() {
        return instance;
    }

    /**
     * Request code 0 with no flags; any exception yields null, which leaves the notification with
     * no tap action.
     */
    private PendingIntent getContentIntent() {
        try {
            Intent launchIntent = new Intent(getBaseContext(), activityClass);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pi = PendingIntent.getActivity(this, 0, launchIntent, 0);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return pi;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs a live instance as well as the flag, so it reports false once the service is gone.
     */
    public synchronized static boolean isConnected() {
        return instance != null && connected;
    }

    public synchronized static boolean isOpenVpnActive() {
        return (instance != null
                && instance.openVpnConnection != null
                && instance.openVpnConnection.isActive()
        );
    }

    /**
     * True only if the "connect_time_stamp" pref is set and at most 60,000 ms old; for example, a
     * stamp 10 s old passes and one 2 minutes old does not, and a stored 0 means never stamped.
     */
    public boolean isRecentlyConnected() {
        long lastConnectTime = VpnConfigUtils.getLongPref(this, "connect_time_stamp");
        return lastConnectTime != 0 && (System.currentTimeMillis() - lastConnectTime <= 60 * 1000);
    }

    /**
     * Protects every registered socket again, for example sockets added while no instance existed.
     */
    public void protectSockets() {
        synchronized (socketLock) {
            for (List<DatagramSocket> sockets : udpSocketsByOwner.values()) {
                for (DatagramSocket s : sockets) {
                    protect(s);
                }
            }

            for (List<Socket> sockets : tcpSocketsByOwner.values()) {
                for (Socket s : sockets) {
                    protect(s);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(OpenVpnBinary.getBindServiceAction(this))) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationEnabled = isNotificationShown(this);
        TrafficMonitor.addListener(this);
        setInstance(this);
        binder = new LocalBinder();
        handler = new Handler();
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
        loadStatusIcons();
    }

    @Override
    public void onDestroy() {
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Throwable e) {
            }
            networkReceiver = null;
        }

        TrafficMonitor.removeListener(this);
        wantConnected = false;
        disconnect(false);
        setInstance(null);
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        Map<String, String> paramsMap = new HashMap<>();
        if (TextUtils.equals(protocol, "ipsec")) {
            paramsMap.put("protocol", "ipsec");
        } else {
            paramsMap.put("protocol", "ov");
        }
        VpnAgent.getInstance(ACVpnService.this).reportEvent("vpn_5_unactive_disconnect", paramsMap);
        wantConnected = false;
        disconnect(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        // Any value other than "ipsec", null included, takes the OpenVPN branch below.
        protocol = intent.getStringExtra("protocol");
        String serverAddress;
        boolean foregroundService = intent.getBooleanExtra("foreground_service", false);
        if (TextUtils.equals(protocol, "ipsec")) {
            try {
                if (ipsecProxy == null) {
                    // The proxy is loaded by name with a constructor taking this service. If the
                    // class is missing, construction throws, or the object is not an IpsecProxy,
                    // IPsec is banned through VpnAgent and status 0 is reported.
                    String classPath = "co.mellevel.lib.strongswan.CharonVpnServiceProxy";
                    Class proxyClass = Class.forName(classPath);
                    Object proxyObject = proxyClass.getConstructor(ACVpnService.class).newInstance(this);
                    if (proxyObject instanceof IpsecProxy) {
                        ipsecProxy = (IpsecProxy) proxyObject;
                    }
                }

                if (ipsecProxy == null) {
                    running = false;
                    VpnAgent.getInstance(ACVpnService.this).banIpsec();
                    onStatusChanged("ipsec", 0);
                    return START_NOT_STICKY;
                }
            } catch (Throwable t) {
                running = false;
                VpnAgent.getInstance(ACVpnService.this).banIpsec();
                onStatusChanged("ipsec", 0);
                return START_NOT_STICKY;
            }

            // IPsec goes ahead only when the connect stamp is under a minute old; otherwise it
            // falls through to the not-running path. State 2 has no case in getStateText, so the
            // notification shows the starting text.
            if (isRecentlyConnected()) {
                wantConnected = true;
                running = true;
                serverAddress = intent.getStringExtra("server_address");
                ipsecProxy.setNextServer(serverAddress);

                String tip = getStateText(2);
                showNotification(tip, tip, 2, foregroundService);
                return START_STICKY_COMPATIBILITY;
            }

        } else {
            Port remotePort = (Port) intent.getSerializableExtra("connect_port");
            if (openVpnConnection == null) {
                openVpnConnection = new OpenVpnConnection(this, handler);
            }
            openVpnConnection.setEnabled(true);

            // Because of the short-circuit, start is called only when the connect stamp is recent;
            // a false result from start also falls through.
            if (isRecentlyConnected() && openVpnConnection.start(remotePort)) {
                wantConnected = true;
                running = true;
                String tip = getStateText(2);
                showNotification(tip, tip, 2, foregroundService);
                return START_STICKY_COMPATIBILITY;
            }
        }

        // Covers a stale stamp or a failed start. A service started in the foreground is expected
        // to call startForeground, so it posts a notification with always set and then removes it
        // at once.
        running = false;
        if (foregroundService) {
            String tip = getStateText(2);
            showNotification(tip, tip, 2, true);
            stopForeground(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean protect(int fd) {
        Logger.info("ACVpnService", "Protecting fd out of VPN:" + fd);
        return super.protect(fd);
    }

    @Override
    public void onTrafficUpdated(long bytesIn, long bytesOut, long bytesInDiff, long bytesOutDiff) {
        if (showTraffic) {
            String downStr = formatTraffic(bytesIn, false);
            String inStr = formatTraffic(bytesInDiff / 2, true);
            String upStr = formatTraffic(bytesOut, false);
            String outStr = formatTraffic(bytesOutDiff / 2, true);
            String tip = String.format("↓%2$s/s %1$s - ↑%4$s/s %3$s", downStr, inStr, upStr, outStr);
            showNotification(tip, null, 8, false);
        }

        // After more than 60 s connected, the total bytes received are reported once; zeroing
        // connectedSince blocks repeats until the next status 8.
        if (connected && connectedSince != 0 && System.currentTimeMillis() - connectedSince > 60 * 1000) {
            VpnConfigUtils.reportNetworkFlow(this, bytesIn);
            connectedSince = 0;
        }

        // the broadcast interval doubles on each send, at most three times
        if (connected && lastConnectedTime != 0
                && (System.currentTimeMillis() - lastConnectedTime) > 30000 * Math.pow(2, retryCount)) {
            // The threshold is 30000 * 2^retryCount ms: the first broadcast comes 30 s after
            // connecting, then 60 s and 120 s later, and after that every 240 s, since retryCount
            // stops at 3.
            if (retryCount < 3) {
                retryCount += 1;
            }
            Intent intent = new Intent(OpenVpnBinary.getTimerTaskAction(this));
            sendBroadcast(intent);

            lastConnectedTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets both flags to the argument, but always disables the OpenVPN connection and calls
     * disconnect, whatever the argument; any exception is swallowed.
     */
    public synchronized static void setConnectionEnabled(boolean enable) {
        if (instance != null) {
            instance.wantConnected = enable;
            running = enable;

            try {
                if (instance.openVpnConnection != null) {
                    instance.openVpnConnection.setEnabled(false);
                }
                instance.disconnect(false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A live instance's flag wins; otherwise the persisted preference is used, defaulting to true.
     */
    public static boolean isNotificationShown(Context context) {
        if (instance != null) {
            return instance.notificationEnabled;
        }
        return VpnPrefs.getNotificationStatus(context, true);
    }

    /**
     * Builds a tunnel builder carrying the app name as session and the static configure intent,
     * which stays null until setConfigureIntent is called.
     */
    public Builder createBuilder() {
        Builder builder = new Builder();
        builder.setSession(getString(StringRes.app_name));
        builder.setConfigureIntent(configureIntent);
        return builder;
    }

    /**
     * Speeds convert bytes to bits and use base 1000 with a lower-case "k"; totals use base 1024.
     * For example, a total of 1536 B gives exp 1 and "1.5 KB", and a speed of 250,000 B gives
     * 2,000,000 bits, exp 2 and "2.0 Mbit"; values below the base are printed raw.
     */
    private String formatTraffic(long count, boolean isSpeed) {
        if (isSpeed) {
            count *= 8;
        }

        int unit = isSpeed ? 1000 : 1024;
        if (count < unit) {
            return count + (isSpeed ? " bit" : " B");
        }

        int exp = (int) (Math.log(count) / Math.log(unit));
        String pre = (isSpeed ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";

        return isSpeed ? String.format(Locale.getDefault(), "%.1f %sbit", count / Math.pow(unit, exp), pre)
                : String.format(Locale.getDefault(), "%.1f %sB", count / Math.pow(unit, exp), pre);
    }

    /**
     * The text is saved before any gate. It then returns early when notifications are off (unless
     * always is set), when there is no manager, or when not running and state is not 8; state 0
     * keeps the current notification while wantConnected and otherwise drops it. Passing always
     * bypasses these gates.
     */
    public void showNotification(String title, String content, int state, boolean always) {
        this.notificationTitle = title;
        this.notificationContent = content;
        if (!notificationEnabled && !always) {
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }

        if (!running && state != 8 && !always) {
            stopForeground(true);
            return;
        }

        if (state == 0 && !always) {
            if (wantConnected) {
                return;
            }
            stopForeground(true);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (mNotificationManager.getNotificationChannel("VPN Service") == null) {
                CharSequence name = getString(StringRes.channel_connection_status_name);
                String description = getString(StringRes.channel_connection_status_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel("VPN Service", name, importance);
                channel.setDescription(description);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        // The channel id must match the one created above, or on API 26+ the notification is not
        // shown.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "VPN Service");
        setNotificationIcon(mBuilder, state);

        mBuilder.setContentTitle(title);
        mBuilder.setOngoing(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setColor(getResources().getColor(ColorRes.notification_bg_color));
        mBuilder.setContentIntent(getContentIntent());
        mBuilder.setWhen(0L);
        mBuilder.setPriority(Notification.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setForegroundCategory(mBuilder);
        }
        if (!TextUtils.isEmpty(content)) {
            mBuilder.setTicker(content);
        }

        // notify and startForeground share NOTIFY_ID so one notification serves both. A third
        // NullPointerException in a row turns notifications off for this instance without saving
        // that; other throwables go to Crashlytics.
        try {
            Notification notification = mBuilder.build();
            mNotificationManager.notify(NOTIFY_ID, notification);
            startForeground(NOTIFY_ID, notification);
            nullPointerCount.set(0);
        } catch (Throwable t) {
            if (t instanceof NullPointerException) {
                if (nullPointerCount.incrementAndGet() >= 3) {
                    updateNotificationState(this, false, false);
                }
            } else {
                Crashlytics.logException(t);
            }
        }
    }

    /**
     * Leaves the notification alone while connected or running, so only a fully idle service
     * removes it.
     */
    static void cancelNotification(Context context) {
        if (connected || running) return;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }

        try {
            mNotificationManager.cancel(NOTIFY_ID);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Level 8 uses the connected text and icons; every other level uses the connecting ones.
     * Right-to-left layouts prefer the "_rtl" variant and fall back through the other keys: for
     * example, RTL at level 4 with only "connected" loaded uses "connected". If no key matches, no
     * small icon is set.
     */
    private void setNotificationIcon(NotificationCompat.Builder builder, int level) {
        boolean isRTL = getResources().getBoolean(BoolRes.is_right_to_left);
        if (level == 8) {
            builder.setContentText(getString(StringRes.state_connected));
            if (!statusIconIds.isEmpty()) {
                if (isRTL) {
                    if (statusIconIds.containsKey("connected_rtl")) {
                        builder.setSmallIcon(statusIconIds.get("connected_rtl"));
                    } else if (statusIconIds.containsKey("connected")) {
                        builder.setSmallIcon(statusIconIds.get("connected"));
                    }
                } else {
                    if (statusIconIds.containsKey("connected")) {
                        builder.setSmallIcon(statusIconIds.get("connected"));
                    }
                }
            }
        } else {
            builder.setContentText(getString(StringRes.state_connecting));
            if (!statusIconIds.isEmpty()) {
                if (isRTL) {
                    if (statusIconIds.containsKey("connecting_rtl")) {
                        builder.setSmallIcon(statusIconIds.get("connecting_rtl"));
                    } else if (statusIconIds.containsKey("connecting")) {
                        builder.setSmallIcon(statusIconIds.get("connecting"));
                    } else if (statusIconIds.containsKey("connected_rtl")) {
                        builder.setSmallIcon(statusIconIds.get("connected_rtl"));
                    } else if (statusIconIds.containsKey("connected")) {
                        builder.setSmallIcon(statusIconIds.get("connected"));
                    }
                } else {
                    if (statusIconIds.containsKey("connecting")) {
                        builder.setSmallIcon(statusIconIds.get("connecting"));
                    } else if (statusIconIds.containsKey("connected")) {
                        builder.setSmallIcon(statusIconIds.get("connected"));
                    }
                }
            }
        }
    }

    /**
     * Codes 5 and 6 share the auth text; any code without a case, such as 2 or 9, gets the
     * starting text.
     */
    private String getStateText(int curStatus) {
        switch (curStatus) {
            case 8:
                return getString(StringRes.state_connected);

            case 4:
                return getString(StringRes.state_connecting);

            case 0:
                return getString(StringRes.state_disconnected);

            case 5:
            case 6:
                return getString(StringRes.state_auth);

            case 7:
                return getString(StringRes.state_get_config);

            case 10:
                return getString(StringRes.state_wait);

            default:
                return getString(StringRes.state_starting);
        }
    }

    @TargetApi(21)
    private void setForegroundCategory(NotificationCompat.Builder builder) {
        // "service" is the standard service category, and local-only keeps the notification on
        // this device instead of bridging it to others.
        builder.setCategory("service");
        builder.setLocalOnly(true);
    }

    public static void setActivityClass(Class clz) {
        activityClass = clz;
    }

    public synchronized static void setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
    }

    public synchronized static void setOpenVpnTag(String tag) {
        // A null tag is ignored so OpenVpnConfig.tag keeps its current value.
        if (tag != null) OpenVpnConfig.tag = tag;
    }

    /**
     * Passes a command to the running OpenVPN process's management interface.
     */
    public synchronized static void sendAction(String action) {
        if (instance != null && instance.openVpnConnection != null) {
            instance.openVpnConnection.sendCommand(action);
        }
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Always saves the choice, unlike the internal calls that pass false.
     */
    public static void setNotificationEnabled(Context context, boolean enabled) {
        updateNotificationState(context, enabled, true);
    }

    /**
     * Turning off removes the foreground notification. Turning on redraws the saved text with the
     * last status, but only if a title was ever saved. needPersist false makes the change last
     * only as long as the instance.
     */
    public static void updateNotificationState(Context context, boolean enabled, boolean needPersist) {
        if (instance != null) {
            instance.notificationEnabled = enabled;
            if (!enabled) {
                instance.stopForeground(true);
            } else if (!TextUtils.isEmpty(instance.notificationTitle)) {
                instance.showNotification(instance.notificationTitle, instance.notificationContent, instance.status, false);
            }
        }

        if (needPersist) {
            VpnPrefs.setNotificationStatus(context, enabled);
        }
    }

    /**
     * connected is cleared before taking the lock so isConnected reports false at once. Under the
     * lock, the OpenVPN stop gets the retry flag and whether the user gave up, and the IPsec next
     * server is cleared.
     */
    public void disconnect(boolean needRetry) {
        connected = false;
        synchronized (this) {
            if (openVpnConnection != null) {
                openVpnConnection.stop(needRetry, !wantConnected);
            }

            if (ipsecProxy != null) {
                ipsecProxy.setNextServer(null);
            }
        }
    }

    @Override
    public void onStatusChanged(String protocol, int status) {
        if (!TextUtils.equals(this.protocol, protocol)) {
            return;
        }

        Logger.info("ACVpnService", "Current status:" + status);
        this.status = status;

        if (status == 8) {
            showTraffic = true;
            running = false;
            lastConnectedTime = System.currentTimeMillis();
            retryCount = 0;
            connectedSince = System.currentTimeMillis();

        } else {
            showTraffic = false;
            lastConnectedTime = 0;
            connectedSince = 0;
            if (status == 9) {
                running = true;
            }
        }

        String curState = getStateText(status);
        showNotification(curState, curState, status, false);
        connected = status == 8;

        Intent intent = new Intent(OpenVpnBinary.getBroadcastStatusAction(this));
        intent.putExtra("status", status);
        intent.putExtra("protocol", protocol);
        sendBroadcast(intent);

        if (status == 0) {
            if (TextUtils.equals(protocol, "ov")) {
                disconnect(false);
            } else {
                if (ipsecProxy != null) {
                    ipsecProxy.setNextServer(null);
                }
            }
        }
    }

    @Override
    public void onErrorReport(String protocol, int errorType, String message) {
        if (!TextUtils.equals(this.protocol, protocol)) {
            return;
        }

        Logger.warn("ACVpnService", errorType + " error:" + message);
        Intent intent = new Intent(OpenVpnBinary.getBroadcastStatusAction(this));
        intent.putExtra("status", errorType);
        intent.putExtra("error", message);
        intent.putExtra("protocol", protocol);
        sendBroadcast(intent);
    }

    /**
     * Has no methods; onBind returns it for the library's bind action.
     */
    public class LocalBinder extends Binder {
    }

    @SuppressLint("MissingPermission")
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }

            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager == null) {
                return;
            }

            try {
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (openVpnConnection != null) {
                    openVpnConnection.onNetworkChanged(mNetworkInfo);
                }
            } catch (SecurityException e) {
                // ignore
            }
        }
    }

    /**
     * Creates the owner's list on first use and ignores a socket already in it. A new socket is
     * protected right away if an instance exists; otherwise protectSockets must be called later.
     */
    public static void addDatagramSocket(Object owner, DatagramSocket socket) {
        synchronized (socketLock) {
            if (!udpSocketsByOwner.containsKey(owner)) {
                udpSocketsByOwner.put(owner, new ArrayList<DatagramSocket>());
            }
            List<DatagramSocket> list = udpSocketsByOwner.get(owner);
            if (!list.contains(socket)) {
                list.add(socket);
                if (instance != null) {
                    instance.protect(socket);
                }
            }
        }

    }

    /**
     * Same rules as addDatagramSocket, for TCP sockets.
     */
    public static void addSocket(Object owner, Socket socket) {
        synchronized (socketLock) {
            if (!tcpSocketsByOwner.containsKey(owner)) {
                tcpSocketsByOwner.put(owner, new ArrayList<Socket>());
            }
            List<Socket> list = tcpSocketsByOwner.get(owner);
            if (!list.contains(socket)) {
                list.add(socket);
                if (instance != null) {
                    instance.protect(socket);
                }
            }
        }
    }

    /**
     * Only drops the owner's lists; the sockets are neither closed nor unprotected.
     */
    public static void removeSockets(Object owner) {
        synchronized (socketLock) {
            udpSocketsByOwner.remove(owner);
            tcpSocketsByOwner.remove(owner);
        }
    }
}
