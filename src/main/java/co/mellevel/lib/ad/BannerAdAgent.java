/*
 * Loads and shows the banner and small native ads that remote configuration assigns to an
 * activity's placement. The activity must implement AdFilter: it supplies the placement id, blocks
 * types, decides through accepts whether a loaded ad may show at a priority, and is told to
 * release on impression or click. Each configured entry becomes a BannerAdWrapper that observes
 * the activity lifecycle, loads its ad after an optional delay, shows it after an optional delay
 * and destroys it with the activity. A shared main-thread Handler runs the delayed steps so each
 * wrapper can cancel its own.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import co.mellevel.lib.ad.provider.AdmobBannerAd;
import co.mellevel.lib.ad.provider.FacebookBannerAd;
import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.core.AdEventAdapter;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.stat.config.ConfigManager;

public class BannerAdAgent implements LifecycleObserver {

    /**
     * Bound to the main looper, so delayed loads and shows run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppCompatActivity activity;
    /**
     * Every wrapper created, kept so releaseBanners can reach them all.
     */
    private List<BannerAdWrapper> wrappers = new ArrayList<>();

    /**
     * Uses the same remote config and stored show count as loading; with a limit of 3, show_times
     * 2 gives true and 3 gives false. Without the limit key it returns true.
     */
    public static boolean shouldShowBanner(Context context) {
        JSONObject bannerAllConfig = ConfigManager.getRemoteJson("banner_all_config");
        if (bannerAllConfig != null && bannerAllConfig.has("disable_splash_after_show_times")) {
            int disableAfterShowTimes = bannerAllConfig.optInt("disable_splash_after_show_times");
            int showTimes = AdConfigReader.getPrefs(context).getInt("show_times", 0);
            return showTimes < disableAfterShowTimes;
        }
        return true;
    }

    public BannerAdAgent(AppCompatActivity activity) {
        this.activity = activity;
        // Loading starts in the constructor, so building the agent is enough to start every
        // configured banner.
        loadBanners();
    }

    private void loadBanners() {
        // Activities that don't implement AdFilter get no banners.
        if (!(activity instanceof AdFilter)) return;

        String placementId = ((AdFilter) activity).getPlacementId();

        JSONObject bannerAllConfig = ConfigManager.getRemoteJson("banner_all_config");
        if (bannerAllConfig == null
                || TextUtils.isEmpty(placementId)) return;

        // The config holds one array per placement id; each element describes one banner.
        JSONArray placementBanners = bannerAllConfig.optJSONArray(placementId);
        if (placementBanners == null) return;

        int showTimes = AdConfigReader.getPrefs(activity).getInt("show_times", 0);

        for (int i = 0; i < placementBanners.length(); i++) {
            JSONObject bannerItem = placementBanners.optJSONObject(i);
            if (bannerItem == null) continue;
            // Entries unlock by show count: with enable_after_show_times 5, the entry is skipped
            // until show_times reaches 5. A missing key reads as 0 and passes.
            if (showTimes < bannerItem.optInt("enable_after_show_times")) continue;

            String adId = bannerItem.optString("id");
            if (TextUtils.isEmpty(adId)) continue;

            String type = bannerItem.optString("type");
            // A type loads unless the activity's filter blocks it.
            if (!isBannerTypeEnabled(type)) continue;
            String placementTag = bannerItem.optString("desc");

            // Types match case-insensitively; any type other than the three handled here is
            // ignored.
            if ("banner_admob".equalsIgnoreCase(type)) {
                AdmobBannerAd admob = createAdmobBanner(adId, placementId, placementTag);

                BannerAdWrapper adWrapper = new BannerAdWrapper();
                adWrapper.ad = admob;
                // Priority defaults to the entry's index in the array.
                adWrapper.priority = bannerItem.optInt("priority", i);
                adWrapper.delayShowMillis = bannerItem.optInt("delay_show_millis");
                int delayLoad = bannerItem.optInt("delay_load_millis");
                // Observing the lifecycle gives the wrapper its pause, resume and destroy calls.
                activity.getLifecycle().addObserver(adWrapper);
                wrappers.add(adWrapper);

                adWrapper.loadAd(delayLoad);
            } else if ("banner_fb".equalsIgnoreCase(type)) {
                FacebookBannerAd fbBanner = new FacebookBannerAd(activity, adId);
                fbBanner.setAdIdDescription(placementTag);
                fbBanner.setPlacement(placementId);
                fbBanner.setConfigKey(placementId);

                String backgroundColor = bannerItem.optString("color");
                if (!TextUtils.isEmpty(backgroundColor)) {
                    try {
                        // A colour Color.parseColor can't read is logged, and the banner still
                        // loads without it.
                        fbBanner.setBackgroundColor(Color.parseColor(backgroundColor));
                    } catch (Throwable e) {
                        Crashlytics.logException(e);
                    }
                }

                Context appContext = activity.getApplicationContext();
                // The Audience Network SDK is initialised on the application context before a
                // Facebook banner if it isn't already.
                if (!AudienceNetworkAds.isInitialized(appContext)) {
                    AudienceNetworkAds.initialize(appContext);
                }

                BannerAdWrapper adWrapper = new BannerAdWrapper();
                adWrapper.ad = fbBanner;
                adWrapper.priority = bannerItem.optInt("priority", i);
                adWrapper.delayShowMillis = bannerItem.optInt("delay_show_millis");
                int delayLoad = bannerItem.optInt("delay_load_millis");
                activity.getLifecycle().addObserver(adWrapper);
                wrappers.add(adWrapper);

                adWrapper.loadAd(delayLoad);
            } else if ("native_admob".equalsIgnoreCase(type)) {
                AdmobNativeAd nativeAd = new AdmobNativeAd(activity, adId);
                nativeAd.setAdIdDescription(placementTag);
                nativeAd.setPlacement(placementId);
                nativeAd.setConfigKey(placementId);
                // This native ad is set not to load images.
                nativeAd.setLoadImages(false);

                String backgroundColor = bannerItem.optString("color");
                if (!TextUtils.isEmpty(backgroundColor)) {
                    try {
                        nativeAd.setBackgroundColor(Color.parseColor(backgroundColor));
                    } catch (Throwable e) {
                        Crashlytics.logException(e);
                    }
                }

                BannerAdWrapper adWrapper = new BannerAdWrapper();
                adWrapper.ad = nativeAd;
                adWrapper.priority = bannerItem.optInt("priority", i);
                adWrapper.delayShowMillis = bannerItem.optInt("delay_show_millis");
                int delayLoad = bannerItem.optInt("delay_load_millis");
                activity.getLifecycle().addObserver(adWrapper);
                wrappers.add(adWrapper);

                adWrapper.loadAd(delayLoad);
            }
        }
    }

    /**
     * Returns false for activities without AdFilter, so no type passes there.
     */
    private boolean isBannerTypeEnabled(String type) {
        if (activity instanceof AdFilter) {
            return !((AdFilter) activity).isBlocked(type);
        }
        return false;
    }

    private AdmobBannerAd createAdmobBanner(String slotId, String placementId, String placementTag) {
        AdView adView = new AdView(activity);
        adView.setId(ResIds.admobBannerRootView);

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float widthPixels = displayMetrics.widthPixels;
        // Width in dp for the adaptive size; 1080 px at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);
        // The Google Mobile Ads SDK picks the banner height for the current orientation and this
        // width.
        AdSize adSize = AdSize.getCurrentOrientationBannerAdSizeWithWidth(activity, adWidth);
        adView.setAdSize(adSize);
        AdmobBannerAd admobBannerAd = new AdmobBannerAd(activity, adView, slotId);
        admobBannerAd.setPlacement(placementId);
        admobBannerAd.setConfigKey(placementId);
        admobBannerAd.setAdIdDescription(placementTag);

        return admobBannerAd;
    }

    /**
     * Hides each ad view and detaches its listener without destroying the ad; the wrappers stay
     * registered, so onDestroy still destroys them later.
     */
    public void releaseBanners() {
        for (BannerAdWrapper wrapper : wrappers) {
            wrapper.releaseAd();
        }
    }

    /**
     * Holds one ad with its show delay and priority, and takes it from load through show to
     * destruction.
     */
    private class BannerAdWrapper implements LifecycleObserver {
        private AdBase ad;
        /**
         * loadBanners overwrites this with the config value, which is 0 when absent and means show
         * at once.
         */
        private long delayShowMillis = -1;
        /**
         * Given to AdFilter.accepts along with the ad at show time.
         */
        private int priority = 0;

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            // Pending tasks are removed first, so no delayed load or show runs on a destroyed ad.
            mainHandler.removeCallbacks(showTask);
            mainHandler.removeCallbacks(loadTask);

            if (ad instanceof AdmobBannerAd) {
                // Each provider type has its own destroy call; the listener is cleared first so no
                // callback arrives during teardown.
                ad.setListener(null);
                ((AdmobBannerAd) ad).destroy();
            } else if (ad instanceof FacebookBannerAd) {
                ad.setListener(null);
                ((FacebookBannerAd) ad).destroyAd();
            } else if (ad instanceof AdmobNativeAd) {
                ad.setListener(null);
                ((AdmobNativeAd) ad).destroyNativeAd();
            }
            activity.getLifecycle().removeObserver(this);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            // Only AdMob banner views are paused and resumed with the activity.
            if (ad instanceof AdmobBannerAd) {
                ((AdmobBannerAd) ad).pause();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            if (ad instanceof AdmobBannerAd) {
                ((AdmobBannerAd) ad).resume();
            }
        }

        private Runnable showTask = new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        };

        private Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                // Goes through loadAd again, so an ad that became loaded meanwhile is shown
                // instead of reloaded.
                loadAd(0);
            }
        };

        private AdEventAdapter loadListener = new AdEventAdapter() {
            @Override
            public void onLoaded() {
                super.onLoaded();
                if (delayShowMillis > 0) {
                    // The delay runs as showTask, so onDestroy can cancel it.
                    mainHandler.postDelayed(showTask, delayShowMillis);
                } else {
                    showAd();
                }
            }
        };

        private AdEventAdapter clickListener = new AdEventAdapter() {
            @Override
            public void onImpression() {
                super.onImpression();
                // An impression and a click both tell the activity to release.
                if (activity instanceof AdFilter) {
                    ((AdFilter) activity).release();
                }
            }

            @Override
            public void onClick() {
                super.onClick();
                if (activity instanceof AdFilter) {
                    ((AdFilter) activity).release();
                }
            }
        };


        private void showAd() {
            if (!(activity instanceof AdFilter)) return;

            // Only an AdMob banner the activity accepts is asked to show here; other types get no
            // show request from this method.
            if (((AdFilter) activity).accepts(ad, priority)
                    && ad instanceof AdmobBannerAd) {
                ad.onShowRequested();
            }
            // Switching to clickListener ends load handling for this ad and starts impression and
            // click handling, whether or not it was shown.
            ad.setListener(clickListener);
        }

        private void loadAd(int delayLoad) {
            // An ad loaded earlier is shown without reloading.
            if (ad.isLoaded()) {
                showAd();
            } else {
                // Attached before any load starts, so the load's onLoaded reaches loadListener.
                ad.setListener(loadListener);
                if (delayLoad > 0) {
                    // Posted as loadTask, so onDestroy's removeCallbacks cancels it.
                    mainHandler.postDelayed(loadTask, delayLoad);
                } else {
                    ad.load();
                }
            }
        }

        private void releaseAd() {
            // Hides the view and stops callbacks but keeps the ad for onDestroy to destroy.
            if (ad instanceof AdmobBannerAd) {
                ad.setListener(null);
                ((AdmobBannerAd) ad).hideAdView();
            } else if (ad instanceof FacebookBannerAd) {
                ad.setListener(null);
                ((FacebookBannerAd) ad).hideAdView();
            } else if (ad instanceof AdmobNativeAd) {
                ad.setListener(null);
                ((AdmobNativeAd) ad).hideAdView();
            }
        }
    }
}
