/*
 * Schedules ad loads for one load-timing key and manages the shared ad registry held in
 * AdManager's static maps. A Builder fixes the context, timing key, tag and filter lists; loadAds
 * then looks up the LoadTiming, walks its placement groups, keeps those whose placement passes the
 * show-count check and the allowed or skipped names, and hands every ad of each wave to
 * scheduleAd, which filters by ad id and chooses between a delayed load, a reload or a first load.
 * The static methods set up, read and tear down that registry; the clear methods do nothing off
 * the main thread or while initAds is loading config.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.ads.AudienceNetworkAds;

import co.mellevel.lib.ad.config.AdItem;
import co.mellevel.lib.ad.config.LoadTiming;
import co.mellevel.lib.ad.config.PlacementConfig;
import co.mellevel.lib.ad.provider.FacebookBannerAd;
import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.core.AdPlacement;
import co.mellevel.lib.ad.fullscreen.FacebookFullAd;
import co.mellevel.lib.ad.fullscreen.VungleFullAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.stat.executor.SingleThreadExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AdManager2 {
    private String placementTag;
    private List<String> blockedIds;
    private List<String> allowedIds;
    private List<String> includedIds;
    private List<String> skippedIds;
    private Context context;
    private String configKey;
    /**
     * When true, undelayed ads are reloaded whatever their state and delayed ads are scheduled
     * with force set.
     */
    private boolean immediate;
    /**
     * Defaults to true in the Builder; lets an ad already loaded or loading be reloaded when its
     * isReloadNeeded() returns true.
     */
    private boolean fallbackEnabled;
    /**
     * Static and volatile so every instance and thread sees it; true only while initAds runs
     * loadConfig, which makes clearAll and clearPlacement return early.
     */
    private static volatile boolean preloading;

    private AdManager2(Builder builder) {
        this.context = builder.context;
        this.immediate = builder.immediate;
        this.includedIds = builder.placementsFilter;
        this.blockedIds = builder.blockedList;
        this.allowedIds = builder.allowedList;
        this.skippedIds = builder.skippedList;
        this.configKey = builder.configKey;
        this.fallbackEnabled = builder.fallbackEnabled;
        this.placementTag = builder.placementTag;
    }

    public void loadAds() {
        // With an empty registry and an Activity context, config is set up via initAds without
        // loadConfig; a non-Activity context ends the call with nothing scheduled.
        if (AdManager.placementConfigs.isEmpty()) {
            // Init ads only for activity
            if (context instanceof Activity) {
                AdManager2.initAds((Activity) context, false);
            } else {
                return;
            }
        }

        // A missing key or a value of another type fails the instanceof test, so nothing is loaded
        // for that key.
        Object config = AdManager.timingConfigs.get(configKey);
        if (!(config instanceof LoadTiming)) {
            return;
        }

        LoadTiming timing = (LoadTiming) config;
        List<PlacementConfig> adGroups = timing.placements;
        if (adGroups == null) {
            return;
        }

        for (PlacementConfig group : adGroups) {
            List<List<String>> keyList = group.adKeys;
            if (keyList == null) {
                continue;
            }
            AdPlacement placement = AdManager.placementConfigs.get(group.placement);

            // Groups are skipped when their placement is not registered or its
            // isShowCountReached() is false.
            if (placement == null || !placement.isShowCountReached()) {
                continue;
            }

            // allowedIds and skippedIds never both hold values, because the builder clears one
            // when setting the other. With allowedIds, only listed placements are kept; with
            // skippedIds, listed placements are left out.
            if (allowedIds != null && !allowedIds.isEmpty()) {
                boolean match = false;
                for (String id : allowedIds) {
                    if (TextUtils.equals(group.placement, id)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    continue;
                }
            } else if (skippedIds != null && !skippedIds.isEmpty()) {
                boolean match = false;
                for (String id : skippedIds) {
                    if (TextUtils.equals(group.placement, id)) {
                        match = true;
                        break;
                    }
                }
                if (match) {
                    continue;
                }
            }

            // Each inner list is one wave; wave i waits i * interval, scaled by 1000 when passed
            // on, so with interval 3 the third wave (i = 2) gets 6, passed as 6000.
            for (int i = 0; i < keyList.size(); i++) {
                List<String> waveKeys = keyList.get(i);
                long delay = i * timing.interval;
                for (String key : waveKeys) {
                    AdBase ad = AdManager.adInstances.get(key);
                    if (ad != null) {
                        // If a key appears under several groups, each pass overwrites the
                        // placement set by the one before, so the last group walked wins.
                        ad.setPlacement(group.placement);
                        ad.setVpnCountry(placementTag);
                        // Waves run in parallel unless the timing is marked sequential.
                        scheduleAd(ad, delay * 1000, !timing.sequential);
                    }
                }
            }
        }
    }

    public static void clearAll() {
        // Skip while initAds() is running or when called off the main thread
        if (preloading || Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        // The maps are emptied only after every non-null ad is destroyed; when adInstances is
        // already empty, placementConfigs is left as is, and timingConfigs is never touched here.
        if (!AdManager.adInstances.isEmpty()) {
            Collection<AdBase> list = AdManager.adInstances.values();
            for (AdBase adBase : list) {
                if (adBase == null) {
                    continue;
                }
                destroyAd(adBase);
            }
            AdManager.adInstances.clear();
            AdManager.placementConfigs.clear();
        }
    }

    public static void clearPlacement(String placement) {
        // Skip while initAds() is running or when called off the main thread
        if (preloading || Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if (AdManager.placementConfigs.containsKey(placement)) {
            AdPlacement adPlacement = AdManager.placementConfigs.get(placement);
            // Removal from adInstances goes by getAdId(), so it takes effect only when the ad is
            // stored under its own id.
            for (AdItem item : adPlacement.getAds()) {
                if (item.ad != null) {
                    destroyAd(item.ad);
                    AdManager.adInstances.remove(item.ad.getAdId());
                }
            }
            AdManager.placementConfigs.remove(placement);
        }
    }

    private void scheduleAd(AdBase ad, long delay, boolean parallel) {
        // Audience Network is started before the id filters run, so even an ad filtered out below
        // can trigger it.
        if (!AudienceNetworkAds.isInitialized(context.getApplicationContext())) {
            if (ad instanceof FacebookNativeAd || ad instanceof FacebookFullAd || ad instanceof FacebookBannerAd) {
                AudienceNetworkAds.initialize(context.getApplicationContext());
            }
        }

        // When includedIds has entries, only ads whose id is listed go on. Otherwise ids in
        // blockedIds are dropped.
        if (includedIds != null && !includedIds.isEmpty()) {
            boolean match = false;
            for (String id : includedIds) {
                if (TextUtils.equals(ad.getAdId(), id)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                return;
            }
        } else if (blockedIds != null && !blockedIds.isEmpty()) {
            boolean match = false;
            for (String id : blockedIds) {
                if (TextUtils.equals(ad.getAdId(), id)) {
                    match = true;
                    break;
                }
            }
            if (match) {
                return;
            }
        }

        // Checked after the id filters, so a load-blocked ad returns here even when its id was
        // explicitly included.
        if (ad.isLoadBlocked()) {
            return;
        }

        // Example of the force flag: immediate false, fallback on and isReloadNeeded() true give
        // force true; with fallback off the same ad gets force false.
        if (delay > 0) {
            ad.setLoadTiming(configKey);
            boolean force = immediate || (fallbackEnabled && ad.isReloadNeeded());
            ad.scheduleLoad(force, delay, parallel);
        } else if (immediate) {
            ad.setLoadTiming(configKey);
            ad.reload();
        } else {
            // An ad already loaded or loading is reloaded only with fallback on and isReloadNeeded
            // true, so the same ad is not requested twice.
            if (ad.isLoaded() || ad.isLoading()) {
                if (fallbackEnabled && ad.isReloadNeeded()) {
                    ad.setLoadTiming(configKey);
                    ad.reload();
                }
            } else {
                ad.setLoadTiming(configKey);
                ad.load();
            }
        }
    }

    /**
     * Same as initAds with loadConfig true; both hold the class lock, which Java lets the same
     * thread take again.
     */
    public synchronized static void preloadAds(final Activity activity) {
        AdManager2.initAds(activity, true);
    }

    public synchronized static void initAds(final Activity activity, boolean loadConfig) {
        preloading = true;
        final Context appContext = activity.getApplicationContext();
        AdManager adManager = AdManager.getInstance(appContext);
        adManager.loadConfig(appContext, loadConfig);
        preloading = false;

        // runOnUiThread runs the block at once when called on the UI thread and posts it
        // otherwise, so SDK setup may finish after initAds returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loop does not stop on the first home ad, because every ad still needs its
                // SDK check.
                boolean hasHomeAd = false;
                for (AdBase item : AdManager.adInstances.values()) {
                    if (item instanceof HomeNativeAd) {
                        hasHomeAd = true;
                    }

                    if (item instanceof FacebookNativeAd || item instanceof FacebookFullAd || item instanceof FacebookBannerAd) {
                        if (!AudienceNetworkAds.isInitialized(appContext)) {
                            AudienceNetworkAds.initialize(appContext);
                        }
                    } else if (item instanceof VungleFullAd) {
                        ((VungleFullAd) item).initSdk();
                    }

                }

                if (!hasHomeAd) {
                    String picPath = appContext.getCacheDir().getPath() + "/pic/";
                    final File picDir = new File(picPath);
                    // Deletion runs on the single-thread executor to keep file work off the UI
                    // thread.
                    if (picDir.exists()) {
                        SingleThreadExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                deleteRecursively(picDir);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns null for an unknown placement and an empty list when the show count is not reached;
     * otherwise the non-null ads, each tagged with this placement.
     */
    public static List<AdBase> getAds(String placement) {
        if (!AdManager.placementConfigs.containsKey(placement)) {
            return null;
        }

        AdPlacement adPlacement = AdManager.placementConfigs.get(placement);
        List<AdBase> list = new ArrayList<>();
        if (!adPlacement.isShowCountReached()) {
            return list;
        }

        for (AdItem item : adPlacement.getAds()) {
            if (item.ad == null) {
                continue;
            }
            item.ad.setPlacement(placement);
            list.add(item.ad);
        }

        return list;
    }

    private static void destroyAd(AdBase ad) {
        // Only these three types get a teardown call; any other ad is left as is before the maps
        // drop it.
        if (ad instanceof AdmobNativeAd) {
            ((AdmobNativeAd) ad).destroyNativeAd();
        } else if (ad instanceof FacebookFullAd) {
            ((FacebookFullAd) ad).destroyInterstitial();
        } else if (ad instanceof FacebookNativeAd) {
            ((FacebookNativeAd) ad).releaseAd(true);
        }
    }

    /**
     * Children are deleted before their directory, since File.delete() fails on a non-empty
     * directory. Any exception, such as from a null listing, is swallowed at that level: the entry
     * is left undeleted and the parent goes on with its next child.
     */
    private static void deleteRecursively(File root) {
        try {
            if (root.isDirectory())
                for (File child : root.listFiles())
                    deleteRecursively(child);

            root.delete();
        } catch (Throwable ignore) {
        }
    }

    public static class Builder {
        private Context context;
        /**
         * Defaults: no immediate reload and fallback on; lists and strings stay null until set.
         */
        private boolean immediate = false;
        private boolean fallbackEnabled = true;
        private List<String> placementsFilter;
        private List<String> blockedList;
        private List<String> allowedList;
        private List<String> skippedList;
        private String configKey;
        private String placementTag;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The given strings are compared with each ad's getAdId() in scheduleAd, not with
         * placement names; an empty call keeps any earlier list.
         */
        public Builder blockPlacements(String... blocked) {
            if (blocked.length > 0) {
                this.placementsFilter = null;
                this.blockedList = new ArrayList<>(blocked.length);
                Collections.addAll(blockedList, blocked);
            }
            return this;
        }

        public Builder allowPlacements(String... allowed) {
            // An empty call changes nothing, so an earlier skipped list survives.
            if (allowed.length > 0) {
                // Allowed and skipped lists exclude each other; the last call wins.
                this.skippedList = null;
                this.allowedList = new ArrayList<>(allowed.length);
                Collections.addAll(allowedList, allowed);
            }
            return this;
        }

        public Builder skipPlacements(String... skipped) {
            if (skipped.length > 0) {
                this.allowedList = null;
                this.skippedList = new ArrayList<>(skipped.length);
                Collections.addAll(skippedList, skipped);
            }
            return this;
        }

        /**
         * Selects the LoadTiming entry in timingConfigs and is handed to each scheduled ad through
         * setLoadTiming.
         */
        public Builder withConfigKey(String key) {
            this.configKey = key;
            return this;
        }

        /**
         * Passed unchanged to every matched ad's setVpnCountry in loadAds.
         */
        public Builder withPlacementTag(String tag) {
            this.placementTag = tag;
            return this;
        }

        public Builder withFallback(boolean fallbackEnabled) {
            this.fallbackEnabled = fallbackEnabled;
            return this;
        }

        /**
         * Each filter call makes a new list, so builder calls after build replace lists without
         * touching this instance.
         */
        public AdManager2 build() {
            return new AdManager2(this);
        }
    }
}
