/*
 * Triggers network diagnostic reports when configured stat events fire. init creates the single
 * instance, and loadConfig reads the remote "network_diag" JSON: a shuffled site list, a map from
 * event name to delay in seconds, a throttle interval and a DNS flag. If the site list or the
 * event map ends up empty, loadConfig returns before registering any listener, so nothing is ever
 * reported. Otherwise a StatAgent listener passes each loaded event to scheduleReport on the main
 * thread, which throttles per event and then runs report at once or after the delay. A
 * TrafficMonitor listener keeps current and peak speeds, which report copies into a
 * ConnectStatusTask run on PriorityExecutor.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.config.TrafficMonitor;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.callback.ConfigListener;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetDiagManager {
    /**
     * Event name to delay in seconds, from the "events" object; only names present here can be
     * reported.
     */
    private Map<String, Integer> eventDelays = new HashMap<>();

    /**
     * Volatile for the unlocked first check in init.
     */
    private volatile static NetDiagManager instance;

    /**
     * Main-thread handler. After loading, scheduleReport, report and the delayed reports all run
     * on this thread, so lastReportTimes is only touched there.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Event name to the wall-clock time its last report was started, read by shouldReport.
     */
    private Map<String, Long> lastReportTimes = new HashMap<>();
    /**
     * Minimum gap between two reports of the same event. It is the configured minutes times 60000,
     * or 3 minutes when that value is missing, zero or negative.
     */
    private long intervalMs;
    private List<String> sites = new ArrayList<>();
    private boolean dnsTest;

    /**
     * Current speeds come from the traffic listener; the max fields keep the highest value seen
     * and are not reset anywhere in this class.
     */
    private int downSpeed;
    private int upSpeed;
    private int maxDownSpeed;
    private int maxUpSpeed;

    private NetDiagManager() {}

    private void loadConfig() {
        // A missing config leaves the manager inert, with no sites, no events and no listeners.
        JSONObject config = ConfigManager.getRemoteJson("network_diag");
        if (config == null) {
            return;
        }

        JSONArray jsonArray = config.optJSONArray("sites");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String site = jsonArray.optString(i);
                if (!TextUtils.isEmpty(site)) {
                    sites.add(site);
                }
            }
        }
        if (sites.isEmpty()) {
            return;
        }
        // Shuffled once, so tasks receive the sites in a random order.
        Collections.shuffle(sites);

        JSONObject events = config.optJSONObject("events");
        if (events != null) {
            Iterator<String> iterator = events.keys();
            while (iterator.hasNext()) {
                String eventName = iterator.next();
                if (TextUtils.isEmpty(eventName)) {
                    continue;
                }
                // optInt yields 0 for a value that isn't a number, and that makes the event report
                // without delay.
                eventDelays.put(eventName, events.optInt(eventName));
            }
        }
        if (eventDelays.isEmpty()) {
            return;
        }

        // For example, an "interval" of 10 gives 600000 ms. A missing key gives 0, and the next
        // line substitutes 180000.
        intervalMs = config.optInt("interval") * 60000;
        intervalMs = intervalMs > 0 ? intervalMs : 3 * 60000L;
        dnsTest = config.optBoolean("dns_test");

        // Registered only after sites and events are known, so every callback has something to
        // report.
        StatAgent.setListener(new ConfigListener() {
            @Override
            public void onLoaded(final Context context, final String name) {
                // The callback may arrive on any thread, so scheduling is moved onto the handler's
                // thread, the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scheduleReport(context, name);
                    }
                });
            }
        });

        TrafficMonitor.addListener(new TrafficMonitor.TrafficListener() {
            @Override
            public void onTrafficUpdated(long rxTotal, long txTotal, long rxBps, long txBps) {
                // The rate is multiplied by 8, divided by 1024 and then halved; for example, 2048
                // gives 2048 * 8 / 1024 / 2 = 8.
                downSpeed = (int) (rxBps * 8 / 1024 / 2);
                upSpeed = (int) (txBps * 8 / 1024 / 2);
                if (downSpeed > maxDownSpeed) {
                    maxDownSpeed = downSpeed;
                }
                if (upSpeed > maxUpSpeed) {
                    maxUpSpeed = upSpeed;
                }
            }
        });
    }


    /**
     * Ensures the instance exists and its config is loaded.
     */
    public static void init() {
        // The first check skips locking once the instance exists. The second check, under the
        // class lock, stops two threads from both creating the instance and loading config twice.
        if (instance == null) {
            synchronized (NetDiagManager.class) {
                if (instance == null) {
                    instance = new NetDiagManager();
                    instance.loadConfig();
                }
            }
        }
    }

    private void scheduleReport(Context context, final String eventName) {
        // Only configured events pass, and the next check also excludes "vpn_connect_status" even
        // when it is configured.
        if (!eventDelays.containsKey(eventName)) {
            return;
        }
        if (TextUtils.isEmpty(eventName) || TextUtils.equals(eventName, "vpn_connect_status")) {
            return;
        }
        // Skips the event if its last report started less than intervalMs ago.
        if (!shouldReport(eventName)) {
            return;
        }

        // The application context is kept rather than the caller's context, so the delayed
        // runnable doesn't hold a shorter-lived one.
        final Context appContext = context.getApplicationContext();

        int delaySeconds = eventDelays.get(eventName);
        if (delaySeconds > 0) {
            // The configured value is a delay in seconds before reporting; zero or below reports
            // at once. For example, 5 waits 5000 ms.
            long delayMillis = delaySeconds * 1000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    report(appContext, eventName);
                }
            }, delayMillis);
        } else {
            report(appContext, eventName);
        }
    }

    private void report(Context context, String eventName) {
        // Only one task runs at a time. An event arriving meanwhile is dropped and its time is not
        // stamped, so it is not throttled afterwards.
        if (ConnectStatusTask.isRunning()) {
            return;
        }

        ConnectStatusTask.ConnectStatusBuilder builder = new ConnectStatusTask.ConnectStatusBuilder(context);
        builder.setHosts(sites);
        builder.setSource(eventName);
        builder.setDownloadSpeed(downSpeed);
        builder.setDownloadSpeedHighest(maxDownSpeed);
        builder.setUploadSpeed(upSpeed);
        builder.setUploadSpeedHighest(maxUpSpeed);
        builder.setCheckDns(dnsTest);
        ConnectStatusTask task = builder.build();
        PriorityExecutor.getInstance().execute(task);

        // Stamped when the task is handed to the executor, not when it finishes.
        lastReportTimes.put(eventName, System.currentTimeMillis());
    }

    /**
     * An event never reported always passes. With intervalMs 180000, a report started 100000 ms
     * ago blocks and one started 200000 ms ago passes.
     */
    private boolean shouldReport(String name) {
        if (lastReportTimes.containsKey(name)) {
            Long lastTime = lastReportTimes.get(name);
            if (System.currentTimeMillis() - lastTime < intervalMs) {
                return false;
            }
        }

        return true;
    }

}
