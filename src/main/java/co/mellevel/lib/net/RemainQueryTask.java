/*
 * Refreshes a user's remaining VIP time. The request carries token, user id and app_type. A
 * non-empty response is parsed into VipInfo and attached to the user, and the update time is
 * stamped. The user then becomes the current user and is saved. shouldQuery() decides when a
 * refresh is due, and isBusy() lets callers skip starting a duplicate query.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.config.ProxyPool;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.util.GsonUtils;
import co.mellevel.lib.stat.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class RemainQueryTask implements Runnable, Prioritized {

    private static final String TAG = RemainQueryTask.class.getSimpleName();

    /**
     * Set at construction and zeroed when run() starts, as in the connect-status task but with a
     * 20 s window.
     */
    private static AtomicLong lastQueryTime = new AtomicLong(0);
    private static volatile boolean running = false;

    private Priority priority;
    private Context context;
    private UserInfo user;

    public RemainQueryTask(Context context, UserInfo user) {
        this.context = context.getApplicationContext();
        this.user = user;
        this.priority = Priority.NORMAL;
        lastQueryTime.set(System.currentTimeMillis());
    }

    /**
     * True during a run, or within 20 s of constructing a task that has not started. For example,
     * a task built 15 s ago and still queued makes this true.
     */
    public static boolean isBusy() {
        return running || System.currentTimeMillis() - lastQueryTime.get() < 20000;
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        lastQueryTime.set(0L);
        running = true;
        // Proxy configuration is loaded before the query is sent.
        ProxyPool.loadConfig(context);
        boolean validRemain = queryRemain(context, user);
        // Only a successful query replaces the current user and persists it; on failure the
        // session is left as it was.
        if (validRemain) {
            UserSession.currentUser = user;
            UserSession.saveUser(context, user, true);
        }
        running = false;
    }

    /**
     * 获取剩余时长
     */
    private boolean queryRemain(Context context, UserInfo user) {
        if (user == null) return false;
        try {
            JSONObject result = new JSONObject();
            result.put("token", user.userToken);
            result.put("user_id", user.userId);
            result.put("app_type", VpnConfigUtils.getIntMetaData(context, "app_type"));
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", VpnConfigUtils.getUserAgent(this.context));

            String response = ApiClient.queryRemain(this.context, headers, result.toString());
            // An empty response returns false. If parsing yields null, an empty VipInfo is stored
            // instead, so the query still counts as successful.
            if (!TextUtils.isEmpty(response)) {
                VipInfo vipInfo = GsonUtils.fromJson(response, VipInfo.class);
                if (vipInfo == null)
                    vipInfo = new VipInfo();
                user.setVipInfo(vipInfo);
                // This timestamp is what shouldQuery() measures elapsed time from.
                VpnPrefs.setUpdateUserInfoTime(context, System.currentTimeMillis());
                return true;
            }
        } catch (Throwable e) {
            Logger.error(TAG, "query remain exception", e);
        }
        return false;
    }

    /**
     * Due only when no run is active and the config allows it. The wait is twice the stored
     * rewarded time, or 2 hours when none is stored. For example, 30 min of reward means due after
     * 60 min; none means after 7,200,000 ms.
     */
    public static boolean shouldQuery(Context context) {
        if (!running && VpnConfigUtils.shouldQueryRemain(context)) {
            long lastUpdated = VpnPrefs.getUpdateUserInfoTime(context);
            long remainRewardedMillis = VpnPrefs.getRewardedTimeMillis(context);
            if (remainRewardedMillis > 0) {
                return System.currentTimeMillis() - lastUpdated > remainRewardedMillis * 2;
            }
            return System.currentTimeMillis() - lastUpdated > 2 * 3600 * 1000;
        }
        return false;
    }
}
