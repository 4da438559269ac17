/*
 * Holds process-wide user and server state: the cached user record, the VIP flag, server lists and
 * a per-server cache of replacement servers. loadUser and saveUser move the user between memory
 * and user.dat in the cache directory. Both keep vipActive in step with the record, and ProxyPool
 * reads that flag through isVip. switchServer replaces a poorly scoring server with a cached
 * replacement off the main thread and announces the swap by broadcast.
 */
package co.mellevel.lib.config;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.PingTester;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.stat.util.GsonUtils;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSession {
    public static volatile UserInfo currentUser;
    /**
     * The last server that was replaced. A later call for the same host returns at once, so that
     * host is not replaced twice in a row.
     */
    private static VpnServer lastServer;

    public static List<VpnServer> validServers = new ArrayList<>();
    public static List<VpnServer> cachedServers = new ArrayList<>();

    private static volatile boolean switching = false;
    /**
     * Keyed by VpnConfigUtils.serverKey(server). switchServer takes replacements from the front of
     * each list.
     */
    public static final Map<String, List<VpnServer>> serverCache = new HashMap<>();

    /**
     * Volatile so that ProxyPool calls on other threads see the latest value.
     */
    private static volatile boolean vipActive = false;

    public static boolean isVip() {
        return vipActive;
    }

    /**
     * Returns null when the file is missing, cannot be read or parsed, or holds userId 0;
     * vipActive is left unchanged in those cases. Otherwise it sets vipActive from the record and
     * then reconciles the rewarded-VIP state.
     */
    public static UserInfo loadUser(Context context) {
        String filename = VpnConfigUtils.getCachePath(context, "user.dat");
        File file = new File(filename);
        if (!file.exists()) {
            return null;
        }

        try {
            String content = ObjectFileStore.readText(filename, "UTF-8");
            UserInfo user = GsonUtils.fromJson(content, UserInfo.class);
            if (user == null || user.userId == 0) {
                return null;
            }

            vipActive = user.isVip();

            long rewardDuration = VpnPrefs.getRewardedTimeMillis(context);
            long rewardTimestamp = VpnPrefs.getRewardedTimestamp(context);
            boolean vip = vipActive;

            if (vip) {
                // A rewarded VIP lapses once its rewarded duration has passed
                if (rewardDuration > 0 && rewardTimestamp > 0 && System.currentTimeMillis() - rewardTimestamp > rewardDuration) {
                    vipActive = false;
                    VpnPrefs.setUpdateUserInfoTime(context, 0);
                    VpnPrefs.setPingServerTime(context, 0);
                    VipInfo vipInfo = user.getVipInfo();
                    if (vipInfo != null) {
                        vipInfo.setExpireTime(0);
                    }
                    VpnPrefs.clearRewardState(context);
                    VpnPrefs.setShowRewardExpired(context, true);
                    saveUser(context, user, false);
                }
            } else if (rewardDuration > 0 && rewardTimestamp > 0) {
                VpnPrefs.clearRewardState(context);
                VpnPrefs.setShowRewardExpired(context, true);
            }

            // The user is returned even after a lapse; only vipActive and the stored state reflect
            // the change.
            return user;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only checks whether the file exists. The "ipsec" protocol uses its own file name.
     */
    public static boolean hasCachedServers(Context context) {
        String filename;
        if (!TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ipsec")) {
            filename = VpnConfigUtils.getCachePath(context, "server_valid_cached.ser");
        } else {
            filename = VpnConfigUtils.getCachePath(context, "server_valid_cached_ipsec.ser");
        }

        File file = new File(filename);
        return file.exists();
    }

    public static void switchServer(Context context, VpnServer server) {
        if (server == null) {
            return;
        }

        // Runs only when the score is below SCORE_AVERAGE_RECORD, the caller is not on the main
        // thread and ServerFetcher is idle.
        if (server.scoreRecord < VpnServer.SCORE_AVERAGE_RECORD && Looper.getMainLooper() != Looper.myLooper() && !ServerFetcher.isBusy()) {
            if (lastServer != null && TextUtils.equals(lastServer.host, server.host)) {
                return;
            }

            // The check and the set of switching are one step, so only one thread gets past this
            // point.
            synchronized (UserSession.class) {
                if (switching) {
                    return;
                }

                switching = true;
            }

            // The replacement is taken off the list and the backups are saved before the ping, so
            // the same replacement is not handed out again.
            List<VpnServer> cache = serverCache.get(VpnConfigUtils.serverKey(server));
            if (cache != null && !cache.isEmpty()) {
                VpnServer replaceServer = cache.remove(0);
                VpnConfigUtils.saveBackupServers(context);
                switching = false;

                PingTester tester = new PingTester();
                tester.setServer(replaceServer);
                tester.start();

                // The broadcast, and the recording of lastServer, happen only when the replacement
                // has a positive delay and ServerFetcher is still idle.
                if (replaceServer.delay > 0 && !ServerFetcher.isBusy()) {
                    lastServer = server;
                    Intent intent = new Intent(OpenVpnBinary.getReplaceServerAction(context));
                    intent.putExtra("old_server", server);
                    intent.putExtra("new_server", replaceServer);
                    context.sendBroadcast(intent);
                }
            }
            switching = false;
        }
    }

    /**
     * A null user is ignored. vipActive is updated before the write, so it follows the user even
     * if writing fails. A broadcast with STEP_REFRESH_USER_INFO is sent only when setResult is
     * true.
     */
    public static void saveUser(Context context, UserInfo user, boolean setResult) {
        if (user == null) {
            return;
        }

        String filename = VpnConfigUtils.getCachePath(context, "user.dat");
        try {
            vipActive = user.isVip();
            String content = new Gson().toJson(user);
            ObjectFileStore.writeText(filename, content, "UTF-8");

            if (setResult) {
                Intent intent = new Intent(OpenVpnBinary.getActivateAction(context));
                intent.putExtra("step", STEP.STEP_REFRESH_USER_INFO);
                context.sendBroadcast(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
