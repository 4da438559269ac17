/*
 * Serves in-house native ads described by the remote home_ad_config JSON. load resets the state,
 * and reload runs fetchHomeAdConfig on a single background executor. That task prunes cached
 * pictures, filters out entries whose app is installed or that were shown too often, picks one by
 * weighted random choice, copies its fields into this object, and loads the icon and main image
 * from the cache or by download. Once the configured bitmaps are present, scheduleShow notifies
 * the listeners through AdBase.mainHandler, optionally after a delay measured from the load start.
 * registerView wires up clicks and counts an impression per content id in ad.prefs.
 * fetchHomeAdConfig compares those counts with show_times and clears them after a day.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.fullscreen.AlternateHomeAd;
import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.core.AdEventAdapter;
import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.executor.SingleThreadExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNativeAd extends BaseNativeAd {
    /**
     * content_id of the chosen entry. resetState does not clear it, so the next fetch skips
     * entries with the same id. It is also the key of that ad's show counter in ad.prefs.
     */
    private String contentId;
    private String placementId;
    private String targetPackage;
    private String clickUrl;
    private String iconFileName;
    private String imageFileName;
    /**
     * Set when reload starts a fetch; scheduleShow measures the show delay from it.
     */
    private long loadStartTime;
    /**
     * Overwritten by every entry scanned in a fetch, and reset to 2 by resetState.
     */
    private int showTimes = 2;
    /**
     * Minimum seconds between the load start and the onLoaded notification; 0 notifies at once.
     */
    private int delaySeconds = 0;
    private View adView;
    private volatile boolean loading = false;
    /**
     * Becomes true only after an entry is parsed. reload fetches only while it is false.
     */
    private volatile boolean hasAdData = false;
    private boolean forceShow = false;
    private boolean useTrackUrl = true;
    /**
     * The chosen entry's layout_type, or -1 when it is unset or no ad is held.
     */
    public int layoutType;

    public HomeNativeAd(Context context, String id) {
        this.context = context;
        this.placementId = id;
        resetState();
    }

    /**
     * Installs a listener that calls resetState on load failure, but only when no listener is set.
     * It runs before each download is started.
     */
    private void ensureReloadListener() {
        if (this.listener == null) {
            setListener(new AdEventAdapter() {
                @Override
                public void onLoadFailed() {
                    super.onLoadFailed();
                    resetState();
                }
            });
        }
    }

    private void notifyAdLoaded() {
        // Posting hands the notification from the executor thread to AdBase.mainHandler's thread.
        AdBase.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoaded();
                }

                if (eventListener != null) {
                    eventListener.onLoaded(HomeNativeAd.this);
                }
            }
        });
    }

    /**
     * Clears the chosen ad's content, bitmaps and flags. contentId, placementId, loadStartTime,
     * delaySeconds, forceShow and adView are kept.
     */
    private void resetState() {
        targetPackage = null;
        iconFileName = null;
        imageFileName = null;
        body = null;
        icon = null;
        image = null;
        iconUrl = null;
        imageUrl = null;
        callToAction = null;
        clickUrl = null;
        loading = false;
        hasAdData = false;
        headline = null;
        iconListener = null;
        imageListener = null;
        imageLoaded = false;
        iconLoaded = false;
        layoutType = -1;
        showTimes = 2;
        useTrackUrl = true;
    }

    private void fetchHomeAdConfig() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
                long lastShowTime = prefs.getLong("pref_home_ad_show_time", 0);
                // A day (86,400,000 ms) after the last recorded show, all of ad.prefs is cleared,
                // which resets every per-content count. With no show recorded, the stored time is
                // 0, so each fetch clears it.
                if (System.currentTimeMillis() - lastShowTime > 24 * 60 * 60 * 1000L) {
                    prefs.edit().clear().apply();
                }

                JSONObject json = ConfigManager.getRemoteJson("home_ad_config");

                if (json != null) {
                    try {
                        // delete cached pictures no longer referenced by the config
                        cleanUnusedImages(json);

                        JSONArray ads;
                        // A non-empty getConfigKey() present in the config selects its array.
                        // Otherwise home_ad is used, and if that is missing the JSONException is
                        // caught below and the fetch ends with no ad.
                        String configKey = getConfigKey();
                        if (!TextUtils.isEmpty(configKey) && json.has(configKey)) {
                            ads = json.getJSONArray(configKey);
                        } else {
                            ads = json.getJSONArray("home_ad");
                        }

                        // filter ad which is ready to be displayed
                        JSONArray adArray = new JSONArray();
                        for (int i = 0; i < ads.length(); i++) {
                            JSONObject entry = ads.getJSONObject(i);
                            String pkgName = entry.optString("app_pkg_name");
                            if (!TextUtils.isEmpty(pkgName) && AdConfigReader.isInstalled(context, pkgName)) {
                                continue;
                            }
                            String uuid = entry.optString("content_id");
                            // The limit applied is the current entry's show_times, default 2.
                            // Entries without a content_id are never limited by a count.
                            showTimes = entry.optInt("show_times", 2);
                            if (TextUtils.isEmpty(uuid)) {
                                adArray.put(entry);
                            } else {
                                int shownTimes = prefs.getInt(uuid, 0);
                                if (shownTimes < showTimes) {
                                    adArray.put(entry);
                                }
                            }
                        }

                        // No candidate means hasAdData stays false, so a later reload will fetch
                        // again.
                        if (adArray.length() == 0) {
                            loading = false;
                            return;
                        }

                        JSONArray array = new JSONArray();
                        int totalRatio = 0;
                        for (int i = 0; i < adArray.length(); i++) {
                            JSONObject entry = adArray.getJSONObject(i);
                            if (TextUtils.equals(contentId, entry.optString("content_id"))) {
                                continue;
                            }
                            // Weights default to 100. Example: ratios 100 and 50 give a total of
                            // 150, and index 0 to 99 picks the first.
                            totalRatio = totalRatio + entry.optInt("ratio", 100);
                            array.put(entry);
                        }

                        int index = 0;
                        Random random = new Random(System.currentTimeMillis());
                        // nextInt needs a positive bound, so a total of 0 or less skips the draw
                        // and index stays 0.
                        if (totalRatio > 0) {
                            index = random.nextInt(totalRatio);
                        }
                        int weight = 0;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject entry = array.getJSONObject(i);
                            weight = weight + entry.optInt("ratio", 100);
                            // The first entry whose running weight exceeds index wins. Example:
                            // ratios 100 and 50 with index 120 give running weights 100 and then
                            // 150, so the second entry is chosen.
                            if (index < weight) {
                                parseAdConfig(entry);
                                hasAdData = true;
                                // Either call may report the ad ready from a cached file, or post
                                // a download to the main handler.
                                loadIconImage();
                                loadMainImage();
                                break;
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }

                // Cleared whether or not an entry was chosen. Downloads may still be pending, so a
                // false loading does not imply isLoaded.
                loading = false;
            }
        };
        SingleThreadExecutor.getInstance().execute(runnable);
    }

    /**
     * Needs both a file name and a URL, and caches at cacheDir/pic/<image_name>. A cached file is
     * decoded on the executor thread. An OutOfMemoryError leaves imageLoaded false, so isLoaded
     * stays false while imageUrl is set.
     */
    private void loadMainImage() {
        if (!TextUtils.isEmpty(imageFileName) && !TextUtils.isEmpty(imageUrl)) {
            final String path = context.getCacheDir().getPath() + "/pic/";
            final String filePath = path + imageFileName;

            File file = new File(filePath);
            if (file.exists()) {
                try {
                    image = BitmapFactory.decodeFile(filePath);
                    imageLoaded = true;
                    reportLoaded();
                    scheduleShow();
                } catch (OutOfMemoryError e) {
                    imageLoaded = false;
                }
            } else {
                File directory = new File(path);
                // The pic directory is created before the download, which is started on the main
                // handler.
                directory.mkdirs();
                AdBase.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ensureReloadListener();
                        loadImageToFile(filePath);
                    }
                });
            }
        }
    }

    /**
     * Loads the icon from the picture cache, or downloads it when not cached.
     */
    private void loadIconImage() {
        if (!TextUtils.isEmpty(iconFileName) && !TextUtils.isEmpty(iconUrl)) {
            final String path = context.getCacheDir().getPath() + "/pic/";
            final String filePath = path + iconFileName;
            File file = new File(filePath);
            if (file.exists()) {
                // The icon triggers reportLoaded and scheduleShow only for an ad with no main
                // image; otherwise the main image path does.
                icon = BitmapFactory.decodeFile(filePath);
                iconLoaded = true;
                if (TextUtils.isEmpty(imageUrl)) {
                    reportLoaded();
                    scheduleShow();
                }
            } else {
                File directory = new File(path);
                directory.mkdirs();
                AdBase.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ensureReloadListener();
                        loadIconToFile(filePath);
                    }
                });
            }
        }
    }

    /**
     * Adds one to contentId's show count. Example: with show_times 2 and a stored count of 1, this
     * call stores 2, and the next fetch drops the entry until the daily clear.
     */
    private void recordImpression() {
        reportShow();
        if (!TextUtils.isEmpty(contentId)) {
            SharedPreferences prefs = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
            long time = prefs.getLong("pref_home_ad_show_time", 0);
            int shownTimes = prefs.getInt(contentId, 0) + 1;
            // start a new one-day counting window once the previous one has passed
            if ((System.currentTimeMillis() - time) > 24 * 60 * 60 * 1000L) {
                prefs.edit().putLong("pref_home_ad_show_time", System.currentTimeMillis())
                        .putInt(contentId, shownTimes).apply();
            } else {
                prefs.edit().putInt(contentId, shownTimes).apply();
            }
        }
        // AlternateHomeAd still reports and counts the show, but the listeners are not told from
        // here.
        if (this instanceof AlternateHomeAd) {
            return;
        }
        if (listener != null) listener.onImpression();
        if (eventListener != null) eventListener.onImpression();
    }

    /**
     * Example: delaySeconds 3 and 1,200 ms since loadStartTime give an 1,800 ms wait. Once 3 s
     * have passed, it notifies immediately. It does nothing until isLoaded is true.
     */
    void scheduleShow() {
        if (!isLoaded()) return;
        if (delaySeconds > 0) {
            long showTime = delaySeconds * 1000L - (System.currentTimeMillis() - loadStartTime);
            if (showTime > 0) {
                AdBase.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyAdLoaded();
                    }
                }, showTime);
                return;
            }
        }
        notifyAdLoaded();
    }

    public void setDelaySeconds(int seconds) {
        this.delaySeconds = seconds;
    }

    public void setForceShow(boolean force) {
        this.forceShow = force;
    }

    @Override
    public boolean isLoaded() {
        // forceShow keeps the current ad and bypasses all readiness checks; reload and
        // load then do nothing.
        if (forceShow) return true;
        // An expired ad is not ready.
        if (isExpired()) return false;
        // neither icon nor image to show
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) return false;
        // an image shown without icon must not be too narrow
        if (!(this instanceof AlternateHomeAd) && TextUtils.isEmpty(iconUrl) && imageLoaded && image != null) {
            // Example: a 600×800 picture gives 0.75 < 0.85 and is rejected. AlternateHomeAd skips
            // this check.
            float ratio = (float) image.getWidth() / image.getHeight();
            if (ratio < 0.85F) return false;
        }
        // An unset URL counts as satisfied, so an icon-only ad needs only iconLoaded.
        return hasAdData && ((TextUtils.isEmpty(imageUrl) || imageLoaded) && (TextUtils.isEmpty(iconUrl) || iconLoaded));
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        // Starts a fetch only while no ad data is held; with an ad already chosen it only reports
        // expiry. load calls resetState first to force a new pick.
        super.reload();
        if (forceShow) return;
        if (isExpired()) {
            reportCacheExpire();
            setLoadTiming("auto_load_after_expired");
        }
        if (!hasAdData) {
            loading = true;
            loadStartTime = System.currentTimeMillis();
            fetchHomeAdConfig();
            reportLoadStart();
        }
    }

    @Override
    public void load() {
        super.load();
        if (forceShow) return;
        resetState();
        reload();
    }

    @Override
    public void release() {
        // Removes click handling from the root, and gives every descendant a touch listener that
        // does nothing.
        if (adView != null) {
            adView.setOnClickListener(null);
            unbindTouchListeners(adView);
            adView = null;
        }
    }

    public boolean isTargetAppInstalled() {
        // False when no package is configured.
        return !TextUtils.isEmpty(targetPackage) && AdConfigReader.isInstalled(context, targetPackage);
    }

    /**
     * Gathers entries from every array in the config, not only the active key, so pictures used
     * under other keys survive. A cached file is deleted unless its name contains the icon_name or
     * image_name of some entry whose app is not installed. If no names are collected, every cached
     * file is deleted.
     */
    private void cleanUnusedImages(JSONObject json) {
        JSONArray configs = new JSONArray();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            JSONArray array = json.optJSONArray(it.next());
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                try {
                    configs.put(array.get(i));
                } catch (JSONException ignored) {

                }
            }
        }

        String path = context.getCacheDir().getPath() + "/pic/";
        File[] fileList = new File(path).listFiles();
        List<String> fileNameList = new ArrayList<>();
        if (fileList != null && fileList.length > 0) {
            boolean matched;
            for (int i = 0; i < configs.length(); i++) {
                try {
                    JSONObject entry = configs.getJSONObject(i);
                    String pkgName = entry.optString("app_pkg_name");
                    if (!TextUtils.isEmpty(pkgName) && AdConfigReader.isInstalled(context, pkgName)) {
                        continue;
                    }

                    String iconName = entry.optString("icon_name");
                    String imageName = entry.optString("image_name");
                    if (!TextUtils.isEmpty(iconName) && fileNameList.indexOf(iconName) == -1) {
                        fileNameList.add(iconName);
                    }

                    if (!TextUtils.isEmpty(imageName) && fileNameList.indexOf(imageName) == -1) {
                        fileNameList.add(imageName);
                    }
                } catch (Exception ignored) {

                }
            }
            for (File file : fileList) {
                String fileName = file.getName();
                matched = false;
                for (String nameRule : fileNameList) {
                    if (fileName.contains(nameRule)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    file.delete();
                }
            }
        }
    }

    /**
     * optString returns an empty string for a missing field, and TextUtils.isEmpty treats that as
     * unset everywhere in this class.
     */
    private void parseAdConfig(JSONObject entry) {
        targetPackage = entry.optString("app_pkg_name");
        iconFileName = entry.optString("icon_name");
        imageFileName = entry.optString("image_name");
        headline = entry.optString("ad_name");
        body = entry.optString("ad_desc");
        iconUrl = entry.optString("icon_url");
        imageUrl = entry.optString("image_url");
        callToAction = entry.optString("action");
        clickUrl = entry.optString("ad_click");
        contentId = entry.optString("content_id");
        layoutType = entry.optInt("layout_type", -1);
        useTrackUrl = entry.optBoolean("use_track_url", true);
    }

    @Override
    public String getAdId() {
        return placementId;
    }

    /**
     * Does nothing when there is neither a target package nor a click URL. An installed target is
     * launched. For a target that is not installed, the click time and contentId are stored under
     * the package name, and then the tracking URL or the store page is opened. Without a target
     * package, clickUrl is opened with ACTION_VIEW. The click is reported even when no launch
     * intent is found.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(targetPackage) && TextUtils.isEmpty(clickUrl)) return;

            if (!TextUtils.isEmpty(targetPackage) && AdConfigReader.isInstalled(context, targetPackage)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(targetPackage);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            } else if (!TextUtils.isEmpty(targetPackage)) {
                AdConfigReader.getPrefs(context).edit().putLong(targetPackage, System.currentTimeMillis())
                        .putString(targetPackage + "_id", contentId).apply();
                // check track url
                if (useTrackUrl) {
                    AdConfigReader.openTrackingUrl(context, clickUrl);
                } else {
                    AdConfigReader.openStorePage(context, targetPackage);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
            if (listener != null) listener.onClick();
            reportClick();
        }
    };

    /**
     * Recurses depth-first. Every descendant except adView gets a touch listener that returns
     * false and loses its click listener.
     */
    private void unbindTouchListeners(View itemView) {
        if (itemView instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) itemView;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                unbindTouchListeners(group.getChildAt(i));
            }
        }
        if (itemView != adView) {
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            itemView.setOnClickListener(null);
        }
    }

    /**
     * On its first ACTION_DOWN, each descendant is given clickListener. Returning false leaves the
     * touch to the view's own handling, so a tap on any child can open the ad.
     */
    private void bindTouchListeners(View itemView) {
        if (itemView instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) itemView;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                bindTouchListeners(group.getChildAt(i));
            }
        }
        if (itemView != adView) {
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setOnClickListener(clickListener);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void registerView(View item) {
        adView = item;
        adView.setOnClickListener(clickListener);
        bindTouchListeners(adView);
        recordImpression();
    }

    @Override
    public String getAdType() {
        return "native_home";
    }

    public boolean isFullScreen() {
        return false;
    }
}
