/*
 * Abstract base for a single ad: subclasses do the provider work, and this class records analytics
 * events through StatAgent, tracks cache expiry, and schedules delayed loads on the main thread. A
 * subclass calls reportLoadStart when a request begins, then reportLoaded or reportLoadFail, then
 * reportShow on impression and reportClick on click. reportLoadStart snapshots the placement, the
 * pending load timing, the VPN country and a fresh transaction id, so every later event of that
 * load carries the same values even if the setters change meanwhile. A show count is kept in a
 * static field shared by all ads and persisted under "show_times". After a click on a
 * FacebookNativeAd or FacebookFullAd, the instance listens for the next activity resume to log how
 * long the user was away.
 */
package co.mellevel.lib.ad.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.fullscreen.FacebookFullAd;
import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.NetworkUtils;

import com.facebook.ads.AudienceNetworkActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class AdBase implements Application.ActivityLifecycleCallbacks {

    public AdEventListener listener;
    public AdCallback eventListener;
    protected boolean forceReload = false;
    protected int maxRetry = 0;
    protected int retryCount = 0;
    /**
     * Static, so all ads share one handler; it is created lazily by the first load() or reload()
     * on any instance.
     */
    protected static volatile Handler mainHandler;
    protected Context context;
    /**
     * The current placement; showPlacement and loadPlacement below are snapshots of it taken at
     * show time and at load start.
     */
    private String placement;
    private String showPlacement;
    private String loadPlacement;
    private String loadTiming;
    /**
     * Held here until the next reportLoadStart promotes it to loadTiming.
     */
    private String pendingLoadTiming;
    private String adIdDescription;
    private long loadStartTime = 0;
    /**
     * Zero means no cached ad is being timed; reportLoaded sets it, and reportShow and
     * reportLoadStart clear it.
     */
    private long loadedTime = 0;
    private long clickTime = 0;
    private String configKey;
    private String transactionId;
    private boolean vpnCheckEnabled;
    private String vpnCountry;
    /**
     * The vpnCountry in effect when the last load started, compared by isReloadNeeded.
     */
    private String lastVpnCountry;
    private int expireMinutes = -1; // Default never expire

    /**
     * Registered only by reportClick; the first resume of any activity other than
     * AudienceNetworkActivity logs the return and unregisters, so each click is reported once.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (!(activity instanceof AudienceNetworkActivity)) {
            reportClickReturn();

            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    /**
     * The base only makes sure the shared main handler exists; subclasses call super.load() before
     * starting a request.
     */
    public void load() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public void reload() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public abstract boolean isLoaded();

    public abstract boolean isLoading();

    public abstract String getAdId();

    public abstract String getAdType();

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    /**
     * The id-config key this ad was last configured under; HomeNativeAd picks its house-ad list by
     * it.
     */
    public String getConfigKey() {
        return configKey;
    }

    /**
     * Called by AdShow on the ads it passed over while another ad of the same placement is shown,
     * and when the placement is released; the ad keeps nothing of it.
     */
    public void setActive(boolean active) {
    }

    @Override
    public String toString() {
        return configKey + " / " + getPlacement() + " / " + getAdType() + " / id=" + getAdId();
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * Takes effect at the next reportLoadStart, so events of a load already in flight keep their
     * old timing.
     */
    public void setLoadTiming(String loadTiming) {
        pendingLoadTiming = loadTiming;
    }

    public void setVpnCountry(String country) {
        this.vpnCountry = country;
    }

    public void setVpnCheckEnabled(boolean vpnCheckEnabled) {
        this.vpnCheckEnabled = vpnCheckEnabled;
    }

    /**
     * With the check on, a change of country since load start asks for a reload: loaded under "US"
     * and now "DE" gives true, loaded under null and now "" gives false because both count as
     * empty.
     */
    public boolean isReloadNeeded() {
        if (vpnCheckEnabled) {
            if (TextUtils.isEmpty(lastVpnCountry) && TextUtils.isEmpty(vpnCountry)) {
                return false;
            } else {
                return !TextUtils.equals(lastVpnCountry, vpnCountry);
            }
        }

        return false;
    }

    /**
     * The click is attributed to showPlacement, the placement at the last show, and carries the
     * shared show count.
     */
    protected void reportClick() {
        // 部分广告需要跳转到另一个activity，此处返回前台注册监听
        if (this instanceof FacebookNativeAd || this instanceof FacebookFullAd) {
            clickTime = System.currentTimeMillis();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        }
        Map<String, String> params = buildEventParams(showPlacement);
        params.put("show_ad_count", String.valueOf(showCount));
        StatAgent.logEventWithParams(context, "ad_click_all", params);
    }

    private void reportClickReturn() {
        Map<String, String> params = new HashMap<>();
        params.put("ad_id", getAdId());
        params.put("transaction_id", transactionId);
        params.put("placement", getPlacement());
        // Buckets the time since clickTime; with clickTime still 0 the gap is the whole epoch time
        // and lands in ">10s".
        String returnTimeRange = formatDuration(System.currentTimeMillis(), clickTime);
        params.put("return_time", returnTimeRange);
        StatAgent.logEventWithParams(context, "ad_click_return_app_all", params);
    }

    /**
     * The first show after a start seeds the static count from preferences, then pre-increments
     * and stores it, so a stored 4 becomes 5 in both memory and prefs.
     */
    protected void reportShow() {
        if (showCount == 0) {
            showCount = AdConfigReader.getPrefs(context).getInt("show_times", 0);
        }
        AdConfigReader.getPrefs(context).edit().putInt("show_times", ++showCount).apply();
        showPlacement = placement;
        Map<String, String> params = buildEventParams(showPlacement);
        // Computed before loadedTime is cleared below, since the bucket measures time since
        // reportLoaded.
        String cacheTime = cacheTimeRange();
        params.put("cache_time", cacheTime);

        StatAgent.logEventWithParams(context, "ad_show_success_all", params);
        // Clearing it stops the expiry timer for an ad that has been shown.
        loadedTime = 0;
    }

    /**
     * Logs only after some load has started; the reason is picked in order loading, expired,
     * occupied (the caller says another ad of the same provider holds the slot), then others.
     */
    public void reportShowFail(boolean ofSameProvider) {
        if (loadStartTime > 0) {
            Map<String, String> params = buildEventParams(placement);
            if (isLoading()) {
                params.put("show_fail_reason", "loading");
            } else if (isExpired()) {
                params.put("show_fail_reason", "expired");
            } else if (ofSameProvider) {
                params.put("show_fail_reason", "occupied");
            } else {
                params.put("show_fail_reason", "others");
            }
            StatAgent.logEventWithParams(context, "ad_show_fail_all", params);
        }
    }

    protected void reportCacheExpire() {
        Map<String, String> params = buildEventParams(loadPlacement);
        params.put("expire_time", expireTimeRange());
        StatAgent.logEventWithParams(context, "ad_cache_expire_all", params);
    }

    /**
     * Order matters: every snapshot is taken before the event params are built, so the load event
     * already carries the new transaction id, timing and placement.
     */
    protected void reportLoadStart() {
        loadStartTime = System.currentTimeMillis();
        loadedTime = 0;
        // A new id per load, shared by that load's loaded, fail, show, click and expire events.
        transactionId = generateTransactionId(loadStartTime);
        loadPlacement = placement;
        loadTiming = pendingLoadTiming;
        lastVpnCountry = vpnCountry;

        Map<String, String> params = buildEventParams(loadPlacement);

        StatAgent.logEventWithParams(context, "ad_load_all", params);
    }

    protected void reportLoaded() {
        loadedTime = System.currentTimeMillis();
        Map<String, String> params = buildEventParams(loadPlacement);
        // For example a load that took 2.5 s truncates to 2 and reports "2-3s".
        params.put("cost_time", formatDuration(loadedTime, loadStartTime));
        StatAgent.logEventWithParams(context, "ad_loaded_all", params);
    }

    protected void reportLoadFail(String errorCode) {
        Map<String, String> params = buildEventParams(loadPlacement);
        params.put("error_code", errorCode);
        // 广告加载所用时长
        params.put("cost_time", formatDuration(System.currentTimeMillis(), loadStartTime));

        StatAgent.logEventWithParams(context, "ad_load_fail_all", params);
    }

    public abstract boolean onShowRequested();

    public String getPlacement() {
        return placement;
    }

    /**
     * Whole minutes since reportLoaded, truncated: 7.9 minutes gives 7 and "5-15m"; with
     * loadedTime 0 the difference is the full epoch time and lands in ">120m".
     */
    private String cacheTimeRange() {
        long cacheTime = (System.currentTimeMillis() - loadedTime) / 1000 / 60;
        String timeRange;
        if (cacheTime < 1) {
            timeRange = "<1m";
        } else if (cacheTime < 2) {
            timeRange = "1-2m";
        } else if (cacheTime < 3) {
            timeRange = "2-3m";
        } else if (cacheTime < 4) {
            timeRange = "3-4m";
        } else if (cacheTime < 5) {
            timeRange = "4-5m";
        } else if (cacheTime < 15) {
            timeRange = "5-15m";
        } else if (cacheTime < 30) {
            timeRange = "15-30m";
        } else if (cacheTime < 60) {
            timeRange = "30-60m";
        } else if (cacheTime < 120) {
            timeRange = "60-120m";
        } else {
            timeRange = ">120m";
        }
        return timeRange;
    }

    /**
     * Same measure with buckets suited to long caches: 72 minutes gives "70-75m", anything under
     * an hour "<60m".
     */
    private String expireTimeRange() {
        long cachedTime = (System.currentTimeMillis() - loadedTime) / 1000 / 60;
        String timeRange;
        if (cachedTime < 60) {
            timeRange = "<60m";
        } else if (cachedTime < 65) {
            timeRange = "60-65m";
        } else if (cachedTime < 70) {
            timeRange = "65-70m";
        } else if (cachedTime < 75) {
            timeRange = "70-75m";
        } else if (cachedTime < 80) {
            timeRange = "75-80m";
        } else if (cachedTime < 90) {
            timeRange = "80-90m";
        } else if (cachedTime < 100) {
            timeRange = "90-100m";
        } else if (cachedTime < 110) {
            timeRange = "100-110m";
        } else if (cachedTime < 120) {
            timeRange = "110-120m";
        } else {
            timeRange = ">120m";
        }
        return timeRange;
    }

    public void setEventListener(AdCallback eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * ad_id, transaction_id, retry_count and network_status are always present; placement,
     * load_timing, ad_id_description and vpn_country only when non-empty.
     */
    private Map<String, String> buildEventParams(String placement) {
        Map<String, String> params = new HashMap<>();
        params.put("ad_id", getAdId());
        if (!TextUtils.isEmpty(placement)) {
            params.put("placement", placement);
        }
        if (!TextUtils.isEmpty(loadTiming)) {
            params.put("load_timing", loadTiming);
        }
        if (!TextUtils.isEmpty(adIdDescription)) {
            params.put("ad_id_description", adIdDescription);
        }
        params.put("transaction_id", transactionId);
        params.put("retry_count", String.valueOf(retryCount));
        params.put("network_status", NetworkUtils.getNetworkType(context));
        if (!TextUtils.isEmpty(vpnCountry)) {
            params.put("vpn_country", vpnCountry);
        }

        return params;
    }

    /**
     * Seeding Random with the load start time makes the suffix fixed for that millisecond; the id
     * is the sha1 of ad id, time and suffix, and any exception yields a null id.
     */
    private String generateTransactionId(long time) {
        try {
            Random random = new Random(time);
            int suffix = random.nextInt(100000000);
            return NetworkUtils.sha1(getAdId() + time + suffix);
        } catch (Exception e) {
            return null;
        }
    }

    public void setExpireMinutes(int minutes) {
        this.expireMinutes = minutes;
    }

    /**
     * Never expires when expireMinutes is -1 or nothing is being timed; with 60 minutes, an ad
     * loaded 61 minutes ago gives 3,660,000 ms > 3,600,000 ms and counts as expired. The long
     * literal makes the product long.
     */
    protected boolean isExpired() {
        return expireMinutes != -1 && loadedTime != 0 && System.currentTimeMillis() - loadedTime > expireMinutes * 60 * 1000L;
    }

    /**
     * Posts a load after delay ms on the main thread; with checkOthers, ads listed before this one
     * in its placement take precedence.
     */
    public void scheduleLoad(final boolean force, long delay, final boolean checkOthers) {
        // Walks the placement's ads in order and stops at this one; for [A, B, C] called on C, a
        // loaded A or B cancels. If this ad is not in the list, the whole list is checked.
        if (checkOthers) {
            List<AdBase> adBaseList = AdManager2.getAds(getPlacement());
            if (adBaseList != null) {
                for (AdBase adBase : adBaseList) {
                    if (adBase == this) {
                        break;
                    } else if (adBase.isLoaded()) {
                        return;
                    }
                }
            }
        }

        // Schedule to reload if this ad is not loaded or loading
        if (force || (!isLoaded() && !isLoading())) {
            // Without a main handler created by an earlier load or reload, the
            // request is dropped.
            if (mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean shouldReload = true;

                        // Checked again at run time because other ads may have loaded during the
                        // delay.
                        if (checkOthers) {
                            List<AdBase> adBaseList = AdManager2.getAds(getPlacement());
                            if (adBaseList != null) {
                                for (AdBase adBase : adBaseList) {
                                    if (adBase == AdBase.this) {
                                        break;
                                    } else if (adBase.isLoaded()) {
                                        shouldReload = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (shouldReload) {
                            // A forced load goes straight to reload. Otherwise the loaded
                            // and loading state is checked again at run time.
                            if (force) {
                                reload();
                            } else {
                                if (!isLoaded() && !isLoading()) {
                                    load();
                                }
                            }
                        }
                    }
                }, delay);
            }
        }
    }

    /**
     * Whole seconds between the two times, truncated, bucketed up to ">10s"; 999 ms gives "<1s".
     */
    private String formatDuration(long now, long startTime) {
        String timeRange = null;
        long duration = (now - startTime) / 1000;
        if (duration < 1) {
            timeRange = "<1s";
        } else if (duration < 2) {
            timeRange = "1-2s";
        } else if (duration < 3) {
            timeRange = "2-3s";
        } else if (duration < 4) {
            timeRange = "3-4s";
        } else if (duration < 5) {
            timeRange = "4-5s";
        } else if (duration < 6) {
            timeRange = "5-6s";
        } else if (duration < 7) {
            timeRange = "6-7s";
        } else if (duration < 8) {
            timeRange = "7-8s";
        } else if (duration < 9) {
            timeRange = "8-9s";
        } else if (duration < 10) {
            timeRange = "9-10s";
        } else {
            timeRange = ">10s";
        }
        return timeRange;
    }

    public void setAdIdDescription(String adIdDescription) {
        this.adIdDescription = adIdDescription;
    }

    /**
     * The base never blocks loading.
     */
    public boolean isLoadBlocked() {
        return false;
    }

    /**
     * One count for all ads, read by reportClick and by placements that wait for a minimum number
     * of shows.
     */
    static int showCount;
}
