package com.lorvevel.turkeyvpn.application;

import android.app.Activity;
import android.app.Application;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigManager;

import com.lorvevel.turkeyvpn.activity.ProxyActivity;
import com.lorvevel.turkeyvpn.util.AppSettings;

import io.github.inflationx.viewpump.ViewPump;

import java.util.HashMap;

/**
 * The app's Application: app-wide state and start-up.
 */
public class AppContext extends Application {
    /**
     * Nothing in this class sets it to false, so isStatEnabled always returns true.
     */
    private boolean statEnabled = true;
    private boolean inBackground;
    private boolean showVipGuide;
    private long lastPauseTime;

    @Override
    public void onCreate() {
        // This is taken before super.onCreate, so the time the config manager gets covers the
        // whole start-up.
        long startTime = System.currentTimeMillis();
        super.onCreate();
        ViewPump.init(ViewPump.builder().build());
        StatAgent.init(this);
        // No in-app defaults: every reader of a remote key falls back on its own default or asset.
        ConfigManager.init(this, new HashMap<String, Object>(), startTime);
        AdManager.init(this);
        VpnAgent.init(this);
        // The notification opens the main screen through the trampoline.
        ACVpnService.setActivityClass(ProxyActivity.class);
        // This is read once at start. setShowVipGuide changes only this session's value, not the
        // stored flag.
        showVipGuide = !AppSettings.isVipGuideShown(this);
    }

    public boolean isStatEnabled() {
        return statEnabled;
    }

    /**
     * Called by BaseActivity as each activity is created; no reference to it is kept.
     */
    public void registerActivity(Activity activity) {
    }

    public void setLastPauseTime(long lastPauseTime) {
        this.lastPauseTime = lastPauseTime;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean isShowVipGuide() {
        return showVipGuide;
    }

    public void setShowVipGuide(boolean showVipGuide) {
        this.showVipGuide = showVipGuide;
    }
}
