/*
 * Lets the user choose launcher apps that bypass the VPN. AppLoader builds the app list on the
 * single background executor, and a static weak reference keeps it so later openings can reuse it
 * while it is still reachable. Selections live in bypassSet, which is handed to the adapter and
 * written to VpnPrefs when the user leaves after a change. When the activity stops with a change
 * while the VPN runs, it registers as an agent listener and reports a failed connection.
 * onServerSelected then starts at most one connection, guarded by allowConnect.
 */
package com.lorvevel.turkeyvpn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnEventListener;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.SingleThreadExecutor;

import com.crashlytics.android.Crashlytics;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.adapter.BypassAppAdapter;
import com.lorvevel.turkeyvpn.core.AppInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BypassVpnActivity extends BaseActivity implements VpnEventListener {
    private BypassAppAdapter adapter;
    private Set<String> bypassSet;
    private ListView appList;
    private ProgressBar progressBar;
    /**
     * Gates both saving in onStop and connecting in onServerSelected. onBackPressed clears it so
     * that the stop which follows neither saves a second time nor reconnects, and onStart sets it
     * again.
     */
    private boolean allowConnect = true;
    private VpnAgent vpnAgent;
    /**
     * Weak, so the list and its icons can be collected once no adapter holds them; the next
     * opening then reloads everything from PackageManager.
     */
    private static WeakReference<List<AppInfo>> cachedApps;

    @Override
    public void onBackPressed() {
        allowConnect = false;
        // Saves only when the adapter reports a change. RESULT_OK tells the caller that the bypass
        // list was rewritten.
        if (adapter != null && adapter.isChanged()) {
            StatAgent.logEvent(BypassVpnActivity.this, "bypass_config_change");
            VpnPrefs.setBypassVpnPackages(BypassVpnActivity.this, bypassSet);
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bypass);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // BaseActivity set the up arrow before this toolbar was installed as the action bar, so it
        // is set again here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appList = findViewById(R.id.app_list);
        progressBar = findViewById(R.id.progress_bar);

        bypassSet = VpnPrefs.getBypassVpnPackages(BypassVpnActivity.this);

        if (cachedApps != null && cachedApps.get() != null) {
            progressBar.setVisibility(View.INVISIBLE);
            appList.setVisibility(View.VISIBLE);

            List<AppInfo> list = cachedApps.get();
            // Sorting again uses AppInfo's natural order, the same order the loader applies.
            Collections.sort(list);
            adapter = new BypassAppAdapter(this, list, bypassSet);
            appList.setAdapter(adapter);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            appList.setVisibility(View.INVISIBLE);
            // The progress bar stays visible until AppLoader posts the list back on the UI thread.
            SingleThreadExecutor.getInstance().execute(new AppLoader(this, bypassSet));
        }

        StatAgent.logEvent(BypassVpnActivity.this, "click_bypass_page_show");

        vpnAgent = VpnAgent.getInstance(this);
        vpnAgent.addListener(this);
    }


    @Override
    protected void onDestroy() {
        vpnAgent.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed so that it saves exactly as the back key
            // does, instead of using BaseActivity's plain finish().
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        allowConnect = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reached when the screen stops without going back first, for example when the user
        // switches apps. The change is saved here. If the VPN is running, this activity is
        // registered as a listener and the agent is told the connection failed.
        if (allowConnect && adapter != null && adapter.isChanged()) {
            StatAgent.logEvent(BypassVpnActivity.this, "bypass_config_change");
            VpnPrefs.setBypassVpnPackages(BypassVpnActivity.this, bypassSet);

            if (vpnAgent.isVpnRunning()) {
                vpnAgent.addListener(this);
                vpnAgent.onConnectFailed();
            }
        }
    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onError(int code, String msg) {

    }

    @Override
    public boolean onRetryError(int code, String error) {
        return false;
    }

    @Override
    public void onServiceIntent(Intent intent) {

    }

    @Override
    public long getServerLatency(VpnServer server) {
        return 0;
    }

    @Override
    public void onServerSelected(VpnServer server) {
        // Acts at most once per allowConnect period: the flag is cleared before connecting, so any
        // later selection is ignored until onStart. If onConnectStart throws, the agent is told
        // the connection failed and the exception goes to Crashlytics.
        if (allowConnect) {
            allowConnect = false;
            try {
                vpnAgent.onConnectStart(server);
            } catch (Throwable e) {
                vpnAgent.onConnectFailed();
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onServerConnected(VpnServer server) {

    }

    @Override
    public void onServerConnecting(VpnServer server) {

    }

    @Override
    public boolean isServerUsable(VpnServer server) {
        return false;
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Holds only the application context and a weak reference to the activity, so a queued load
     * does not keep a closed screen alive.
     */
    private static class AppLoader implements Runnable, Prioritized {
        private Context appContext;
        private WeakReference<BypassVpnActivity> activityRef;
        private Set<String> bypassSet;

        @Override
        public int getPriority() {
            // Reports the ordinal of IMMEDIATE as this task's priority to the executor.
            return Priority.IMMEDIATE.ordinal();
        }

        @Override
        public void run() {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only launcher activities are queried, so only apps with a launcher entry appear. An
            // app with several entries is added once for each entry.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            final PackageManager pm = appContext.getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(mainIntent, 0);
            if (resolveInfoList != null) {
                final List<AppInfo> apps = new ArrayList<>();
                String packageName = appContext.getPackageName();
                for (ResolveInfo ri : resolveInfoList) {
                    String pkgName = ri.activityInfo.packageName;
                    CharSequence label = ri.loadLabel(pm);

                    // Skips entries with an empty package name or label, and skips this app's own
                    // package so that it never appears in the list.
                    if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(label)
                            && !TextUtils.equals(pkgName, packageName)) {
                        AppInfo app = new AppInfo();
                        app.setPackageName(pkgName);
                        app.setLabel(label.toString());
                        app.setIcon(ri.loadIcon(pm));
                        // The initial checked state comes from the bypass set read in onCreate.
                        app.setSelected(bypassSet.contains(app.getPackageName()));
                        apps.add(app);
                    }
                }
                Collections.sort(apps);

                // If the activity has been collected in the meantime, the list is dropped and is
                // not cached.
                final BypassVpnActivity host = activityRef.get();
                if (host != null) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            host.progressBar.setVisibility(View.INVISIBLE);
                            host.appList.setVisibility(View.VISIBLE);
                            // The cache is filled on the UI thread, the same thread that reads it
                            // in onCreate.
                            cachedApps = new WeakReference<>(apps);
                            host.adapter = new BypassAppAdapter(host, apps, bypassSet);
                            host.appList.setAdapter(host.adapter);
                        }
                    });
                }
            }
        }

        private AppLoader(BypassVpnActivity activity, Set<String> set) {
            appContext = activity.getApplicationContext();
            activityRef = new WeakReference<>(activity);
            bypassSet = set;
        }
    }
}
